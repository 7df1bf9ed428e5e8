package com.velsavia.dicom;

import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.util.InvalidArgumentException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A generic DICOM object.
 */
public class DCMObject implements Cloneable
{	
	 /** The absolute tolerance for assessing the orientation of two slices to be the same. */
	private final static float TOLERANCE = 0.001f;

	/**
	 * Gets a DateFormat instance to use for parsing/printing Birth Date.
	 * 
	 * @return a DateFormat instance to use for parsing/printing Birth Date.
	 */
	public static DateFormat getBirthDateFormat()
	{
		// A new instance is made on each call because DateFormat instances are not synchronized.
		return DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	/**
	 * Kept in ascending group number, with at most one group per number. lookupElement and write
	 * rely on this order.
	 */
	List<DicomGroup> elements = new ArrayList<DicomGroup>(1);  // DicomElement data in the object, by group
	protected Uid transferSyntax = null; // the Transfer Syntax used to encode the dcmObject (may be null)

	private boolean imageFound = false;
	/**
	 * When set, maps logical frame indices to positions in the per-frame sequence; null means the
	 * identity mapping.
	 */
	protected int[] frameIndices = null;
	private boolean anonymised = false;
	private int bytesRead = 0; 

	/**
	 * Updated while reading as soon as the Specific Character Set element is met.
	 */
	protected DicomCharacterSet[] charsets = null; // no default here; if none, null is passed to e.g. getStringValues()

	protected String source = "<unknown>";
	private boolean deleted = false;

	// a list of candidate Transfer Syntaxes in which the file might by encoded
	final static Uid[] candidateSyntaxes = 
		{
			Uid.explicitVrLittleEndian,
			Uid.explicitVrBigEndian,
			Uid.implicitVrLittleEndian
		};

	/**
	 * Used by the write methods that do not take a transfer syntax.
	 */
	final static Uid defaultSyntax = Uid.explicitVrLittleEndian;

	/**
	 * Flags this DCMObject as deleted (or not).
	 * 
	 * @param deleted if true, set deleted flag on.
	 */
	public void setDeleted(final boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Tells whether this DCMObject has been flagged as deleted.
	 *
	 * @return the status of the delete flag.
	 */
	public boolean isDeleted()
	{
		return this.deleted;
	}

	/**
	 * Creates a DCMObject from a DICOM image file. 
	 *  
	 * @param file the DICOM image file to be opened
	 * @throws FileMetaException if the file is not DICOM at all 
	 */
	public DCMObject(final File file) 
	throws FileMetaException
	{
		this(DCMObject.getInstance(file));
	}

	/**
	 * Creates a DCMObject from a DICOM image file.
	 * @param fileName the name of the file
	 * @throws FileMetaException if the file is not DICOM at all 
	 */
	public DCMObject(final String fileName) 
	throws FileMetaException
	{
		this(new File(fileName));
	}

	/**
	 * Tries to make an instance of DCMObject from a file.
	 * First tries to read File Meta information, and if that fails tries each of the candidate transfer syntaxes.
	 *
	 * @param file the file to make an DCMObject from.
	 * @return the DCMObject read from the file.
	 * @throws FileMetaException if no DICOM object could be read from the file.
	 */
	public static DCMObject getInstance(final File file) 
	throws FileMetaException
	{
		DCMObject result = null;

		// first assume it has File Meta Information
		try (final PushbackInputStream reader = new PushbackInputStream(new FileInputStream(file), 4))
		{
			try 
			{
				final DicomFileMeta fileMeta = new DicomFileMeta(reader);
				// Pixel data is kept. Success means only that no FileMetaException was thrown,
				// since readElements returns quietly on malformed data or end of stream.
				result = new DCMObject(reader, fileMeta.getTransferSyntax(), Boolean.TRUE); // allow pixel data to be read if it is there
			} 
			catch (FileMetaException fmException)
			{
				result = null;
			}
		}
		catch(final IOException exception) 
		{
		}

		if (result == null) // no file meta found
		{
			// step through the possible Transfer Syntaxes in which the object may be encoded
			// and try to read it with each
			for (final Uid candidateSyntax : DCMImage.candidateSyntaxes)
			{	
				try (final PushbackInputStream reader = new PushbackInputStream(new FileInputStream(file), 4))
				{
					try 
					{
						result = new DCMObject(reader, candidateSyntax, Boolean.TRUE); // allow pixel data to be read if it is there
						// Leaves the loop so a later syntax cannot replace an object that was
						// already read.
						break; // if we got here, we must have succeeded
					} 
					catch (final FileMetaException fmException) { /* keep trying the other transfer syntax values */ }
				} 
				catch (final IOException iOException) { /* keep trying the other transfer syntax values */ }
			}
		}

		// check if we got anything
		if (result != null)
			return result;
		else
			throw new FileMetaException("not a DICOM object");
	}

	/**
	 * Creates an empty DCMObject.
	 */
	public DCMObject()
	{
	}

	/**
	 * Makes a DCMObject from a copy of another.
	 * 
	 * @param dcmObject the DCMObject to make a copy of.
	 */
	protected DCMObject(final DCMObject dcmObject)
	{
		// Groups are copied one by one so the copy and the original can be changed independently.
		// source, deleted and bytesRead are not copied and keep their defaults.
		this.elements = new ArrayList<DicomGroup>(dcmObject.elements.size());
		for (final DicomGroup dicomGroup: dcmObject.elements)
			this.elements.add(dicomGroup.copy());
		this.imageFound = dcmObject.imageFound;
		this.anonymised = dcmObject.anonymised;		
		if (dcmObject.charsets != null)
		{
			this.charsets = new DicomCharacterSet[dcmObject.charsets.length];
			for (int i = 0; i < dcmObject.charsets.length; i++)
				this.charsets[i] = dcmObject.charsets[i];	
		}
		this.transferSyntax = dcmObject.transferSyntax;
		if (dcmObject.frameIndices != null)
			this.frameIndices = Arrays.copyOf(dcmObject.frameIndices, dcmObject.frameIndices.length);
	}

	/**
	 * Creates an DCMObject from an InputStream.
	 * 
	 * @param reader the InputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @throws FileMetaException if the data cannot be read
	 */
	public DCMObject(final InputStream reader, final Uid dataTransferSyntax)
	throws FileMetaException
	{
		this(reader, dataTransferSyntax, Manufacturer.DICOM, (DicomTag)null, 0xffffffffL, Boolean.TRUE); // allow image data to be read if it is there
	}

	/**
	 * Creates an DCMObject from an InputStream.
	 * 
	 * @param reader the InputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param addElements if true, the pixel data element in the stream is added to the DCMObject.
	 * @throws FileMetaException if the data cannot be read
	 */
	public DCMObject(final InputStream reader, final Uid dataTransferSyntax, final Boolean addElements)
	throws FileMetaException
	{
		this(reader, dataTransferSyntax, Manufacturer.DICOM, (DicomTag)null, 0xffffffffL, addElements);
	}

	/**
	 * Creates an DCMObject from an InputStream.
	 * 
	 * @param reader the InputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param manufacturer the Manufacturer to use when looking up tags in the DicomDictionary
	 * @param stopTag after this tag is read, reading stops (may be null)
	 * @param endPosition stop reading when this many bytes have been read from the input stream.
	 * @param addElements if true, the pixel data element in the stream is added to the DCMObject.
	 * @throws FileMetaException if the data cannot be read
	 */
	public DCMObject(final InputStream reader, final Uid dataTransferSyntax, final Manufacturer manufacturer,
			final DicomTag stopTag, final long endPosition, final Boolean addElements)
	throws FileMetaException
	{
		this.readElements(new PushbackInputStream(reader, 4), dataTransferSyntax, manufacturer, stopTag, endPosition, addElements);
	}

	/**
	 * Creates an DCMObject from an InputStream.
	 * 
	 * @param reader the InputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param cutOffTag after this tag is read, reading stops (effectively excluding the image)
	 * @throws FileMetaException if the data cannot be read
	 */
	public DCMObject(final InputStream reader, final Uid dataTransferSyntax, final DicomTag cutOffTag)
	throws FileMetaException
	{
		try (final PushbackInputStream reader2 = new PushbackInputStream(reader, 4))
		{
			this.readElements(reader2, dataTransferSyntax, Manufacturer.DICOM, cutOffTag, 0xffffffffL, Boolean.TRUE);
		}
		catch(final IOException ioException)
		{
			throw new FileMetaException(ioException.getMessage(), ioException);
		}
	}

	/**
	 * Creates an DCMObject from an InputStream.
	 * 
	 * @param reader the InputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param manufacturer the Manufacturer to use when looking up tags in the DicomDictionary
	 * @throws FileMetaException if the data cannot be read
	 */
	DCMObject(final InputStream reader, final Uid dataTransferSyntax, final Manufacturer manufacturer)
	throws FileMetaException
	{
		try (final PushbackInputStream reader2 = new PushbackInputStream(reader, 4))
		{
			this.readElements(reader2, dataTransferSyntax, manufacturer, (DicomTag)null, 0xffffffffL, Boolean.TRUE);
		}
		catch(final IOException ioException)
		{
			throw new FileMetaException(ioException.getMessage(), ioException);
		}
	}

	/**
	 * Creates an DCMObject from an PushbackInputStream and a Transfer Syntax.
	 * 
	 * @param reader the PushbackInputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param manufacturer the Manufacturer to use when looking up tags in the DicomDictionary
	 * @throws FileMetaException if the data cannot be read
	 */
	DCMObject(final PushbackInputStream reader, final Uid dataTransferSyntax, final Manufacturer manufacturer)
	throws FileMetaException
	{
		this.readElements(reader, dataTransferSyntax, manufacturer, (DicomTag)null, 0xffffffffL, Boolean.TRUE);
	}

	/**
	 * Creates an DCMObject from an PushbackInputStream and a Transfer Syntax, with a cut-off tag.
	 * 
	 * @param reader the PushbackInputStream to read from
	 * @param dataTransferSyntax the Transfer Syntax in which the DCMObject is encoded
	 * @param cutOffTag after this tag is read, reading stops (effectively excluding the image)
	 * @throws FileMetaException if the data cannot be read
	 */
	DCMObject(final PushbackInputStream reader, final Uid dataTransferSyntax, final DicomTag cutOffTag)
	throws FileMetaException
	{
		this.readElements(reader, dataTransferSyntax, Manufacturer.DICOM, cutOffTag, 0xffffffffL, Boolean.TRUE);
	}

	/**
	 * Reads the DCMObject elements (the data must be positioned at the start of the DCMObject).
	 * 
	 * @param reader the InputStream to read the data from.
	 * @param dataTransferSyntax the Transfer Syntax used to encode the data.
	 * @param manufacturer the Manufacturer to use when looking up tags in the DicomDictionary.
	 * @param stopTag the tag after which reading will stop (may be null, in which case the entire object will be read).
	 * @param endPosition stop reading when this many bytes have been read from the input stream.
	 * @param addElements if true, add the pixel data element to the DCMObject. If false, it is read but not added.
	 * @throws FileMetaException if there is a data format error.
	 */
	void readElements(final PushbackInputStream reader, 
			final Uid dataTransferSyntax, 
			final Manufacturer manufacturer,
			final DicomTag stopTag,
			final long endPosition,
			final Boolean addElements)
					throws FileMetaException
	{
		// keep a note of our transfer syntax
		this.transferSyntax = dataTransferSyntax;

		// read all the data
		DicomElement element = null;
		DicomTag previousTag = null;
		// endPosition defaults to 0xffffffffL, which is larger than any int bytesRead can hold.
		// With that default, reading ends only at stopTag, end of stream or a DicomException.
		while ((bytesRead < endPosition))
		{
			try 
			{			
				// read the new element
				element = new DicomElement(reader, dataTransferSyntax, manufacturer, previousTag, stopTag, this.charsets);
				// bytesRead is a field and is never reset, so it accumulates over every
				// readElements call made on the same object.
				bytesRead += element.getReadLength(); 

				// Check for pixelData (0x7FE0,0x0010)
				if (element.tag == DicomTag.TAG_7FE0_0010)
				{
					this.imageFound = true;
					// imageFound is set even when pixel data is not stored, so containsImage()
					// still reports an image. addElements must not be null, because it is unboxed
					// here.
					if (addElements)
						this.addElement(element);
				}

				// check for item delimitation element
				else if (element.tag == DicomTag.TAG_FFFE_E00D) 
				{
					// Thrown only to leave the loop. The DicomException handler below ends reading
					// without storing this element.
					throw new DicomException("item delimitation element " + element + " found");
				}

				// nothing special, so store element in the DCMObject
				else 
				{
					this.addElement(element);
				}

				// check if we have reached the cut-off point:
				// note that we do not return until we have added this element
				if (element.tag.equals(stopTag))
					return;

				// Passed to the next DicomElement read as context. It is updated only for elements
				// that did not end the read.
				previousTag = element.tag;

				// if this is the (0008,0005) element, then we have to decode the value immediately
				// so that string values still to be read can be decoded.
				if (element.tag == DicomTag.TAG_0008_0005) // Specific Character Set
				{
					try {
						this.charsets = DicomCharacterSet.fromElement(element);
					}
					catch (UnsupportedCharsetException uce)
					{
					}
				}
			}
			catch (DicomException exception)
			{
				// A malformed element or end of stream ends reading quietly, so the object keeps
				// whatever was read before it. Only FileMetaException reaches the caller.
				return;
			}
			catch (EOFException eofException)
			{
				return;
			}
			catch (FileMetaException fException)
			{
				throw fException;
			}
		} // while
	} // readElements()

	/**
	 * Get the count of bytes read
	 *
	 * @return the number of bytes we read when we loaded the object.
	 */
	int getBytesRead()
	{
		return bytesRead;
	}

	/**
	 * Writes the DCMObject to a stream.
	 * 
	 * @param out the OutputStream to write to
	 * @return the number of bytes written
	 * @throws IOException if the dcmObject could not be encoded properly
	 */
	public long write(final OutputStream out)
	throws IOException
	{
		return this.write(out, DCMImage.defaultSyntax);
	}

	/**
	 * Writes the data to an OutputStream, in the given Transfer Syntax.
	 * A compressed Transfer Syntax may only be used if it is the same as the source transfer syntax.
	 * <p>
	 * This method will <b>not</b> write the File Meta Information. This must be
	 * created separately, if required.
	 * @param out the OutputStream to write to
	 * @param syntax the Transfer Syntax to encode in
	 * @return the number of bytes written
	 * @throws IOException if the dcmObject could not be encoded properly
	 */
	public long write(final OutputStream out, final Uid syntax) 
	throws IOException
	{
		// check that this is a valid Transfer Syntax
		if (!syntax.isImplicitVrFamily())
			throw new IOException(syntax.toString() + " is not a valid Transfer Syntax");

		// A compressed target is only passed through. It must equal the syntax the data was read
		// in; compression itself is not done.
		if (syntax.isCompressed())
		{
			if (this.transferSyntax == null)
				throw new IOException("cannot write with Transfer Syntax " + syntax.getDescription() + 
						": compression is not implemented");
			if (!syntax.equals(this.transferSyntax))
				throw new IOException("cannot convert from " + this.transferSyntax.getDescription() + 
						" Transfer Syntax to " + syntax.getDescription());
		}
		else if (this.transferSyntax != null && this.transferSyntax.isCompressed())
		{
			// decompress encapsulated image data
			if (this instanceof DCMImage)
			{
				final DCMImage image = (DCMImage)this;
				image.decompressEncapsulated(syntax);
			}
		}

		// write all the groups out
		long byteCount = 0;
		try {
			// Groups are written in list order, which addElement keeps ascending by group number.
			// The total is the sum of the byte counts returned by each group.
			for (final DicomGroup group: this.elements)
				byteCount += group.writeGroup(out, syntax);

		} catch (DCMValueException dcmException)
		{
			throw new IOException(dcmException.getMessage(), dcmException);
		}

		return byteCount;
	}

	/**
	 * Writes the object to a file.
	 * 
	 * @param pathName the pathname of the file in which to save the image data.
	 * 
	 * @return the path name.
	 * 
	 * @throws InvalidImageException if the image is not valid.
	 * @throws IOException if there is an error writing the file.
	 */
	public String write(final String pathName)
		throws InvalidImageException, IOException
	{
		return this.write(pathName, false);
	}

	/**
	 * Writes the object to a file, optionally splitting multi-frame or multi-slice images into separate files.
	 * 
	 * @param pathName the pathname of the file in which to save the image data.
	 * @param splitFilesIfEnhanced if this is a DCMImage, write each slice of each frame to a separate file. 
	 *                             Ignored if this is not a DCMImage. 
	 * 
	 * @return the path name.
	 * 
	 * @throws InvalidImageException if the image is not valid.
	 * @throws IOException if there is an error writing the file.
	 */
	public String write(final String pathName, final boolean splitFilesIfEnhanced)
			throws InvalidImageException, IOException
	{
		return this.write(pathName, splitFilesIfEnhanced, defaultSyntax);
	}

	/**
	 * Writes the object to a file, with a nominated transfer syntax
	 * 
	 * @param pathName the pathname of the file in which to save the image data.
	 * @param transferSyntax the transfer syntax to use.
	 * 
	 * @return the path name.
	 * 
	 * @throws InvalidImageException if the image is not valid.
	 * @throws IOException if there is an error writing the file.
	 */
	public String write(final String pathName, final Uid transferSyntax) 
	throws InvalidImageException, IOException
	{
		return this.write(pathName, false, transferSyntax);
	}

	/**
		 * Writes the object to a file, with a nominated transfer syntax and optionally splitting multi-frame or multi-slice images into separate files.
		 * 
		 * @param pathName the pathname of the file in which to save the image data.
		 * @param splitFilesIfEnhanced if this is a DCMImage, write each slice of each frame to a separate file. Ignored if this is not a DCMImage.
		 * @param transferSyntax the transfer syntax to use.
		 * 
		 * @return the path name.
		 * 
		 * @throws InvalidImageException if the image is not valid.
		 * @throws IOException if there is an error writing the file.
		 */
		public String write(final String pathName, final boolean splitFilesIfEnhanced, final Uid transferSyntax) 
		throws InvalidImageException, IOException
	{	
		// The split path writes every slice through write(String), which uses defaultSyntax, so
		// the transferSyntax argument is not applied to the split files.
		if (splitFilesIfEnhanced && this instanceof DCMImage)
		{
			final DCMImage image = (DCMImage)this;
			final int nCols = image.getNCols();
			final int nRows = image.getNRows();
			final int nSlices = image.getNSlices();
			final int nFrames = image.getNFrames();
			final PixelDataType presentationPixelDataType = image.getPresentationPixelDataType();
			final Modality modality;
			{ // reset modality if required
				final Modality orig = image.getModality();
				if (orig != null && orig != Modality.ENHANCED_MAGNETIC_RESONANCE)
				{
					if (orig == Modality.ENHANCED_COMPUTED_TOMOGRAPHY)
						modality = Modality.COMPUTED_TOMOGRAPHY;
					else if (orig == Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY)
						modality = Modality.POSITRON_EMISSION_TOMOGRAPHY;
					else
						modality = orig;
				}
				else // null or MR modality
				{
					modality = Modality.MAGNETIC_RESONANCE;
				}
			}
			// get the pixel spacing, or fill with 1 if not available
			Float[] pixelSpacing = {1f, 1f, 1f};
			try { 
				final float[] origPixelSpacing = image.getPixelSpacing();
				for (int i = 0; i < pixelSpacing.length && i < origPixelSpacing.length; i++)
					pixelSpacing[i] = origPixelSpacing[i];
				if (origPixelSpacing.length < 3)
					pixelSpacing[2] = image.getSliceThickness();
			} catch (ParameterNotSetException ignored) { }
			image.getScanTR();
			image.getEchoTrainLength();
			for (int frame = 0; frame < nFrames; frame++)
			{
				for (int slice = 0; slice < nSlices; slice++)
				{
					// Slices are stored frame by frame. For example, with 20 slices per frame,
					// frame 2 slice 5 is index 45.
					final int sliceNbr = slice + frame*nSlices; // index of this slice across all frames
					final Vector3f[] imageOrientation = image.getImageOrientationPatient(sliceNbr);
					MostLikePlane.getInstance(imageOrientation);
					final Point3f imagePosition = image.getImagePositionPatient(sliceNbr);

					// make a DCMImage to hold this 1-slice, 1-frame image:
					try (DCMImage dcmImage = new DCMImage(image, nCols, nRows, 1, 1, presentationPixelDataType))
					{
						dcmImage.setModality(modality);
						final Float sliceTriggerDelayMS = image.getSliceTriggerDelayMS(sliceNbr);
						if (sliceTriggerDelayMS != null)
						{
							try
							{
								dcmImage.setFloat(DicomTag.TAG_0018_1060, sliceTriggerDelayMS);
							}
							catch (DCMDecodeException | DCMValueException dcmException)
							{
								throw new InternalError(dcmException.getMessage(), dcmException);
							}
						}
						final Float scanTE = image.getScanTE(frame); // may be null
						if (scanTE != null)
							dcmImage.setScanTE(scanTE);
						dcmImage.setPixelSpacing(pixelSpacing);
						if (pixelSpacing.length > 2)
							dcmImage.setSliceThickness(pixelSpacing[2]);
						dcmImage.setImageOrientationPatient(imageOrientation, 0);
						dcmImage.setImageOrientationPositionPatient(imageOrientation, imagePosition, true);
						// The frame count and this file's 1-based frame number are written only
						// for multi-frame sources.
						if (nFrames > 1)
						{
							try
							{
								dcmImage.setLong(DicomTag.TAG_0020_0105, Long.valueOf(nFrames));
								dcmImage.setLong(DicomTag.TAG_0020_9128, Long.valueOf(frame + 1));
							}
							catch (DCMDecodeException | DCMValueException dcmException)
							{
								throw new InternalError(dcmException.getMessage(), dcmException);
							}
						}

						// construct an appropriate file name for this frame and slice
						String frameSuffix = "";
						if (nFrames > 1)
						{
							String frameNbrStr = Integer.toString(frame+1);
							while (frameNbrStr.length() < 4)
								frameNbrStr = "0" + frameNbrStr;
							frameSuffix = "_Frame" + frameNbrStr;
						}
						String sliceSuffix = "";
						if (nSlices > 1)
						{
							String sliceNbrStr = Integer.toString(slice+1);
							while (sliceNbrStr.length() < 4)
								sliceNbrStr = "0" + sliceNbrStr;
							sliceSuffix = "_Slice" + sliceNbrStr;
						}
						dcmImage.putSlice(image.getSlice(sliceNbr), 0);
						// Each slice goes to its own derived path name. The returned pathName is
						// the base name, not the name of any file that was written.
						dcmImage.write(ImageName.addSuffix(pathName, frameSuffix + sliceSuffix));
					}
					catch (CancelledException e)
					{
						assert false : "DICOM image save cancelled";
					}
				}
			}
			image.setSuggestedFileName(null);
		} // if splitFilesIfEnhanced()
		else
		{
			// write out a DICOM file, including File Meta Information
			final File file = new File(pathName);
			// File Meta Information must be written before the data set, in the same stream and
			// the same transfer syntax.
			try (final OutputStream outputStream = new FileOutputStream(file))
			{
				DicomFileMeta.writeFile(outputStream, this, transferSyntax);
				this.write(outputStream, transferSyntax);

				// try to set the permissions on the file
				try
				{
					// Permission failures are ignored. For example, Files.setPosixFilePermissions
					// throws UnsupportedOperationException on file systems that are not POSIX.
					Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch(Exception ex)
				{ 
					// ignored
				}
			} 
		}// else
		return pathName;
	} // write()

	/**
	 * Sets the name of the source for this DCMObject.
	 * @param source the name of the source for this DCMObject.
	 */
	public void setSource(final String source)
	{
		this.source = source;	
	}

	/**
	 * Get the name of the source of this DCMObject.
	 * 
	 * @return  the name of the source of this DCMObject, usually the name of the file it came from.
	 */
	public String getSource()
	{
		return this.source;
	}

	/**
	 * Looks up a DicomElement in the top-level groups of this object. 
	 * @param targetTag the tag to search for
	 * @return the DicomElement we want, or null if we didn't find it.
	 */
	public DicomElement lookupElement(final DicomTag targetTag ) 
	{
		// Stops at the first group with the matching number. This relies on addElement keeping at
		// most one group per number.
		for (final DicomGroup dicomGroup: this.elements)
			if (dicomGroup.getGroup() == targetTag.group())
				return dicomGroup.findElement(targetTag);

		// element not found
		return null;
	}

	List<DicomElement> collectElements()
	{
		LinkedList<DicomElement> result = new LinkedList<DicomElement>();
		for (DicomGroup dicomGroup: this.elements)
			result.addAll(dicomGroup.copyElements());
		return result;
	}

	/**
	 * Replaces the element for this tag with an empty one.
	 * @param tag the tag to clear.
	 */
	void clearElement(final DicomTag tag)
	{
		// The tag stays present, with no value.
		final DicomElement blankElement = new DicomElement(tag);
		this.replaceElement(blankElement);
	}

	/**
	 * Sets the value of an element to a string.
	 * @param tag the tag to set
	 * @param value the value to set, may be null
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the String cannot be encoded
	 */
	void setString(final DicomTag tag, final String value) 
	throws DCMValueException, DCMDecodeException
	{
		// Null replaces the element with an empty one rather than removing the tag.
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value, this.charsets));
	}

	/**
	 * Sets the value of an element to an array of Strings.
	 * @param tag the tag to set.
	 * @param values the values to set, may be null
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the String cannot be encoded
	 */
	void setStrings(final DicomTag tag, final String[] values) 
	throws DCMValueException, DCMDecodeException
	{
		if (values == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, values, this.charsets));
	}

