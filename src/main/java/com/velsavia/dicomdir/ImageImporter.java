package com.velsavia.dicomdir;

import com.velsavia.dicom.header.SiemensImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * ImageImporter - reads images of the supported formats, and converts trees of
 * patient, series and image records into images.
 */
abstract public class ImageImporter
{
	/**
	 * The import image resource path. <code> = "/com/velsavia/importimage"</code>.
	 */
	public static final String DEFAULT_PATH = "/com/velsavia/importimage";

	/**
	 * Minimum file size required to be considered an image. = 1024 bytes.
	 */
	private static final int MIN_FILE_SIZE = 1024;

	/**
	 * Constructors of the supported image format classes.
	 */
	static Constructor[] CONSTRUCTORS = null;

	/**
	 * Date and time format.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");

	/**
	 * Array of argument classes for the constructors.
	 */
	static Class[] CONSTRUCTOR_ARG_TYPES = new Class[2];

	/**
	 * The order of this array is the initial order in which readImage tries the formats; the first
	 * class whose constructor succeeds wins.
	 */
	static
	{
		// set up the CONSTRUCTORS and CONSTRUCTOR_ARG_TYPES arrays.
		Class[] classes = {
			com.velsavia.dicom.DCMImage.class,
			com.velsavia.dicom.genesis.GenesisImage.class,
			SiemensImage.class,
			com.velsavia.i.bruker.BrukerImage.class,
			com.velsavia.varian.VarianFdfImage.class
		};

		try
		{
			CONSTRUCTOR_ARG_TYPES[0] = Class.forName("java.io.File");
		}
		catch (ClassNotFoundException ex)
		{
			System.err.println("Warning: class java.io.File not found.");
		}

		try
		{
			// Constructors are looked up with java.lang.Boolean, so each format class must declare
			// a public (File, Boolean) constructor. One taking a primitive boolean is not found.
			CONSTRUCTOR_ARG_TYPES[1] = Class.forName("java.lang.Boolean");
		}
		catch (ClassNotFoundException ex)
		{
			System.err.println("Warning: class java.lang.Boolean not found.");
		}

		// Slots line up with the classes array. A slot remains null when its constructor lookup
		// fails.
		CONSTRUCTORS = new Constructor[classes.length];

		// get the matching constructor for each class
		for (int i = 0; i < classes.length; i++)
			try
			{
				// getConstructor finds only public constructors. On failure this slot stays null
				// and readImage skips it.
				CONSTRUCTORS[i] = classes[i].getConstructor(CONSTRUCTOR_ARG_TYPES);
			}
			catch (NoSuchMethodException ex)
			{
				System.err.println("Error during static initialisation of ImportableImage Class:");
				System.err.println(classes[i].getName() + " could not be instantiated with arguments: ");
				for (int j = 0; j < CONSTRUCTOR_ARG_TYPES.length; j++)
					System.err.print(CONSTRUCTOR_ARG_TYPES[j].getName() + " ");
				System.err.println("Provide a constructor with these argument types for " + classes[i].getName() + ".");
			}
	}

	/**
	 * Default constructor - to prevent instantiation of this class.
	 */
	ImageImporter()
	{
	} // do nothing


	/**
	 * Tries to read in an image of any format from a file.
	 * The correct type to use is determined automatically.
	 * <p>
	 * Uses {@link #readImage(java.io.File, MonitorWorker, boolean)}.
	 *
	 * @param filename the filename of the file to read.
	 * @param worker   a MonitorWorker that can be used to cancel reading, and keep track
	 *                 of progress, or null.
	 * @return the image read from the file.
	 * @throws FileNotFoundException  if the filename was not found.
	 * @throws InvalidImageException  if no suitable format could be found for the image.
	 */
	public static ImageInfo readImage(String filename, MonitorWorker worker)
		throws InvalidImageException, FileNotFoundException
	{
		// Pixels are always read through this overload.
		return ImageImporter.readImage(new File(filename), worker, true);

	} // readImage()


	/**
	 * Tries to read in an image of any format from a File.
	 * The correct type to use is determined automatically.
	 * <p>
	 * Try instantiating each of the constructors in turn, until no
	 * InvalidImageException is thrown. Then return the image.
	 * If none of the subclasses can handle the image, throw an InvalidImageException.
	 *
	 * @param file       the File to read.
	 * @param worker     a MonitorWorker that can be used to cancel reading, and keep track
	 *                   of progress, or null.
	 * @param readPixels flag passed to the constructor of each image class.
	 * @return the image read from the file.
	 * @throws FileNotFoundException  if the filename was not found.
	 * @throws InvalidImageException  if no suitable format could be found for the image.
	 */
	public static ImageInfo readImage(File file, MonitorWorker worker, boolean readPixels)
		throws InvalidImageException, FileNotFoundException
	{
		// Existence is checked first because File.length() returns 0 for a missing file, which
		// would otherwise be reported as too small rather than not found.
		if (!file.exists())
			throw new FileNotFoundException(file.toString() + ": file not found");

		// check that the file is non-trivially sized
		if (file.length() < ImageImporter.MIN_FILE_SIZE)
			throw new InvalidImageException(file.toString() + " is too small to be an image");

		// try each constructor in turn
		Boolean readPixelsObj = readPixels;
		// The argument order must match CONSTRUCTOR_ARG_TYPES: the File first, then the boxed
		// Boolean.
		Object[] initArgs = {file, readPixelsObj};
		ImageInfo importedImage;
		// The lock covers the whole trial loop because a successful read swaps entries of the
		// shared CONSTRUCTORS array. Callers are serialised, so none sees a half-done swap or
		// skips a constructor that is moved while it iterates.
		synchronized (CONSTRUCTORS)
		{
			for (int i = 0; i < CONSTRUCTORS.length; i++)
			{
				if (CONSTRUCTORS[i] != null) // constructor found for this class
				{
					try
					{
						// Constructor.newInstance wraps anything the image constructor throws,
						// including its own InvalidImageException and unchecked exceptions, in
						// InvocationTargetException. Every rejection by a format class therefore
						// lands in that catch, and the next format is tried.
						importedImage = (ImageInfo) CONSTRUCTORS[i].newInstance(initArgs);
						if (importedImage == null)
							throw new InvalidImageException(file.toString() + " doesn't contain an image of this type");
						else // we found the right class
						{
							// move this class to the head of the list if not already there, so that
							// it is tried first next time
							if (i != 0)
							{
								// swap elements i and 0 in the list
								Constructor swapTmpConstructor = CONSTRUCTORS[0];
								// Move-to-front by swap: the format that just matched is tried
								// first next time, which speeds up runs of files in one format.
								// The old head moves to slot i, so after several reads the trial
								// order depends on which formats were read, not on the initial
								// table.
								CONSTRUCTORS[0] = CONSTRUCTORS[i];
								CONSTRUCTORS[i] = swapTmpConstructor;
							}
							return importedImage;
						}
					}
					catch (InvalidImageException ex)
					{
						continue;  // eat the exception, try the next constructor
					}
					catch (InstantiationException ex)
					{
						continue; // eat the exception, try the next constructor
					}
					catch (IllegalAccessException ex)
					{
						continue; // eat the exception, try the next constructor
					}
					catch (InvocationTargetException ex)
					{
						continue; // eat the exception, try the next constructor
					}
				} // until we find a class that doesn't throw an InvalidImageException
			}

			// This is reached when every slot is null or every format rejected the file. The lock
			// is released as the exception leaves the block.
			throw new InvalidImageException(file.toString() + " is not a recognised image format");
		}

	} // readImage()


