package com.velsavia.apps.msiconvert;

import com.velsavia.apps.convert.Converter;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A utility to convert multi-slice images from one type to another.
 * <p>
 * Multiple input files can be specified.
 * <p>
 * It is software that can be run from the command line.
 * 
 */
public class MSIConverter
{
	public static void main(String args[])
	  {
	    // All the work, including the process exit on bad arguments, happens inside the
	    // constructor.
	    new MSIConverter(args);
	  }

	/**
	 * The name of this application.
	 */
	private static final String appName = "MSIConverter";
	
	/**
	 * The root storage location option for the command-line arguments.
	 */
	public static final Option rootOption;
	static
	{
		// OptionBuilder keeps its settings in static state until create() is called. All of these
		// calls must therefore run together, with no other builder use in between.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the root directory for image storage. Converted images " +
			  "will be stored with the same directory structure as the input images, but with the specified root directory. " +
				"The default is to store the converted images alongside the source images.");
		OptionBuilder.withLongOpt("root");
		OptionBuilder.withArgName("dir");
		OptionBuilder.withType("");
		rootOption = OptionBuilder.create("r");
	}
	
	/**
	 * The oneStudy option for the command-line arguments.
	 */
	public static final Option oneStudyOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Give all converted images the same study instance UID, study date/time and " +
			"frame-of-reference UID");
		OptionBuilder.withLongOpt("one-study");
		OptionBuilder.withType("");
		oneStudyOption = OptionBuilder.create("s");
	}
	
	/**
	 * The output image type option for the command-line arguments.
   */
	private static final Option outputTypeOption = (Option)(Converter.outputTypeOption.clone());
	
	/**
	 * All command line options.
	 */
	private static final Options options = new Options();
	
	/**
	 * Static initialisers run in textual order. This block must stay after the blocks that build
	 * rootOption and oneStudyOption, or null options would be added.
	 */
	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		
		options.addOption(rootOption);
		
		options.addOption(DCMImage.MODALITY_OPTION);
		options.addOption(DCMImage.BODY_PART_OPTION);
		options.addOption(DCMImage.LATERALITY_OPTION);
		options.addOption(DCMImage.PAT_NAME_OPTION);
		options.addOption(DCMImage.PAT_ID_OPTION);
		options.addOption(DCMImage.PAT_DOB_OPTION);
		options.addOption(DCMImage.PAT_POSITION_OPTION);
		options.addOption(DCMImage.STUDY_ID_OPTION);
		options.addOption(oneStudyOption);
		options.addOption(DCMImage.SERIES_NUMBER_OPTION);
		options.addOption(DCMImage.SCAN_PLANE_OPTION);
		
		options.addOption(outputTypeOption);
		
		// A clone is registered, but later lookups use Converter.overwriteOption's short name,
		// which the clone shares.
		options.addOption((Option)Converter.overwriteOption.clone());
	}

	/**
	 * Root directory for storing images.
	 */
	private File rootDir = null;
	
	/**
	 * Modality.
	 */
	private Modality modality = null;
	
	/**
	 * Body part.
	 */
	private BodyPart bodyPart = null;
	
	/**
	 * Laterality.
	 */
	private Laterality laterality = null;
	
	/**
	 * Patient name.
	 */
	private String patientName = null;
	
	/**
	 * Patient ID.
	 */
	private String patientId = null;
	
	/** 
	 * Patient Date of Birth. 
	 */
	private Date patientBirthDate = null;
	
	/** 
	 * Study ID. 
	 */
	private String studyId = null;
	
	/** 
	 * All images in same study? 
	 */
	private boolean oneStudy = false;
	
	/**
	 * Series number.
	 */
	private Integer seriesNumber = null;
	
	/**
	 * Patient position.
	 */
	private PatientPosition patientPosition = null;
	
	/**
	 * Scan plane.
	 */
	private MostLikePlane scanPlane = null;
	
	/**
	 * Overwrite existing file?
	 */
	private boolean overwrite = false;
	
	/**
	 * Verbose output?
	 */
	private boolean verbose = false;
	
	/**
	 * The input image file names.
	 */
	private String inputPaths[];

	/**
	 * The output image type.
	 */
	private Class<? extends WritableImage> outputClass = Converter.defaultOutputImageClass();
	
	/**
	 * The output image.
	 */
	private WritableImage outputImage = null;
	
	
	/**
	 * The MSIConverter constructor.
	 * <p>
	 * Parses the command-line arguments and converts the image(s).
	 * <p>
	 * It exits with an exit status of non-zero if a problem is encountered.
	 * 
	 * @param args the command-line arguments.
	 */
	private MSIConverter(final String[] args)
	  {
	    // File permissions are set up before the license check and before anything is read or
	    // written.
	    Platform.initialise(true);
	    
			Platform.registerProgram(MSIConverter.appName, (License) null);
			
			// This is checked before parsing so that clashing short option names are found before
			// any argument is handled.
			CommonOptions.checkForDuplicateOptions(MSIConverter.options);
			this.parseOptions(args);
			
			// These values are created once per run so that every file gets the same ones. They
			// are applied only when oneStudy is set; otherwise each output keeps whatever the
			// image writer gives it.
			final Uid studyUid = new Uid("Study Instance UID");			
			final Date scanDate = new Date();
			final Uid frameOfReferenceUid = new Uid("Frame of Reference UID");

			try
			{
				// A CancelledException from any file stops the whole loop, so later paths are not
				// converted.
				for (String path: this.inputPaths)
					this.convertPath(path, studyUid, frameOfReferenceUid, scanDate, this.outputClass, this.rootDir);
			}
			catch (final CancelledException e)
			{
				System.err.println(MSIConverter.appName + ": ERROR: " + e.getMessage() + ".");
			}
	  }

	/**
	 * Convert a path.
	 * The path may be a file or a directory.
	 * 
	 * @param path        the path to convert
	 * @param studyUid    the study UID, if all images should be stored in the same study
	 * @param frameOfRefUid   the frame-of-reference UID, if all images should be stored in the same study
	 * @param scanDate    the scan date, if all images should be stored in the same study
	 * @param outClass    the output image class
	 * @param outputDir   the output directory, or null if the output path is to be the same as the input
	 */
	private void convertPath(final String path, 
		final Uid studyUid, 
			final Uid frameOfRefUid,
				final Date scanDate, 
					final Class<? extends WritableImage> outClass,
						final File outputDir)
	  {
			final File inputFile = new File(path);
			// A missing or unreadable path is reported and skipped, and conversion carries on with
			// the next path.
			if (!inputFile.exists())
		  {
				System.err.println(MSIConverter.appName + ": ERROR: file " + path + " does not exist.");
				return;
		  }
			if (!inputFile.canRead())
		  {
				System.err.println(MSIConverter.appName + ": ERROR: file " + path + " cannot be read.");
				return;
		  }
			if (!inputFile.isDirectory()) // just a file to convert
	    {
				Class<? extends Object> inputClass = null;
				// Try-with-resources closes the input image on every exit from this block,
				// including the early returns.
				try (ReadableImage inputImage = ImageUtils.getReadableImage(path))
				{
					inputClass = inputImage.getClass();
					
					// check that the input image is not already the output image type:
					if (inputClass == outClass)
				  {
						System.err.println(MSIConverter.appName + ": ERROR: " + path + " is already a " + 
							this.outputClass.getSimpleName() + " image; not saved."); 
						return;
				  }	
					
					// create an output image of the correct type:
					try
				  {
						// A failure here skips only this file; the other paths still run.
						this.outputImage = ImageUtils.getWritableImage(inputImage, outClass);
				  }
					catch (final IOException | InvalidImageException e)
				  {
						System.err.println(MSIConverter.appName + ": ERROR: could not create output image: " + e.getMessage() + ".");
						return;
				  }
					
					// set header information:
					try
					{
						if (this.modality != null)
							this.outputImage.setModality(this.modality);
						if (this.bodyPart != null)
							this.outputImage.setBodyPart(this.bodyPart);
						if (this.laterality != null)
							this.outputImage.setLaterality(this.laterality);
						if (this.patientName != null)
							this.outputImage.setPatientName(this.patientName);
						if (this.patientId != null)
							this.outputImage.setPatientID(this.patientId);
						if (this.patientBirthDate != null)
							this.outputImage.setPatientDoB(this.patientBirthDate);
						if (this.studyId != null)
							this.outputImage.setStudyID(this.studyId);
						if (this.oneStudy)
						  {
								this.outputImage.setStudyInstanceUID(studyUid);
								this.outputImage.setFrameOfReferenceUID(frameOfRefUid);
								this.outputImage.setScanDate(scanDate);
						  }
						if (this.seriesNumber != null)
							this.outputImage.setSeriesNumber(this.seriesNumber);
						if (this.patientPosition != null)
							this.outputImage.setPatientPosition(this.patientPosition);
						if (this.scanPlane != null)
					  {
							try
						  {
								// This runs only when a scan plane was given. The size and
								// pixel-spacing getters can throw ParameterNotSetException, which
								// is downgraded to a warning so the file is still converted.
								final Vector3f iop[] = this.scanPlane.getImageOrientationPatient();
								final Vector3f r = new Vector3f(iop[0]);
								// The origin is placed so that the volume is roughly centred on
								// the scanner origin. For example, 256 columns of 0.9 mm give a
								// scale of -0.9 * (128 - 1) = -114.3 along the row direction. The
								// column and slice offsets below are computed the same way.
								r.scale(-this.outputImage.getPixelXSize() * (this.outputImage.getNCols() / 2.0f - 1.0f));
								final Vector3f c = new Vector3f(iop[1]);
								c.scale(-this.outputImage.getPixelYSize() * (this.outputImage.getNRows() / 2.0f - 1.0f));
								final Vector3f s = new Vector3f(iop[2]);
								s.scale(-this.outputImage.getPixelZSize() * (this.outputImage.getNSlices() / 2.0f - 1.0f));
								// The first-pixel position is the sum of the three offsets along
								// the chosen plane's row, column and slice axes.
								final Point3f ipp = new Point3f(r);
								ipp.add(c);
								ipp.add(s);
								// The orientation is taken from the requested plane, not from the
								// input image.
								this.outputImage.setImageOrientationPositionPatient(iop, ipp, true);
						  }
							catch (final ParameterNotSetException e)
						  {
								System.err.println(MSIConverter.appName + ": WARNING: could not set image position and orientation.");
						  }
					  }
						
						// copy each slice:
						Object slice = null;
						
						// Pixel data is coerced only when the presentation types differ. Otherwise
						// slices are copied as returned.
						final PixelDataType inputPixDataType = inputImage.getPresentationPixelDataType();
						final PixelDataType outputPixDataType = this.outputImage.getPresentationPixelDataType();
						// add slices to output image:
						for (int sliceIdx = 0, nSlices = this.outputImage.getTotalNSlices(); sliceIdx < nSlices; sliceIdx++)
						  {
								slice = inputImage.getSlice(sliceIdx);

								// do any necessary pixel data conversion between input and output images
								if (inputPixDataType != outputPixDataType)
									slice = inputPixDataType.coerce(slice, outputPixDataType, true);
								
								this.outputImage.putSlice(slice, sliceIdx);
						  } // for each slice
						
						// now save the output image with a new name, or in a new directory:
						String pathName = ImageName.removeExtension(path);

						// The name has already had its extension removed. When the input lacks the
						// usual extension for its own type, the new type's suffix is appended
						// here; other type pairs get no extra suffix.
						if (inputClass == UNCImage.class && outClass == DCMImage.class)
					  {
							if (!path.toLowerCase().endsWith(".unc"))
								pathName += ".dcm";
					  }
						else if (inputClass == DCMImage.class && outClass == UNCImage.class)
						  {
								if (!path.toLowerCase().endsWith(".dcm"))
									pathName += ".unc";
						  }
						
						if (outputDir != null)
					  {
							// With a root directory, only the file name is kept, and its parent is
							// replaced by the mirrored output directory.
							final String name = new File(pathName).getName();
							pathName = new File(outputDir, name).toString();
					  }
						
						if (this.verbose)
							System.out.println(MSIConverter.appName + ": saving " + path + " as a " + 
								this.outputClass.getSimpleName() + " image.");
						// The returned name can differ from pathName, so the message reports the
						// name actually written. An existing file is replaced only when overwrite
						// is set.
						final String wrotePathName = ImageWriter.write(this.outputImage, pathName, true, this.overwrite);
						System.out.println(MSIConverter.appName + ": wrote to " + new File(wrotePathName).getCanonicalPath());
						
						this.outputImage.close();
						
					}
					catch (final InvalidImageException | IOException e)
				  {
						System.err.println(MSIConverter.appName + ": ERROR: " + e.getMessage() + ".");
						ImageUtils.closeImages(this.outputImage);
			  	}					
			  }
			catch (final InvalidImageException | IOException e)
		  {
				System.err.println(MSIConverter.appName + ": ERROR: could not read input image " + path + ": " + e.getMessage() + ".");
		  }
		}
			
			else // a directory
		  {
			  final String dirname = inputFile.getName();
			  // Each directory level appends its own name under the root and is made there, so the
			  // input tree is mirrored. Without a root, null is passed down and outputs sit beside their
			  // sources.
			  final File newOutputDir = (outputDir != null) ? 
					new File(outputDir, dirname) :
				  null;
			  if (newOutputDir != null)
				  newOutputDir.mkdir();
			  // File.list gives no guaranteed order, so the files in a directory may be converted
			  // in any order.
			  final String paths[] = inputFile.list();
			  for (String p: paths)
			  	this.convertPath(new File(inputFile, p).getPath(), studyUid, frameOfRefUid, scanDate, outClass, newOutputDir);
		  }
	  }

	/**
	 * Parse the command-line options.  
	 * <p>
	 * Status is not returned - an exit will occur if there is an error.
	 * 
	 * @param args the command-line arguments.
	 */
	private void parseOptions(final String[] args)
 	  {
 	    final CommandLineParser parser = new GnuParser();
 	    try
 	    {
 	    	// parse the command-line
 	      final CommandLine line = parser.parse(MSIConverter.options, args);
 	      
 	      // handle the common options
 	      if (line.hasOption(CommonOptions.HELP.getOpt()))
 	      	{
 	      		MSIConverter.printUsage();
 	          // Help and version print and then exit, so no conversion happens even if paths were
 	          // also given.
 	          System.exit(ExitStatus.HELP_REQUESTED.getStatus());
 	        }
 	      if (line.hasOption(CommonOptions.VERSION.getOpt()))
 	      	{
 	      		Build.printVersion();
 	      		System.exit(ExitStatus.NORMAL.getStatus());
 	        }
 	      if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
 	      	{
 	      		this.verbose = true;
 	        }
 	      
 	      if (line.hasOption(MSIConverter.rootOption.getOpt()))
 	      	{
 	      		// The root must exist, be a directory and be writable. Each failure exits at once
 	      		// with INVALID_ARGUMENT.
 	      		this.rootDir = new File(line.getOptionValue(MSIConverter.rootOption.getOpt()));
 	      		if (!this.rootDir.exists())
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: root image storage directory does not exist.");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	      		if (!this.rootDir.isDirectory())
 	      		{
		      			System.err.println(MSIConverter.appName + ": ERROR: root image storage location is not a directory.");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	      		if (!this.rootDir.canWrite())
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: root image storage directory is not writable.");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }

 	      // modality option
 	      if (line.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
 	      	{
 	      		try
 	      	  {
 	      			this.modality = Modality.parse(line.getOptionValue(DCMImage.MODALITY_OPTION.getOpt()));
 	      	  }
 	      		catch (final InvalidArgumentException e)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: invalid modality;");
 	      			System.err.print(MSIConverter.appName + ": ERROR: must be one of ");
 	      			for (Modality v: Modality.values())
 	      				System.err.print("\"" + v.toString() + "\" ");
 	      			System.err.println(".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // body part option
 	      if (line.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
 	      	{
 	      		try
 	      	  {
 	      			this.bodyPart = BodyPart.parse(line.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt()));
 	      	  }
 	      		catch (final InvalidArgumentException e)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: invalid body part;");
 	      			System.err.print(MSIConverter.appName + ": ERROR: must be one of ");
 	      			for (BodyPart v: BodyPart.values())
 	      				System.err.print("\"" + v.toString() + "\" ");
 	      			System.err.println(".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // laterality option
 	      if (line.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
 	      	{
 	      		try
 	      	  {
 	      			this.laterality = Laterality.parse(line.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt()));
 	      	  }
 	      		catch (final InvalidArgumentException e)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": invalid laterality: " + e.getMessage() + ".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // patient information options
 	      if (line.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
 	      		this.patientName = line.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());
 	      if (line.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
 	      		this.patientId = line.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());
 	      if (line.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
	      	{
 	      		// parseDate signals a bad date by returning null rather than by throwing.
 	      		this.patientBirthDate = DicomDateTime.parseDateTime(line.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt()), (String) null);
 	      		if (this.patientBirthDate == null)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: invalid  patient date-of-birth;");
 	      			System.err.println(MSIConverter.appName + ": ERROR: must be of the form: \"yyyymmdd\".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
	        }
 	      if (line.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
 	      	this.studyId = line.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());
 	      
 	      // -s[-one-study] option
 	      if (line.hasOption(MSIConverter.oneStudyOption.getOpt()))
 	      	this.oneStudy = true;
 	      
 	      // series number option
 	      if (line.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
 	      	{
 	      		try
 	      	  {
     	      	this.seriesNumber = Integer.parseInt(line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
 	      	  }
 	      		catch (final NumberFormatException e)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": invalid series number: " +
 	      				line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()) + ".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // patient position option
 	      if (line.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
 	      	{
 	      		// PatientPosition.getInstance reports an unknown value by returning null, unlike
 	      		// the other lookups, which throw.
 	      		this.patientPosition = PatientPosition.getInstance(line.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));
 	      		if (this.patientPosition == null)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: invalid patient position; ");
 	      			System.err.print(MSIConverter.appName + ": ERROR: must be one of ");
 	      			for (PatientPosition v: PatientPosition.values())
 	      				System.err.print("\"" + v + "\" ");
 	      			System.err.println(".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // scan plane option
 	      if (line.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
 	      	{
 	      		try
 	      	  {
 	      			this.scanPlane = MostLikePlane.getInstance(line.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt()));
 	      	  }
 	      		catch(final InvalidArgumentException e)
 	      	  {
 	      			System.err.println(MSIConverter.appName + ": ERROR: invalid scan plane;");
 	      			System.err.print(MSIConverter.appName + ": ERROR: must be one of ");
 	      			// UNKNOWN is left out of the list of choices shown to the user.
 	      			for (MostLikePlane v: MostLikePlane.values())
 	      				if (v != MostLikePlane.UNKNOWN)
 	      					System.err.print("\"" + v + "\" ");
 	      			System.err.println(".");
 	      			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
 	      	  }
 	        }
 	      
 	      // output type option
	      if (line.hasOption(MSIConverter.outputTypeOption.getOpt()))
 	      	this.outputClass = Converter.imageClassNamed(line.getOptionValue(MSIConverter.outputTypeOption.getOpt()));
 	      
	      
	      // overwrite option
 	      if (line.hasOption(Converter.overwriteOption.getOpt()))
 	      	this.overwrite = true;
	      
 	      // getArgs holds what is left after the options have been removed. Each entry may be a
 	      // file or a directory.
 	      this.inputPaths = line.getArgs(); // remaining arguments should be the paths
 	      if (this.inputPaths == null || this.inputPaths.length == 0)
 	      // no input paths
 	      	{
 	      		System.err.println(MSIConverter.appName + ": specify the image(s) to convert.");
 	      		MSIConverter.printUsage();
 	      		System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
 	        }
 	    }
 	    catch (final UnrecognizedOptionException e)
 	    {
 	    	System.err.println(e.getMessage());
 	      MSIConverter.printUsage();
 	      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
 	    }
 	    catch (final ParseException e)
 	    {
 	    	// Other parse errors exit without printing the usage text.
 	    	System.err.println(e.getMessage());
 	      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
 	    }
 	  }

	/**
	 * Prints out information on how to use the program from the command line.
	 */
	static void printUsage()
	  {
	    CommonOptions.printUsage(MSIConverter.appName, MSIConverter.options, "inputImage1 [inputImage2 inputImage3 ...]");
	    
			// The usage text goes to standard error, the same as the error messages.
			System.err.println("System properties:");
			System.err.print(" -DOutputType=type, where type is one of: ");
			Converter.printImageTypes(System.err);
	  }

}
