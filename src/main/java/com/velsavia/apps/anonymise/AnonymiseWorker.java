package com.velsavia.apps.anonymise;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;

import javax.swing.ProgressMonitor;

/**
 * An Anonymiser.
 */
class AnonymiseWorker extends MonitorWorker
{
	/**
	 * The path to resources needed by this Worker.
	 */
	static final String RESOURCE_PATH = "/com/velsavia/apps/anonymise";
	
	/**
	 * Name of the output folder, if not specified by user.
	 */
	private static final String OUTPUT_FOLDER_NAME = "Anonymised";
	
	/**
	 * The GUI that owns this worker.
	 */
	private final AnonymiserFrame parentFrame;

	/**
	 * The images to anonymise.
	 */
	private final String inputFiles[];

	/**
	 * The anonymised patient's name.
	 */
	private final String patientName;

	/**
	 * The anonymised patient's ID.
	 */
	private final String patientId;

	/**
	 * The anonymised patient's date-of-birth.
	 */
	private final Date patientDob;
	
	/**
	 * Flag to indicate if dates are to be removed.
	 */
	private final boolean removeDates;
	
	/**
	 * The anonymised patient's address.
	 */
	private final String patientAddress;
	
	/**
	 * The anonymised insurance plan ID.
	 */
	private final String insurancePlanId;
	
	/**
	 * The anonymised accession number.
	 */
	private final String accessionNumber;
	
	/**
	 * Flag to indicate if hospital and physician identifiers are to be removed.
	 */
	private final boolean removeIdentifiers;
	
	/**
	 * The anonymised physician's name.
	 */
	private final String physicianName;
	
	/**
	 * The anonymised physician's address.
	 */
	private final String physicianAddress;
	
	/**
	 * The anonymised hospital name.
	 */
	private final String institutionName;
	
	/**
	 * The anonymised hospital's address.
	 */
	private final String institutionAddress;
	
	/**
	 * The anonymised hospital department name.
	 */
	private final String departmentName;
	
	/**
	 * The anonymised station name.
	 */
	private final String stationName;
	
	/**
	 * The anonymised telephone number.
	 */
	private final String telephoneNumber;
	
	/**
	 * The flag to indicate whether the private information in the image should be removed.
	 */
	private final boolean removePrivate;

	/**
	 * Where to store the anonymised images.
	 */
	private final File outputFolder;
	
	/**
	 * Verbose output.
	 */
	private final boolean verbose;
	
	/**
	 * For converting strings to DICOM elements, when needed.
	 */
	private DicomCharacterSet[] characterSets;