	/**
	 * Reads and converts a tree of records to just a single image.
	 *
	 * @param root                  the root node of the tree.
	 * @param imageClass            the class of image to create.
	 * @param splitType             the split type of the image.
	 * @param overwriteBehaviour    the overwrite behaviour for creating the image.
	 * @param separateByTime        flag passed on when loading the images and building their names.
	 * @param includePatientID      <code>true</code> to also write the diffusion files of the image.
	 * @param compressed            compress image files.
	 * @param selectedPaths         the selected paths within the tree, or <code>null</code> to select all paths.
	 * @param worker                a MonitorWorker that can be used to cancel writing, and keep track
	 *                              of progress, or null.
	 * @param imageOrganiserFrame   an ImageOrganiserFrame where messages can be written.
	 * @throws ImageSelectionException if too many or not enough images are selected from the tree.
	 * @throws ImageConversionException on attempting to write the images.
	 * @throws CancelledException   if the writing process was cancelled.
	 * @return a ReadableImage
	 */
	public static ReadableImage convertTreeToImage(DefaultMutableTreeNode root,
												   Class<? extends com.velsavia.image.WritableImage> imageClass,
												   TimePointSplit splitType,
												   ImageOverwriteBehaviour overwriteBehaviour,
												   boolean separateByTime,
												   boolean includePatientID,
												   boolean compressed,
												   TreePath[] selectedPaths,
												   MonitorWorker worker,
												   ImageOrganiserFrame imageOrganiserFrame)
		throws ImageSelectionException, ImageConversionException, CancelledException
	{

		// SEPARATE makes one image per time point, which cannot fit in the single result slot, so
		// it falls back to one 3D image.
		if (splitType == TimePointSplit.SEPARATE)
			splitType = TimePointSplit.THREE_D; // separate no use for a single image

		// first check that we only have one image
		int numImagesToConvert = ImageImporter.writeNodes(root,
														  imageClass,
														  splitType,
														  overwriteBehaviour,
														  separateByTime,
														  includePatientID,
														  compressed,
														  false,
														  selectedPaths,
														  null, // outputDir not specified yet
														  null, // imagesToCreate not created yet
														  imageOrganiserFrame,
														  null, // no fout
														  null, // no ferr
														  null, // no write progress monitor
														  false, // no show tree
														  true); // check that we've only got 1 image

		if (numImagesToConvert > 1)
			throw new ImageSelectionException("the selected tree branch contains more than one image (" + numImagesToConvert + ")");
		else if (numImagesToConvert < 1)
			throw new ImageSelectionException("no images are selected from the tree");

		// With an indeterminate monitor installed, the 3D/4D path of writeImageGroup only checks
		// for cancellation and posts no "Created n images" counts.
		if (worker != null)
			worker.indeterminateMonitor = new IndeterminateProgressMonitor(imageOrganiserFrame, "Creating image ...", "Image Conversion");

		// and do the conversion
		ReadableImage[] images = new ReadableImage[1];
		// writeNodes first re-counts the tree and throws unless the count equals images.length,
		// which is 1 here.
		ImageImporter.writeNodes(root,
								 imageClass,
								 splitType,
								 overwriteBehaviour,
								 separateByTime,
								 includePatientID,
								 compressed,
								 false,
								 selectedPaths,
								 null, // outputDir not specified
								 images, // put in memory
								 imageOrganiserFrame,
								 null, // no fout
								 null, // no ferr
								 worker,
								 false, // no show tree
								 false); // really convert
		// This is null when the single image failed to load or write and the error was reported
		// and skipped, because writeImages clears images[0] before loading.
		return images[0];

	}