	/**
	 * Sets the value of an element to a long integer.
	 * @param tag the tag to set
	 * @param value the value to set, may be null.
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the value cannot be encoded
	 */
	void setLong(final DicomTag tag, final Long value)
	throws DCMValueException, DCMDecodeException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value.longValue()));
	}

	/**
	 * Sets the value of an element to a long integer.
	 * @param tag the tag to set
	 * @param longValue the value to set.
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the value cannot be encoded
	 */
	void setLong(final DicomTag tag, final long longValue) 
	throws DCMValueException, DCMDecodeException
	{
		this.replaceElement(new DicomElement(tag, longValue));
	}

	/**
	 * Sets the value of an element to a float.
	 * @param tag the tag to set.
	 * @param value the value to set, may be null.
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the value cannot be encoded
	 */
	void setFloat(final DicomTag tag, final Float value)
	throws DCMValueException, DCMDecodeException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value.floatValue()));
	}

	void setFloat(final DicomTag tag, final float f)
	throws DCMValueException, DCMDecodeException
	{
		this.replaceElement(new DicomElement(tag, f));
	}

	void setFloats(final DicomTag tag, final float[] values)
	throws DCMValueException, DCMDecodeException
	{
		if (values == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, values));
	}

	/**
	 * Set the value of a DicomElement to a DicomSequence
	 * @param tag the tag to set.
	 * @param sequence the DicomSequence to set, may be null.
	 * @throws DCMValueException if the value is of the wrong type
	 * @throws DCMDecodeException if the value cannot be encoded
	 */
	void setSequence(final DicomTag tag, final DicomSequence sequence)
	throws DCMValueException, DCMDecodeException
	{
		if (sequence == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, sequence));
	}

	/**
	 * Replaces (or adds) a DicomElement. 
	 * If an element with the same tag already exists, it is replaced.
	 * @param element the DicomElement to be placed into the DCMObject.
	 */
	public void replaceElement(final DicomElement element)
	{
		// Same as addElement: an existing element with this tag is replaced.
		this.addElement(element);
	}

	/**
	 * Adds a DicomElement to the DCMObject. If an element with the same tag already exists, it is replaced.
	 * 
	 * @param newElement the DicomElement to be added to this DCMObject.
	 */
	public void addElement(final DicomElement newElement)
	{
		final DicomTag newTag = newElement.tag;

		// Groups are kept in ascending group number, one group per number. Scanning from the end
		// finds the insertion point. For example, with groups 0x0008 and 0x0020, adding group
		// 0x0018 passes 0x0020 and is inserted at index 1, after 0x0008.
		for (int dcmGroupIndex = this.elements.size()-1; dcmGroupIndex >= 0; dcmGroupIndex--)
		{
			final DicomGroup dicomGroup = this.elements.get(dcmGroupIndex);
			if (dicomGroup.getGroup() == newTag.group()) // appropriate group found
			{
				// replace the element if it already exists
				try {
					dicomGroup.putElement(newElement);
				} 
				catch (final TagMismatchException tmException) 
				{
					// On a TagMismatchException the element is logged and not added; the caller is
					// not told.
					DicomDebug.printDebug("DCM", "error in DCMObject.addElement(): " + tmException.getMessage());
				}
				return;
			}
			else if (dicomGroup.getGroup() < newTag.group()) // new group
			{
				final DicomGroup newGroup = new DicomGroup(newElement);
				this.elements.add(dcmGroupIndex + 1, newGroup); // add the new group
				return;
			}
		} // for dcmGroupIndex()
		// if we get here, then the group went before all existing groups, so new tag becomes the first group
		final DicomGroup newGroup = new DicomGroup(newElement);
		this.elements.add(0, newGroup); // add the new group at the front
	} // addElement()

	/**
	 * Adds the elements of the other object to this DCMObject, replacing any with the same tag.
	 * @param other the elements to add/replace in this DCMObject.
	 */
	public void replaceElements(final DCMObject other)
	{
		// Elements from other are added in group order, and each replaces any element with the
		// same tag here.
		for (final DicomElement dicomElement: other.getElements())
			this.addElement(dicomElement);
	}

	/**
	 * Remove a DicomElement
	 * 
	 * @param tag the DicomTag for the element to remove.
	 * @return true if the element was present, false otherwise.
	 */
	boolean removeElement(final DicomTag tag)
	{
		for (final DicomGroup dicomGroup: this.elements)
		{
			if (dicomGroup.getGroup() == tag.group())
			{
				return dicomGroup.removeElement(tag);
			}
		}
		return false;
	}

	/**
	 * Return a List of the elements in this DCMObject.
	 *
	 * @return a List of the elements in this DCMObject.
	 */
	public List<DicomElement> getElements()
	{
		List<DicomElement> result = new ArrayList<DicomElement>();
		for (final DicomGroup dicomGroup: this.elements)
			result.addAll(dicomGroup.getElements());

		return result;
	}

	/**
	 * Reserve some private elements in the named group to write our own values.
	 * If the group has already been reserved, just return the reservation element; if not, make the reservation.
	 * 
	 * @param groupTag the tag of one of the elements in the group to reserve.
	 * @return the reservation element.
	 * @throws DCMValueException if we cannot create a DicomElement in the appropriate group.
	 * @throws DicomDataException if the group is already full and we cannot reserve.
	 */
	DicomElement reservePrivateGroup(DicomTag groupTag) 
	throws DCMValueException, DicomDataException
	{
		short theGroup = (short)groupTag.group();

		try
		{
			// look thru the group checking for our reservation
			for (short j = (short) 0x0010; j < 0x00ff; j++)
			{
				final DicomTag candidateTag = DicomTag.of(theGroup, j);
				final DicomElement candidateElement = this.lookupElement(candidateTag);  

				if (candidateElement == null) // we have found the first unused tag in the private range
				{
					final DicomElement resElement = new DicomElement(candidateTag,
							VR.LONG_STRING,
							Manufacturer.VELSAVIA.toString(),
							"Example Systems Identification Code",
							this.charsets);
					this.addElement(resElement);
					return resElement;
				}
				else // we have found a tag in the private range
				{
					// A slot held by a different identifier is skipped. If all slots are taken by
					// others, the loop ends and the exception below is thrown.
					if (candidateElement.formatValue(this.charsets).equals(Manufacturer.VELSAVIA.toString()))
						return candidateElement; // we found a match!
				}
			}
		}
		catch (final DCMDecodeException decodeException)
		{
			assert false : decodeException.getMessage();
		}

		// if we get here, we have failed to reserve the group
		throw new DicomDataException("could not reserve private elements in group " + DicomTag.hexOf(theGroup) + "; no space");
	}

	/**
	 * Looks for a private element in a block that has already been reserved for our own private codes. 
	 * 
	 * @param groupTag the tag of the group to look in.
	 * @param tag the tag whose element number (low byte) is looked up in the reserved block.
	 * @return the element we want, or null if we didn't find it.
	 */
	DicomElement lookupPrivateElement(DicomTag groupTag, DicomTag tag)
	{
		short theGroup = (short)groupTag.group();

		// look thru the group checking for our identification code
		for (short i = (short) 0x0010; i < 0x00ff; i++)
		{
			final DicomTag candidateTag = DicomTag.of(theGroup, i);
			final DicomElement candidateElement = this.lookupElement(candidateTag);  

			if (candidateElement != null) // we have found a tag in the private range
			{
				String candidateVal = "";
				try
				{
					if (candidateElement.vr == VR.LONG_STRING)
						candidateVal = candidateElement.formatValue(this.charsets);
					else if (candidateElement.vr == VR.UNKNOWN)
						candidateVal = new String(candidateElement.getBytes());
					// Both sides are trimmed so that DICOM space padding does not defeat the
					// match. UNKNOWN-VR values are decoded with the platform default charset.
					if (candidateVal.trim().equals(Manufacturer.VELSAVIA.toString().trim())) // if we find our reservation
					{
						// try to look up the private element in the reserved block
						return this.lookupElement(
								DicomTag.of(
										(short)(candidateElement.tag.group() & 0xffff),  
										// the requested element
										(short)(((candidateElement.tag.element() & 0xffff) << 8) | (tag.element() & 0xff))
										)
								);
					}
				}
				catch (DCMDecodeException decodeException)
				{
					// A decode failure ends the search at once; later slots are not tried.
					return null;
				}
			}
		}
		// failed to find it
		return null;
	}

	public void setCharset(final DicomCharacterSet charset)
	{
		// The character set list is replaced with a single set. This changes how strings are
		// decoded and encoded from then on.
		this.charsets = new DicomCharacterSet[]{charset};
	}

	public DicomCharacterSet[] getCharsets()
	{
		// Callers get the live array, so changes to it affect this object.
		return this.charsets;
	}

	/**
	 * Returns a String representation of the object.
	 * 
	 * @return a String representation of the object.
	 */
	@Override
	public String toString()
	{
		StringBuilder docBuffer = new StringBuilder();

		for (final DicomGroup dicomGroup: this.elements)
		{
			docBuffer.append(dicomGroup.toString());
		}

		return docBuffer.toString();
	}

	/**
	 * Get the number of bits allocated for each pixel.
	 *
	 * @return the number of bits allocated to each pixel.
	 *
	 * @throws InvalidImageException if the number of bits is not defined in the image.
	 */
	int getBitsAllocated()
	throws InvalidImageException
	{
		int bitsPerPixel = 0;

		DicomElement bitsAllocatedElement = this.lookupElement(DicomTag.TAG_0028_0100);
		if (bitsAllocatedElement != null)
		{
			try
			{
				Long theValue = bitsAllocatedElement.getLong();
				// A present but empty element is treated as missing.
				if (theValue != null)
					bitsPerPixel = theValue.intValue();
				else 
					throw new InvalidImageException("unknown number of bits per pixel");
			}
			catch (DCMDecodeException decodeException)
			{
				throw new InvalidImageException("number of bits per pixel cannot be deciphered: " + 
						decodeException.getMessage());
			}
		}
		else
			throw new InvalidImageException("unknown number of bits per pixel");

		return bitsPerPixel;
	} // getBitsAllocated()

	/**
	 * Get the number of bits per pixel used to store the data.
	 *
	 * @return the number of bits per pixel used to store the data.
	 *
	 * @throws InvalidImageException if the number of bits is not defined in the image.
	 */
	int getBitsStored()
	throws InvalidImageException
	{
		int bitsPerPixel = 0;

		DicomElement bitsStoredElement = this.lookupElement(DicomTag.TAG_0028_0101);
		if (bitsStoredElement != null)
		{
			try
			{
				Long theValue = bitsStoredElement.getLong();
				if (theValue != null)
				{
					bitsPerPixel = theValue.intValue();
					return bitsPerPixel;
				}
			}
			catch (DCMDecodeException decodeException)
			{
				throw new InvalidImageException("number of bits per pixel (stored) cannot be deciphered: " + 
						decodeException.getMessage());
			}
		}
		// didn't find a valid number
		throw new InvalidImageException("unknown number of bits per pixel (stored)");
	} // getBitsStored()

	/**
	 * Get the number of samples per pixel from the DCMObject.
	 * 
	 * @return the samples per pixel, default 1.
	 * 
	 */
	int getSamplesPerPixel()
	{
		final DicomElement samplesPerPixelElement = this.lookupElement(DicomTag.TAG_0028_0002);
		if (samplesPerPixelElement == null)
			return 1;
		else
			try
			{
				final Long samplesPerPixel = samplesPerPixelElement.getLong();
				if (samplesPerPixel == null)
					return 1;
				return samplesPerPixel.intValue();
			}
			catch (DCMDecodeException decodeException)
			{
				// A missing, empty or undecodable value all give the default of 1.
				return 1;
			}	
	}

	/**
	 * Get the pixel representation for the current image.
	 * 
	 * @return 0 if the image is unsigned, 1 if the image is signed.
	 *
	 * @throws InvalidImageException if the pixel representation is not defined in the image.
	 */
	int getPixelRepresentation()
	throws InvalidImageException
	{
		int pixelRepresentation = 0;

		DicomElement pixelRepresentationElement = this.lookupElement(DicomTag.TAG_0028_0103);
		if (pixelRepresentationElement != null)
		{
			try
			{
				Long theValue = pixelRepresentationElement.getLong();
				if (theValue != null)
				{
					pixelRepresentation = theValue.intValue();

					// sanitize if necessary
					if (pixelRepresentation != 0 && pixelRepresentation != 1)
						pixelRepresentation = 0;
					return pixelRepresentation;
				}
			}
			catch (DCMDecodeException decodeException)
			{
				throw new InvalidImageException("pixel representation cannot be deciphered: " + 
						decodeException.getMessage());
			}
		}
		// didn't find a valid number
		throw new InvalidImageException("unknown pixel representation");
	} // getPixelRepresentation()

	/**
	 * Get the planar configuration from the DCMObject.
	 *
	 * @return the planar configuration, default 0.
	 *
	 * @throws InvalidImageException if there is an error getting the planar configuration from the DicomElement.
	 */
	int getPlanarConfiguration()
	throws InvalidImageException
	{
		final DicomElement planarConfigurationElement = this.lookupElement(DicomTag.TAG_0028_0006);
		if (planarConfigurationElement != null)
		{
			try
			{
				final Long planarConfiguration = planarConfigurationElement.getLong();
				// An empty value gives 0, but a value that cannot be decoded throws.
				if (planarConfiguration == null)
					return 0;
				return planarConfiguration.intValue();
			}
			catch (DCMDecodeException decodeException)
			{
				throw new InvalidImageException("planar configuration cannot be deciphered: " +
						decodeException.getMessage());
			}
		}
		else
			return 0;  // provide default value of 0
	}

	/**
	 * Get the Modality.
	 * 
	 * @return the Modality for this object, or null if not available.
	 * 
	 */
	public Modality getModality()
	{
		return Modality.fromObject(this);
	}

	/**
	 * Reset the Modality.
	 * 
	 * @param modality the Modality to set it to.
	 * 
	 */
	public void setModality(Modality modality)
	{
		try
		{
			// A multi-slice DCMImage gets the Enhanced variant of MR, CT or PET, so its SOP Class
			// matches a multi-frame object. Other modalities are kept as given.
			if (this instanceof DCMImage && ((DCMImage)this).getTotalNSlices() > 1)
			{
				if (modality == Modality.MAGNETIC_RESONANCE)
					modality = Modality.ENHANCED_MAGNETIC_RESONANCE;
				else if (modality == Modality.COMPUTED_TOMOGRAPHY)
					modality = Modality.ENHANCED_COMPUTED_TOMOGRAPHY;
				else if (modality == Modality.POSITRON_EMISSION_TOMOGRAPHY)
					modality = Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
			}	
			// modality must not be null. The SOP Class UID is replaced together with the modality
			// string so that the two always agree.
			this.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, modality.getPrimaryStorageUid())); // make sure SOP Class UID is consistent
			this.setString(DicomTag.TAG_0008_0060, modality.toString());

			// if required, set elements that flag the object as "not for clinical use"
			if (modality.isEnhanced())
			{
				// These elements are added only when absent, so existing values are never
				// overwritten.
				if (lookupElement(DicomTag.TAG_0018_9004) == null)
					this.addElement(new DicomElement(DicomTag.TAG_0018_9004, "RESEARCH", this.charsets)); // (0018,9004)
				if (lookupElement(DicomTag.TAG_0018_9174) == null)
					this.addElement(new DicomElement(DicomTag.TAG_0018_9174, "IEC", this.charsets)); // (0018,9174)
				if (lookupElement(DicomTag.TAG_0018_9175) == null)
					this.addElement(new DicomElement(DicomTag.TAG_0018_9175, "NOT for clinical use", this.charsets)); // (0018,9175)
			}
		}
		catch (DCMDecodeException | DCMValueException dicomException)
		{
			throw new InternalError(dicomException.getMessage(), dicomException);
		}
	}

	/**
	 * Get the Body Part value for this image.
	 * 
	 * @return the Body Part value for this image, or null if not available.
	 * 
	 */
	public BodyPart getBodyPart()
	{	
		DicomElement element = this.lookupElement(DicomTag.TAG_0008_2218);
		// The Anatomic Region Sequence is tried first. If it is missing, empty or unparseable,
		// TAG_0018_0015 is used.
		if (element != null && element.getValues().length > 0 && element.getValues()[0] instanceof DicomSequence)
		{
			DicomSequence anatomicRegionCodeSequence = (DicomSequence)element.getValues()[0];  // (0008,2218)
			DicomElement codeValue = anatomicRegionCodeSequence.findElement(DicomTag.TAG_0008_0100, 0); // (0008,0100)
			if (codeValue != null)
			{
				String valueStr = codeValue.formatValue(this.charsets);
				if (valueStr != null && valueStr.length() > 0)
					try
					{
						return BodyPart.parse(valueStr.toString());
					}
					catch (InvalidArgumentException iaException) { }
			}
		}
		// if we get here, then we didn't get the body part from Anatomic Region Sequence.
		element = this.lookupElement(DicomTag.TAG_0018_0015);
		if (element != null)
		{
			String stringValue = element.formatValue(this.charsets);
			if (stringValue != null)
				try
				{
					return BodyPart.parse(stringValue);
				}
				catch (InvalidArgumentException iaException)
				{
					return null;
				}
		}
		return null;
	}

	/**
	 * Get the Laterality.
	 * 
	 * @return the Laterality for this object, <code>BOTH</code>, if not available.
	 * 
	 */
	public Laterality getLaterality()
	{	
		DicomElement lateralityElement = this.lookupElement(DicomTag.TAG_0020_9072);  // (0020,9072)
		if (lateralityElement != null)
		{
			String lateralityStr = lateralityElement.formatValue(this.charsets);
			if (lateralityStr != null && lateralityStr.length() > 0)
				try
				{
					// An unparseable value gives BOTH, the same as a missing one.
					return Laterality.parse(lateralityStr.toString());
				}
				catch (InvalidArgumentException iaException) { }
		}
		return Laterality.BOTH;
	}

	/**
	 * Get StudyDateTime, or timestamp when the Study was started
	 *  Defaults to null when date or time not available.
	 *
	 * @return timestamp of the Study.
	 */
	public Date getStudyDateTime()
	{
		try
		{ 
			return DicomDateTime.getDateTime(this, DicomTag.TAG_0008_0020, DicomTag.TAG_0008_0030);
		}
		catch (NoSuchElementException e) { return null; }	  
	}

	/**
	 * Get SeriesDateTime, or timestamp for when the Series was started.
	 * Defaults to StudyDateTime if not available.
	 *
	 * @return the series timestamp.
	 */
	public Date getSeriesDateTime()
	{
		// Try SeriesDate and SeriesTime first
		try 
		{
			// The fallback chain is Series, then Study. A NoSuchElementException is treated as no
			// value.
			Date result = DicomDateTime.getDateTime(this, DicomTag.TAG_0008_0021, DicomTag.TAG_0008_0031);
			if (result != null)
				return result;
		}
		catch (NoSuchElementException e) { }

		// resort to StudyDateTime
		return this.getStudyDateTime();
	}

	/**
	 * Get AcquisitionDateTime, or timestamp when the acquisition started
	 * Defaults to SeriesDateTime if not available.
	 *
	 * @return acquisition timestamp.
	 */
	public Date getAcquisitionDateTime()
	{
		// Try AcquisitionDate and AcquisitionTime first
		try 
		{
			// The fallback chain is Acquisition, then Series, then Study.
			Date result = DicomDateTime.getDateTime(this, DicomTag.TAG_0008_0022, DicomTag.TAG_0008_0032);
			if (result != null)
				return result;
		}
		catch (NoSuchElementException e) { }

		// resort to SeriesDateTime
		return this.getSeriesDateTime();
	}

	/**
	 * Get ImageDateTime, or timestamp for when the image was created.
	 * Defaults to SeriesDateTime if not available.
	 *
	 * @return image timestamp.
	 */
	public Date getImageDateTime()
	{
		// Try ImageDate and ImageTime first
		try 
		{
			// The fallback chain is Image, then Series, then Study.
			Date result = DicomDateTime.getDateTime(this, DicomTag.TAG_0008_0023, DicomTag.TAG_0008_0033);
			if (result != null)
				return result;
		}
		catch (NoSuchElementException e) { }

		// resort to SeriesDateTime
		return this.getSeriesDateTime();
	}

	/**
	 * Get the SOP Class UID of this DCMObject.
	 * 
	 * @return the SOP Class UID of this DCMObject.
	 * 
	 * @throws InvalidImageException if the SOP Class UID is invalid.
	 */
	public Uid getSOPClassUID()
	throws InvalidImageException
	{
		DicomElement sopElement = this.lookupElement(DicomTag.TAG_0008_0016);
		if (sopElement == null)
			throw new InvalidImageException("unknown SOP Class UID");
		else
			try
			{
				Uid theValue = sopElement.getUid();
				// A present but empty UID is reported as unknown, the same as a missing element.
				if (theValue != null)
					return theValue;
			}
			catch (DCMDecodeException dicomException)
			{
				throw new InvalidImageException("SOP Class UID cannot be deciphered");
			}
		// if we get here, we haven't found a valid value
		throw new InvalidImageException("unknown SOP Class UID");
	}

	/**
	 * Get the Study Instance UID of this DCMObject.
	 * 
	 * @return the Study Instance UID of this DCMObject.
	 * 
	 * @throws InvalidImageException if the Study Instance UID is invalid.
	 */
	public Uid getStudyInstanceUID()
	throws InvalidImageException
	{
		DicomElement sopUIDElement = this.lookupElement(DicomTag.TAG_0020_000D); // Study Instance UID
		if (sopUIDElement != null)
			try
			{
				Uid theValue = sopUIDElement.getUid();
				if (theValue != null)
					return theValue;
			}
			catch (DCMDecodeException dicomException)
			{
				throw new InvalidImageException("Study Instance UID cannot be deciphered");
			}
		// if we get here, we haven't found a valid value
		throw new InvalidImageException("unknown study instance UID");
	}

	/**
	 * Get the Study ID of this DCMObject.
	 * 
	 * @return the Study ID of this DCMObject.
	 * 
	 */
	public String getStudyID()
	{
		return this.getString(DicomTag.TAG_0020_0010); // Study ID
	}

	/**
	 * Get the Series Instance UID of this DCMObject.
	 * 
	 * @return the Series Instance UID of this DCMObject.
	 * 
	 * @throws InvalidImageException if the Series Instance UID is invalid.
	 */
	public Uid getSeriesInstanceUID()
	throws InvalidImageException
	{
		DicomElement sopUIDElement = this.lookupElement(DicomTag.TAG_0020_000E); // Series Instance UID
		if (sopUIDElement != null)
			try
			{
				Uid theValue = sopUIDElement.getUid();
				if (theValue != null)
					return theValue;
			}
			catch (DCMDecodeException dicomException)
			{
				throw new InvalidImageException("Series Instance UID cannot be deciphered");
			}
		// if we get here, we haven't found a valid value
		throw new InvalidImageException("unknown series UID");
	}

	/**
	 * Get the object's Instance UID.
	 * 
	 * @return the object's Instance UID.
	 * 
	 * @throws InvalidImageException if the UID is invalid.
	 */
	public Uid getInstanceUID()
	throws InvalidImageException
	{
		final DicomElement instanceUIDElement = this.lookupElement(DicomTag.TAG_0008_0018);
		if (instanceUIDElement != null)
		{
			try
			{
				Uid uid = instanceUIDElement.getUid();
				if (uid != null)
					return uid;
			}
			catch (DCMDecodeException dicomException)
			{
				throw new InvalidImageException("Instance UID cannot be deciphered");
			}
		}
		// if we get here, we haven't found a valid value
		throw new InvalidImageException("unknown instance UID");	
	}

	/**
	 * Get the Series Number.
	 * @return the Series Number, or <code>null</code> if not available.
	 */
	public Integer getSeriesNumber()
	{
		DicomElement element = this.lookupElement(DicomTag.TAG_0020_0011);
		if (element == null)
			return null;
		else
			try
			{
				Long stnLong = element.getLong();
				// Values outside the int range are truncated by intValue(). Decode or
				// number-format failures give null.
				if (stnLong != null)
					return stnLong.intValue();
			}
			catch (DCMDecodeException dicomException) {}
			catch (NumberFormatException nfe) {}
		// if we get here, we haven't found a valid value
		return null;
	}

	/**
	 * Get the acquisition number (stored in (0020,0012) tag).
	 *
	 * @return the acquisition number.
	 *
	 * @throws ParameterNotSetException if the acquisition number is not available.
	 */
	public int getAcquisitionNumber()
	throws ParameterNotSetException
	{
		int acqNbr = 0;

		DicomElement acqElement = this.lookupElement(DicomTag.TAG_0020_0012);
		if (acqElement != null)
		{
			try
			{
				Long theValue = acqElement.getLong();
				if (theValue != null)
				{
					acqNbr = theValue.intValue();
					return acqNbr;
				}
			}
			catch (DCMDecodeException decodeException)
			{
				throw new ParameterNotSetException(decodeException.getMessage());
			}
		}
		else
			throw new ParameterNotSetException("unknown acquisition number");
		// if we get here, the value was empty
		throw new ParameterNotSetException("unknown acquisition number");
	}

	/**
	 * Gets the "image instance number" (tag 0020,0013).
	 *
	 * @return the image instance number.
	 * 
	 * @throws ParameterNotSetException if the image instance number is not set.
	 */
	public long getImageNumber()
	throws ParameterNotSetException
	{
		DicomElement instanceNbrElement = this.lookupElement(DicomTag.TAG_0020_0013);
		if (instanceNbrElement != null)
		{
			try
			{
				Long theValue = instanceNbrElement.getLong();
				if (theValue != null)
				{
					return theValue;
				}
			}
			catch (DCMDecodeException decodeException)
			{
				throw new ParameterNotSetException("image instance number cannot be deciphered");
			}
		}
		// if we get here, then the number is not available
		throw new ParameterNotSetException("unknown image instance number");
	}

	/**
	 * Gets the scan TE, if it is the same for every slice (single frame) or every frame.
	 * @return The scan TE in seconds, or null if not available or not the same throughout.
	 */
	public Float getScanTE()
	{
		// The value for index 0 is the reference. Any other slice or frame that is missing or not
		// exactly equal makes the result null.
		Float result = this.getScanTE(0);
		if (result != null && this instanceof DCMImage)
		{
			DCMImage image = (DCMImage)this;
			int nSlices = image.getNSlices();
			int nFrames = image.getNFrames();
			
			// For a single frame, the per-slice values are compared; otherwise the first slice of
			// each frame is compared. Both use the same index-based lookup.
			if (nFrames == 1) // just one frame; check that all slices have the same TE
			{
				for (int slice = 1; slice < nSlices; slice++)
					if (this.getScanTE(slice) == null || !this.getScanTE(slice).equals(result))
						return null;
			}
			else  // multiple frames
			{
				for (int frame = 1; frame < nFrames; frame++)
				{
					Float candidateVal = this.getScanTE(frame);
					if (candidateVal == null || !candidateVal.equals(result))
						return null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the scan TE for the given frame.
	 * @param frame the frame we want.
	 * @return the scan TE in seconds for the given frame, or null if not available.
	 */
	public Float getScanTE(final int frame)
	{
		DicomElement teElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0018_9114, DicomTag.TAG_0018_0081, frame);
		// Echo Time is preferred, and Effective Echo Time is used only if Echo Time is absent.
		if (teElement == null) // Echo Time not found; try Effective Echo Time
			teElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0018_9114, DicomTag.TAG_0018_9082, frame);

		if (teElement != null)
		{
			String seString = teElement.formatValue(this.charsets);
			if (seString != null)
			{
				try
				{
					// DICOM stores milliseconds. For example, "12.5" returns 0.0125. Text that
					// cannot be parsed gives null.
					return Float.parseFloat(seString) / 1000;  // returned in seconds rather than DICOM-style milliseconds
				}
				catch (NumberFormatException ex) 
				{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the saturation (band) frequency offset in ppm.
	 * @return the saturation (band) frequency offset in ppm.
	 */
	public Float getSaturationFreqOffsetPPM()
	{
		Float result = this.getSaturationFreqOffsetPPM(0);
		if (result != null && this instanceof DCMImage)
		{
			DCMImage image = (DCMImage)this;
			int nSlices = image.getNSlices();
			int nFrames = image.getNFrames();
			
			if (nFrames == 1) // just one frame; check that all slices have the same offset
			{
				for (int slice = 1; slice < nSlices; slice++)
					if (this.getSaturationFreqOffsetPPM(slice) == null || !this.getSaturationFreqOffsetPPM(slice).equals(result))
						return null;
			}
			else  // multiple frames
			{
				for (int frame = 1; frame < nFrames; frame++)
				{
					Float candidateVal = this.getSaturationFreqOffsetPPM(frame);
					if (candidateVal == null || !candidateVal.equals(result))
						return null;
				}
			}
		}
		
		return result;
	}

	/**
	 * Gets the saturation (band) frequency offset in ppm for the given frame.
	 * @param frame the frame we want.
	 * @return the saturation (band) frequency offset in ppm.
	 */
	public Float getSaturationFreqOffsetPPM(final int frame)
	{
		final DicomElement offsetElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9453, frame);
		if (offsetElement != null)
		{
			String offsetString = offsetElement.formatValue(this.charsets);
			if (offsetString != null)
			{
				try
				{
					// "Reference" carries no offset value. Otherwise the first space-separated
					// word is parsed, so "-3.5 ppm" gives -3.5. A leading space leaves an empty
					// first word, which gives null.
					if (offsetString.equalsIgnoreCase("Reference"))
						return null;
					String[] words = offsetString.split(" ");
					if (words.length > 0)
						return Float.parseFloat(words[0]);
				}
				catch (NumberFormatException ex) 
				{
					return null;
				}
			}
		}
		return null;
	}


	/**
	 * Gets the Stack ID string for this frame (whether it is shared or not).
	 * @param frame the frame we want.
	 * @return The String Value for the given frame or null, if not available.
	 */
	String getStringForFrame(final int frame)
	{
		final DicomElement element = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9056, frame);  // Tag 0020,9056 : StackID 
		if (element != null)
		{
			return element.formatValue(this.charsets);
		}
		return null;
	}


	/**
	 * Gets the InStackPosition of a frame.
	 *
	 * @return The InStackPosition of the given frame.
	 *
	 * @param frame the frame we want.
	 * 
	 * @throws ParameterNotSetException if the value is not in the image.
	 */
	Long getInStackPosition(final int frame)
	throws ParameterNotSetException
	{
		final DicomElement inStackPositionElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9057, frame);  // Tag 0020,9057 : InStackPositionNumber
		if (inStackPositionElement != null)
		{
			try
			{
					// May return null when the element is present but empty; only a decode failure
					// or a missing element throws.
					return inStackPositionElement.getLong();
			}
			catch (DCMDecodeException decodeException)
			{
				throw new ParameterNotSetException("in-stack position cannot be deciphered");
			}
		}
		// if we get here, we haven't got the value
		throw new ParameterNotSetException("in-stack position not present in image");
	}

	/**
	 * Gets the Temporal Position of a frame.
	 *
	 * @param frame the frame we want.
	 * @return The Temporal Position of the given frame.
	 * 
	 * @throws ParameterNotSetException if the value is not present in the image.
	 */
	public int getTemporalPosition(final int frame)
	throws ParameterNotSetException
	{
		DicomElement tpElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9128, frame);  // Tag 0020,9128 : TemporalPositionIndex
		if (tpElement != null)
		{
			try
			{
				Long theValue = tpElement.getLong();
				if (theValue != null)
				{
					return theValue.intValue();
				}
			}
			catch (DCMDecodeException dcmDecodeException)
			{
				// A decode failure here throws at once, without trying the fallback element below.
				throw new ParameterNotSetException("temporal position cannot be deciphered");
			}
		}

		// Used only when TAG_0020_9128 is absent or empty.
		DicomElement instanceNumberElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_0100, frame);
		if (instanceNumberElement != null)
		{
			try
			{
				Long theValue = instanceNumberElement.getLong();
				if (theValue != null)
				{
					return theValue.intValue();
				}
			}
			catch (DCMDecodeException dicomException)
			{
				throw new ParameterNotSetException("temporal position cannot be deciphered");
			}
		}
		// if we get here, we haven't found a value
		throw new ParameterNotSetException("temporal position not present in image");
	} 

	/**
	 * Get the Patient's name.
	 * 
	 * @return the Patient's name, or null if not set.
	 */
	public String getPatientName()
	{
		return this.getString(DicomTag.TAG_0010_0010);
	}

	/**
	 * Set the Patient's name.
	 * 
	 * @param name the Patient's name, or null.  Groups of names may be separated by backslashes.
	 */
	public void setPatientName(String name)
	{
		try
		{
			if (name != null)
			{
				// Backslashes separate values in DICOM strings, so they are turned into component
				// separators. Null clears the element.
				name = name.replace('\\','^'); // just in case someone inputs backslashes as delimiters
				// check no more than 5 groups
				final String[] parts = name.split("\\^", 6);
				if (parts.length > 5)
				{
					name = parts[0] + '^' + parts[1] + '^' + parts[2] + '^' + parts[3] + '^' + parts[4];
				}
			}

			this.setString(DicomTag.TAG_0010_0010, name);
		}
		catch (DCMDecodeException | DCMValueException dicomException)
		{
			throw new InternalError(dicomException.getMessage(), dicomException);
		}
	}

	/**
	 * Get the Patient's ID.
	 * 
	 * @return the Patient's ID, or null if not set.
	 */
	public String getPatientID()
	{
		return this.getString(DicomTag.TAG_0010_0020);
	}

	/**
	 * Set the Patient's ID.
	 * @param id the Patient's ID.
	 */
	public void setPatientID(final String id)
	{
		try
		{
			this.setString(DicomTag.TAG_0010_0020, id);
		}
		catch (DCMDecodeException | DCMValueException dicomException)
		{
			throw new InternalError(dicomException.getMessage(), dicomException);
		}
	}

	/**
	 * Get the Patient's sex.
	 * 
	 * @return the Patient's sex, or null if not set.
	 */
	public PatientSex getPatientSex()
	{
		DicomElement sexElement = this.lookupElement(DicomTag.TAG_0010_0040);
		if (sexElement != null)
		{
			final String sexStr = sexElement.formatValue(this.charsets);
			if (sexStr != null && sexStr.length() > 0)
				return PatientSex.parse(sexStr);
		}
		// if we get here, then we have no setting for sex
		return null;
	}

	/**
	 * Get the Patient's date of birth.
	 * 
	 * @return the Patient's date of birth, or null if not available.
	 */
	public Date getPatientDoB()
	{
		try
		{
			Date result = DicomDateTime.getDateTime(this, DicomTag.TAG_0010_0030, (DicomTag)null);
			if (result != null)
				return result;
		}
		catch (NoSuchElementException e) { }

		return null;  
	}

	/**
	 * Get the patient's species description.
	 * 
	 * @return the patient's species description, as a human-readable string.
	 */ 
	public String getSpeciesDescription()
	{
		return this.getString(DicomTag.TAG_0010_2201);
	}

	/**
	 * Gets the clinical trial sponsor name.
	 * 
	 * @return the clinical trial sponsor name.
	 */
	public String getClinicalTrialSponsorName()
	{
		return this.getString(DicomTag.TAG_0012_0010);
	}

	/**
	 * Gets the clinical trial coordinating center name.
	 * 
	 * @return the clinical trial coordinating center name.
	 */
	public String getClinicalTrialCoordinatingCentreName()
	{
		return this.getString(DicomTag.TAG_0012_0060);
	}

	/**
	 * Gets the clinical trial protocol ID.
	 * 
	 * @return the clinical trial protocol ID.
	 */
	public String getClinicalTrialProtocolID()
	{
		return this.getString(DicomTag.TAG_0012_0020);
	}

	/**
	 * Gets the clinical trial protocol name.
	 * 
	 * @return the clinical trial protocol name.
	 */
	public String getClinicalTrialProtocolName()
	{
		return this.getString(DicomTag.TAG_0012_0021);
	}

	/**
	 * Gets the clinical trial site ID.
	 * 
	 * @return the clinical trial site ID.
	 */
	public String getClinicalTrialSiteID()
	{
		return this.getString(DicomTag.TAG_0012_0030);
	}

	/**
	 * Gets the clinical trial site name.
	 * 
	 * @return the clinical trial site name.
	 */
	public String getClinicalTrialSiteName()
	{
		return this.getString(DicomTag.TAG_0012_0031);
	}

	/**
	 * Gets the clinical trial subject ID.
	 * 
	 * @return the clinical trial subject ID.
	 */
	public String getClinicalTrialSubjectID()
	{
		return this.getString(DicomTag.TAG_0012_0040);
	}
	
	/**
	 * Gets the clinical trial subject reading ID.
	 * 
	 * @return the clinical trial subject reading ID.
	 */
	public String getClinicalTrialSubjectReadingID()
	{
		return this.getString(DicomTag.TAG_0012_0042);
	}
	
	/**
	 * Gets the clinical trial time point ID.
	 * 
	 * @return the clinical trial time point ID.
	 */
	public String getClinicalTrialTimePointID()
	{
		return this.getString(DicomTag.TAG_0012_0050);
	}
	
	/**
	 * Gets the clinical trial time point description.
	 * 
	 * @return the clinical trial time point description.
	 */
	public String getClinicalTrialTimePointDescription()
	{
		return this.getString(DicomTag.TAG_0012_0051);
	}

	/**
	 * Gets the clinical trial series ID.
	 * 
	 * @return the clinical trial series ID.
	 */
	public String getClinicalTrialSeriesID()
	{
		return this.getString(DicomTag.TAG_0012_0071);
	}
	
	/**
	 * Gets the clinical trial series description.
	 * 
	 * @return the clinical trial series description.
	 */
	public String getClinicalTrialSeriesDescription()
	{
		return this.getString(DicomTag.TAG_0012_0072);
	}
	
	/**
	 * Utility method to get the value of an element as a string value.
	 * 
	 * @param tag the DicomTag to look up.
	 * @return the element value as a String, or null if the element is not present.
	 */
	String getString(final DicomTag tag)
	{
		DicomElement element = this.lookupElement(tag);
		if (element != null)
		{
			final String string = element.formatValue(this.charsets);
			// Returns null only when the element is missing or its value decodes to null.
			if (string != null) 
			{
				return string;
			}
		}
		// if we get here, then the element was not present
		return null;  
	}

	/**
	 * Get the sequence held by the given element in the first item of the Shared Functional Groups sequence.
	 * @param tag the tag of the element we want.
	 * @return the sequence, or <code>null</code> if not found.
	 */
	protected DicomSequence getSharedItem(DicomTag tag)
	{
		final DicomElement sharedFuncGroupsSeqElement = this.lookupElement(DicomTag.TAG_5200_9229); // (5200,9229)
		if (sharedFuncGroupsSeqElement != null)
		{
			final Object[] sharedFuncGroupsSeqVals = sharedFuncGroupsSeqElement.getValues();
			if (sharedFuncGroupsSeqVals != null 
					&& sharedFuncGroupsSeqVals.length > 0 
					&& sharedFuncGroupsSeqVals[0] instanceof DicomSequence)
			{
				final DicomSequence sharedFuncGroupsSeqSeq = (DicomSequence)sharedFuncGroupsSeqVals[0];
				final DicomElement sharedElement;
				// Only the first item of the shared sequence is searched; an empty sequence yields
				// null.
				if (sharedFuncGroupsSeqSeq.size() > 0)
					sharedElement = sharedFuncGroupsSeqSeq.findElement(tag, 0);
				else
					sharedElement = null;
				if (sharedElement != null)
				{
					final Object[] sharedVals = sharedElement.getValues();
					if (sharedVals.length > 0)
						return ((DicomSequence)sharedVals[0]);
				}
			}
		}
		// if we get here, then we haven't found it
		return null;
	}

	/**
	 * Looks up a DicomElement for a contrast (i.e. frame) in a DicomElement. 
	 * @param contrastSequenceTag the tag for the sequence we want to descend into.
	 * @param attributeTag the tag to search for
	 * @param slice the contrast index, converted to a frame index if this is a multi-frame image.
	 * @return The DicomElement we want, or null if we didn't find it.
	 */
	public DicomElement lookupContrastSpecificElement(final DicomTag contrastSequenceTag,
			final DicomTag attributeTag, 
			int slice)
	{
		// In a multi-frame image, a contrast index becomes the frame index of that contrast's
		// first slice. For example, contrast 3 with 20 slices per frame gives frame 60.
		if (this instanceof DCMImage)
		{
			final DCMImage image = (DCMImage)this;
			if (image.getNFrames() > 1)
				slice = slice * image.getNSlices();
		}
		return this.lookupPossiblyPerFrameElement(contrastSequenceTag, attributeTag, slice);
	}

	/**
	 * Sets the per frame element for every slice of this frame in a multi-frame image, or just sets the element 
	 * for the given slice if it's not a multi-frame image.
	 * @param tag the DicomTag for the element we want to set.
	 * @param element the DicomElement to set the value to.
	 * @param slice the slice (or frame) we want to set the element for.
	 */
	void setPerFrameElement(final DicomTag tag, final DicomElement element, int slice)
	{
		if (this instanceof DCMImage)
		{
			final DCMImage image = (DCMImage)this;
			final int nSlices = image.getNSlices();
			if (image.getNFrames() > 1)
			{
				// All slices of one contrast are updated. For example, slice 2 with 10 slices per
				// frame sets frames 20 to 29. Objects that are not a DCMImage are left unchanged.
				int frame = slice * nSlices;
				for (int s = 0; s < nSlices; s++)
				{
					image.setElementForFrame(tag, element, frame);
					frame++;
				}
			}
			else
			{	// just do this frame
				image.setElementForFrame(tag, element, slice);
			}
		}
	}

	/**
	 * Looks up a DicomElement in a Shared Functional Groups sequence item. 
	 * @param sequenceTag the tag of the sequence in the shared function group sequence
	 * @param attributeTag the tag of the attribute to get the value from in the sequence.
	 * @return The DicomElement we want, or null if we didn't find it.
	 */
	public DicomElement lookupSharedElement(final DicomTag sequenceTag, final DicomTag attributeTag)
	{	
		final DicomSequence sharedSequence = this.getSharedItem(sequenceTag);
		if (sharedSequence != null && sharedSequence.size() > 0)
		{		
			return sharedSequence.findElement(attributeTag, 0);
		}
		return null;
	}

	/**
	 * Looks up a DicomElement that should be common to every frame. 
	 * If found per-frame, checks that the other frames match.
	 * Returns <code>null</code> if we did not find it, or if the frames failed to match.
	 * @param sequenceTag the tag of the sequence we want to descend into.
	 * @param attributeTag the tag to search for
	 * @return The DicomElement we want, or null if we didn't find it.
	 */
	public DicomElement lookupPossiblyPerFrameElement(final DicomTag sequenceTag, final DicomTag attributeTag)
	{
		// look it up in the "flat" element list
		final DicomElement element = this.lookupElement(attributeTag);
		// Search order is flat list, then Shared Functional Groups, then Per-frame Functional
		// Groups. A value at an earlier level always wins, even if the per-frame values differ
		// from it.
		if (element != null)
			return element;

		// look it up in the Shared Functional Groups Sequence
		final DicomElement sharedElement = this.lookupSharedElement(sequenceTag, attributeTag);
		if (sharedElement != null)
			return sharedElement;

		// if not found in shared sequence then try the Per-frame Functional Groups Sequence
		final DicomElement pfElement = this.lookupElement(DicomTag.TAG_5200_9230);
		if (pfElement != null)
		{
			final Object[] pfValues = pfElement.getValues();
			if (pfValues != null
					&& pfValues.length > 0
					&& pfValues[0] instanceof DicomSequence) 
			{
				final DicomSequence pfSeq = (DicomSequence)pfValues[0];
				if (pfSeq.size() > 0)
				{
					final int nframes = pfSeq.size();
					final DicomElement sequenceElement = pfSeq.findElement(sequenceTag, 0);
					if (sequenceElement != null)
					{
						final Object[] values = sequenceElement.getValues();
						if (values.length > 0 && values[0] instanceof DicomSequence && ((DicomSequence)values[0]).size() > 0)
						{
							final DicomElement attributeElement = ((DicomSequence)values[0]).findElement(attributeTag, 0);
							// check that the other frames match the first
							for (int frame = 1; frame < nframes; frame++)
							{
								final DicomElement sequenceElement2 = pfSeq.findElement(sequenceTag, frame);
								if (sequenceElement2 != null)
								{
									final Object[] values2 = sequenceElement2.getValues();
									if (values2.length > 0 && values2[0] instanceof DicomSequence)
									{
										final DicomSequence s = (DicomSequence)values2[0];
										if (s.size() > 0)
										{
											final DicomElement attributeElement2 = s.findElement(attributeTag, 0);
											if (attributeElement2 != null)
											{
												if (!attributeElement2.equals(attributeElement))
													return null; // they don't match, so don't return anything
											}
										}
									}
								}
							}
							// if we get here, they must have matched 
							return attributeElement;
						}
					}
					// if we get here, try the Philips private functional group sequence
					Manufacturer manufacturer = Manufacturer.identify(this);
					// Reached only when the first per-frame item has no usable sequence. The
					// sequenceTag check ends the recursion after one level.
					if (manufacturer == Manufacturer.PHILIPS && sequenceTag != DicomTag.TAG_2005_140F)
						return this.lookupPossiblyPerFrameElement(DicomTag.TAG_2005_140F, attributeTag);
				}
			}
		}
		// if we get here, then it can't have been found in a "per-frame functional group sequence"
		return null;
	}


	/**
	 * Looks up a DicomElement in the flat element list, the Shared Functional Groups Sequence or
	 * the Per-frame Functional Groups Sequence for the given frame.
	 * @param sequenceTag the tag of the sequence we want to descend into.
	 * @param targetTag the tag to search for
	 * @param slice the frame index.
	 * @return The DicomElement we want, or null if we didn't find it.
	 */
	public DicomElement lookupPossiblyPerFrameElement(DicomTag sequenceTag, DicomTag targetTag, int slice)
	{
		// look it up in the "flat" element list
		final DicomElement element = this.lookupElement(targetTag);
		if (element != null)
			return element;

		// look it up in the Shared Functional Groups Sequence
		final DicomElement sharedFGSElement = this.lookupElement(DicomTag.TAG_5200_9229);
		if (sharedFGSElement != null)
		{
			final Object[] sharedFGSValues = sharedFGSElement.getValues();
			if (sharedFGSValues.length > 0 && sharedFGSValues[0] instanceof DicomSequence)
			{
				final DicomSequence s = (DicomSequence)sharedFGSValues[0];
				if (s.size() > 0)
				{
					final DicomElement sequenceElement = s.findElement(sequenceTag, 0);
					if (sequenceElement != null)
					{
						final Object[] values = sequenceElement.getValues();
						if (values.length > 0 && values[0] instanceof DicomSequence)
						{
							final DicomSequence s2 = (DicomSequence)values[0];
							if (s2.size() > 0)
							{
								final DicomElement attributeElement = s2.findElement(targetTag, 0);
								if (attributeElement != null)
								{
									return attributeElement; // found it!
								}
							}
						}
					}
				}
			}
		}

		// if not found in shared sequence then try the Per-frame Functional Groups Sequence
		final DicomElement pfElement = this.lookupElement(DicomTag.TAG_5200_9230);
		if (pfElement != null)
		{
			int actualFrameNbr = slice;
			// frameIndices maps a logical frame index to the item's real position in the Per-frame
			// Functional Groups Sequence, so a subset or reordering of frames can be addressed.
			// For example, with frameIndices {4, 2}, slice 1 reads item 2. An index at or beyond
			// its length throws IllegalArgumentException rather than returning null.
			if (this.frameIndices != null) // we might be dealing with a subset (or permutation) of frames in the image
			{
				if (slice >= this.frameIndices.length)
					throw new IllegalArgumentException("image " + this.source + ": frame " + 
							slice + " is out-of-bounds for an image with " +
							this.frameIndices.length + " frames");
				actualFrameNbr = this.frameIndices[slice];  // real location in the file
			}
			final Object[] pfValues = pfElement.getValues();
			if (pfValues.length > 0 && pfValues[0] instanceof DicomSequence)
			{
				final DicomSequence s = (DicomSequence)pfValues[0];
				// Without frameIndices, a frame past the end of the per-frame sequence falls
				// through to null; no exception is thrown.
				if (s.size() > actualFrameNbr)
				{
					final DicomElement sequenceElement = s.findElement(sequenceTag, actualFrameNbr);
					if (sequenceElement != null)
					{
						final Object[] values = sequenceElement.getValues();
						if (values.length > 0 && values[0] instanceof DicomSequence)
						{
							final DicomSequence s2 = (DicomSequence)values[0];
							if (s2.size() > 0)
							{
								final DicomElement attributeElement = s2.findElement(targetTag, 0);
								if (attributeElement != null)
								{
									return attributeElement; // found it!
								}
							}
						}
					}
					// if we get here, try the Philips private functional group sequence
					final Manufacturer manufacturer = Manufacturer.identify(this);
					// This fallback is reached only when the standard per-frame item lacks the
					// value. The sequenceTag check stops the recursive call from recursing again
					// into the same sequence.
					if (manufacturer == Manufacturer.PHILIPS && sequenceTag != DicomTag.TAG_2005_140F)
						return this.lookupPossiblyPerFrameElement(DicomTag.TAG_2005_140F, targetTag, slice);
				}
			}
		}
		// if we get here, then it can't have been found
		return null;
	}

	/**
	 * Gets the Accession Number.
	 * @return the Accession Number.
	 */
	public String getAccessionNumber()
	{
		return this.getString(DicomTag.TAG_0008_0050);
	}

	/**
	 * Get the study description
	 *  Defaults to null when description not available.
	 *
	 * @return the study description.
	 */
	public String getStudyDescription()
	{
		return this.getString(DicomTag.TAG_0008_1030);
	}

	/**
	 * Gets the name(s) of the referring physician.
	 * @return the name(s) of the referring physician.
	 */
	public String getReferringPhysician()
	{
		return this.getString(DicomTag.TAG_0008_0090);
	}

	/**
	 * Get the series description.
	 * @return the series description.
	 */
	public String getSeriesDescription()
	{
		DicomElement descriptionElement = this.lookupElement(DicomTag.TAG_0008_103E);
		if (descriptionElement != null)
		{
			final String s = descriptionElement.formatValue(this.charsets);
			if (s != null)
				return s.trim();
		}
		// try to construct something useful from the series number
		final Integer sn = this.getSeriesNumber();
		// For example, series number 7 with no description gives "Series 7".
		if (sn != null)
			return "Series " + Integer.toString(sn);

		return null;
	}

	/**
	 * Get the Patient's position in the scanner. 
	 * @return the patient's position, or <code>null</code> if not found.
	 */
	public PatientPosition getPatientPosition()
	{
		DicomElement imagePosEl = this.lookupElement(DicomTag.TAG_0018_5100);
		if (imagePosEl != null)
		{
			final String s = imagePosEl.formatValue(this.charsets);
			// The value is trimmed before parsing because DICOM strings may carry space padding.
			if (s != null)
				return PatientPosition.parse(s.trim());
		}
		return null;
	}

	/**
	 * Gets the position of the first voxel in the object. If multiple slices are present, we check that
	 * the slices are equally spaced, and that every frame has the same slice positions (within a tolerance);
	 * then we return the position of the first voxel. 
	 * @return the 3D coordinate of the first voxel, or <code>null</code> if not known or not consistent
	 */
	public Point3f getImagePositionPatient()
	{
		if (this instanceof DCMImage)
		{
			DCMImage image = (DCMImage)this;
			int nSlices = image.getNSlices();
			int nFrames = image.getNFrames();
			Point3f[] ippVector = new Point3f[nSlices];
			// Needs at least one slice per frame; with zero slices, this index is out of bounds.
			ippVector[0] = this.getImagePositionPatient(0);
			if (ippVector[0] != null && nSlices * nFrames > 1)
			{
				if (nSlices > 1) // more than 1 slice in a frame
				{
					for (int slice = 1; slice < nSlices; slice++)
					{
						ippVector[slice] = this.getImagePositionPatient(slice);
						if (ippVector[slice] == null)
							return null;
					}
					// check the slices are equally spaced in sequence ...
					Vector3f refVector = new Vector3f(ippVector[1]);
					refVector.sub(ippVector[0]);
					for (int slice = 2; slice < nSlices; slice++)
					{
						Vector3f sliceVector = new Vector3f(ippVector[slice]);
						sliceVector.sub(ippVector[slice - 1]);
						if (!sliceVector.epsilonEquals(refVector, 0.2f)) // slices not equally spaced
							return null;
					}
				}
				// next, check that every frame has the same slice positions as the first
				if (this instanceof DCMImage)
				{
					// Every later frame must repeat the first frame's slice positions to within
					// 0.2, compared slice by slice.
					for (int frame = 1; frame < nFrames; frame++)
					{											
						int sliceNbr = frame * nSlices;
						for (int slice = 0; slice < nSlices; slice++, sliceNbr++)
						{	
							Point3f newIPP = this.getImagePositionPatient(sliceNbr);
							if (newIPP == null || !ippVector[slice].epsilonEquals(newIPP, 0.2f))
								return null;
						}
					}
				}
			} // if ippVector[0] != null
			return ippVector[0];
		}
		else 
			return null;
	}

	/**
	 * Gets the position of the first pixel in the given slice.
	 * @param slice the slice we want the image position for.
	 * @return the 3D coordinate of the first voxel, or <code>null</code> if not known
	 */
	public Point3f getImagePositionPatient(final int slice)
	{
		// see if we can find the (0020,0032): Image Position (Patient)
		DicomElement ippElement = 
			this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9113, DicomTag.TAG_0020_0032, slice);
		// Image Position (Patient) is preferred, and Image Position is used only if it is absent.
		if (ippElement == null) // else try (0020,0030): Image Position
			ippElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9113, DicomTag.TAG_0020_0030, slice);
		if (ippElement != null)
		{
			try
			{		
				float[] ipp = ippElement.getFloatValues();
				// Exactly three values are needed; any other count gives null rather than a
				// partial point.
				if (ipp != null && ipp.length == 3)
					return new Point3f(ipp);
				else
					return null; // invalid position element
			}
			catch (DCMDecodeException dicomException) {}			
		}

		// we didn't succeed in looking up the position
		return null;
	}

	/**
	 * Gets the orientation of the image relative to the patient.
	 * If multiple slices are present, we check that it is the same for every slice
	 * (within a tolerance); then we just return it.
	 * @return the orientation vectors, or <code>null</code> if not available or not consistent
	 */
	public Vector3f[] getImageOrientationPatient()
	{
		Vector3f[] ioVector = this.getImageOrientationPatient(0);
		if (ioVector != null && this instanceof DCMImage)
		{
			final DCMImage image = (DCMImage)this;
			final int nSlices = image.getNSlices();
			for (int slice = 1; slice < nSlices; slice++)
			{			
				final Vector3f[] ioVector2 = this.getImageOrientationPatient(slice);
				if (ioVector2 == null 
						||  !ioVector[0].epsilonEquals(ioVector2[0], TOLERANCE)
						|| !ioVector[1].epsilonEquals(ioVector2[1], TOLERANCE))
					return null;  // orientations don't match in every slice.
			}
		}
		return ioVector;
	}

	/**
	 * Gets the orientation of the given slice relative to the patient, or <code>null</code> if
	 * unavailable or invalid.
	 * @param slice the slice we want the orientation for.
	 * @return the row, column and slice direction vectors of the given slice, or <code>null</code> if
	 * unavailable or invalid.
	 */
	public Vector3f[] getImageOrientationPatient(final int slice)
	{
		// see if we can find the (0020,0037): Image Orientation (Patient)
		DicomElement ioElement = 
			this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9116, DicomTag.TAG_0020_0037, slice);
		if (ioElement == null) // else try (0020,0035): Image Orientation
			ioElement = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0020_9116, DicomTag.TAG_0020_0035, slice);

		if (ioElement != null)
		{
			try
			{
				// the orientation is defined by its direction cosines with the two axes of the image
				final float[] d = ioElement.getFloatValues();
				// Only the first six direction cosines are used; fewer than six gives null.
				if (d != null && d.length >= 6)
				{
					final Vector3f[] result = {
							new Vector3f(d[0], d[1], d[2]), //   correspondingDimension 0
							new Vector3f(d[3], d[4], d[5]), //   correspondingDimension 1
					};

					// make sure the vectors are normalized
					result[0].normalize();
					result[1].normalize();
					// and now work out their cross-product, the perpendicular (slice) vector
					final Vector3f perpVector = new Vector3f();
					perpVector.cross(result[0], result[1]);
					perpVector.normalize();
					// make the slice vector have the same sense as that of the most alike anatomical plane
					final MostLikePlane mlp = MostLikePlane.getInstance(new Vector3f[]{result[0], result[1], perpVector});
					// The slice normal is flipped to face the same way as the normal of the most
					// alike anatomical plane. For example, row (1,0,0) and column (0,1,0) give
					// (0,0,1), which is flipped to (0,0,-1) if that plane's normal points along
					// negative z.
					if (mlp.getImageOrientationPatient()[2].dot(perpVector) < 0f)
						perpVector.scale(-1f); // flip the vector

					return new Vector3f[]{result[0], result[1], perpVector};
				}
			}
			catch (DCMDecodeException dicomException)
			{
				return null;
			}
		}

		// didn't find it
		return null;
	}

	/**
	 * Tells if the object contains an image (vs just being a simple object).
	 * @return <code>true</code> if this object contains an image
	 */
	public boolean containsImage()
	{
		// was pixel data found when reading?
		if (this.imageFound)
			return true;

		// no, look up the pixel data element
		if (this.lookupElement(DicomTag.TAG_7FE0_0010) != null)
			return true;

		// check for private pixel data
		if (this.lookupElement(DicomTag.TAG_07A1_100A) != null)
			return true;

		// we didn't find an image
		return false;
	}

	/**
	 * Get the Transfer Syntax.
	 *
	 * @return the Transfer Syntax Uid, or <b>null</b> if not known. 
	 */
	public Uid getTransferSyntax()
	{
		return this.transferSyntax;
	}

	/**
	 * Finds the intersection of two DCMObjects, i.e. finds the elements that are the same in both.
	 * @param object1 the first DCMObject to intersect.
	 * @param object2 the second DCMObject to intersect.
	 * @return the DCMObject consisting of the intersection of the two input DCMObjects.
	 */
	public static DCMObject intersect(final DCMObject object1, final DCMObject object2)
	{
		final DCMObject result = new DCMObject();

		for (final DicomGroup group1: object1.elements)
		{
			for (final DicomGroup group2: object2.elements)
			{
				// Only elements with the same tag and equal content are kept. The result holds the
				// elements of object1 themselves, not copies.
				if (group1.getGroup() == group2.getGroup()) // in the same group
				{
					for (final DicomElement element1: group1.getElements())
					{
						for (final DicomElement element2: group2.getElements())
						{
							if (element1.tag.equals(element2.tag)) // same tag
							{
								if (element1.equals(element2))  // same element
								{
									result.addElement(element1); // add the element to the result
								}
							}
						}
					}
				}
			}
		}

		return result;
	} // intersect()

	/**
	 * Returns an InfoList for the DCMObject, suitable for display.
	 * 
	 * @return an InfoList showing the element name and value(s) for each element.
	 * 
	 * @param anonymise if <code>true</code>, fields are anonymised
	 * @param framePosition the position in the slice to write, or &lt;0 to write the plain image
	 * 
	 */
	public InfoList getInfoList(final int framePosition, final boolean anonymise)
	{
		return this.buildInfoList(
				framePosition, 
				"",
				anonymise);
	}

	InfoList buildInfoList(final int framePosition, final String prefix, final boolean anonymise)
	{
		// Anonymisation changes this object itself, not a copy. Anything displayed or written
		// afterwards stays anonymised.
		if (anonymise)
		{	
			this.anonymise("Anonymous", 
					"Anonymous ID", 
					PatientRecord.anonymousDate, 
					true, 
					"Anonymous address", 
					"Anonymous ID",  
					"Anonymous Acession No",
					true, // keep accession number
					"Anonymous",
					"Anonymous address",
					"Anonymous institution",
					"Anonymous address",
					"Anonymous department",
					"Anon Station",
					"000-000-000-000",
					true, // remove private elements
					this.charsets); // keep same character set as before
		}
		return this.buildInfoList(framePosition, prefix);
	}

	/**
	 * Returns an InfoList for the DCMObject, suitable for display.
	 * 
	 * @param framePosition the position in the slice to write, or &lt;0 to write the plain image
	 * @return an InfoList showing the element name and value(s) for each element.
	 * 
	 */
	public InfoList getInfoList(final int framePosition)
	{
		return this.buildInfoList(
				framePosition, 
				"");
	}

	InfoList buildInfoList(final int framePosition, final String prefix)
	{
		InfoList result = new InfoList();
		try {
			for (final DicomGroup dicomGroup: this.elements)
			{
				result.append(dicomGroup.toInfoList(framePosition, prefix, this.charsets));
			}
		} catch (InfoListException ilException)
		{
			throw new InternalError(ilException.getMessage(), ilException);
		}

		return result;
	} // buildInfoList()

	/**
	 * Anonymise a DCMObject. Note that this deletes names, addresses and other strings. It does not try to check
	 * scanned text in other objects, such as the patient information in a secondary capture object.
	 *
	 * @param name the name that will be used to overwrite all "name" strings.
	 * @param id the ID that will be used to overwrite all ID strings.
	 * @param dateOfBirth the date of birth that will be used to overwrite all patient date of birth entries.
	 * @param keepYear if true, actual year of birth is kept, but other elements are overwritten.
	 * @param patientAddress the string that will be used to overwrite all patient address strings.
	 * @param patientTelephone the string to overwrite any patient telephone number with.
	 * @param accessionNo the accession number to use.
	 * @param keepAccessionNo keep AccessionNo, or delete the tag if not.
	 * @param reportingPhysician the string to overwrite any reporting physician name with.
	 * @param reportingPhysicianAddress the string to overwrite any reporting physician address with.
	 * @param institutionName the string to overwrite any institution name with.
	 * @param institutionAddress the string to overwrite any institution address with.
	 * @param departmentName the string to overwrite any department name with.
	 * @param stationName the string to overwrite any workstation name with.
	 * @param telephone the string to overwrite any telephone number with.
	 * @param removePrivate remove private elements, as they may contain identification information
	 * @param allowedCharsets the list of allowed character sets.
	 * @return the list of deleted elements.
	 */
	List<DicomTag> anonymise(
			final String name, 
			final String id, 
			final Date dateOfBirth, 
			final boolean keepYear,
			final String patientAddress, 
			final String patientTelephone,
			final String accessionNo, 
			final boolean keepAccessionNo,
			final String reportingPhysician, 
			final String reportingPhysicianAddress,
			final String institutionName,
			final String institutionAddress,
			final String departmentName, 
			final String stationName,
			final String telephone,
			final boolean removePrivate,
			final DicomCharacterSet[] allowedCharsets
			)
	{
		final List<DicomTag> deleted = new LinkedList<DicomTag>();
		// The anonymised flag is set even when the annotation below fails. Later calls do nothing
		// and return an empty list.
		if (!this.anonymised)
		{
			if (removePrivate) // delete all private elements as we have no way of knowing what they may hold
			{
				Iterator<DicomGroup> iter = this.elements.iterator();
				while (iter.hasNext())
				{
					DicomGroup g = iter.next();
					// Odd group numbers are private. The whole group is dropped, and its tags do
					// not appear in the returned list.
					if (g.getGroup() % 2 != 0) // private - remove!
						iter.remove();
				}
			}
			// now process top-level elements
			for (final DicomGroup dicomGroup: this.elements)
				deleted.addAll(
						dicomGroup.findElements(
								name, 
								id, 
								dateOfBirth, 
								keepYear,
								patientAddress, 
								patientTelephone,
								accessionNo,
								keepAccessionNo,
								reportingPhysician, 
								reportingPhysicianAddress,
								institutionName,
								institutionAddress,
								departmentName, 
								stationName,
								telephone,
								removePrivate,
								allowedCharsets
								)
						);
			// now make an annotation about what happened
			try
			{
				// add a sequence to note what we did
				DCMObject sequenceItem = new DCMObject(); 
				// Group 0x0CAF is odd and therefore private. It is added after private groups are
				// removed, so the annotation survives.
				sequenceItem.replaceElement(new DicomElement(DicomTag.TAG_0CAF_1063, "ANONYMISED", (DicomCharacterSet[])null)); // (0caf,1063) : indicate that it has been anonymised
				DicomDateTime.setDateTime(sequenceItem, new Date(), DicomTag.TAG_0CAF_1065, DicomTag.TAG_0CAF_1067); // (0caf,1065) : timestamp the anonymisation
				if (deleted.size() > 0)
				{ 
					// (0caf,1077) : note which tags were deleted
					List<String> tagStrings = new ArrayList<>(deleted.size());
					// Tags are described from the standard DICOM dictionary. Tags it does not know
					// are listed by number only.
					final DicomDictionary dictionary = DicomDictionary.forManufacturer(Manufacturer.DICOM);
					for (final DicomTag tag: deleted)
					{	final DicomTagDescriptor descriptor = dictionary.lookup(tag);
						if (descriptor != null)
							tagStrings.add(tag.toString() + " (" + descriptor.description + ")");
						else
							tagStrings.add(tag.toString());
					}
					sequenceItem.replaceElement(new DicomElement(DicomTag.TAG_0CAF_1077, 
							"Anonymised elements: " + String.join(", ",  tagStrings), 
							(DicomCharacterSet[])null));
				}
				List<DCMObject> manySequenceItems = new LinkedList<DCMObject>();
				manySequenceItems.add(sequenceItem);
				DicomSequence dicomSequence = new DicomSequence(manySequenceItems);
				this.replaceElement(new DicomElement(DicomTag.TAG_0CAF_1061, dicomSequence)); // (0CAF,1061) : Sequence of Anonymisation Information
			}
			catch (DCMDecodeException | DCMValueException dicomException)
			{
				// Failure to build the annotation is printed but not thrown, so the anonymised
				// data is still returned.
				dicomException.printStackTrace();
			}
		}
		this.anonymised = true;	
		return deleted;
	} // anonymise()

	/**
	 * Overrides the Object.clone() method.
	 * 
	 * @return a copy of this DCMObject with copied groups.
	 */
	@Override
	public DCMObject clone()
	{
		try
		{
			// super.clone() shares charsets and frameIndices arrays with this object. Only the
			// group list is rebuilt from copies, unlike the copy constructor, which duplicates
			// those arrays.
			DCMObject newClone = (DCMObject)super.clone();
			newClone.elements = new ArrayList<DicomGroup>(this.elements.size());
			for (final DicomGroup dicomGroup: this.elements)
				newClone.elements.add(dicomGroup.copy());

			return newClone;
		}
		catch (CloneNotSupportedException cnsException)
		{
			throw new InternalError(cnsException.getMessage(), cnsException);
		}
	}

} // class DCMObject