	/**
	 * Constructor.
	 *
	 * @param inputFiles The input files to be anonymised.
	 * @param patientName The patient's name.
	 * @param patientId The patient ID.
	 * @param patientDob The patient's date-of-birth.
	 * @param removeDates flag to indicate whether dates are to be removed or not
	 * @param patientAddress The patient's address.
	 * @param insurancePlanId The patient's insurance plan identifier.
	 * @param accessionNumber The patient's accession number.
	 * @param removeIdentifiers flag to indicate whether hospital and physician identifiers are to be removed or not
	 * @param physicianName The physician's name.
	 * @param physicianAddress The physician's address.
	 * @param institutionName The institution's name.
	 * @param institutionAddress The institution's address.
	 * @param departmentName The department's name.
	 * @param stationName The station's name.
	 * @param telephoneNumber The institution's telephone number.
	 * @param parentFrame If this operation is being done by a GUI, the corresponding main frame, or null otherwise.
	 * @param removePrivate Flag to indicate whether private information should be removed from the image.
	 * @param outputFolderName Where to put the anonymised images.
	 * @param verbose Verbose output.
	 * @throws InvalidArgumentException if a supplied argument was invalid
	 */
	AnonymiseWorker(String[] inputFiles,
					String patientName,
					String patientId,
					Date patientDob,
					boolean removeDates,
					String patientAddress,
					String insurancePlanId,
					String accessionNumber,
					boolean removeIdentifiers,
					String physicianName,
					String physicianAddress,
					String institutionName,
					String institutionAddress,
					String departmentName,
					String stationName,
					String telephoneNumber,
					AnonymiserFrame parentFrame,
					boolean removePrivate,
					String outputFolderName,
					boolean verbose)
		throws InvalidArgumentException
	{
		// parentFrame may be null in command-line mode.
		super(parentFrame, Anonymise.PROG_NAME);

		this.inputFiles = inputFiles;
		this.patientName = patientName;
		this.patientId = patientId;
		this.patientDob = patientDob;
		this.removeDates = removeDates;
		this.patientAddress = patientAddress;
		this.insurancePlanId = insurancePlanId;
		this.accessionNumber = accessionNumber;
		this.removeIdentifiers = removeIdentifiers;
		this.physicianName = physicianName;
		this.physicianAddress = physicianAddress;
		this.institutionName = institutionName;
		this.institutionAddress = institutionAddress;
		this.departmentName = departmentName;
		this.stationName = stationName;
		this.telephoneNumber = telephoneNumber;
		this.parentFrame = parentFrame; // may be null, in which case we don't add ourselves to it
		
		// check output folder
		if (outputFolderName != null)
		{
			// The output folder is checked before any file is touched, so a bad folder fails the
			// whole run with InvalidArgumentException instead of failing file by file.
			this.outputFolder = new File(outputFolderName);
			
			if (!this.outputFolder.exists()) // must try to create it
			{
				try
				{
					Platform.createDirectories(this.outputFolder.toPath());
				}
				catch (Exception ex)
				{
					throw new InvalidArgumentException("could not create folder " + this.outputFolder +
						" for anonymised images: " + ex.getMessage());
				}
			}

			// Also catches a path that already existed as a regular file, since creation is only
			// tried when nothing exists there.
			if (!this.outputFolder.isDirectory())
				throw new InvalidArgumentException(this.outputFolder.toString() +
					" is a regular file, not a folder");

			if (!this.outputFolder.canWrite())
				throw new InvalidArgumentException("you don't have permission to write to " + this.outputFolder.toString());
		}
		else // not specified by the user
			this.outputFolder = null;

		this.removePrivate = removePrivate;
		this.verbose = verbose;

		try
		{
			// Falls back to DicomCharacterSet.DEFAULT when the platform charset has no DICOM
			// equivalent.
			this.characterSets = new DicomCharacterSet[] {DicomCharacterSet.fromDefaultCharset()};
		}
		catch (UnsupportedCharsetException ex)
		{
			this.characterSets = new DicomCharacterSet[] {DicomCharacterSet.DEFAULT};
		}
		
		// check arguments
		if (patientName != null)
		{
			// A trial element is built only to validate the value against its DICOM tag, then
			// discarded. A null value skips the check. Every other non-null field below gets the
			// same check.
			try {DicomElement patientNameElement = new DicomElement(DicomTag.TAG_0010_0010, patientName, this.characterSets);} // check this will be ok
			catch (DCMDecodeException | DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient name: " + ex.getMessage(), ex);
			}
		}
		
		if (patientId != null)
		{
			try {DicomElement patientIdElement = new DicomElement(DicomTag.TAG_0010_0020, patientId, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient ID: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient ID: " + ex.getMessage(), ex);
			}
		}
		
		if (patientAddress != null)
		{
			try {DicomElement patientAddressElement = new DicomElement(DicomTag.TAG_0010_1040, patientAddress, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient address: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient address: " + ex.getMessage(), ex);
			}
		}
		
		if (insurancePlanId != null)
		{
			try {DicomElement insurancePlanIdElement = new DicomElement(DicomTag.TAG_0010_1050, insurancePlanId, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient insurance plan ID: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised patient insurance plan ID: " + ex.getMessage(), ex);
			}
		}
		
		if (accessionNumber != null)
		{
			try {DicomElement accessionNumberElement = new DicomElement(DicomTag.TAG_0008_0050, accessionNumber, this.characterSets);} // check this will be ok
			catch (DCMDecodeException | DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised accession number: " + ex.getMessage(), ex);
			}
		}
		
		if (physicianName != null)
		{
			try {DicomElement physicianNameElement = new DicomElement(DicomTag.TAG_0008_0090, physicianName, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised physician name: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised physician name: " + ex.getMessage(), ex);
			}
		}
		
		if (physicianAddress != null)
		{
			try {DicomElement physicianAddressElement = new DicomElement(DicomTag.TAG_0008_0092, physicianAddress, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised physician address: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised physician address: " + ex.getMessage(), ex);
			}
		}
		
		if (institutionName != null)
		{
			try {DicomElement institutionNameElement = new DicomElement(DicomTag.TAG_0008_0080, institutionName, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised institution name: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised institution name: " + ex.getMessage(), ex);
			}
		}
		
		if (institutionAddress != null)
		{
			try {DicomElement institutionAddressElement = new DicomElement(DicomTag.TAG_0008_0081, institutionAddress, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised institution address: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised anonymised institution address: " + ex.getMessage(), ex);
			}
		}
		
		if (departmentName != null)
		{
			try {DicomElement departmentIdElement = new DicomElement(DicomTag.TAG_0008_1040, departmentName, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised department name: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised department name: " + ex.getMessage(), ex);
			}
		}
		
		if (stationName != null)
		{
			try {DicomElement stationNameElement = new DicomElement(DicomTag.TAG_0008_1010, stationName, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised station name: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised station name: " + ex.getMessage(), ex);
			}
		}
		
		if (telephoneNumber != null)
		{
			try {DicomElement telephoneNumberElement = new DicomElement(DicomTag.TAG_0010_2154, telephoneNumber, this.characterSets);} // check this will be ok
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("invalid anonymised telephone number: " + ex.getMessage(), ex);
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("invalid anonymised telephone number: " + ex.getMessage(), ex);
			}
		}
		
		// Registration comes last, so a worker whose constructor throws is never added to the
		// frame.
		if (parentFrame != null)
			parentFrame.addActionWorker(this);
			
	} // constructor


	/**
	 * Anonymise the images.
	 *
	 * @return normal if this operation completed normally, another ExitStatus otherwise.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority to keep the GUI responsive during long runs.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		try
		{
			if (this.parentFrame != null)
			{
				// The tree is walked twice in GUI mode: once here to size the progress bar, then
				// again to do the work.
				int fileCount = this.countFiles(this.inputFiles);

				this.monitor = new ProgressMonitor(this.parentFrame, "Anonymising ...", "Processed 0 files", 1, fileCount);
			}

			// i is the running count of files attempted. It is threaded through the recursion and
			// used for progress messages.
			int i = 0;
			// The components shared by all inputs are stripped from each file's path, so only the
			// part below them is recreated under the output folder.
			String[] commonComponents = FileUtils.commonPathComponents(this.inputFiles);
			for (String inputFile : this.inputFiles)
			{
				i = this.anonymiseTree(new File(inputFile), i, commonComponents);
			}
		}
		catch (CancelledException ex)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError ex)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable ex)
		{
			ErrorConsole.report(ex);
			this.errorMessage = ex.toString();
			return ExitStatus.INTERNAL_ERROR;
		}

		return ExitStatus.NORMAL;

	} // doInBackground() method


	/**
	 * Called when this AnonymiseWorker has completed, and cleans up.
	 */
	@Override
	public void done()
	{
		if (this.parentFrame != null)
		{
			// The "complete" status is shown even after a failure. The error message then
			// overwrites it below.
			this.parentFrame.removeActionWorker(this);
			this.parentFrame.showStatus("anonymisation complete");
		}
		super.done();
		if (this.errorMessage != null && this.parentFrame != null)
		{
			this.parentFrame.showStatus(this.errorMessage); // display the error message in the status bar too.
			this.parentFrame.showError(this.errorMessage);
		}
	} // done() method


	/**
	 * Anonymises all the files in a tree.
	 */
	private int anonymiseTree(File file, int i, String[] commonComponents)
	{
		// Returns the updated file count so callers can keep counting across siblings.
		if (file.isDirectory())
		{
			File[] thisFiles = file.listFiles();
			if (thisFiles != null)
			{
				for (File f : thisFiles)
				{
					i = this.anonymiseTree(f, i, commonComponents);
				}
			}
		}
		else
		{
			// it's a file - try to anonymise it
			i++;
			// i has already been incremented, so files that fail still advance progress and the
			// count stays in step with countFiles.
			try
			{
				if (this.verbose)
				{
					// No newline here. The success or failure message below finishes the line.
					System.out.print(this.getProgName() + ": file " + file + ": ");
				}
				// Updates the progress text and bar. It also throws if the user has cancelled.
				this.checkCancelled("Processed " + i + " files", i);
				// Files that are not readable images throw here and are skipped like any other
				// per-file failure.
				WritableImage inImage = ImageUtils.getWritableImage(ImageUtils.getReadableImage(file)); // will throw an exception if this image can't be read
				try
				{

				// Create the output file name within the output folder
				File outDir = null;
				if (this.outputFolder != null)
				{
					outDir = this.outputFolder;
					if (commonComponents != null) // some common components were found
					{
						int nCommonComponents = commonComponents.length;
						String fileComponents[] = FileUtils.toPathComponents(file.toString());
						// The last component is the file name, so it is excluded. Example: with 2
						// common components and a file splitting into 4, only component 2 is
						// appended, giving outputFolder/component2/name.
						for (int j = nCommonComponents; j < fileComponents.length - 1; j++)
						{
							outDir = new File(outDir, fileComponents[j]);
						}
					}
				}
				else // use default output folder name
					outDir = new File(file.getParentFile(), AnonymiseWorker.OUTPUT_FOLDER_NAME);

				// create any required folders
				if (!outDir.exists()) // must try to create it
				{
					try
					{
						Platform.createDirectories(outDir.toPath());
					}
					catch (Exception ex)
					{
						throw new IOException("could not create folder '" + outDir.toString() +
							"' for anonymised images: " + ex.getMessage());
					}
				}
				else if (!outDir.isDirectory())
					throw new IOException("file '" + outDir +
						"' for anonymised images already exists, but is not a folder");
				else if (!outDir.canWrite())
					throw new IOException("folder '" + outDir + "' is not a writable");

				File outFile = new File(outDir, file.getName());
				// Comparing canonical paths stops the output from replacing its own input, for
				// example when the output folder resolves to the input's folder.
				if (outFile.getCanonicalPath().equals(file.getCanonicalPath()))
					throw new IOException("cannot overwrite files");

				// now, try to anonymise it
				inImage.anonymise(this.patientName,
								  this.patientId,
								  this.patientDob,
								  this.removeDates,
								  this.patientAddress,
								  this.insurancePlanId,
								  this.accessionNumber,
								  this.removeIdentifiers,
								  this.physicianName,
								  this.physicianAddress,
								  this.institutionName,
								  this.institutionAddress,
								  this.departmentName,
								  this.stationName,
								  this.telephoneNumber,
								  this.removePrivate);

				// outFile's parent is outDir, so this makes sure the folder exists immediately
				// before writing.
				try	 // make sure that the folder containing the image exists
				{
					Platform.createDirectories(outFile.getParentFile().toPath());
				}
				catch (Exception ex)
				{
					throw new IOException("ccould not create folder for output image: " + ex.getMessage());
				}

				if (inImage instanceof DCMImage) // output in DICOM
				{
					DCMImage anonDcmImage = (DCMImage)inImage;
					// DICOM output is written with the input's transfer syntax.
					anonDcmImage.write(outFile.toString(), anonDcmImage.getTransferSyntax()); // throws IOException, InvalidImageException
				}
				else	// output in the same format as the input
					inImage.write(outFile.toString());
				if (this.verbose)
					System.out.println("anonymised to " + outFile.toString());
				if (this.parentFrame != null)
					this.parentFrame.showStatus("anonymised " + file.getName());
				}
				finally
				{
					inImage.close();
				}
			}
			catch (IOException ex)
			{
				if (this.verbose)
					System.out.println("could not be anonymised: " + ex.getMessage() + ".");
			}
			catch (InvalidImageException ex)
			{
				if (this.verbose)
					System.out.println("could not be anonymised: " + ex.getMessage() + ".");
			}
		}
		return i;
	} // anonymiseTree() method


	/**
	 * Total number of non-folder entries under all inputs. It matches the count that anonymiseTree
	 * reaches, so the progress bar can reach its maximum.
	 */
	private int countFiles(String[] dirs)
	{
		int nFiles = 0;
		for (String dir : dirs)
		{
			File dirFile = new File(dir);
			nFiles += this.countFiles(dirFile);
		}

		return nFiles;
	} // countFiles() method


	/**
	 * Follows the same walk as anonymiseTree: folders recurse, and anything else counts as one
	 * file.
	 */
	private int countFiles(File dir)
	{
		int nFiles = 0;
		if (dir.isDirectory())
		{
			File[] thisFiles = dir.listFiles();
			if (thisFiles != null)
				for (File f : thisFiles)
					nFiles += this.countFiles(f);
		}
		else
			nFiles++;

		return nFiles;
	} // countFiles() method

} // AnonymiseWorker class