	/**
	 * Writes a tree of records to an output directory.
	 *
	 * @param root               the root node of the tree
	 * @param imageClass         the class of image to create.
	 * @param splitType          the split type of the image.
	 * @param overwriteBehaviour the overwrite behaviour for creating the image.
	 * @param separateByTime     flag passed on when loading the images and building their names.
	 * @param includePatientID   <code>true</code> to also write the diffusion files of each image.
	 * @param compressed         compress image files.
	 * @param view               just print the directory list.
	 * @param outputDir          the output directory.
	 * @param fout               a PrintStream for standard out, or <code>null</code> for none.
	 * @param ferr               a PrintStream for standard err, or <code>null</code> for none.
	 * @param showTree           not used by the conversion.
	 * @return the number of images created, or that would be created.
	 * @throws CancelledException    if the process was cancelled.
	 * @throws ImageConversionException  if an invalid directory was supplied.
	 */
	public static int writeTree(DefaultMutableTreeNode root,
								Class<? extends com.velsavia.image.WritableImage> imageClass,
								TimePointSplit splitType,
								ImageOverwriteBehaviour overwriteBehaviour,
								boolean separateByTime,
								boolean includePatientID,
								boolean compressed,
								boolean view,
								File outputDir,
								PrintStream fout,
								PrintStream ferr,
								boolean showTree)
		throws ImageConversionException, CancelledException
	{
		return writeTree(root,
						 imageClass,
						 splitType,
						 overwriteBehaviour,
						 separateByTime,
						 includePatientID,
						 compressed,
						 view,
						 null, // no selected paths
						 outputDir,
						 null, // no image organiser frame
						 fout,
						 ferr,
						 null, // not worker
						 showTree);
	}

	/**
	 * Writes a tree of records to an output directory.
	 *
	 * @param root                the root node of the tree
	 * @param imageClass          the class of image to create.
	 * @param splitType           the split type of the image.
	 * @param overwriteBehaviour  the overwrite behaviour for creating the image.
	 * @param separateByTime      flag passed on when loading the images and building their names.
	 * @param includePatientID    <code>true</code> to also write the diffusion files of each image.
	 * @param compressed          compress image files.
	 * @param view                just print the directory list.
	 * @param selectedPaths       selected paths, or <code>null</code> for all paths.
	 * @param outputDir           the output directory.
	 * @param imageOrganiserFrame to maintain cursor state, or null.
	 * @param fout                a PrintStream for standard out, or <code>null</code> for none.
	 * @param ferr                a PrintStream for standard err, or <code>null</code> for none.
	 * @param worker              a MonitorWorker that can be used to cancel writing, and keep track
	 *                            of progress, or null.
	 * @param showTree            not used by the conversion.
	 * @return the number of images created, or that would be created.
	 * @throws CancelledException    if the process was cancelled.
	 * @throws ImageConversionException  if an invalid directory was supplied.
	 */
	public static int writeTree(DefaultMutableTreeNode root,
								Class<? extends com.velsavia.image.WritableImage> imageClass,
								TimePointSplit splitType,
								ImageOverwriteBehaviour overwriteBehaviour,
								boolean separateByTime,
								boolean includePatientID,
								boolean compressed,
								boolean view,
								TreePath[] selectedPaths,
								File outputDir,
								ImageOrganiserFrame imageOrganiserFrame,
								PrintStream fout,
								PrintStream ferr,
								MonitorWorker worker,
								boolean showTree)
		throws ImageConversionException, CancelledException
	{
		return writeNodes(root,
						  imageClass,
						  splitType,
						  overwriteBehaviour,
						  separateByTime,
						  includePatientID,
						  compressed,
						  view,
						  selectedPaths,
						  outputDir,
						  null,
						  imageOrganiserFrame,
						  fout,
						  ferr,
						  worker,
						  showTree,
						  false);
	}

