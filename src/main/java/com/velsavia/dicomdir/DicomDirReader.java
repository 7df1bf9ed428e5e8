package com.velsavia.dicomdir;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDirectoryRecordType;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomFileMeta;
import com.velsavia.dicom.DicomSequence;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.ExitStatus;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class for reading a DICOMDIR file.
 *
 */
public abstract class DicomDirReader
{
	public static final String DICOMDIR_FILE_NAME = "DICOMDIR";
	/**
	 * An item header is the 4-byte item tag followed by a 4-byte length.
	 */
	private static final int ITEM_HEADER_LENGTH = 8;

	/**
	 * Non-instantiable class.
	 */
	private DicomDirReader()
	{
	}

	/**
	 * Construct a DICOMDIR tree from a DICOMDIR file.
	 *
	 * @param dicomDirNode     the DefaultMutableTreeNode to add the tree to.
	 * @param dicomDirFile     the DICOMDIR file to read from.
	 * @param warningPrintStream a PrintStream to print any warnings to, e.g. a PrintStream for System.err, or null if you
	 *                           don't want to print wanrnings.
	 * @throws IOException if anything goes wrong.
	 */
	public static void readDicomDir(final DefaultMutableTreeNode dicomDirNode,
	                                final File dicomDirFile,
	                                final PrintStream warningPrintStream)
			throws IOException
	{
		if (dicomDirFile.isDirectory())
			throw new IOException("DICOMDIR file must not be a directory (folder)");
		// The check ignores case and only needs the DICOMDIR prefix, so "dicomdir.bak" passes.
		if (!dicomDirFile.getName().toUpperCase(Locale.US).startsWith(DICOMDIR_FILE_NAME))
			throw new IOException("not a DICOMDIR file: wrong file name");
		// The pushback buffer lets up to 4 bytes be read ahead and returned to the stream while
		// the file meta is parsed.
		try (final PushbackInputStream dicomDirStream = new PushbackInputStream(new FileInputStream(dicomDirFile), 4))
		{
			// read the file meta
			final Uid transferSyntax = new DicomFileMeta(dicomDirStream).getTransferSyntax(); // read to the end of the DICOM File Metadata, then set up a Transfer Syntax object
			// read the DICOMDIR object
			final DCMObject dcmObject = new DCMObject(dicomDirStream, transferSyntax);
			// get the directory record sequence
			final DicomElement recordSequenceElement = dcmObject.lookupElement(DicomTag.TAG_0004_1220);
			if (recordSequenceElement == null || recordSequenceElement.getValues() == null || recordSequenceElement.getValues().length < 1)
				throw new IOException("does not contain a directory record sequence");
			final DicomSequence recordSequence = (DicomSequence)recordSequenceElement.getValues()[0];

			// have the record set - let's process the records
			for (int i = 0; i < recordSequence.size(); i++)
			{
				final DCMObject dirObject = recordSequence.getObject(i);
				try
				{
					// only patient records are used at this level
					if (DicomDirectoryRecordType.typeOf(dirObject) == DicomDirectoryRecordType.PATIENT)
					{
						final int offset = getLowerLevelOffset(dirObject);
						if (offset != 0)
							addStudies(dicomDirNode, dicomDirFile, transferSyntax, warningPrintStream, dirObject, offset);
					}
				} // try
				catch (DCMDecodeException e)
				{
					// A decode error in one patient record is skipped, unless assertions are
					// enabled, in which case it raises an AssertionError.
					assert false : e.getMessage();
				}
			} // for each record

			// Pruning runs once, after all patient records are read.
			pruneEmptyNodes(dicomDirNode);

		} // try
		catch (FileMetaException e)
		{
			// Exceptions thrown from these handlers are not caught by the IOException handler
			// below, so their messages never reach warningPrintStream.
			throw new IOException("not a DICOMDIR file: " + e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			throw new IOException("not a DICOMDIR file: file not found");
		}
		catch (IOException e)
		{
			// Only IOExceptions raised in the try block get here; they are printed and rethrown
			// unchanged.
			if (warningPrintStream != null)
				warningPrintStream.println(e.getMessage());
			throw e;
		}

	} // readDicomDir


	/**
	 * Reads a tree of studies from the given DICOMDIR file.
	 *
	 * @param root             the root DefaultMutableTreeNode.
	 * @param dicomDirFile     the DICOMDIR file to read.
	 * @param transferSyntax   use this Transfer Syntax to read the file.
	 * @param warningPrintStream a PrintStream to print any warnings to, e.g. a PrintStream for System.err, or null if you
	 *                           don't want to print wanrnings.
	 * @param containingRecord the containing record to add studies to.
	 * @param initialOffset    the offset of the first study from start of file.
	 * @throws FileMetaException if the file contains an invalid file meta; in this case, it is not a valid DICOMDIR file
	 * @throws DCMDecodeException   if the file could not be decoded.
	 * @throws IOException       if anything goes wrong.
	 */
	private static void addStudies(final DefaultMutableTreeNode root,
	                               final File dicomDirFile,
	                               final Uid transferSyntax,
	                               final PrintStream warningPrintStream,
	                               final DCMObject containingRecord,
	                               final int initialOffset)
			throws FileMetaException, DCMDecodeException, IOException
	{
		DCMObject dirRecord = null;

		// open the DICOMDIR file
		try (final InputStream dicomDirStream = new FileInputStream(dicomDirFile))
		{
			// skip to the beginning of the record
			if (dicomDirStream.skip(initialOffset + ITEM_HEADER_LENGTH) != initialOffset + ITEM_HEADER_LENGTH)
				throw new IOException("could not skip to study offset");
			dirRecord = new DCMObject(dicomDirStream, transferSyntax, DicomTag.TAG_FFFE_E000);
		} // try

		// check the type of this record
		final DicomDirectoryRecordType dirType = DicomDirectoryRecordType.typeOf(dirRecord);

		if (dirType == DicomDirectoryRecordType.STUDY)
		{
			// create a new record in the DICOMDIR tree
			final PatientRecord myData = new PatientRecord(containingRecord, dirRecord, false);
			final RecordNode studyInfoNode = new RecordNode(myData, (DataFlavor)null);
			SeriesTree.addSorted(root, studyInfoNode);
			final int lowerLevelOffset = getLowerLevelOffset(dirRecord);
			if (lowerLevelOffset != 0)
			{
				addSeries(studyInfoNode, dicomDirFile, transferSyntax, warningPrintStream, lowerLevelOffset);
			}
		}
		else if (warningPrintStream != null)
			warningPrintStream.println("Warning: DICOMDIR record type " + dirType + " will be ignored.");

		// check the offset to the next record
		final int nextOffset = getNextRecordOffset(dirRecord);
		// A next-record offset of 0 ends the chain of sibling studies. Each sibling adds one level
		// of recursion, as in addSeries and addImages.
		if (nextOffset > 0)
			addStudies(root, dicomDirFile, transferSyntax, warningPrintStream, containingRecord, nextOffset);

	} // addStudies


	/**
	 * Reads series from the given DICOMDIR file.
	 *
	 * @param parentNode       the parent node.
	 * @param dicomDirFile     the DICOMDIR file to read.
	 * @param transferSyntax   the Transfer Syntax to read the DICOMDIR file with.
	 * @param warningPrintStream a PrintStream to print any warnings to, e.g. a PrintStream for System.err, or null if you
	 *                           don't want to print wanrnings.
	 * @param initialOffset    the offset of the series from start of file.
	 * @throws FileMetaException if the file contains an invalid file meta; in this case, it is not a valid DICOMDIR file
	 * @throws DCMDecodeException   if the file could not be decoded.
	 * @throws IOException       if anything goes wrong.
	 */
	private static void addSeries(final RecordNode parentNode,
	                              final File dicomDirFile,
	                              final Uid transferSyntax,
	                              final PrintStream warningPrintStream,
	                              final int initialOffset)
			throws FileMetaException, DCMDecodeException, IOException
	{
		DCMObject dirRecord = null;

		// open the DICOMDIR file
		try (final InputStream dicomDirStream = new FileInputStream(dicomDirFile))
		{
			// skip to the beginning of the record
			if (dicomDirStream.skip(initialOffset + ITEM_HEADER_LENGTH) != initialOffset + ITEM_HEADER_LENGTH)
				throw new IOException("could not skip to series offset");
			dirRecord = new DCMObject(dicomDirStream, transferSyntax, DicomTag.TAG_FFFE_E000);
		} // try

		// check the type of this record, and the modality
		final DicomDirectoryRecordType dirType = DicomDirectoryRecordType.typeOf(dirRecord);
		final Modality modality = Modality.fromObject(dirRecord);

		// Only series records whose modality is known and supported are added. The sibling chain
		// is still followed either way.
		if (dirType == DicomDirectoryRecordType.SERIES && modality != null && modality.isStorable())
		{
			// make the unique records for this series
			final SeriesInfo seriesInfo = new SeriesInfo((PatientRecord)parentNode.getUserObject(), dirRecord);
			final RecordNode seriesInfoNode = (RecordNode)SeriesTree.addSorted(parentNode,
					new RecordNode(seriesInfo, RecordNode.nodeFlavor));
			final SeriesInfo seriesInfoCopy = (SeriesInfo)seriesInfoNode.getUserObject(); // the series info object copy we added to the tree

			// make the initial acquisition record
			final AcquisitionRecord acquisitionRecord = new AcquisitionRecord(
					(SeriesInfo)seriesInfoNode.getUserObject(), dirRecord);
			final RecordNode acquisitonInfoNode = (RecordNode)SeriesTree.addSorted(seriesInfoNode,
					new RecordNode(acquisitionRecord, RecordNode.nodeFlavor));
			final AcquisitionRecord acquisitionRecordCopy = (AcquisitionRecord)acquisitonInfoNode.getUserObject(); // the acquisition info object copy we added to the tree

			// add the child images
			final int lowerLevelOffset = getLowerLevelOffset(dirRecord);
			if (lowerLevelOffset != 0)
			{
				addImages(acquisitonInfoNode, dicomDirFile, transferSyntax, warningPrintStream, lowerLevelOffset);
				// addSorted returns the node held in the tree, whose user object may be a copy.
				// The counts therefore go on those objects rather than on seriesInfo or
				// acquisitionRecord.
				seriesInfoCopy.setImageCount(acquisitonInfoNode.getLeafCount());
				acquisitionRecordCopy.setImageCount(acquisitonInfoNode.getLeafCount());
			}
		}
		else if (warningPrintStream != null)
			warningPrintStream.println("Warning: DICOMDIR record type " + dirType + ", modality " + modality + " will be ignored.");

		// check the offset to the next record
		final int nextOffset = getNextRecordOffset(dirRecord);
		if (nextOffset > 0)
			addSeries(parentNode, dicomDirFile, transferSyntax, warningPrintStream, nextOffset);

	} // addSeries


	/**
	 * Reads an image from the given DICOMDIR file.
	 *
	 * @param parentNode       the parent node.
	 * @param dicomDirFile     the DICOMDIR file to read.
	 * @param transferSyntax   the Transfer Syntax to read the DICOMDIR file with.
	 * @param warningPrintStream a PrintStream to print any warnings to, e.g. a PrintStream for System.err, or null if you
	 *                           don't want to print wanrnings.
	 * @param initialOffset    the offset of the series of images from start of file.
	 * @throws FileMetaException if the file contains an invalid file meta; in this case, it is not a valid DICOMDIR file
	 * @throws DCMDecodeException   if the file could not be decoded.
	 * @throws IOException       if anything goes wrong.
	 */
	private static void addImages(final RecordNode parentNode,
	                              final File dicomDirFile,
	                              final Uid transferSyntax,
	                              final PrintStream warningPrintStream,
	                              final int initialOffset)
			throws FileMetaException, DCMDecodeException, IOException
	{
		DCMObject dirRecord = null;

		// open the DICOMDIR file
		try (final InputStream dicomDirStream = new FileInputStream(dicomDirFile))
		{
			// skip to the beginning of the record
			if (dicomDirStream.skip(initialOffset + ITEM_HEADER_LENGTH) != initialOffset + ITEM_HEADER_LENGTH)
				throw new IOException("could not skip to record offset");
			dirRecord = new DCMObject(dicomDirStream, transferSyntax, DicomTag.TAG_FFFE_E000);
		} // try

		// dig out the parent acquition record
		final AcquisitionRecord acquisitionRecord = (AcquisitionRecord)parentNode.getUserObject();

		// check the type of this record
		final DicomDirectoryRecordType dirType = DicomDirectoryRecordType.typeOf(dirRecord);

		if (dirType == DicomDirectoryRecordType.IMAGE)
		{
			// fetch the file element
			final DicomElement fileElement = dirRecord.lookupElement(DicomTag.TAG_0004_1500);
			// A missing or null File ID aborts the whole read with an IOException rather than
			// skipping the image.
			if (fileElement == null)
			{
				if (warningPrintStream != null)
					warningPrintStream.println("ERROR: referenced File ID not in image record.");
				throw new IOException("referenced File ID not in image record");
			}
			String referencedFileID = fileElement.formatValue(dirRecord.getCharsets());
			if (referencedFileID == null)
			{
				if (warningPrintStream != null)
					warningPrintStream.println("ERROR: null referenced File ID in image record.");
				throw new IOException("null referenced File ID in image record");
			}
			// we have a valid record
			// work out what the referenced file is
			final File imageFile = resolveReferencedFile(dicomDirFile, referencedFileID, warningPrintStream);
			// The referenced file must resolve inside the DICOMDIR's folder. A File ID that climbs
			// out with ".." fails here and aborts the whole read.
			if (!isInsideFolder(dicomDirFile.getAbsoluteFile().getParentFile(), imageFile))
			{
				if (warningPrintStream != null)
					warningPrintStream.println("ERROR: referenced File ID is outside the DICOMDIR folder.");
				throw new IOException("referenced File ID is outside the DICOMDIR folder");
			}
			// make the unique record for this image
			final SliceInfo sliceInfo = new SliceInfo(acquisitionRecord, dirRecord, imageFile);
			SeriesTree.addSorted(parentNode, new RecordNode(sliceInfo, RecordNode.nodeFlavor,
					false));    // false => don't allow children
		} // if
		else if (warningPrintStream != null)
			warningPrintStream.println("Warning: DICOMDIR record type " + dirType + " will be ignored.");

		// check the offset to the next record
		final int nextOffset = getNextRecordOffset(dirRecord);
		if (nextOffset > 0)
			addImages(parentNode, dicomDirFile, transferSyntax, warningPrintStream, nextOffset);

	} // addImages


	/**
	 * Check a series of records to see if the images are of different geometries.
	 * If so, move the images with a different geometry into a new series record.
	 * Acquisition records with no images are removed, together with any parents left empty.
	 *
	 * @param rootNode the root DicomDirTreeNode.
	 */
	private static void pruneEmptyNodes(final DefaultMutableTreeNode rootNode)
	{
		for (final Enumeration patients = Collections.enumeration(Collections.list(rootNode.children())); patients.hasMoreElements(); )
		{
			final RecordNode patientNode = (RecordNode)patients.nextElement();

			for (final Enumeration series = Collections.enumeration(Collections.list(patientNode.children())); series.hasMoreElements(); )
			{
				final RecordNode seriesNode = (RecordNode)series.nextElement();

				// check each of the acquisitions in turn
				for (final Enumeration acquisitions = Collections.enumeration(Collections.list(seriesNode.children())); acquisitions.hasMoreElements(); )
				{
					final RecordNode acquisitionNode = (RecordNode)acquisitions.nextElement();

					if (acquisitionNode.getChildCount() > 0)
					{
						// non-empty acquisition node - check if its slices have the same geometry
						final SliceInfo firstSlice = (SliceInfo)((RecordNode)acquisitionNode.getChildAt(0)).getUserObject();
						final int nCols = firstSlice.getNCols();
						final int nRows = firstSlice.getNRows();
						final float pixelXSize = firstSlice.getPixelXSize();
						final float pixelYSize = firstSlice.getPixelYSize();
						final SeriesInfo seriesInfo = (SeriesInfo)seriesNode.getUserObject();
						seriesInfo.setGeometry(nCols, nRows, pixelXSize, pixelYSize);

						// cycle through the slices
						for (final Enumeration slices = Collections.enumeration(Collections.list(acquisitionNode.children())); slices.hasMoreElements(); )
						{
							final RecordNode sliceInfoNode = (RecordNode)slices.nextElement();
							final SliceInfo sliceInfo = (SliceInfo)sliceInfoNode.getUserObject();
							final int newNCols = sliceInfo.getNCols();
							final int newNRows = sliceInfo.getNRows();
							final float newPixelXSize = sliceInfo.getPixelXSize();
							final float newPixelYSize = sliceInfo.getPixelYSize();
							// Geometry comes from the first slice. A slice differs if its matrix
							// size differs or either pixel size is off by more than 0.0001.
							if (newNCols != seriesInfo.getNCols() || newNRows != seriesInfo.getNRows() ||
									Math.abs(newPixelXSize - seriesInfo.getPixelXSize()) > 0.0001 ||
									Math.abs(newPixelYSize - seriesInfo.getPixelYSize()) > 0.0001)
							{
								// this slice is a different geometry to the first slice, so we split it off into a new series

								// create a new series record as a copy of the original
								final SeriesInfo newSeries = new SeriesInfo(seriesInfo);
								newSeries.setGeometry(newNCols, newNRows, newPixelXSize, newPixelYSize);
								newSeries.setImageCount(0);
								final RecordNode newSeriesNode = (RecordNode)SeriesTree.addSorted(patientNode,
										new RecordNode(newSeries, RecordNode.nodeFlavor));
								final SeriesInfo newSeriesInfoCopy = (SeriesInfo)newSeriesNode.getUserObject(); // the series info object copy we added to the tree

								// make the initial acquisition record
								final AcquisitionRecord newAcquisitionRecord = new AcquisitionRecord(newSeriesInfoCopy);
								final RecordNode newAcquisitionNode = (RecordNode)SeriesTree.addSorted(newSeriesNode,
										new RecordNode(newAcquisitionRecord, RecordNode.nodeFlavor));
								final AcquisitionRecord newAcquisitionInfoCopy = (AcquisitionRecord)newAcquisitionNode.getUserObject(); // the acquisition info object copy we added to the tree

								// remove the node from the current series
								acquisitionNode.remove(sliceInfoNode);
								SeriesTree.addSorted(newAcquisitionNode, sliceInfoNode);
								seriesInfo.decrementImageCount();
								((AcquisitionRecord)acquisitionNode.getUserObject()).decrementImageCount();
								newSeriesInfoCopy.incrementImageCount();
								newAcquisitionInfoCopy.incrementImageCount();

							} // if
						} // for each slice
					} // if children of this acquisition node
					else   // no children
					{
						// remove empty records
						seriesNode.remove(acquisitionNode);
						// Removing an empty acquisition can leave its series, and then its
						// patient, empty; those are removed too.
						if (seriesNode.getChildCount() == 0)
							patientNode.remove(seriesNode);
						if (patientNode.getChildCount() == 0)
							rootNode.remove(patientNode);
					} // else no children of this acquisition node
				} // for each acquisition
			} // for each series
		} // for each patient
	} // pruneEmptyNodes

	/**
	 * Get the offset of the lower-level record from the current DICOM directory record.
	 *
	 * @param dirRecord the DICOM DICOMDIR object.
	 * @return the offset, or 0 if there is no lower-level record.
	 * @throws DCMDecodeException if the record is corrupted.
	 * @throws IOException   if the record is corrupted.
	 */
	private static int getLowerLevelOffset(final DCMObject dirRecord)
			throws DCMDecodeException, IOException
	{
		final DicomElement lowerLevelOffsetElement = dirRecord.lookupElement(DicomTag.TAG_0004_1420);
		// A missing offset element is treated as corruption, while a value of 0 means there is no
		// record.
		if (lowerLevelOffsetElement == null || lowerLevelOffsetElement.getValues() == null)
			throw new IOException("no lower-level entry");
		Long lowerLevelOffsetL = lowerLevelOffsetElement.getLong();
		if (lowerLevelOffsetL == null)
			throw new IOException("no lower-level entry");
		return lowerLevelOffsetL.intValue();
	} // getLowerLevelOffset

	/**
	 * Get the offset of the next record from the current DICOM directory record.
	 *
	 * @param dirRecord the DICOM DICOMDIR object.
	 * @return the offset, or 0 if there is no next record.
	 * @throws DCMDecodeException if the record is corrupted.
	 * @throws IOException   if the record is corrupted.
	 */
	private static int getNextRecordOffset(final DCMObject dirRecord)
			throws DCMDecodeException, IOException
	{
		final DicomElement lowerLevelOffsetElement;
		lowerLevelOffsetElement = dirRecord.lookupElement(DicomTag.TAG_0004_1400);
		if (lowerLevelOffsetElement == null || lowerLevelOffsetElement.getValues() == null)
			throw new IOException("no next record entry");
		final Long lowerLevelOffsetL = lowerLevelOffsetElement.getLong();
		if (lowerLevelOffsetL == null)
			throw new IOException("no lower-level entry");
		return lowerLevelOffsetL.intValue();
	} // getNextRecordOffset

	/**
	 * Works out which referenced file is relative to the DICOMDIR file.
	 *
	 * @param dicomDirFile the DICOMDIR file.
	 * @param fileId       the file ID.
	 * @param warningPrintStream an optional PrintStream to send warning messages to, or null if you don't want to get warnings.
	 * @return the file that the fileID refers to, relative to the DICOMDIR file.
	 */
	private static File resolveReferencedFile(final File dicomDirFile,
	                                          String fileId,
	                                          final PrintStream warningPrintStream)
	{
		// start from the folder containing the DICOMDIR file
		File workingFile = dicomDirFile.getParentFile();

		// cycle through the file ID it parsing it
		int slashIndex = fileId.indexOf('\\');   // Windows folder separator
		if (slashIndex < 0)
			slashIndex = fileId.indexOf('/');  // Unix, Linux, MacOS folder separator
		// Splits on backslash, the DICOM separator, falling back to '/' for each component. Each
		// component is tried as given, then in lower case, so "DICOM\IM0001" resolves to DICOM or
		// dicom, then IM0001 or im0001. A separator at index 0 ends the splitting.
		while (slashIndex > 0)
		{
			File testFile = new File(workingFile, fileId.substring(0, slashIndex));
			if (!testFile.exists())
			{
				testFile = new File(workingFile, fileId.substring(0, slashIndex).toLowerCase(Locale.US));
			}
			workingFile = testFile;
			fileId = fileId.substring(slashIndex + 1, fileId.length());
			slashIndex = fileId.indexOf('\\');   // Windows folder separator
			if (slashIndex < 0)
				slashIndex = fileId.indexOf('/');  // Unix, Linux, MacOS folder separator
		}
		if (fileId.length() > 0)
		{
			// Only the last component is trimmed, which removes any padding space.
			File testFile = new File(workingFile, fileId.trim());
			if (!testFile.exists())
			{
				testFile = new File(workingFile, fileId.trim().toLowerCase(Locale.US));
			}
			workingFile = testFile;
		}
		// A missing file only gives a warning; the file is still returned.
		if (!workingFile.exists())
			if (warningPrintStream != null)
				warningPrintStream.println("Warning: referenced file \"" +
						workingFile.toString() + "\" does not exist.");
		return workingFile;

	}  // resolveReferencedFile

	/**
	 * Tests whether a file lies within a folder.
	 *
	 * @param folder the folder.
	 * @param file   the file to test.
	 * @return true if the file is located within the folder.
	 */
	private static boolean isInsideFolder(final File folder, final File file)
	{
		// normalize removes "." and ".." components, and Path.startsWith compares whole name
		// elements, so "/a/bc" does not count as inside "/a/b".
		final Path base = folder.getAbsoluteFile().toPath().normalize();
		return file.getAbsoluteFile().toPath().normalize().startsWith(base);
	}

	/**
	 * Prints the directory records of a DICOMDIR file.
	 *
	 * @param args command line arguments: 1 DICOMDIR file.
	 */
	public static void main(String[] args)
	{

		// Each kind of failure in main exits with its own status.
		if (args.length < 1)
		{
			System.err.println("Usage: " + DicomDirReader.class.getSimpleName() + " DICOMDIR");
			System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
		}

		// create a file object representing the DICOMDIR
		File dicomDirFile = new File(args[0]);

		try (PushbackInputStream dicomDirStream = new PushbackInputStream(new FileInputStream(dicomDirFile), 4))
		{
			// read the file meta
			DicomFileMeta fileMeta = new DicomFileMeta(dicomDirStream);

			// set up a Transfer Syntax class instance
			Uid transferSyntaxUid = fileMeta.getTransferSyntax();
			// read the file
			DCMObject dcmObject = new DCMObject(dicomDirStream, transferSyntaxUid);

			// get the directory record sequence
			DicomElement recordSequenceElement = dcmObject.lookupElement(DicomTag.TAG_0004_1220);
			if (recordSequenceElement == null || recordSequenceElement.getValues() == null ||
					recordSequenceElement.getValues().length < 1)
				throw new IOException("does not contain a directory record sequence");
			DicomSequence recordSequence = (DicomSequence)recordSequenceElement.getValues()[0];

			// have the record set
			for (int i = 0; i < recordSequence.size(); i++)
			{
				DCMObject dirObject = recordSequence.getObject(i);
				// Prints every record in sequence order, not only patient records.
				System.out.println(dirObject);
			} // for each record
		} // try
		catch (FileNotFoundException e)
		{
			System.err.println(DicomDirReader.class.getSimpleName() + ": " + args[0] + ": file not found.");
			System.exit(ExitStatus.IO_ERROR.getStatus());
		} // catch
		catch (IOException e)
		{
			System.err.println(DicomDirReader.class.getSimpleName() + ": " + e.getMessage() + ".");
			System.exit(ExitStatus.IO_ERROR.getStatus());
		} // catch
		catch (FileMetaException e)
		{
			System.err.println(DicomDirReader.class.getSimpleName() + ": invalid DICOMDIR file: " + e.getMessage() + ".");
			e.printStackTrace();
			System.exit(ExitStatus.DICOM_FORMAT_ERROR.getStatus());
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	} // end main()

} // end class DicomDirReader