	/**
	 * Traverses the tree and converts, or just counts, its images.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private static int writeNodes(DefaultMutableTreeNode root,
								  Class<? extends com.velsavia.image.WritableImage> imageClass,
								  TimePointSplit splitType,
								  ImageOverwriteBehaviour overwriteBehaviour,
								  boolean separateByTime,
								  boolean includePatientID,
								  boolean compressed,
								  boolean view,
								  TreePath[] selectedPaths,
								  File outputDir,
								  ReadableImage[] imagesToCreate,
								  ImageOrganiserFrame imageOrganiserFrame,
								  PrintStream fout,
								  PrintStream ferr,
								  MonitorWorker worker,
								  boolean showTree,
								  boolean countImages)
		throws ImageConversionException, CancelledException
	{
		// A null tree yields 0 in both counting and real mode, before any destination check.
		if (root == null)
			return 0; // no tree

		// Destination checks apply only to the real pass, since a counting pass needs no
		// destination. A real pass needs either an output directory or an in-memory array.
		if (!countImages &&
		    outputDir == null &&
		    imagesToCreate == null)
			throw new ImageConversionException("destinaton for images is not specified");

		if (!countImages && outputDir != null && !outputDir.isDirectory())
		{
			String errMsg = "invalid destination directory: " + outputDir.toString();
			throw new ImageConversionException(errMsg);
		}

		if (!countImages && outputDir!= null && !outputDir.canWrite())
		{
			String errMsg = "cannot write files to destination directory " + outputDir.toString();
			throw new ImageConversionException(errMsg);
		}

		// A real run always starts with a counting pass over the same tree, so progress has a
		// total and the in-memory array can be checked before anything is written.
		if (!countImages)
		{
			// count how many images we have to create (printing the tree when viewing)
			int numImagesToCreate =
				ImageImporter.writeNodes(root,
										 imageClass,
										 splitType,
										 overwriteBehaviour,
										 separateByTime,
										 includePatientID,
										 compressed,
										 view,
										 selectedPaths,
										 outputDir,
										 imagesToCreate,
										 imageOrganiserFrame,
										 fout,
										 ferr,
										 worker,
										 showTree,
										 true); // count images

			// In view mode the counting pass above has already printed the tree, and nothing is
			// written.
			if (view)
			{
				// no conversion required: the tree has been printed while counting
				return numImagesToCreate;
			}

			if (imagesToCreate != null)
			{
				// The array length must equal the number of images the tree yields.
				// convertTreeToImage passes a one-element array after checking that the count is
				// 1.
				if (imagesToCreate.length != numImagesToCreate)
				{
					throw new ImageConversionException("number of in-memory images to create does not match space reserved");
				}
			}

			if (worker != null)
				worker.setAction("Creating images", 0, numImagesToCreate);
		}

		// and now do the conversion
		int numImagesCreated;
		try
		{
			// Busy cursors are paired with readyCursors in the finally block, so the frame is
			// restored even on cancellation or a conversion exception.
			if (imageOrganiserFrame != null)
				imageOrganiserFrame.busyCursors();
			numImagesCreated = 0;
			Enumeration topLevelNodes = root.children();
			while (topLevelNodes.hasMoreElements())
			{
				boolean printPatient = true;
				DefaultMutableTreeNode patientNode = (DefaultMutableTreeNode) topLevelNodes.nextElement();
				// suffix used to make names unique, restarted for each patient
				char[] suffix = {'a', 'a'};
				Enumeration patientNodes = patientNode.children();
				while (patientNodes.hasMoreElements())
				{
					// The patient line is printed lazily, once, and only if the patient has at
					// least one child.
					if (printPatient)
					{
						// Records are printed when viewing or in a real pass, never in the
						// counting pass of a non-view run. A tree is therefore listed once per
						// outside call.
						printImageName(fout, (PatientRecord) patientNode.getUserObject(), view || !countImages);
						printPatient = false;
					}

					DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) patientNodes.nextElement();
					Enumeration imageNodeChildren = seriesNode.children();
					TimePointSplit actualSplitType = splitType;
					List<DefaultMutableTreeNode> selectedNodesToConvert = new LinkedList<DefaultMutableTreeNode>();
					// With SEPARATE, each image node forms its own group with a one-element name
					// list. writeImageGroup returns 0 for a node with no selected children.
					if (splitType == TimePointSplit.SEPARATE)
					{
						while (imageNodeChildren.hasMoreElements())
						{
							DefaultMutableTreeNode imageNode = (DefaultMutableTreeNode) imageNodeChildren.nextElement();
							selectedNodesToConvert.clear();
							selectedNodesToConvert.add(imageNode);
							// numImagesCreated is the running total so far, used in the callee
							// only for progress messages.
							numImagesCreated +=
								writeImageGroup(selectedChildren(imageNode, selectedPaths),
												imageClass,
												splitType,
												overwriteBehaviour,
												separateByTime,
												includePatientID,
												compressed,
												view,
												outputDir,
												imagesToCreate,
												imageOrganiserFrame,
												fout,
												ferr,
												worker,
												showTree,
												countImages,
												root,
												patientNode,
												seriesNode,
												selectedNodesToConvert,
												suffix,
												numImagesCreated);
						}
					}
					else // combine all image nodes of the series
					{
						// All selected slices of every image node in the series form one group.
						// The name list holds every image node, including those with nothing
						// selected, and the group is skipped when nothing at all is selected.
						List<DefaultMutableTreeNode> selectedChildren = new LinkedList<DefaultMutableTreeNode>();
						while (imageNodeChildren.hasMoreElements())
						{
							DefaultMutableTreeNode imageNode = (DefaultMutableTreeNode) imageNodeChildren.nextElement();
							selectedNodesToConvert.add(imageNode);
							selectedChildren.addAll(selectedChildren(imageNode, selectedPaths));
						}

						if (selectedChildren.size() > 0)
						{
							numImagesCreated +=
								writeImageGroup(selectedChildren,
												imageClass,
												splitType,
												overwriteBehaviour,
												separateByTime,
												includePatientID,
												compressed,
												view,
												outputDir,
												imagesToCreate,
												imageOrganiserFrame,
												fout,
												ferr,
												worker,
												showTree,
												countImages,
												root,
												patientNode,
												seriesNode,
												selectedNodesToConvert,
												suffix,
												numImagesCreated);
						}
					}
				} // for all children of patient
			} // for all children of root
		}
		finally
		{
			if (imageOrganiserFrame != null)
				imageOrganiserFrame.readyCursors();
		}

		return numImagesCreated;

	} // writeNodes()

	/**
	 * Create an image or files from a list of image records within a series.
	 * The differables are the image nodes used to name the image and print its range.
	 */
	private static int writeImageGroup(List<DefaultMutableTreeNode> children,
									   Class<? extends com.velsavia.image.WritableImage> imageClass,
									   TimePointSplit splitType,
									   ImageOverwriteBehaviour overwriteBehaviour,
									   boolean separateByTime,
									   boolean includePatientID,
									   boolean compressed,
									   boolean view,
									   File outputDir,
									   ReadableImage[] imagesToCreate,
									   ImageOrganiserFrame imageOrganiserFrame,
									   PrintStream fout,
									   PrintStream ferr,
									   MonitorWorker worker,
									   boolean showTree,
									   boolean countImages,
									   DefaultMutableTreeNode root,
									   DefaultMutableTreeNode patientNode,
									   DefaultMutableTreeNode seriesNode,
									   List<DefaultMutableTreeNode> differables,
									   char[] suffix,
									   int numImagesCreated)
		throws CancelledException
	{
		int numImagesCreatedHere = 0;
		boolean printRange = true;
		if (children.size() > 0)
		{
			TimePointSplit actualSplitType = splitType;
			Float[] slicesByTEs = distinctTimePoints(children);
			Integer[] distinctTimePoints = distinctIntegerTimePoints(children);
			// With fewer than two distinct scan TE values and fewer than two temporal positions
			// there is nothing to split, so FOUR_D and SEPARATE both fall back to a single 3D
			// image. For example, all slices at TE 20 and temporal position 1 give one image.
			if ((slicesByTEs == null || slicesByTEs.length < 2) &&
			    (distinctTimePoints == null || distinctTimePoints.length < 2))
				actualSplitType = TimePointSplit.THREE_D;  // no point in separating because there's only 1

			// from the first record we get details about the patient
			String filename = ImageImporter.nameOf(differables, separateByTime);

			// check that name is unique, to avoid file clobbering from different image types
			if (countChildren(differables) > 0 &&  // don't check if there were no images selected
				!isUniqueName(root, filename, separateByTime))
			{
				String baseName = filename;
				filename = baseName + "_" + suffix[0] + suffix[1];
				// The two-letter suffix advances until no image of imageClass with that name
				// exists in outputDir: "T1_aa", "T1_ab", ..., "T1_az", then "T1_ba". With a null
				// outputDir the name is resolved against the working directory.
				while (ImageUtils.imageExists(new File(outputDir, filename).toString(), imageClass))
				{
					if (suffix[1] == 'z')
					{
						suffix[0]++;
						suffix[1] = 'a';
					}
					else
					{
						suffix[1]++;
					}
					filename = baseName + "_" + suffix[0] + suffix[1];
				}
			}

			switch (actualSplitType)
			{
				case THREE_D:
				case FOUR_D:
					// A null time selects every slice record once, in first-seen order. Temporal
					// positions are not compared, so missing ones are allowed here.
					SliceInfo[] slices = imagesAtTime(children, null); // get all slices
					if (slices.length > 0)
					{
						if (printRange)
						{
							printSeriesRange(fout, (SeriesInfo) seriesNode.getUserObject(), differables, view || !countImages);
							printRange = false;
						}
						// Create a 3D or 4D image
						try
						{
							// Cancellation is checked before the write, which may take a long
							// time.
							if (worker != null)
								worker.checkCancelled();
							ImageImporter.writeImages(slices,
													  actualSplitType,
													  overwriteBehaviour,
													  separateByTime,
													  includePatientID,
													  compressed,
													  ferr,
													  worker,
													  outputDir,
													  filename,
													  imageClass,
													  imagesToCreate,
													  countImages);  // write the images
							// The group is counted only if writeImages returned normally. In a
							// counting pass it writes nothing and so always counts.
							numImagesCreatedHere++;
							if (worker != null)
								if (worker.indeterminateMonitor != null)
									worker.checkCancelled();
								else
									worker.checkCancelled("Created " + Integer.toString(numImagesCreatedHere + numImagesCreated) + " images",
														  numImagesCreatedHere + numImagesCreated);
							if (imageOrganiserFrame != null && !countImages)
							{
								imageOrganiserFrame.showStatus("created " + filename);
							}
						}
						catch (ImageConversionException ex)
						{
							// image couldn't be read for some reason
							String msg = ex.getMessage();
							// Synchronizing on the stream keeps each error line whole if another
							// thread prints to the same stream.
							if (ferr != null)
								// print to error file, if there is one
								synchronized (ferr)
								{
									ferr.println("Converter: ERROR: for file " + slices[0].getSource().toString() + ": " + msg + ".");
								}

							// Without a frame, a failed group is only logged and skipped. In the
							// dialog, index 1 is "Cancel conversion"; choosing OK or closing the
							// dialog (CLOSED_OPTION) continues with the next group.
							if (imageOrganiserFrame != null)
							{
								imageOrganiserFrame.showStatus(msg);
								String[] optionStrings = {"OK", "Cancel conversion"};
								Beep.boop();
								int answer = JOptionPane.showOptionDialog(imageOrganiserFrame, // centre on frame
																		  "Error: " + msg + ".",
																		  "Conversion Error",
																		  JOptionPane.OK_CANCEL_OPTION,
																		  JOptionPane.ERROR_MESSAGE,
																		  null,     // don't use a custom Icon
																		  optionStrings,  // the titles of buttons
																		  optionStrings[0]);
								switch (answer)
								{
									case 1:
										// "Cancel conversion" chosen
										throw new CancelledException("image conversion cancelled");
									default:
										// ignore problem image
										// and go on to next image
										break;
								}
							}
						}
					}
					break;

				case SEPARATE:
					// find which slices correspond to distinct time points
					SliceInfo[][] slicesByTime = null;
					int timePointIndex = 0;
					// Distinct TE values take precedence over temporal positions when there are at
					// least two of them.
					if (slicesByTEs != null && slicesByTEs.length > 1)
					{
						// Splitting by time needs at least as many slice records as time points.
						// Otherwise slicesByTime stays null, and one image per record is made
						// below.
						if (children.size() >= slicesByTEs.length)
						{
							slicesByTime = new SliceInfo[slicesByTEs.length][];
							for (Float slicesByTE : slicesByTEs)
							{
								// A multi-frame record is included whole in every group where any
								// of its frames matches, so one record can appear in several
								// time-point images.
								slicesByTime[timePointIndex++] = imagesAtFloatTime(children, slicesByTE);
							}
						}
					}
					else if (children.size() >= distinctTimePoints.length)
					{
						slicesByTime = new SliceInfo[distinctTimePoints.length][];
						for (Integer distinctTimePoint : distinctTimePoints)
						{
							slicesByTime[timePointIndex++] = imagesAtTime(children, distinctTimePoint);
						}
					}
					if (slicesByTime == null)
					{
						// time points don't follow the rules: create individual images
						slicesByTime = new SliceInfo[children.size()][];
						for (int i = 0; i < children.size(); i++)
						{
							DefaultMutableTreeNode child = children.get(i);
							SliceInfo sliceRecord = (SliceInfo) (child.getUserObject());
							slicesByTime[i] = new SliceInfo[]{sliceRecord};
						}
					}

					if (printRange)
					{
						printSeriesRange(fout, (SeriesInfo) seriesNode.getUserObject(), differables, view || !countImages);
						printRange = false;
					}

					for (int i = 0; i < slicesByTime.length; i++)
					{
						// Every group holds at least one record, since each time point came from
						// one of these records. The first record's label keeps the names distinct
						// per time point.
						String finalOutputName = filename + "_" + (slicesByTime[i][0].getLabel());
						try
						{
							// Each time-point group is written as a single 3D image.
							writeImages(slicesByTime[i],
										TimePointSplit.THREE_D,
										overwriteBehaviour,
										separateByTime,
										includePatientID,
										compressed,
										ferr,
										worker,
										outputDir,
										finalOutputName,
										imageClass,
										imagesToCreate,
										countImages);
							numImagesCreatedHere++;
							// This branch always posts the running count, even under an
							// indeterminate monitor.
							if (worker != null)

								worker.checkCancelled("Created " + Integer.toString(numImagesCreatedHere + numImagesCreated) + " images",
													  numImagesCreatedHere + numImagesCreated);
							if (imageOrganiserFrame != null && !countImages)
								imageOrganiserFrame.showStatus("created " + finalOutputName);
						}
						catch (ImageConversionException ex)
						{
							// image couldn't be read for some reason
							// display an informative error message
							// then go on to the next image
							String msg = ex.getMessage();
							if (ferr != null)
								// print to error file, if there is one
								synchronized (ferr)
								{
									ferr.println("Converter: ERROR: for file " + slicesByTime[i][0].getSource().toString() + ": " + msg + ".");
								}

							if (imageOrganiserFrame != null)
							{
								imageOrganiserFrame.showStatus(msg);
								Beep.boop();
								String[] optionStrings = {"OK", "Cancel conversion"};
								int answer = JOptionPane.showOptionDialog(imageOrganiserFrame, // center on frame
																		  "Error: " + msg + ".",
																		  "Conversion Error",
																		  JOptionPane.OK_CANCEL_OPTION,
																		  JOptionPane.ERROR_MESSAGE,
																		  null,     // don't use a custom Icon
																		  optionStrings,  // the titles of buttons
																		  optionStrings[0]);
								switch (answer)
								{
									case 1:
										// "Cancel conversion" chosen
										throw new CancelledException("image conversion cancelled");
									default:
										// ignore problem image
										// and go on to next image
										break;
								}
							}
						}
					}
					break;

				// This catches TimePointSplit values that have no branch here.
				default:
					throw new InternalError("unknown time point split type: " + actualSplitType);
			}
		}

		// This is the number of groups written, or counted, in this call; failed groups are not
		// included.
		return numImagesCreatedHere;
	}


	/**
	 * @param nodes a list of tree nodes
	 * @return the total number of children of the given nodes
	 */
	private static int countChildren(List<DefaultMutableTreeNode> nodes)
	{
		int numChildren = 0;
		for (DefaultMutableTreeNode node : nodes)
			numChildren += node.getChildCount();
		return numChildren;
	}


	/**
	 * Determine the distinct time points amongst a list of image records within a series.
	 *
	 * @param children the list of nodes holding SliceInfos.
	 * @return a sorted array of the distinct time points, or null if the list is empty or a time point is missing.
	 */
	private static Float[] distinctTimePoints(List<DefaultMutableTreeNode> children)
	{
		if (children.size() == 0)
			return null;

		// A TreeSet sorts and removes duplicates: TE values 80, 20, 80 give [20.0, 80.0]. Every
		// frame of every record is read, slice count times frame count.
		TreeSet<Float> times = new TreeSet<Float>();
		SliceInfo record = null;
		for (DefaultMutableTreeNode child : children)
		{
			record = (SliceInfo) (child.getUserObject());
			int multi = record.getSliceCount() * record.getFrameCount();
			for (int i = 0; i < multi; i++)
			{
				Float time = record.getScanTE(i);
				// One missing TE returns null for the whole list, which disables splitting by TE.
				if (time == null)
					return null; // bad tree
				// success
				times.add(time);
			}
		}
		return times.toArray(new Float[times.size()]);

	} // distinctTimePoints()


	/**
	 * Determine the distinct time points amongst a list of image records within a series.
	 *
	 * @param children the list of nodes holding SliceInfos.
	 * @return an array of the distinct time points in order of first appearance, or null if the list is empty
	 * or a time point is missing.
	 */
	private static Integer[] distinctIntegerTimePoints(List<DefaultMutableTreeNode> children)
	{
		if (children.size() == 0)
			return null;

		// Times are kept in first-appearance order, not sorted: positions 3, 1, 3, 2 give [3, 1,
		// 2]. This order becomes the output order of the time-point images. One missing position
		// returns null for the whole list.
		List<Integer> times = new LinkedList<Integer>();
		SliceInfo record = null;
		for (DefaultMutableTreeNode child : children)
		{
			record = (SliceInfo) (child.getUserObject());
			int multi = record.getSliceCount() * record.getFrameCount();
			for (int i = 0; i < multi; i++)
			{
				Integer time = record.getTemporalPosition(i);
				if (time == null)
					return null; // bad tree
				// success
				if (!times.contains(time))
					times.add(time);
			}
		}
		return times.toArray(new Integer[times.size()]);

	} // distinctIntegerTimePoints()


	/**
	 * Construct a list of image records within a series by time.
	 *
	 * @param children the superset of records to be sorted.
	 * @param temporal the required temporal position, or null to include all times.
	 * @return an array of SliceInfos. This may be a subset of the superset.
	 */
	private static SliceInfo[] imagesAtTime(List<DefaultMutableTreeNode> children,
											Integer temporal)
	{
		List<SliceInfo> sortedChildren = new LinkedList<SliceInfo>();
		SliceInfo record;
		for (DefaultMutableTreeNode child : children)
		{
			record = (SliceInfo) (child.getUserObject());
			int multi = record.getSliceCount() * record.getFrameCount();
			for (int i = 0; i < multi; i++)
			{
				Integer time = record.getTemporalPosition(i);
				// When temporal is given, every position is non-null, because
				// distinctIntegerTimePoints would have returned null otherwise. The contains check
				// keeps a record once even if several of its frames match.
				if ((temporal == null || time.equals(temporal)) && !sortedChildren.contains(record))
					sortedChildren.add(record);
			}
		}
		return sortedChildren.toArray(new SliceInfo[sortedChildren.size()]);

	} // imagesAtTime()


	/**
	 * Construct a list of image records within a series by time.
	 *
	 * @param children the superset of records to be sorted.
	 * @param temporal the required time point, or null to include all times.
	 * @return an array of SliceInfos. This may be a subset of the superset.
	 */
	private static SliceInfo[] imagesAtFloatTime(List<DefaultMutableTreeNode> children,
												 Float temporal)
	{
		List<SliceInfo> sortedChildren = new LinkedList<SliceInfo>();
		SliceInfo record;
		for (DefaultMutableTreeNode child : children)
		{
			record = (SliceInfo) (child.getUserObject());
			int multi = record.getSliceCount() * record.getFrameCount();
			for (int i = 0; i < multi; i++)
			{
				Float time = record.getScanTE(i);
				// When temporal is given, every TE is non-null, because distinctTimePoints would
				// have returned null otherwise. A record is kept once even if several frames
				// match.
				if ((temporal == null || time.equals(temporal)) && !sortedChildren.contains(record))
					sortedChildren.add(record);
			}
		}
		return sortedChildren.toArray(new SliceInfo[sortedChildren.size()]);

	} // imagesAtFloatTime()


	/**
	 * Return the selected children of an image node.
	 */
	private static List<DefaultMutableTreeNode> selectedChildren(DefaultMutableTreeNode node, TreePath[] selectedPaths)
	{
		List<DefaultMutableTreeNode> sc = new LinkedList<DefaultMutableTreeNode>();
		// With no selection, all children are taken. Otherwise a selected path counts when its
		// parent's record compares equal to this node's record, so matching is by record, not node
		// identity, and results follow selectedPaths order.
		if (selectedPaths == null)
		{
			// if there are no selected paths, grab all the children of the node
			int nch = node.getChildCount();
			for (int i = 0; i < nch; i++)
			{
				sc.add((DefaultMutableTreeNode) (node.getChildAt(i)));
			}
		}
		else
		{
			// grab just the selected ones
			AcquisitionRecord thisImageRecord = (AcquisitionRecord) (node.getUserObject());
			for (int i = 0; i < selectedPaths.length; i++)
			{
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) (selectedPaths[i].getParentPath().getLastPathComponent());
				Object parentRecord = parentNode.getUserObject();
				// The parent must hold an AcquisitionRecord, and this node's user object is cast
				// to one whenever paths are given.
				if (parentRecord instanceof AcquisitionRecord &&
					((AcquisitionRecord) parentRecord).compareRecord(thisImageRecord) == 0)
				{
					sc.add((DefaultMutableTreeNode) (selectedPaths[i].getLastPathComponent()));
				}
			}
		}
		return sc;

	} // selectedChildren()


	/**
	 * Write a list of images out to a directory.
	 *
	 * @param imageRecords       a list of SliceInfo records - files to write as an image.
	 * @param splitType          how to split the image.
	 * @param overwriteBehaviour overwrite policy.
	 * @param separateByTime     flag passed on when loading the images.
	 * @param includePatientID   true means also write the diffusion files of the image.
	 * @param compressed         true means compress the image files.
	 * @param ferr               stream for reporting errors.
	 * @param worker             MonitorWorker for cancelling this process and monitoring the progress.
	 * @param outputDirectory    the output directory.
	 * @param imageName          the basename for the image.
	 * @param imageClass         the class of image to create.
	 * @param imagesToCreate     ReadableImages to create (used instead of outputDir and imageName.
	 * @param countImages        <code>true</code> when images are only being counted: nothing is written.
	 * @throws ImageConversionException if the image could not be written correctly.
	 */
	@SuppressWarnings("ConstantConditions")
	private static void writeImages(SliceInfo[] imageRecords,
									TimePointSplit splitType,
									ImageOverwriteBehaviour overwriteBehaviour,
									boolean separateByTime,
									boolean includePatientID,
									boolean compressed,
									PrintStream ferr,
									MonitorWorker worker,
									File outputDirectory,
									String imageName,
									Class<? extends com.velsavia.image.WritableImage> imageClass,
									ReadableImage[] imagesToCreate,
									boolean countImages)
		throws ImageConversionException
	{

		// An empty record array does nothing and throws nothing.
		if (imageRecords.length > 0)
		{
			// The slot is cleared first, so a failed load or a counting pass leaves null in it
			// instead of an earlier image.
			if (imagesToCreate != null)
				imagesToCreate[0] = null;
			try
			{
				if (!countImages)
				{
					File[] fa = new File[imageRecords.length];
					for (int i = 0; i < fa.length; i++)
						fa[i] = imageRecords[i].getSource();
					List<ImportedImage> importedImages = ImportedImage.loadFromFiles(fa,
																					 splitType,
																					 separateByTime,
																					 worker);
					// Each group is expected to load as exactly one ImportedImage. With assertions
					// disabled, a longer list is accepted and only its first image is used.
					if (importedImages.size() != 1)
					{
						// list the files only when assertions are enabled
						boolean assertionsEnabled = false;
						// The assignment inside assert runs only when assertions are enabled. The
						// flag is therefore true exactly in that case, and the file list is
						// printed just before the assertion below fails.
						assert assertionsEnabled = true;
						if (assertionsEnabled)
						{
							for (SliceInfo rec : imageRecords)
								System.err.println("file: " + rec.getSource());
						}
						for (int i = 1; i < importedImages.size(); i++)
							importedImages.get(i).close();
						assert false : "for files listed above, resulting list of ImportedImages has unexpected length " +
									   importedImages.size() +
									   " (expected just 1). Split type is " + splitType + "." +
									   Platform.LINE_SEPARATOR +
									   "The most likely cause is mixed image matrix sizes within a series." +
									   Platform.LINE_SEPARATOR +
									   "If you are converting DICOM images using a DICOMDIR file, try instead reading the folder containing the DICOM files.";
					}

					if (imagesToCreate == null)
					{
						String outputFileName = new File(outputDirectory, imageName).getPath();
						// For compressed DICOM output, the existence check and overwrite policy
						// are not applied here.
						if (imageClass != com.velsavia.dicom.DCMImage.class ||  // not DICOM
							!compressed) // or we don't want to compress
						{
							// deal with the image overwriting behaviour
							if (ImageUtils.imageExists(outputFileName, imageClass))
							{
								// image file exists
								switch (overwriteBehaviour)
								{
									case DO_NOT_OVERWRITE:
										throw new ImageConversionException("image " + outputFileName + " already exists");

									case OVERWRITE:
										ImageUtils.deleteImage(outputFileName, imageClass);
										break;

									case CREATE_COPY_FILENAME:
										// createCopyName picks the first free "<name>_copy_<n>".
										outputFileName = createCopyName(outputFileName, imageClass);
										break;

									default:
										assert false :
											"unimplemented ImageOverwriteBehaviour: " + overwriteBehaviour;
								}
							}
						}
						ImportedImage importedImage = importedImages.get(0);
						try
						{
							com.velsavia.image.ImageWriter.write(importedImage,
																outputFileName,
																imageClass,
																false,
																compressed);
							if (includePatientID)
							{
								importedImage.writeDiffusionFiles(outputFileName, ferr);
							}
						}
						finally
						{
							// The image is closed only after the diffusion files are written. An image
							// kept in memory is not closed here, and the caller owns it.
							importedImage.close();
						}
					}
					else // put the image in memory
					{
						imagesToCreate[0] = importedImages.get(0);
					}
				} // if (!countImages)
			}
			catch (FileNotFoundException ex)
			{
				// All load and write failures become ImageConversionException, so writeImageGroup
				// can report them and go on with the next group.
				throw new ImageConversionException(ex.getMessage(), ex);
			}
			catch (IOException ex)
			{
				throw new ImageConversionException(ex.getMessage(), ex);
			}
			catch (InvalidImageException ex)
			{
				throw new ImageConversionException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Prints a patient record.
	 *
	 * @param stream optional PrintStream to use to print output.
	 * @param record the PatientRecord with the details.
	 * @param show indicates whether the record is to be printed to stream.
	 */
	private static void printImageName(PrintStream stream,
									   PatientRecord record,
									   boolean show)
	{
		if (show)
		{
			if (stream != null)
				synchronized (stream)
				{
					stream.println(record.toString());
				}
		}
	}


	/**
	 * Prints the name of a range of images.
	 *
	 * @param stream    optional PrintStream to use to print output.
	 * @param sr        a SeriesInfo to use as an image name template.
	 * @param children  a list of the children of records to print.
	 * @param doPrint   controls whether printing is to stream is done.
	 */
	private static void printSeriesRange(PrintStream stream,
										 SeriesInfo sr,
										 List<DefaultMutableTreeNode> children,
										 boolean doPrint)
	{
		if (doPrint)
		{
			if (stream != null)
				synchronized (stream)
				{
					AcquisitionRecord ar;
					// children must be non-empty. A range prints the first and last record in list
					// order.
					if (children.size() == 1)
					{
						// print just one image name
						ar = (AcquisitionRecord) children.get(0).getUserObject();
						stream.println(" " + sr.toString() + " " + ar.toString());
					}
					else // print a ranged set of image names
					{
						AcquisitionRecord ar1 = (AcquisitionRecord) children.get(0).getUserObject();
						ar = (AcquisitionRecord) children.get(children.size() - 1).getUserObject();
						stream.println(" " + sr.toString() + " " + ar1.toString() + " -- " + ar.toString());
					}
				}
		} // if doPrint

	} // printSeriesRange()


	/**
	 * Returns <code>true</code> if a name is unique within the tree starting at root.
	 *
	 * @param root        the root node of the tree to check for uniqueness.
	 * @param name        the name to check.
	 * @param separateByTime flag passed on when building the names.
	 * @return true if name matches a unique branch
	 */
	private static boolean isUniqueName(DefaultMutableTreeNode root,
										String name,
										boolean separateByTime)
	{
		int count = 0;
		Enumeration patientLevel = root.children();
		while (patientLevel.hasMoreElements())
		{
			DefaultMutableTreeNode nextPatientNode = (DefaultMutableTreeNode) patientLevel.nextElement();
			Enumeration studyLevel = nextPatientNode.children();
			while (studyLevel.hasMoreElements())
			{
				DefaultMutableTreeNode newStudyNode = (DefaultMutableTreeNode) studyLevel.nextElement();
				Enumeration seriesLevel = newStudyNode.children();
				while (seriesLevel.hasMoreElements())
				{
					DefaultMutableTreeNode nextSeriesNode = (DefaultMutableTreeNode) seriesLevel.nextElement();
					List<DefaultMutableTreeNode> children = new LinkedList<DefaultMutableTreeNode>();
					children.add(nextSeriesNode);
					if (nameOf(children, separateByTime).equals(name))
						count++;
					// The search stops at the second match; the first match is normally the node
					// the name came from.
					if (count > 1)
						return false;
				}
			}
		}
		return true;

	} // isUniqueName


	/**
	 * Returns a name for a series of images.
	 *
	 * @param children a list of the nodes with the image details.
	 * @param separateByTime flag passed on when building the name.
	 * @return the name given by the record of the first node.
	 */
	private static String nameOf(List<DefaultMutableTreeNode> children,
								 boolean separateByTime)
	{
		// The list must be non-empty, and its first user object must be a DicomRecord.
		return ((DicomRecord) children.get(0).getUserObject()).makeFileName(separateByTime);

	} // nameOf()


	/**
	 * Returns a name for a copy of an image, for which no image exists yet.
	 *
	 * @param outputFileName the basename of the image to copy.
	 * @param outputClass    the class of image to copy.
	 * @return the new filename.
	 */
	private static String createCopyName(String outputFileName,
										 Class<? extends com.velsavia.image.WritableImage> outputClass)
	{
		int n = 1;
		String newFileName;
		// With do-while the plain name is never returned, even if free; the first candidate is
		// "<name>_copy_1".
		do
		{
			newFileName = outputFileName + "_copy_" + Integer.toString(n++);
		}
		while (ImageUtils.imageExists(newFileName, outputClass));

		return newFileName;

	} // createCopyName()

} // ImageImporter
