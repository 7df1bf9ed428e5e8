package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PreviewIcon;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Support for reading and writing NIFTI files.
 * <p>
 * By default, a NIFTI image created on disk will be saved as a one-file image (.nii) with uncompressed pixel data.
 * Two-file images have an .hdr extension (or .hdr.gz if the header is gzipped), and the pixel data has a .img extension (or .img.gz if this is gzipped).
 * The behaviour is configured by preferences, which may be overridden by the system properties {@link #ONE_FILE_PROPERTY_KEY} and
 * {@link #COMPRESSED_PROPERTY_KEY}.
 */
public class NIFTIImage extends ANZImage implements InfoStorer, AutoCloseable
{
	/** The key describing the preferences property for NIFTIs being saved as one file (.nii), or two files (.hdr/.img). */
	private static final String NIFTI_ONE_FILE_PREFERENCE_NAME = "niftiOneFile";

	/** System property that, if set to "true" or "false", overrides the preference for writing NIFTIs as one file (.nii). */
	public static final String ONE_FILE_PROPERTY_KEY = "nifti.onefile";

	/** The key describing the preferences property for NIFTIs being saved in compressed form (.gz). */
	private static final String NIFTI_COMPRESSED_PREFERENCE_NAME = "niftiCompressed";

	/** System property that, if set to "true" or "false", overrides the preference for writing NIFTIs in compressed form. */
	public static final String COMPRESSED_PROPERTY_KEY = "nifti.compressed";

	/** The default value for the preference for saving NIFTIs as one-file or two-file images. */
	public static final boolean DEFAULT_NIFTI_ONE_FILE = true;

	/** The default value for the preference for saving NIFTIs in compressed form. */
	public static final boolean DEFAULT_COMPRESSED = false;

	/** The extension for NIFTI image files. */
	public static final String EXTENSION = "nii";

	/** The extension for NIFTI image files in upper case. */
	public static final String UPPERCASE_EXTENSION = EXTENSION.toUpperCase();

	/** The suffix for compressed NIFTI image files. */
	public static final String COMPRESSED_EXTENSION = EXTENSION + ".gz";

	/** The suffix for compressed NIFTI image files in upper case. */
	public static final String UPPERCASE_COMPRESSED_EXTENSION = UPPERCASE_EXTENSION + ".gz";

	/**
	 * Gets the preference for writing images as one file (.nii), or two files (.hdr/.img).
	 * Reads the "nifti.onefile" {@link System#getProperty(String)} first, and if this returns "true" or "false", then that is used; otherwise
	 * uses the preference from the {@link Preferences} repository.
	 *
	 * @return <code>true</code> if NIFTIs should be written as one file (.nii) (the default), or <code>false</code> if they should be written as two
	 * files (.hdr/.img).
	 */
	public static boolean getPreferredNIFTIOneFile()
	{
		// The property wins only when it is "true" or "false", in any case. Any other value, such
		// as "yes", falls through to the stored preference.
		final String property = System.getProperty(NIFTIImage.ONE_FILE_PROPERTY_KEY);
		if (property != null)
		{
			if (property.equalsIgnoreCase(Boolean.TRUE.toString()))
				return true;
			else if (property.equalsIgnoreCase(Boolean.FALSE.toString()))
				return false;
		}
		// Preferences are kept per user under the node "/com/velsavia/multisliceimage/Analyze".
		// When nothing is stored there, the default applies.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(NIFTI_ONE_FILE_PREFERENCE_NAME, DEFAULT_NIFTI_ONE_FILE);
	}

	/**
	 * Sets the preference for writing images as one file (.nii), or two files (.hdr/.img).
	 * <p>
	 * Note that if you set the <code>nifti.onefile</code> {@link System#getProperty(String)} then this takes precedence over this call.
	 * Therefore it is advisable to check whether the property is set first by calling {@link System#getProperty(String)}; if the property is
	 * not set then it is appropriate to call this method.
	 *
	 * @param oneFile <code>true</code> if images should be written as one file (.nii) (the default), or <code>false</code> if they should be written as
	 *                two files (.hdr/.img).
	 */
	public static void savePreferredNIFTIOneFile(final boolean oneFile)
	{
		final Preferences prefsRoot = Preferences.userRoot();
		// This stores the preference only. A nifti.onefile property, when set, still overrides it
		// on reading.
		prefsRoot.node("/com/velsavia/multisliceimage/Analyze").putBoolean(NIFTI_ONE_FILE_PREFERENCE_NAME, oneFile);
	} // end of savePreferredNIFTIOneFile()

	/**
	 * Gets the preference for whether images should be written in compressed form.
	 * Reads the "nifti.compressed" {@link System#getProperty(String)} first, and if this returns "true" or "false", then that is used; otherwise
	 * uses the preference from the {@link Preferences} repository.
	 *
	 * @return <code>true</code> if NIFTIs should be written in compressed form (.gz), or <code>false</code> if they should be written uncompressed (the
	 * default).
	 */
	public static boolean getPreferredCompressed()
	{
		// Same rule as the one-file setting: only "true" or "false", in any case, override the
		// preference.
		final String property = System.getProperty(NIFTIImage.COMPRESSED_PROPERTY_KEY);
		if (property != null)
		{
			if (property.equalsIgnoreCase(Boolean.TRUE.toString()))
				return true;
			else if (property.equalsIgnoreCase(Boolean.FALSE.toString()))
				return false;
		}
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(NIFTI_COMPRESSED_PREFERENCE_NAME, DEFAULT_COMPRESSED);
	}

	/**
	 * Sets the preference for whether images should be written in compressed form.
	 * <p>
	 * Note that if you set the <code>nifti.compressed</code> {@link System#getProperty(String)} then this takes precedence over this call.
	 * Therefore it is advisable to check whether the property is set first by calling {@link System#getProperty(String)}; if the property is
	 * not set then it is appropriate to call this method.
	 *
	 * @param compressed <code>true</code> if images should be written in compressed form (.gz), or <code>false</code> if they should be written
	 *                   uncompressed (the default).
	 */
	public static void savePreferredCompressed(final boolean compressed)
	{
		final Preferences prefsRoot = Preferences.userRoot();
		// This stores the preference only. A nifti.compressed property, when set, still overrides
		// it on reading.
		prefsRoot.node("/com/velsavia/multisliceimage/Analyze").putBoolean(NIFTI_COMPRESSED_PREFERENCE_NAME, compressed);
	} // end of savePreferredCompressed()

	/**
	 * Zero-args constructor, for sub-classing.
	 */
	public NIFTIImage()
	{

	}

	/**
	 * Constructor, for new images.
	 *
	 * @param nCols      The number of columns (i.e. left-right extent) for the image.
	 * @param nRows      The number of rows (i.e. rostral-caudal extent) for the image.
	 * @param nSlices    The number of slices (i.e. dorsal-ventral extent) for the image.
	 * @param nFrames    The number of frames of the image. Set to 1 for a single frame image.
	 * @param pixFormat  The pixel format for the image pixel data. The size of the pixels is determined by this parameter.
	 * @throws IOException          If there was an I/O error creating the image data.
	 */
	public NIFTIImage(final short nCols,
					  final short nRows,
					  final short nSlices,
					  final short nFrames,
					  final ANZPixFormat pixFormat)
			throws IOException
	{
		// Delegates to the NIFTIHeader-based constructor, which creates a memory-based image and
		// records an audit entry.
		this(new NIFTIHeader(nCols, nRows, nSlices, nFrames, pixFormat));
	} // end of NIFTIImage(...)

	/**
	 * Constructor, for new images.
	 *
	 * @param pixelDataType The pixel data type for the image pixel data.
	 * @param dims          The image dimensions. For 3D images, this array should be of length 3. For 4D images, it should be of length 4.
	 * @throws IOException          If there was an I/O error creating the image data.
	 */
	public NIFTIImage(final ANZPixFormat pixelDataType,
					  final Short... dims)
			throws IOException
	{
		super(new NIFTIHeader(pixelDataType, dims));
		// The audit entry is added only after the header exists, because putInfo ignores headers
		// that are not a NIFTIHeader.
		this.appendAuditInfo("", "image created");
	} // end of NIFTIImage(...)

	/**
	 * Constructor, for new images, from a NIFTIHeader.
	 * The newly constructed image will be memory-based.
	 *
	 * @param header The header from which to construct the new image. The image will be either 3-dimensional or 4-dimensional, depending on the header supplied.
	 * @throws IOException          If there was an I/O error creating the image data.
	 */
	public NIFTIImage(final NIFTIHeader header)
			throws IOException
	{
		super(header);

		this.appendAuditInfo("", "image created");
	} // end of NIFTIImage(...)

	/**
	 * Constructor for new images, that saves all the image data to disk. No pixel data will be held in memory.
	 *
	 * @param fileName   The file name to write the new image to.
	 * @param nCols      The number of columns (i.e. left-right extent) for the image.
	 * @param nRows      The number of rows (i.e. rostral-caudal extent) for the image.
	 * @param nSlices    The number of slices (i.e. dorsal-ventral extent) for the image.
	 * @param nFrames    The number of frames of the image. Set to 1 for a single frame image.
	 * @param pixFormat  The pixel format for the image pixel data. The size of the pixels is determined by this parameter.
	 * @throws ANZException         If there was a problem with the supplied file name.
	 * @throws IOException          If there was an I/O error creating the image files.
	 */
	public NIFTIImage(final String fileName,
					  final short nCols,
					  final short nRows,
					  final short nSlices,
					  final short nFrames,
					  final ANZPixFormat pixFormat)
			throws ANZException, IOException
	{
		// The header is built in memory first. The file-name constructor then copies it with the
		// on-disk layout.
		this(fileName,
			 new NIFTIHeader(pixFormat,
							 nCols,
							 nRows,
							 nSlices,
							 nFrames));

	} // end of NIFTIImage(String, short, short, short, short, ANZPixFormat)


	/**
	 * Constructor for new images, that saves all the image data to disk. No pixel data will be held in memory.
	 *
	 * @param fileName      The file name to write the new image to.
	 * @param pixelDataType The pixel data type for the image pixel data.
	 * @param dims          The image dimensions. For 3D images, this array should be of length 3. For 4D images, it should be of length 4.
	 * @throws ANZException         If there was a problem with the supplied file name.
	 * @throws IOException          If there was an I/O error creating the image files.
	 */
	public NIFTIImage(final String fileName,
					  final ANZPixFormat pixelDataType,
					  final Short... dims)
			throws ANZException, IOException
	{
		this(fileName,
			 new NIFTIHeader(pixelDataType, dims));
	} // end of NIFTIImage(String, ANZPixFormat, Short...)

	/**
	 * Constructor for new images, from a NIFTIHeader.
	 *
	 * @param file   The file name to write the new image to.
	 * @param header The header from which to construct the new image. The image will be either 3-dimensional or 4-dimensional, depending on the header supplied.
	 * @throws ANZException If there was a problem with the supplied header.
	 * @throws IOException  If there was an I/O error creating the image header or data.
	 */
	public NIFTIImage(final File file,
					  final NIFTIHeader header)
			throws ANZException, IOException
	{
		this(file.getPath(), header);
	} // end of NIFTIImage(File, NIFTIHeader) constructor

	/**
	 * Constructor for new images, from a NIFTIHeader.
	 *
	 * @param fileName The file name to write the new image to. This may be appended with an extension like ".nii", ".hdr", etc.
	 * @param header   The header from which to construct the new image. The image will be either 3-dimensional or 4-dimensional, depending on the header supplied.
	 * @throws ANZException         If there was a problem with the supplied header.
	 * @throws IOException          If there was an I/O error creating the image header or data.
	 */
	public NIFTIImage(final String fileName,
					  final NIFTIHeader header)
			throws ANZException, IOException
	{
		// The no-argument superclass constructor is used. The header is created below, once the
		// layout and compression are known.
		super();

		/* This is a disk-based image. Set disk-based image flag. */
		this.diskBasedImage = true;

		// The preferences supply the defaults, and a recognised extension on the file name then
		// overrides them. "brain.img.gz" gives a two-file compressed image, while "brain" with the
		// default preferences gives "brain.nii".
		boolean oneFile = getPreferredNIFTIOneFile();
		boolean compressed = getPreferredCompressed();
		// Extensions are matched case-insensitively, so "Brain.NII.GZ" is treated as a compressed
		// one-file image.
		final String fileNameLowercase = fileName.toLowerCase();
		if (fileNameLowercase.endsWith(".nii") || fileNameLowercase.endsWith(".nii.gz"))
		{
			oneFile = true;
			// Only ".nii.gz" forces compression on. A plain ".nii" leaves compression at the
			// preference, so such a name still produces ".nii.gz" when the compressed preference
			// is set.
			if (fileNameLowercase.endsWith(".nii.gz"))
				compressed = true;
		}
		else if (fileNameLowercase.endsWith(".img")
				|| fileNameLowercase.endsWith(".hdr")
				|| fileNameLowercase.endsWith(".img.gz")
				|| fileNameLowercase.endsWith(".hdr.gz"))
		{
			// A two-file extension forces two files even when the one-file preference is set.
			// Compression still follows the preference unless a ".gz" suffix is present.
			oneFile = false;
			if (fileNameLowercase.endsWith(".img.gz")
					|| fileNameLowercase.endsWith(".hdr.gz"))
				compressed = true;
		}

		/* Strip the extension from the file name. */
		final String strippedFileName = stripExtension(fileName);

		// The header is copied with the stripped name and the chosen layout. A NIFTI2Header
		// argument keeps its version by being copied as a NIFTI2Header.
		if (header instanceof NIFTI2Header header2)
			this.header = new NIFTI2Header(strippedFileName,
										   header2,
										   oneFile,
										   compressed);
		else
			this.header = new NIFTIHeader(strippedFileName,
										  header,
										  oneFile,
										  compressed);

		// Byte count of the pixel data, worked out in long so that pixels × bits per pixel cannot
		// overflow an int. A 64×48×12×6 float image has 221184 pixels × 32 bits / 8 = 884736
		// bytes. When the bit total is not a multiple of 8, one byte is added: 10 one-bit pixels
		// give 10/8 = 1 byte plus 1 pad byte = 2.
		long imageBytes = (long) this.getNPixels()
									 * (long) header.dataType.getPixelDataType().getBitsPerPixel()
									 / (long) 8;

		/* Do we need any extra pad bytes? */
		if ((long) this.getNPixels() * (long) header.dataType.getPixelDataType().getBitsPerPixel() % (long) 8 != (long) 0)
			imageBytes++; // add in some pad bytes if we have extra bits

		/* Work out the header and pixel file names. */
		String headerPixelFileFileName;
		// The suggested name always points at the header file: "x.nii" or "x.hdr". When
		// compressed, ".gz" is appended to both names, giving e.g. "x.hdr.gz" and "x.img.gz".
		String pixelFileFileName;
		if (oneFile)
		{
			headerPixelFileFileName = strippedFileName + ".nii";
			pixelFileFileName = headerPixelFileFileName;
		}
		else
		{
			headerPixelFileFileName = strippedFileName + ".hdr";
			pixelFileFileName = strippedFileName + ".img";
		}
		if (compressed)
		{
			headerPixelFileFileName += ".gz";
			pixelFileFileName += ".gz";
		} // end of if compressed

		// set the suggested file name
		try
		{
			// Canonicalising also checks that the path can be resolved. A failure here is reported
			// as an ANZException rather than an IOException.
			this.setSuggestedFileName((new File(headerPixelFileFileName)).getCanonicalPath());
		}
		catch (IOException ioe)
		{
			throw new ANZException(ioe.getMessage());
		}

		// allocate an in-memory PixArray if compressed, otherwise initialise the pixel data on disk
		if (this.header.isCompressed())
		{
			// A gzip file cannot be updated in place, so a compressed image keeps its pixels in
			// memory. They reach disk only through write() or close(), and no file is zero-filled
			// in this case.
			this.pixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(),
												 this.getNDim(),
												 this.getDims());
		}
		else
		{
			// For uncompressed images the pixel file is opened now and filled with zeroes, so it
			// already has its full length before any slice is written.
			try
			{
				File pixelDataFile = null;
				if (oneFile)
				{
					// In a one-file image the header and pixels share one file. The
					// RandomAccessFile held by the header is reused, rather than a second one
					// being opened on the same .nii.
					this.randomAccessFile = this.header.raf;
					// Pixel data in a new one-file image is taken to start 4 bytes past the header
					// size. The NIFTI format keeps those 4 bytes after the fixed header for the
					// extension flag. The zero fill below writes from this position, so the seek
					// must come first.
					this.randomAccessFile.seek(((NIFTIHeader) this.header).getHeaderSize() + 4); // skip to the start of the image data
					if (ANZDebug.isOn())
					{
						System.err.println("ANZDebug: seek() to pixel data offset " + this.randomAccessFile.getFilePointer());
					}
				}
				else
				{
					pixelDataFile = new File(pixelFileFileName);
					if (pixelDataFile.exists())
					{
						// An existing pixel file is deleted first because a RandomAccessFile
						// opened with "rw" does not truncate. Bytes from an older, larger image
						// would otherwise remain past the end of the new pixel data.
						pixelDataFile.delete();
					}

					// open the image data file, read-write
					this.randomAccessFile = new RandomAccessFile(pixelDataFile, "rw");
					try
					{
						// Setting permissions is best effort. Files.setPosixFilePermissions throws
						// UnsupportedOperationException on file systems without POSIX attributes,
						// and any failure here leaves the file with its default permissions rather
						// than stopping creation.
						Files.setPosixFilePermissions(pixelDataFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
					}
					catch (Exception ignored)
					{

					}
				}
			}
			catch (IOException ioe)
			{
				throw new IOException("I/O error while creating NIFTI image: " + ioe.getMessage());
			}

			// write all zeroes to the pixel file(s)
			try
			{
				if (ANZDebug.isOn())
				{
					System.err.println("ANZDebug: initialising pixel data at offset " + this.randomAccessFile.getFilePointer() + " into file");
				}
				// The buffer is never changed, and Java zero-initialises new arrays, so every
				// chunk written is all zero bytes.
				final byte buf[];
				final int bufSize = 512;
				buf = new byte[bufSize];
				int nBytesFilled;
				long i;
				// Zeroes are written in 512-byte chunks, with a shorter last chunk. For example,
				// 1300 bytes are written as 512, 512 and 276. When imageBytes is zero nothing is
				// written.
				for (i = (long) 0; i < imageBytes; i += bufSize)
				{
					if (imageBytes - i > (long) bufSize)
						nBytesFilled = bufSize;
					else
						nBytesFilled = (int) (imageBytes - i);
					this.randomAccessFile.write(buf, 0, nBytesFilled);
				}
			}
			catch (IOException ioe)
			{
				throw new IOException("I/O error while creating image data: " + ioe.getMessage());
			}

		} /* end of if uncompressed */

		this.header.voxOffset = null;

		// The audit entry is added after the pixel file is set up, and putInfo marks the image
		// modified.
		this.appendAuditInfo("", "image created");

	} // end of NIFTIImage(String, NIFTIHeader) constructor

	/**
	 * Constructor, reading an existing image from disk.
	 *
	 * @param fileName The name of the file to read the from. This may be the name of a header, pixel file, or an intermediate file.
	 * @param mode     The image opening mode. Should be "r" for read-only, or "rw" for read-write.
	 * @throws ANZException         If the file could not be read properly.
	 * @throws IOException          if an I/O read error occurs
	 */
	public NIFTIImage(final String fileName,
					  final String mode)
			throws ANZException, IOException
	{
		// first find out what type of image we are trying to open

		int version = 1;
		// The NIFTI version comes from the simple name of the runtime class. Only a class whose
		// simple name equals NIFTI2Image reads version 2 headers; every other subclass reads
		// version 1.
		String typeName = this.getClass().getSimpleName();
		if (typeName.equals(NIFTI2Image.class.getSimpleName()))
			version = 2;

		if (ANZDebug.isOn())
		{
			System.err.println("ANZDebug: attempting to open " + typeName + " " + fileName + " with mode " + mode);
		}

		// check the open mode
		if (mode.equals("r") || mode.equals("rw"))
		{ /* valid modes */
			// Only "r" and "rw" are accepted, compared case-sensitively. The mode is stored before
			// any file is touched, so that later setters can test for read-only.
			this.mode = mode;
		}
		else
		{
			if (ANZDebug.isOn())
			{
				System.err.println("ANZDebug: invalid open mode for existing " + typeName + " image: " + mode);
			}
			throw new ANZException("invalid open mode for existing " + typeName + " image: " + mode);
		}

		/* This is a disk-based image. Set disk-based image flag. */
		this.diskBasedImage = true;

		// attempt to read the image header, using any initial extension supplied, else defaulting to preferences
		final String fileNameLowercase = fileName.toLowerCase();
		// A name that already carries a known extension is opened as given, and no other extension
		// is tried.
		if (fileNameLowercase.endsWith(".nii")
				|| fileNameLowercase.endsWith(".nii.gz")
				|| fileNameLowercase.endsWith(".hdr")
				|| fileNameLowercase.endsWith(".hdr.gz")
				|| fileNameLowercase.endsWith(".img")
				|| fileNameLowercase.endsWith(".img.gz"))
		{
			this.header = getHeader(fileName,
									version,
									mode);
		}
		else
		{
			// add the possible file name extensions, choosing which extension to use first based on preferences
			final String[] extensions = new String[4];
			// With no extension given, all four header forms are tried in an order set by the
			// preferences. The preferred layout and compression come first, then the same layout
			// with the other compression, then the other layout. With the defaults (one file,
			// uncompressed) the order is nii, nii.gz, hdr, hdr.gz.
			if (getPreferredNIFTIOneFile())
			{
				if (getPreferredCompressed())
				{
					extensions[0] = "nii.gz";
					extensions[1] = "nii";
					extensions[2] = "hdr.gz";
					extensions[3] = "hdr";
				}
				else
				{
					extensions[0] = "nii";
					extensions[1] = "nii.gz";
					extensions[2] = "hdr";
					extensions[3] = "hdr.gz";
				}
			}
			else
			{
				if (getPreferredCompressed())
				{
					extensions[0] = "hdr.gz";
					extensions[1] = "hdr";
					extensions[2] = "nii.gz";
					extensions[3] = "nii";
				}
				else
				{
					extensions[0] = "hdr";
					extensions[1] = "hdr.gz";
					extensions[2] = "nii";
					extensions[3] = "nii.gz";
				}
			}

			// try to load whichever extension is most preferred
			for (final String extension : extensions)
			{
				// A failure is only logged. The first extension whose header reads without error
				// wins, and the loop stops there.
				final String thisFileName = fileName + '.' + extension;
				try
				{
					this.header = getHeader(thisFileName,
											version,
											mode);
					break;
				}
				catch (ANZException e)
				{
					if (ANZDebug.isOn())
					{
						System.err.println("ANZDebug: attempting to open NIFTI header " + thisFileName + " threw " + e.toString());
					}
				}
			} // end of for each extension
		}

		// header is assigned only after a successful read, so it is still null here when no
		// candidate could be read. That case is reported as file-not-found.
		if (this.header == null)
		{
			if (ANZDebug.isOn())
			{
				System.err.println("ANZDebug: " + typeName + " image " + fileName + " not found");
			}
			throw new FileNotFoundException(typeName + " image " + fileName + " not found");
		}

		// protect against wrong type of header
		if (this.getClass() == NIFTI2Image.class && this.header.getClass() != NIFTI2Header.class
				|| this.getClass() == NIFTIImage.class && this.header.getClass() != NIFTIHeader.class)
		{
			// Reached when a NIFTIImage read something other than a NIFTIHeader, or a NIFTI2Image
			// read something other than a NIFTI2Header. The classes are compared exactly, so
			// subclasses of either image class skip this check.
			if (ANZDebug.isOn())
				System.err.println("ANZDebug: not a " + typeName + " header");
			throw new ANZException("not a " + typeName + " header");
		}

		// strip the file extension
		final String strippedFileName = stripExtension(fileName);

		// open the data file, handling the case of one file or two files, and compressed or uncompressed data file(s)
		boolean compressed = this.header.isCompressed();
		// In one-file images the pixels follow the header in the same file. Compressed data is
		// read fully into memory; uncompressed data is reached through the RandomAccessFile the
		// header opened, and no second file is opened.
		if (((NIFTIHeader) this.header).isNIFTIOneFile())
		{
			// one-file option
			if (compressed)
			{
				// load the pixel data into memory
				try
				{
					// The COMPRESSED_EXTENSION form of the name is tried before the
					// COMPRESSED_UPPERCASE_EXTENSION form.
					File compressedFile = new File(strippedFileName + '.' + COMPRESSED_EXTENSION);
					if (compressedFile.exists())
					{
						// A gzip stream cannot seek. A throwaway header is parsed from the stream
						// only to consume the header bytes, which leaves the stream at the start
						// of the pixel data. The header already held by this image is the one that
						// is kept.
						try (final DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(strippedFileName
																															 + '.'
																															 + COMPRESSED_EXTENSION))))
						{

							// re-read the header
							if (this.header instanceof NIFTI2Header)
								new NIFTI2Header(dis,
												 true);
							else
								new NIFTIHeader(dis,
												true);

							// read the data
							this.pixArray = PixArray.getInstance(this.getStoredPixelDataType(),
																 dis,
																 this.header.byteOrder,
																 this.getNDim(),
																 this.getDims());
						}
					}
					else
					{
						// If neither compressed file exists, the image cannot be loaded and an
						// ANZException is thrown.
						compressedFile = new File(strippedFileName + '.' + COMPRESSED_UPPERCASE_EXTENSION);
						if (compressedFile.exists())
						{
							try (final DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(strippedFileName
																																 + '.'
																																 + COMPRESSED_UPPERCASE_EXTENSION))))
							{
								// re-read the header
								if (this.header instanceof NIFTI2Header)
									new NIFTI2Header(dis,
													 true);
								else
									new NIFTIHeader(dis,
													true);

								// read the data
								this.pixArray = PixArray.getInstance(this.getStoredPixelDataType(),
																	 dis,
																	 this.header.byteOrder,
																	 this.getNDim(),
																	 this.getDims());
							}
						}
						else
							throw new ANZException("compressed image data for " + strippedFileName + " does not exist");
					}
				}
				catch (IOException ioe)
				{
					// The cause is kept, so the underlying gzip or read error stays visible to
					// callers.
					throw new IOException("for compressed image data: " + ioe.getMessage(), ioe);
				}
				catch (InvalidImageException iie)
				{
					throw new ANZException("error reading compressed image data: " + iie.getMessage(), iie);
				}
			} // end of if header is compressed
			else
			{
				// get the randomAccessFile
				this.randomAccessFile = this.header.raf;
				if (ANZDebug.isOn())
					System.err.println("ANZDebug: setting randomAccessFile from NIFTI header: " + this.randomAccessFile);
			} // end of if header is uncompressed

		} // end of if it's a one-file option
		else
		{
			// two-file option
			super.loadPixelData(strippedFileName,
								mode,
								compressed);
		}

		// attempt to load a colourmap object
		try
		{
			// A colour mapping is optional. Any failure to read one leaves colourMapping unset,
			// and the image still opens.
			this.colourMapping = ANZColourMapping.getColourMapping(strippedFileName);
		}
		catch (ANZException | IOException ignored)
		{
		}

		// set the suggested file name
		final String properFileName;
		// The suggested name is rebuilt from the stripped name and the layout read from the
		// header. Opening by the stem "brain" when that resolves to an uncompressed one-file image
		// suggests "brain.nii".
		if (((NIFTIHeader) this.header).isNIFTIOneFile())
		{
			if (((NIFTIHeader) this.header).isCompressed())
				properFileName = strippedFileName + '.' + COMPRESSED_EXTENSION;
			else
				properFileName = strippedFileName + '.' + EXTENSION;
		}
		else
		{
			if (((NIFTIHeader) this.header).isCompressed())
				properFileName = strippedFileName + ".hdr.gz";
			else
				properFileName = strippedFileName + ".hdr";
		}
		// The canonical path is preferred. If it cannot be resolved, the absolute path is used
		// instead, so a suggested name is always set.
		try
		{
			this.setSuggestedFileName((new File(properFileName)).getCanonicalPath());
		}
		catch (IOException ioe)
		{
			this.setSuggestedFileName((new File(properFileName)).getAbsolutePath());
		}
		if (ANZDebug.isOn())
		{
			System.err.println("ANZDebug: opened NIFTI image");
		}
	} // end of NIFTIImage(String, String) constructor

	/**
	 * Gets a NIFTIHeader for the image of the given file name.
	 *
	 * @param fileName The file name of the image.
	 * @param version  Which NIFTI version to open - 1 or 2.
	 * @param mode     The image opening mode. Should be "r" for read-only, or "rw" for read-write.
	 * @return A NIFTIHeader.
	 * @throws ANZException If there was a problem getting the header.
	 */
	private static NIFTIHeader getHeader(String fileName,
										 int version,
										 final String mode)
			throws ANZException
	{
		if (ANZDebug.isOn())
		{
			System.err.println("ANZDebug: attempting to open NIFTIHeader from file " + fileName);
		}

		// The upper-cased copy is used only to match the suffix; the file is opened under its
		// original name.
		final String upperCaseFileName = fileName.toUpperCase();

		NIFTIHeader header = null;
		try
		{
			// Only compressed names are read through GZIP here. Every other name, including
			// ".img", goes to the header constructors further down.
			if (upperCaseFileName.endsWith(".NII.GZ")
					|| upperCaseFileName.endsWith(".HDR.GZ"))
			{
				if (new File(fileName).exists())
				{
					// The stream is closed when the switch returns, after the header has been
					// built from the decompressed bytes.
					try (final InputStream is = new GZIPInputStream(new FileInputStream(fileName)))
					{
						if (ANZDebug.isOn())
							System.err.println("ANZDebug: reading NIFTIHeader from gzipped file " + fileName);

						// Versions 1 and 2 choose the header class; any other value is an
						// ANZException.
						switch (version)
						{
							case 1:
								return new NIFTIHeader(is,
													   true);
							case 2:
								@SuppressWarnings("UnnecessaryLocalVariable") final NIFTI2Header header2 = new NIFTI2Header(is,
																															true);
								return header2;
							default:
								throw new ANZException("unrecognised NIFTI version: " + version);
						}
					}
				}
				else
				{
					/* see if we can find the uncompressed version */
					fileName = fileName.substring(0,
												  fileName.length() - ".GZ".length()); // strip the .gz, and try again
					// When the compressed file is missing, the same name without ".gz" is tried.
					// Only the length of ".GZ" is used, so "a.nii.gz" becomes "a.nii" whatever the
					// case of the suffix.
					header = getHeader(fileName,
									   version,
									   mode);
				}
			}
			else
			{
				// Uncompressed headers are built from the file name and mode. The one-file paths
				// in the constructors take their RandomAccessFile from the header built here.
				switch (version)
				{
					case 1:
						header = new NIFTIHeader(fileName,
												 mode);
						break;
					case 2:
						header = new NIFTI2Header(fileName,
												  mode);
						break;
					default:
						throw new ANZException("unrecognised NIFTI version: " + version);
				}
				return header;
			} // end of if file
		}
		catch (ANZException | IOException e)
		{
			if (ANZDebug.isOn())
			{
				System.err.println("ANZDebug: not a NIFTI-" + version + " header: " + e.getMessage());
			}
			// Every failure, including plain I/O errors, is rethrown as an ANZException. The
			// extension loop in the reading constructor depends on this, because it catches only
			// ANZException.
			throw new ANZException(e.getMessage(), e);
		}
		// Reached only after the ".gz" fallback, which has either returned a header or thrown.
		return header;
	} // end of getHeader()

	/**
	 * Checks whether an image exists.
	 * <p>
	 * This method attempts to guess the correct extension to use, but will *not* load an image just to test whether it can be read.
	 *
	 * @param filename The stem or full file name of the header or image file.
	 * @return <code>true</code> if an image exists with that name.
	 */
	public static boolean imageExists(String filename)
	{
		// Stripping ".nii" in any case lets a full one-file name and its stem be tested the same
		// way: "a.NII" and "a" both test "a".
		if (filename.toLowerCase().endsWith(".nii"))
			filename = filename.substring(0, filename.length() - 1 - EXTENSION.length());

		// Besides the ANZImage check, "stem.nii" and "stem.NII" are only tested for existence;
		// nothing is opened or parsed.
		return ANZImage.imageExists(filename) || (new File(filename + '.' + EXTENSION)).exists() || (new File(filename + '.' + UPPERCASE_EXTENSION)).exists();
	} // end of imageExists(String)

	/**
	 * Gets a preview icon for the given image.
	 *
	 * @param file      The NIFTI image file to get the icon from.
	 * @param loadImage If <code>true</code> then load the whole image and get the (small) preview icon when loaded.
	 *                  If <code>false</code> then read the header only, and construct a very simple icon representing the image size.
	 * @return the PreviewIcon.
	 */
	public static PreviewIcon getPreviewIcon(final File file,
											 final boolean loadImage)
	{
		if (file != null)
		{
			try
			{
				String typeName = getCommonName();
				if (loadImage)
				{
					NIFTIImage image;
					try
					{
						// Any Throwable from the NIFTI-1 attempt, not only an I/O or format error,
						// moves on to NIFTI-2.
						image = new NIFTIImage(file.toString(),
											   "r"); // try NIFTI-1
					}
					catch (Throwable t)
					{
						// An InvalidImageException or IOException from this second attempt reaches
						// the outer catch and ends in a null icon.
						image = new NIFTI2Image(file.toString(),
												"r"); // try NIFTI-2
					}
					if (image instanceof NIFTI2Image)
						typeName = NIFTI2Image.getCommonName();
					final PreviewIcon icon = new PreviewIcon(typeName,
															 image);
					image.close();
					return icon;
				}
				else /* only open the header */
				{
					NIFTIHeader header;
					try
					{
						// The header-only path tries the same order as the full load: NIFTI-1
						// first, then NIFTI-2.
						header = getHeader(file.toString(),
										   1,
										   "r"); // version 1
					}
					catch (Throwable t)
					{
						header = getHeader(file.toString(),
										   2,
										   "r"); // version 2
					}
					if (header instanceof NIFTI2Header)
						typeName = NIFTI2Image.getCommonName();
					final PreviewIcon icon = new PreviewIcon(typeName,
															 header.getNCols(),
															 header.getNRows(),
															 header.getNSlices(),
															 header.getNFrames());
					if (header.raf != null)
						header.raf.close();
					return icon;
				}

			}
			catch (InvalidImageException | IOException e)
			{
				// failed to read header
			}
		} // end of if file not null
		// Null is returned for a null file, or when neither version could be read.
		return null;
	} // end of getPreviewIcon()

	/**
	 * {@inheritDoc}
	 * Additional functionality inserted to write a one-file image when needed.
	 */
	@Override
	public String write(String fileName)
			throws ANZException, IOException
	{
		// strip the file extension
		final String strippedFileName = stripExtension(fileName);

		// set the suggested file name, if not set already
		if (this.getSuggestedFileName() == null)
			this.setSuggestedFileName(strippedFileName);

		final File newFile;
		// Only one-file images are written here, with header and pixels in one stream. Two-file
		// images go to the superclass with the stripped name.
		if (((NIFTIHeader) this.header).isNIFTIOneFile())
		{
			final boolean compressed = ((NIFTIHeader) this.header).isCompressed();
			if (compressed)
				newFile = new File(strippedFileName + '.' + COMPRESSED_EXTENSION);
			else
				newFile = new File(strippedFileName + '.' + EXTENSION);
			// check that the file name is valid
			try
			{
				// Resolving the canonical path checks the name before the file is created, so a
				// bad name fails without leaving an empty file behind.
				newFile.getCanonicalPath();
			}
			catch (IOException ioe)
			{
				throw new IOException("invalid file name \"" + newFile.getAbsolutePath() + "\": " + ioe.getMessage());
			}
			// pixels held only in the file are read before the output file is opened, as it may be the same file
			PixArray filePixArray = null;
			if (this.pixArray == null && this.randomAccessFile != null)
				filePixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(),
													this.randomAccessFile,
													this.header.byteOrder,
													this.getFileDataOffset(),
													this.getNDim(),
													this.getDims());
			// create the file
			try (final OutputStream os = new FileOutputStream(newFile);
				 final BufferedOutputStream bos = (compressed ? new BufferedOutputStream(new GZIPOutputStream(os)) : new BufferedOutputStream(os)))
			{
				// write the header
				this.header.voxOffset = null;
				((NIFTIHeader) this.header).write(bos);

				// write the pixel data
				if (this.pixArray != null)
				{
					// Pixel data must follow the header in the same stream. For compressed files
					// both pass through one GZIP stream, whose trailer is written only when the
					// streams are closed at the end of the try block.
					this.pixArray.write(bos,
										this.header.byteOrder);
				}
				else
				{
					// pixel data is file-based: read it from disk and write it to the new image file
					if (this.randomAccessFile != null)
					{
						// File-based pixels are read from the open RandomAccessFile, starting at
						// the file data offset, into a temporary PixArray. The whole image is held
						// in memory while it is copied; a 64×48×12×6 float image needs 884736
						// bytes.
						this.pixArray = filePixArray;
						// write the data
						this.pixArray.write(bos,
											this.header.byteOrder);

						// pixArray is set back to null, as it was before this call for a
						// disk-based image.
						this.pixArray = null;
					}
					else
					{
						throw new ANZException("pixel data not accessible in NIFTIImage.write()");
					}
				} // end of if pixArray == null
				try
				{
					// Permissions are set while the stream is still open. A failure is ignored, as
					// it is at creation.
					Files.setPosixFilePermissions(newFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch (Exception ignored)
				{

				}
			}
		} // end of if one file
		else
		{
			// The stripped name is passed on so that the superclass can add its own extensions.
			return super.write(strippedFileName);
		}
		// For one-file images the absolute path of the written .nii or .nii.gz file is returned.
		return newFile.getAbsolutePath();
	} // end of write()

	/**
	 * {@inheritDoc}
	 * Re-written to deal with one-file options - if the file is compressed, and the image is modified, need to write a new compressed file.
	 */
	@Override
	@SneakyThrows
	public void close()
	{
		// Only a disk-based image with a header does any file work. A memory-based image, or one
		// already closed (header null), only clears its references.
		if (this.header != null && this.diskBasedImage)
		{
			// A modified compressed one-file image has its pixels only in memory, so the whole
			// file is rewritten from the header and pixArray. All other disk-based images are
			// closed by the superclass.
			if (((NIFTIHeader) this.header).isNIFTIOneFile()
					&& this.isModified()
					&& this.header.isCompressed())
			{
				// pixel data has been accessed for modification, write the new image anew as compressed
				try
				{
					final String fileName = this.getSuggestedFileName();
					// Nothing is written when no suggested file name has been set.
					if (fileName != null)
						try (final FileOutputStream fos = new FileOutputStream(stripExtension(fileName) + '.' + COMPRESSED_EXTENSION);
							 final BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos)))
						{
							// The header goes first and the pixel data second, through one GZIP
							// stream that is finished when the try block closes it.
							this.header.write(bos);
							this.pixArray.write(bos,
												this.header.byteOrder);
						}
				}
				catch (IOException ioe)
				{
					// @SneakyThrows lets this IOException leave close(), even though close()
					// declares no checked exceptions.
					throw new IOException("could not write compressed NIFTI image: " + ioe.getMessage());
				}
			}
			else
				super.close();
		}
		// Clearing header makes a second close() do nothing, because the first test then fails.
		this.header = null;
		this.pixArray = null;
	} // end of close()

	/**
	 * Returns the position of each (patient) slice in the physical world in mm. This refers to the slice corners.
	 *
	 * @param sliceIndex Slice index. Must be in the range [0..nSlices-1].
	 * @return a Vector of Point3D specifying the slice positions
	 * @throws IndexOutOfBoundsException if <code>sliceIndex</code> is &ge; the number of slices in the image
	 */
	@Override
	public Point3f getImagePositionPatient(int sliceIndex)
	{
		// For images with more than three dimensions, a slice index counted across all frames is
		// folded back into one frame. With 12 slices, index 30 reads slice 6.
		if (this.getNDim() > 3)
			sliceIndex %= this.getNSlices();
		if (sliceIndex >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");

		/* see if there is slice info - return the relevant slice info if there is */
		try
		{
			// Per-slice info takes precedence. Missing info, or info that cannot be parsed, falls
			// back to the superclass position.
			final String infoString = this.getInfo("Image_Position_Patient_Coordinates",
												   this.getSliceDim(),
												   sliceIndex);
			// The three coordinates are stored as one string separated by backslashes, in the form
			// written by setImagePositionPatient, e.g. "1.0\2.0\3.0".
			final double[] coords = parseMultiValuedString(infoString,
														   3);
			return new Point3f((float) coords[0],
							   (float) coords[1],
							   (float) coords[2]);
		}
		catch (InfoNotFoundException | ParseException ignored)
		{
			return super.getImagePositionPatient(sliceIndex); // no valid slice info
		}
	} // end of getImagePositionPatient()

	/**
	 * Sets the position of the given slice in the image in the physical world, in mm, from the origin.
	 * This method puts or removes the slice info.
	 *
	 * @param pos        the position (a <code>null</code> value removes the slice position info)
	 * @param sliceIndex the slice number
	 * @throws IndexOutOfBoundsException if <code>sliceIndex</code> is less than 0
	 *                                   or greater than the number of slices in the image.
	 */
	@Override
	public void setImagePositionPatient(Point3f pos, int sliceIndex)
			throws IOException
	{
		if (this.getNDim() > 3)
			sliceIndex %= this.getNSlices();
		if (sliceIndex >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");

		final int infoDim = this.getSliceDim();
		// A null position removes only this slice's entry.
		if (pos == null)
		{
			this.removeInfo("Image_Position_Patient_Coordinates",
							infoDim,
							sliceIndex);
		}
		else
		{
			// Any image-level entry under this key is removed before the per-slice entry is
			// written, so only per-slice positions remain.
			this.removeInfo("Image_Position_Patient_Coordinates");
			// Float.toString keeps each coordinate at full float precision. '\\' is a single
			// backslash separator, matching what the getter parses.
			this.putInfo("Image_Position_Patient_Coordinates",
						 Float.toString(pos.x) +
								 '\\' +
								 Float.toString(pos.y) +
								 '\\' +
								 Float.toString(pos.z),
						 infoDim,
						 sliceIndex);
		} // end of if pos null
	} // end of setImagePositionPatient()

	/**
	 * Gets the orientation of rows/columns/slice(s) in the image as direction cosines (using DICOM style):
	 * <p>
	 * element [0] is the direction cosine of the row direction,<br>
	 * element [1] is the direction cosine of the column direction,<br>
	 * element [2] is the slice direction; if only two vectors are stored, it is their cross product.<br>
	 *
	 * @param sliceIndex the slice index
	 * @return the [row, col, slice] direction cosines, or <code>null</code> if orientation not specified.
	 * @throws IndexOutOfBoundsException if <code>sliceIndex</code> is &ge; number of slices in the image.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient(int sliceIndex)
	{
		if (this.getNDim() > 3)
			sliceIndex %= this.getNSlices();
		if (sliceIndex >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");

		/* see if there is slice info - return the relevant slice info if there is */
		try
		{
			final String infoString = this.getInfo("Image_Orientation_Patient_Coordinates",
												   this.getSliceDim(),
												   sliceIndex);
			try
			{
				// Nine values give the row, column and slice directions exactly as stored.
				final double[] coords = parseMultiValuedString(infoString,
															   9);
				return new Vector3f[]
						{new Vector3f((float) coords[0],
									  (float) coords[1],
									  (float) coords[2]),
								new Vector3f((float) coords[3],
											 (float) coords[4],
											 (float) coords[5]),
								new Vector3f((float) coords[6],
											 (float) coords[7],
											 (float) coords[8])};
			}
			catch (ParseException pe)
			{
				/* 6-element vector or it's not properly set up */
				try
				{
					final double[] coords;
					// Six values hold only the row and column directions. The slice direction is
					// their cross product: row (1,0,0) and column (0,1,0) give slice (0,0,1).
					coords = parseMultiValuedString(infoString,
													6);
					final Vector3f[] result = new Vector3f[3];
					result[0] = new Vector3f((float) coords[0],
											 (float) coords[1],
											 (float) coords[2]);
					result[1] = new Vector3f((float) coords[3],
											 (float) coords[4],
											 (float) coords[5]);
					result[2] = new Vector3f();
					result[2].cross(result[0],
									result[1]);
					return result;
				}
				catch (ParseException pe2)
				{
					/* properly set up, but with incorrect information in it */
					// do nothing
				}

			} // end of catch ParseException for 9-element parse
		}
		catch (InfoNotFoundException nie)
		{
			;
		}

		/* fall back to the image-level orientation */
		final Vector3f[] superVal = this.getImageOrientationPatient();
		// The image-level orientation from the no-argument overload is used when per-slice info is
		// missing or cannot be parsed as either 9 or 6 values.
		if (superVal != null)
			return superVal;

		/* default - no orientation - return null */
		return null;

	} // end of getImageOrientationPatient()

	/**
	 * Sets the orientation of rows/columns/slice(s) in the image.
	 * <p>
	 * NB two-element arrays are stored as they are; the third element is computed as the cross product of the first two when read back.
	 * <p>
	 * The definition is as specified in {@link #getImageOrientationPatient(int)}.
	 *
	 * @param orient     The orientation array (assumed to be [row, col, slice] unit vectors).
	 * @param sliceIndex The index of the slice whose information this is
	 * @throws IndexOutOfBoundsException if:
	 *                                   <ul>
	 *                                   <li><code>array</code> is not length 2 or 3, or</li>
	 *                                   <li><code>sliceIndex</code> is &lt; 0 or &ge; the number of slices in the image.</li>
	 *                                   </ul>
	 */
	@Override
	public void setImageOrientationPatient(final Vector3f[] orient,
										   int sliceIndex)
			throws IOException
	{
		if (this.getNDim() > 3)
			sliceIndex %= this.getNSlices();
		if (sliceIndex >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");

		final int infoDim = this.getSliceDim();
		if (orient == null)
		{
			// Null clears both the image-level entry and this slice's entry.
			this.removeInfo("Image_Orientation_Patient_Coordinates");
			this.removeInfo("Image_Orientation_Patient_Coordinates",
							infoDim,
							sliceIndex);
		}
		else
		{
			// Two vectors are stored as 6 values and three vectors as 9, the two forms the getter
			// parses.
			if (orient.length < 2 || orient.length > 3)
				throw new IndexOutOfBoundsException("cannot set image orientation: supplied array is incorrect size");

			/* write out the vector components, separated by backslashes */

			StringBuilder sb = new StringBuilder();
			// Row (1,0,0) and column (0,1,0) are stored as "1.0\0.0\0.0\0.0\1.0\0.0".
			for (int r = 0; r < orient.length; r++)
			{
				sb.append(Float.toString(orient[r].x) + '\\' + Float.toString(orient[r].y) + '\\' + Float.toString(orient[r].z));
				if (r != orient.length - 1)
					sb.append('\\');
			}
			// The image-level entry is removed first, as for the position, so only per-slice
			// orientation remains.
			this.removeInfo("Image_Orientation_Patient_Coordinates");
			this.putInfo("Image_Orientation_Patient_Coordinates",
						 sb.toString(),
						 infoDim,
						 sliceIndex);
		} // end of if orient null
	} // end of setImageOrientationPatient()

	/**
	 * NIFTI images support intensity rescaling.
	 *
	 * @return <code>true</code> for all NIFTI images.
	 * @see #getIntensityRescale()
	 * @see #setIntensityRescale(float, float)
	 */
	@Override
	public boolean supportsIntensityRescaling()
	{
		return true;
	}

	/**
	 * Gets the rescale slope and intercept.
	 * If <code>returnedArray</code> is the returned array, then:
	 * <ul>
	 * <li>the rescale slope value is the first element of the array (<code>returnedArray[0]</code>)</li>
	 * <li>the rescale intercept value is the second element of the array (<code>returnedArray[1]</code>)</li>
	 * </ul>
	 * <p>
	 * The rescaled value is calculated from the stored pixel value <i>x</i> as:
	 * <p>
	 * y = (x * <i>slope</i>) + <i>intercept</i>
	 *
	 * @return a two-element array containing the rescale slope and rescale intercept, respectively.
	 */
	@Override
	public float[] getIntensityRescale()
	{
		return new float[]
				{(float) this.header.scaleSlope,
						(float) this.header.scaleIntercept};
	} // end of getIntensityRescale()

	/**
	 * Sets the rescale slope and intercept.
	 *
	 * @param slope     The rescale slope.
	 * @param intercept The rescale intercept.
	 * @throws IOException If the image was opened read-only, or the slope is zero.
	 * @see #getIntensityRescale()
	 */
	@Override
	public void setIntensityRescale(final float slope,
									final float intercept)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set rescale: image was opened read-only");
		// A zero slope is rejected because every stored value would then map to the intercept.
		// With y = x × slope + intercept, slope 2 and intercept -10 map a stored 100 to 190.
		if (slope == (float) 0.0)
			throw new IOException("invalid zero intensity rescale slope");
		// The image is marked modified only after the read-only and zero-slope checks, so those
		// failures leave it unmodified.
		this.setModified();
		this.header.scaleSlope = slope;
		this.header.scaleIntercept = intercept;
	} // end of setIntensityRescale()

	/**
	 * {@inheritDoc}
	 * This implementation returns {@link com.velsavia.dicom.RescaleUnits#US}.
	 */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.US;
	} // end of getRescaleUnits()

	/**
	 * Sets the rescale units.
	 * There is no actual rescale units member variable to set - this method puts the name of the rescale units into the INTENT_NAME field.
	 *
	 * @param units The rescale units.
	 * @throws IOException if the image was opened read-only.
	 */
	@Override
	public void setRescaleUnits(final RescaleUnits units)
			throws IOException
	{
		// The units are kept only as the intent name. setIntentName applies the read-only check,
		// so this throws for images opened with "r".
		this.setIntentName(units.name());
	} // end of setRescaleUnits()

	/**
	 * Gets the common name for a NIFTI image.
	 *
	 * @return The string "NIFTI-1".
	 */
	public static String getCommonName()
	{
		return "NIFTI-1";
	} // end of getCommonName()

	/**
	 * Gets the common name for a NIFTI image.
	 *
	 * @return The string "NIFTI-1".
	 */
	@Override
	public String getImageTypeName()
	{
		return getCommonName();
	}

	/**
	 * Gets the qform information for the NIFTI image.
	 * This may be <code>null</code> if it is not set.
	 *
	 * @return the qform.
	 */
	public NIFTIXForm getQForm()
	{
		return ((NIFTIHeader) this.header).qForm;
	} // end of getQForm()

	/**
	 * Sets the qform information for the NIFTI image.
	 *
	 * @param qForm The qform.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setQForm(final NIFTIXForm qForm)
			throws ANZException
	{
		// Each header setter here follows the same order: refuse read-only images (mode "r" in any
		// case), mark the image modified, then change the header field.
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set qform: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).qForm = qForm;
	} // end of setQForm()

	/**
	 * Gets the sform information for the NIFTI image.
	 * This may be <code>null</code> if it is not explicitly set.
	 *
	 * @return the sform.
	 * @see #getSFormAffineTransform()
	 */
	public NIFTIXForm getSForm()
	{
		return ((NIFTIHeader) this.header).sForm;
	} // end of getSForm()

	/**
	 * Sets the sform information for the NIFTI image.
	 *
	 * @param sForm The sform transform.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setSForm(final NIFTIXForm sForm)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set sform: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).sForm = sForm;
	} // end of setSForm()

	/**
	 * Gets the sform affine transform for the NIFTI image.
	 * This only gets the sform information.
	 * <p>
	 * If, instead, you want to get an appropriate qform <i>or</i> sform affine transform, and you don't care which one,
	 * then use {@link ANZImage#getAffineTransform()}
	 *
	 * @return the sform AffineTransform3D.
	 * @throws ParameterNotSetException if the sForm is not explicitly set.
	 */
	public AffineTransform3D getSFormAffineTransform()
			throws ParameterNotSetException
	{
		return ((NIFTIHeader) this.header).getSFormAffineTransform();
	} // end of getSFormAffineTransform()

	/**
	 * Sets the sform for this NIFTI image from the given sform AffineTransform3D.
	 * NB the supplied affine transform should take voxel coordinates (treated as column vectors) to patient coordinate system (millimetres)
	 *
	 * @param affineTransform the sform AffineTransform3D to set.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setSFormAffineTransform(final AffineTransform3D affineTransform)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot affine transform: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).setSFormAffineTransform(affineTransform);
	} // end of setSFormAffineTransform()

	/**
	 * Sets the spatial units of the image.
	 *
	 * @param xyzUnits XYZUnits class with x, y and z units set.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setXYUnits(final XYZUnits xyzUnits)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot xyz units: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).xyzUnits = xyzUnits;
	} // end of setXYUnits()

	/**
	 * Sets the time units of the image.
	 *
	 * @param tUnits The time units.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setTUnits(final TUnits tUnits)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot t units: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).tUnits = tUnits;
	} // end of setTUnits()

	/**
	 * Gets the slice order of the image slices.
	 *
	 * @return The slice order.
	 */
	SliceOrder getSliceOrder()
	{
		return ((NIFTIHeader) this.header).sliceOrder;
	} // end getSliceOrder()

	/**
	 * Sets the slice order of the image slices.
	 *
	 * @param sliceOrder The slice order
	 * @throws ANZException if the image was opened read-only.
	 */
	void setSliceOrder(final SliceOrder sliceOrder)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set slice order: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).sliceOrder = sliceOrder;
	} // end of setSliceOrder()

	/**
	 * Gets the index of the first slice. This is only relevant if the slice order is set.
	 *
	 * @return The index of the first slice.
	 * @see #getSliceOrder()
	 */
	long getSliceStart()
	{
		return ((NIFTIHeader) this.header).sliceStart;
	} // end of getSliceStart()

	/**
	 * Sets the index of the first slice. This is only relevant if the slice order is set.
	 *
	 * @param start The index of the first slice.
	 * @throws ANZException if the image was opened read-only.
	 * @see #setSliceOrder(SliceOrder)
	 */
	void setSliceStart(final short start)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set slice start: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).sliceStart = start;
	} // end of setSliceStart()

	/**
	 * Gets the index of the last slice. This is only relevant if the slice order is set.
	 *
	 * @return The index of the last slice.
	 * @see #getSliceOrder()
	 * @see #getSliceStart()
	 */
	long getSliceEnd()
	{
		return ((NIFTIHeader) this.header).sliceEnd;
	} // end of getSliceEnd()

	/**
	 * Sets the index of the last slice. This is only relevant if the slice order is set.
	 *
	 * @param end The index of the last slice.
	 * @throws ANZException if the image was opened read-only.
	 * @see #setSliceOrder(SliceOrder)
	 * @see #setSliceStart(short)
	 */
	void setSliceEnd(final short end)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set slice end: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).sliceEnd = end;
	} // end of setSliceEnd()

	/**
	 * Gets the intent parameters.
	 * These are sometimes necessary to specify some data fully, according to the intent.
	 *
	 * @return a 3-element array containing the three parameters.
	 */
	double[] getIntentParameters()
	{
		return new double[]
				{((NIFTIHeader) this.header).intentP1,
						((NIFTIHeader) this.header).intentP2,
						((NIFTIHeader) this.header).intentP3};
	} // end of getIntentParameters()

	/**
	 * Sets the intent parameters.
	 * These are sometimes necessary to specify some data fully, according to the intent.
	 *
	 * @param p1 first intent parameter.
	 * @param p2 second intent parameter.
	 * @param p3 third intent parameter.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setIntentParameters(final double p1,
							 final double p2,
							 final double p3)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set intent parameters: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).intentP1 = p1;
		((NIFTIHeader) this.header).intentP2 = p2;
		((NIFTIHeader) this.header).intentP3 = p3;
	} // end of setIntentParameters()

	/**
	 * Gets the intent.
	 *
	 * @return the NIFTIIntent for this image.
	 */
	public NIFTIIntent getIntent()
	{
		return ((NIFTIHeader) this.header).intent;
	} // end of getIntent()

	/**
	 * Sets the intent for this image.
	 *
	 * @param intent the NIFTIIntent to set.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setIntent(final NIFTIIntent intent)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set intent: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).intent = intent;
	} // end of setIntent()

	/**
	 * Gets the intent name for this image.
	 *
	 * @return the intent name, or <code>null</code> if not set.
	 */
	String getIntentName()
	{
		return ((NIFTIHeader) this.header).getIntentName();
	} // end of getIntentName()

	/**
	 * Sets the intent name for this image.
	 *
	 * @param intentName The intent name, or <code>null</code> to unset.
	 * @throws IOException if the image was opened read-only.
	 */
	void setIntentName(final String intentName)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set intent name: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).setIntentName(intentName);
	} // end of setIntentName()

	/**
	 * Gets the duration of the slice.
	 * This is only used for slice timing information.
	 *
	 * @return The duration of the slice.
	 */
	double getSliceDuration()
	{
		return ((NIFTIHeader) this.header).sliceDuration;
	} // end of getSliceDuration()

	/**
	 * Sets the duration of the slice.
	 * This is only used for slice timing information.
	 *
	 * @param duration The duration of the slice.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setSliceDuration(final float duration)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set slice duration: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).sliceDuration = duration;
	} // end of setSliceDuration()

	/**
	 * Gets the time offset. This may be used for slice timing information.
	 *
	 * @return The time offset.
	 */
	double getTOffset()
	{
		return ((NIFTIHeader) this.header).tOffset;
	} // end of getTOffset()

	/**
	 * Sets the time offset. This may be used for slice timing information.
	 *
	 * @param offset The time offset.
	 * @throws ANZException if the image was opened read-only.
	 */
	void setTOffset(final float offset)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set time offset: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).tOffset = offset;
	} // end of setTOffset()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Patient Position</code> info where this has been inserted into the InfoList.
	 * <p>
	 * Returns <code>null</code> if it is not present.
	 */
	@Override
	public PatientPosition getPatientPosition()
	{
		try
		{
			return PatientPosition.parse(this.getInfo("Patient_Position"));
		}
		catch (InfoNotFoundException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getPatientPosition()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Patient Position</code> info in the InfoList.
	 */
	@Override
	public void setPatientPosition(PatientPosition patientPosition)
			throws IOException
	{
		this.putInfo("Patient_Position",
					 patientPosition.toString());
	} // end of setPatientPosition()

	/**
	 * {@inheritDoc}
	 * Puts the specified Date as a String <code>Scan Date</code> value in the InfoList.
	 */
	@Override
	public void setScanDate(java.util.Date scanDate)
			throws IOException
	{
		this.putInfo("Scan_Date",
					 this.getScanDateFormat().format(scanDate));
	} // end of setScanDate()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Pulse Sequence</code> info in the InfoList.
	 */
	@Override
	public void setPulseSequence(String pulseSequence)
			throws IOException
	{
		this.putInfo("Pulse_Sequence",
					 pulseSequence.toString());
	} // end of setPulseSequence()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Scanning Sequence</code> info in the InfoList.
	 */
	@Override
	public void setScanningSequence(ScanningSequence scanningSequence)
			throws IOException
	{
		this.putInfo("Scanning_Sequence",
					 scanningSequence.toString());
	} // end of setScanningSequence()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Sequence Variant</code> info in the InfoList.
	 */
	@Override
	public void setSequenceVariant(SequenceVariant sequenceVariant)
			throws IOException
	{
		this.putInfo("Sequence_Variant",
					 sequenceVariant.toString());
	} // end of setSequenceVariant()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Series Number</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 */
	@Override
	public void setSeriesNumber(Integer seriesNumber)
			throws IOException
	{
		if (seriesNumber == null)
			this.removeInfo("Series_Number");
		else
			this.putInfo("Series_Number",
						 Integer.toString(seriesNumber));
	} // end of setSeriesNumber()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Series Description</code> info in the InfoList.
	 * A <code>null</code> value is stored as an empty string.
	 */
	@Override
	public void setSeriesDescription(String seriesDescription)
			throws IOException
	{
		// Null is stored as an empty string rather than removing the key, so getSeriesDescription
		// then returns "" rather than null.
		if (seriesDescription == null)
			seriesDescription = "";
		this.putInfo("Series_Description",
					 seriesDescription);
	} // end of setSeriesDescription()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Slice Thickness_mm</code> info.
	 */
	@Override
	public Float getSliceThickness()
	{
		try
		{
			// Missing or non-numeric info gives null rather than an exception; the other numeric
			// getters follow the same rule.
			return Float.valueOf(this.getInfo("Slice_Thickness_mm"));
		}
		catch (NumberFormatException | InfoNotFoundException e)
		{
			return null;
		}
	} // end of getSliceThickness()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Slice Thickness_mm</code> info.
	 *
	 * @see #getSliceThickness()
	 */
	@Override
	public void setSliceThickness(Float sliceThickness_mm)
			throws IOException
	{
		// The (float) cast selects the float overload, which stores Float.toString of the value.
		if (sliceThickness_mm != null)
			this.putInfo("Slice_Thickness_mm",
						 (float) sliceThickness_mm);
		else
			this.removeInfo("Slice_Thickness_mm");
	} // end of setSliceThickness()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Body Part</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public BodyPart getBodyPart()
	{
		try
		{
			return BodyPart.parse(this.getInfo("Body_Part"));
		}
		catch (InfoNotFoundException | InvalidArgumentException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getBodyPart()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Body Part</code> info.
	 * This can be set to <code>null</code> to unset.
	 *
	 * @see ANZImage#getBodyPart()
	 */
	@Override
	public void setBodyPart(BodyPart bodyPart)
			throws IOException
	{
		if (bodyPart == null)
			this.removeInfo("Body_Part");
		else
			this.putInfo("Body_Part",
						 bodyPart.toString());
	} // end of setBodyPart()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Laterality</code> information.
	 */
	@Override
	public Laterality getLaterality()
	{
		// look in image info list first
		try
		{
			return Laterality.parse(this.getInfo("Laterality"));
		}
		catch (InfoNotFoundException | InvalidArgumentException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getLaterality()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Laterality</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 */
	@Override
	public void setLaterality(Laterality laterality)
			throws IOException
	{
		if (laterality == null)
			this.removeInfo("Laterality");
		else
			this.putInfo("Laterality",
						 laterality.toString());
	} // end of setLaterality()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Scan TR</code> information from the InfoList.
	 */
	@Override
	public Float getScanTR()
	{
		try
		{
			return Float.valueOf(this.getInfo("Repetition_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getScanTR()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Repetition Time</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 *
	 * @see #getScanTR()
	 */
	@Override
	public void setScanTR(Float scanTR)
			throws IOException
	{
		if (scanTR != null)
			this.putInfo("Repetition_Time",
						 (float) scanTR);
		else
			this.removeInfo("Repetition_Time");
	} // end of setScanTR()

	/**
	 * {@inheritDoc}
	 * Parses the TI information.
	 */
	@Override
	public Float getScanTI()
	{
		try
		{
			return Float.valueOf(this.getInfo("Inversion_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getScanTI()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Inversion Time</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 *
	 * @see #getScanTI()
	 */
	@Override
	public void setScanTI(Float scanTI)
			throws IOException
	{
		if (scanTI != null)
			this.putInfo("Inversion_Time",
						 (float) scanTI);
		else
			this.removeInfo("Inversion_Time");
	} // end of setScanTI()

	/**
	 * {@inheritDoc}
	 * Gets the value of the <code>Echo Time</code> info.
	 */
	@Override
	public Float getScanTE()
	{
		try
		{
			return Float.valueOf(this.getInfo("Echo_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getScanTE()

	/**
	 * {@inheritDoc}
	 * If there is no TE for the entire image, looks at the requested frame or slice in the image.
	 * Returns <code>null</code> if not set.
	 *
	 * @param sliceIndex the frame index for multi-frame images, otherwise the slice index.
	 */
	@Override
	public Float getScanTE(final int sliceIndex)
	{
		// The image-level echo time wins. The per-index value is looked up only when there is no
		// image-level value.
		Float scanTE = this.getScanTE();
		if (scanTE == null)
		{
			try
			{
				int dim = this.getSliceDim();
				// Multi-frame images keep per-index values on the frame dimension, and
				// single-frame images keep them on the slice dimension. The setters choose the
				// dimension the same way, so getter and setter must stay in step.
				if (this.getNFrames() > 1)
					dim = this.getFrameDim();
				scanTE = Float.valueOf(this.getInfo("Echo_Time",
													dim,
													sliceIndex));
			}
			catch (InfoNotFoundException | NumberFormatException e)
			{
			}
		}
		return scanTE;
	} // end of getScanTE()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Echo Time</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 *
	 * @see #getScanTE()
	 */
	@Override
	public void setScanTE(Float te)
			throws IOException
	{
		if (te != null)
			this.putInfo("Echo_Time",
						 (float) te);
		else
			this.removeInfo("Echo_Time");
	} // end of setScanTE()

	/**
	 * Sets the echo time for the given slice, or frame for multi-frame images.
	 *
	 * @param te         the value.
	 * @param sliceIndex the slice index.
	 * @throws IndexOutOfBoundsException if the index is negative or greater than the number of slices.
	 */
	@Override
	public void setScanTE(final Float te,
						  final int sliceIndex)
			throws IOException
	{
		int dim = this.getSliceDim();
		if (this.getNFrames() > 1)
			dim = this.getFrameDim();
		if (te != null)
		{
			// The image-level echo time is removed first because getScanTE(int) returns it in
			// preference to any per-index value. Otherwise the value written here would never be
			// read back.
			this.removeInfo("Echo_Time");
			this.putInfo("Echo_Time",
						 (float) te,
						 dim,
						 sliceIndex);
		}
		else
			this.removeInfo("Echo_Time",
							dim,
							sliceIndex);
	} // end of setScanTE()

	/**
	 * {@inheritDoc}
	 * Gets the frequency (in parts per million) of the saturation frequency relative to water.
	 */
	@Override
	public Float getSaturationFreqOffsetPPM()
	{
		try
		{
			return Float.valueOf(this.getInfo("Sat_Pulse_Freq_Offset_PPM"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getSaturationFreqOffsetPPM()

	/**
	 * {@inheritDoc}
	 * Sets the frequency (in parts per million) of the saturation pulse relative to water.
	 */
	@Override
	public void setSaturationFreqOffsetPPM(Float offsetPPM)
			throws IOException
	{
		if (offsetPPM != null)
			this.putInfo("Sat_Pulse_Freq_Offset_PPM",
						 (float) offsetPPM);
		else
			this.removeInfo("Sat_Pulse_Freq_Offset_PPM");
	} // end of setSaturationFreqOffsetPPM()

	/**
	 * {@inheritDoc}
	 * Gets the value of the <code>Sat Pulse Freq Offset PPM</code> info.
	 *
	 * @param frameIndex frame index.
	 */
	@Override
	public Float getSaturationFreqOffsetPPM(final int frameIndex)
	{
		// Same precedence as echo time: the image-level value first, then the per-index value on
		// the frame or slice dimension.
		Float result = this.getSaturationFreqOffsetPPM();
		if (result == null)
		{
			try
			{
				int dim = this.getSliceDim();
				if (this.getNFrames() > 1)
					dim = this.getFrameDim();
				result = Float.valueOf(this.getInfo("Sat_Pulse_Freq_Offset_PPM",
													dim,
													frameIndex));
			}
			catch (InfoNotFoundException | NumberFormatException e)
			{
			}
		}
		return result;
	} // end of getSaturationFreqOffsetPPM()

	/**
	 * {@inheritDoc}
	 * Sets the the frequency (in parts per million) of the saturation pulse for the given frame.
	 *
	 * @param offsetPPM  the value.
	 * @param frameIndex the frame index.
	 * @throws IndexOutOfBoundsException if the index is negative or greater than or equal to the number of slices.
	 */
	@Override
	public void setSaturationFreqOffsetPPM(final Float offsetPPM,
										   final int frameIndex)
			throws IOException
	{
		int dim = this.getSliceDim();
		if (this.getNFrames() > 1)
			dim = this.getFrameDim();
		if (offsetPPM != null)
		{
			// Same reason as for echo time: an image-level value would hide the per-frame one.
			this.removeInfo("Sat_Pulse_Freq_Offset_PPM");
			this.putInfo("Sat_Pulse_Freq_Offset_PPM",
						 offsetPPM,
						 dim,
						 frameIndex);
		}
		else
			this.removeInfo("Sat_Pulse_Freq_Offset_PPM",
							dim,
							frameIndex);
	} // end of setSaturationFreqOffsetPPM()

	/**
	 * {@inheritDoc}
	 * Parses the <code>EchoTrainLength</code> information from the InfoList.
	 * Returns <code>null</code> if <code>EchoTrainLength</code> is not present.
	 */
	@Override
	public Integer getEchoTrainLength()
	{
		try
		{
			return Integer.valueOf(this.getInfo("Echo_Train_Length"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getEchoTrainLength()

	/**
	 * {@inheritDoc}
	 * Sets the <code>EchoTrainLength</code> info.
	 * This can be set to <code>null</code> to unset.
	 */
	@Override
	public void setEchoTrainLength(Integer turboFactor)
			throws IOException
	{
		if (turboFactor != null)
			this.putInfo("Echo_Train_Length",
						 turboFactor.intValue());
		else
			this.removeInfo("Echo_Train_Length");
	} // end of setEchoTrainLength()

	/**
	 * {@inheritDoc}
	 * Gets the value of the <code>Flip Angle</code> info.
	 */
	@Override
	public Float getFlipAngle()
	{
		try
		{
			return Float.valueOf(this.getInfo("Flip_Angle"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getFlipAngle()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Flip Angle</code> info.
	 * This can be set to <code>null</code> to unset.
	 */
	@Override
	public void setFlipAngle(Float flipAngle)
			throws IOException
	{
		if (flipAngle != null)
			this.putInfo("Flip_Angle",
						 (float) flipAngle);
		else
			this.removeInfo("Flip_Angle");
	} // end of setFlipAngle()

	/**
	 * {@inheritDoc}
	 * Returns the value of the given slice <code>DW B-Value</code> info.
	 *
	 * @param sliceIndex index of the slice
	 */
	@Override
	public Float getSliceDWbValue(final int sliceIndex)
	{
		try
		{
			return Float.parseFloat(this.getInfo("DW_B_Value",
												 this.getSliceDim(),
												 sliceIndex));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getSliceDWbValue()

	/**
	 * {@inheritDoc}
	 * Returns the value of the given frame <code>DW B-Value</code> info.
	 *
	 * @param frameIndex index of the frame
	 */
	@Override
	public Float getFrameDWbValue(final int frameIndex)
	{
		try
		{
			return Float.parseFloat(this.getInfo("DW_B_Value",
												 this.getFrameDim(),
												 frameIndex));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getFrameDWbValue()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSliceDWbValue(float value,
								 final int sliceIndex)
			throws IOException
	{
		this.putInfo("DW_B_Value",
					 value,
					 this.getSliceDim(),
					 sliceIndex);
	} // end of setSliceDWbValue()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFrameDWbValue(float value,
								 final int frameIndex)
			throws IOException
	{
		this.putInfo("DW_B_Value",
					 value,
					 this.getFrameDim(),
					 frameIndex);
	} // end of setFrameDWbValue()

	/**
	 * {@inheritDoc}
	 * Gets the NIFTI <code>DW Gradient Vector</code> info.
	 */
	@Override
	public Vector3f getSliceDWGradientVector(final int sliceIndex)
	{
		try
		{
			final String infoString = this.getInfo("DW_Gradient_Vector",
												   this.getSliceDim(),
												   sliceIndex);
			final double[] values = parseMultiValuedString(infoString,
														   3);
			return new Vector3f((float) values[0],
								(float) values[1],
								(float) values[2]);
		}
		catch (ParseException | InfoNotFoundException | NumberFormatException e)
		{

		}
		return null;
	} // end of getSliceDWGradientVector()

	/**
	 * {@inheritDoc}
	 * Gets the NIFTI <code>DW Gradient Vector</code> info.
	 */
	@Override
	public Vector3f getFrameDWGradientVector(final int frameIndex)
	{
		try
		{
			final String infoString = this.getInfo("DW_Gradient_Vector",
												   this.getFrameDim(),
												   frameIndex);
			final double[] values = parseMultiValuedString(infoString,
														   3);
			return new Vector3f((float) values[0],
								(float) values[1],
								(float) values[2]);
		}
		catch (ParseException | InfoNotFoundException | NumberFormatException e)
		{

		}
		return null;
	} // end of getFrameDWGradientVector()

	/**
	 * {@inheritDoc}
	 * Sets the value of the given slice <code>DW Gradient Vector</code> info.
	 *
	 * @param value      the gradient vector.
	 * @param sliceIndex index of the slice
	 */
	@Override
	public void setSliceDWGradientVector(final Vector3f value,
										 final int sliceIndex)
			throws IOException
	{
		final int sliceDim = this.getSliceDim();
		this.putInfo("DW_Gradient_Vector",
					 Float.toString(value.x) +
							 '\\' +
							 Float.toString(value.y) +
							 '\\' +
							 Float.toString(value.z),
					 sliceDim,
					 sliceIndex);
	} // end of setSliceDWGradientVector()

	/**
	 * {@inheritDoc}
	 * Sets the value of the given frame <code>DW Gradient Vector</code> info.
	 *
	 * @param value      the gradient vector.
	 * @param frameIndex index of the frame
	 */
	@Override
	public void setFrameDWGradientVector(final Vector3f value,
										 final int frameIndex)
			throws IOException
	{
		final int frameDim = this.getFrameDim();
		this.putInfo("DW_Gradient_Vector",
					 Float.toString(value.x) +
							 '\\' +
							 Float.toString(value.y) +
							 '\\' +
							 Float.toString(value.z),
					 frameDim,
					 frameIndex);
	} // setFrameDWGradientVector()

	/**
	 * {@inheritDoc}
	 * Gets the value of the given slice's <code>DW B-Matrix</code> info.
	 */
	@Override
	public float[] getSliceDWBMatrix(final int sliceIndex)
	{
		try
		{
			final String infoString = this.getInfo("DW_B_MATRIX",
												   this.getSliceDim(),
												   sliceIndex);
			final double[] values = parseMultiValuedString(infoString,
														   6);
			return new float[]{(float) values[0],
					(float) values[1],
					(float) values[2],
					(float) values[3],
					(float) values[4],
					(float) values[5]};
		}
		catch (InfoNotFoundException | NumberFormatException | ParseException e)
		{
			return null;
		}
	} // end of getSliceDWBMatrix()

	/**
	 * {@inheritDoc}
	 * Gets the value of the given frame's <code>DW B-Matrix</code> info.
	 */
	@Override
	public float[] getFrameDWBMatrix(final int frameIndex)
	{
		try
		{
			final String infoString = this.getInfo("DW_B_MATRIX",
												   this.getFrameDim(),
												   frameIndex);
			final double[] values = parseMultiValuedString(infoString,
														   6);
			return new float[]{(float) values[0],
					(float) values[1],
					(float) values[2],
					(float) values[3],
					(float) values[4],
					(float) values[5]};
		}
		catch (InfoNotFoundException | NumberFormatException | ParseException e)
		{
			return null;
		}
	} // end of getFrameDWBMatrix()

	/**
	 * {@inheritDoc}
	 * Sets the value of the given slice's <code>DW B-Matrix</code> info.
	 * <p>
	 * The array holds the six b-matrix elements.
	 */
	@Override
	public void setSliceDWBMatrix(final float[] value,
								  final int sliceIndex)
			throws IOException
	{
		final int sliceDim = this.getSliceDim();
		this.putInfo("DW_B_MATRIX",
					 Float.toString(value[0]) +
							 '\\' +
							 Float.toString(value[1]) +
							 '\\' +
							 Float.toString(value[2]) +
							 '\\' +
							 Float.toString(value[3]) +
							 '\\' +
							 Float.toString(value[4]) +
							 '\\' +
							 Float.toString(value[5]),
					 sliceDim,
					 sliceIndex);
	} // end of setSliceDWBMatrix()

	/**
	 * {@inheritDoc}
	 * Sets the value of the given frame's <code>DW B-Matrix</code> info.
	 *
	 * @param value      An array of the six b-matrix elements.
	 * @param frameIndex index of the frame
	 */
	@Override
	public void setFrameDWBMatrix(final float[] value,
								  final int frameIndex)
			throws IOException
	{
		final int frameDim = this.getFrameDim();
		this.putInfo("DW_B_MATRIX",
					 Float.toString(value[0]) +
							 '\\' +
							 Float.toString(value[1]) +
							 '\\' +
							 Float.toString(value[2]) +
							 '\\' +
							 Float.toString(value[3]) +
							 '\\' +
							 Float.toString(value[4]) +
							 '\\' +
							 Float.toString(value[5]),
					 frameDim,
					 frameIndex);
	} // end of setFrameDWBMatrix()

	/**
	 * {@inheritDoc}
	 * Gets the value of the <code>Trigger Delay</code> info.
	 */
	@Override
	public Float getSliceTriggerDelayMS(final int sliceIndex)
	{
		try
		{
			return Float.parseFloat(this.getInfo("Trigger_Delay",
												 this.getSliceDim(),
												 sliceIndex));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getSliceTriggerDelayMS()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Float getFrameTriggerDelayMS(final int frameIndex)
	{
		try
		{
			return Float.parseFloat(this.getInfo("Trigger_Delay",
												 this.getFrameDim(),
												 frameIndex));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	} // end of getFrameTriggerDelayMS()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Trigger Delay</code> info.
	 */
	@Override
	public void setSliceTriggerDelayMS(final float value,
									   final int sliceIndex)
			throws IOException
	{
		this.putInfo("Trigger_Delay",
					 value,
					 this.getSliceDim(),
					 sliceIndex);
	} // end of setSliceTriggerDelayMS()

	@Override
	public void setFrameTriggerDelayMS(final float value,
									   final int frameIndex)
			throws IOException
	{
		this.putInfo("Trigger_Delay",
					 value,
					 this.getFrameDim(),
					 frameIndex);
	} // end of setFrameTriggerDelayMS()

	/**
	 * {@inheritDoc}
	 * Returns the <code>Patient Name</code> info in the InfoList, or <code>null</code> if not present.
	 *
	 * @see #getPatientSex()
	 */
	@Override
	public String getPatientName()
	{
		try
		{
			return this.getInfo("Patient_Name");
		}
		catch (InfoNotFoundException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getPatientName()

	/**
	 * {@inheritDoc}
	 * Sets the Patient Name info in the InfoList.
	 *
	 * @see #setPatientSex(PatientSex)
	 */
	@Override
	public void setPatientName(String patientName)
			throws IOException
	{
		this.putInfo("Patient_Name",
					 patientName);
	} // end of setPatientName()

	/**
	 * Gets the patient ID for the image from the <code>Patient ID</code> info in the InfoList.
	 *
	 * @return the patient ID, or <code>null</code> if not present.
	 */
	@Override
	public String getPatientID()
	{
		// look in image info list first
		try
		{
			return this.getInfo("Patient_ID");
		}
		catch (InfoNotFoundException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getPatientID()

	/**
	 * Sets the patient ID info in the InfoList.
	 *
	 * @param id Patient ID info
	 * @throws java.io.IOException if there was an I/O write error, or the image was opened read-only.
	 */
	@Override
	public void setPatientID(String id)
			throws IOException
	{
		this.putInfo("Patient_ID",
					 id);
	} // end of setPatientID()

	/**
	 * Gets the patient DoB for the image from the <code>Patient Birth Date</code> info in the InfoList.
	 *
	 * @return the patient DoB, or <code>null</code> if not present.
	 */
	@Override
	public Date getPatientDoB()
	{
		try
		{
			// Dates are read with getDateFormat(). Text in any other form fails to parse and gives
			// null.
			return this.getDateFormat().parse(this.getInfo("Patient_Birth_Date"));
		}
		catch (InfoNotFoundException | java.text.ParseException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getPatientDoB()

	/**
	 * Sets the patient DoB info in the InfoList.
	 *
	 * @param dob Patient DoB info.
	 * @throws java.io.IOException if there was an I/O write error, or the image was opened read-only.
	 */
	@Override
	public void setPatientDoB(Date dob)
			throws IOException
	{
		this.putInfo("Patient_Birth_Date",
					 this.getDateFormat().format(dob));
	} // end of setPatientDoB()

	/**
	 * {@inheritDoc}
	 * Parses the <code>Patient Sex</code> info in the InfoList.
	 *
	 * @return the patient sex, or <code>null</code> if not present.
	 */
	@Override
	public PatientSex getPatientSex()
	{
		try
		{
			return PatientSex.parse(this.getInfo("Patient_Sex"));
		}
		catch (InfoNotFoundException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getPatientSex()

	/**
	 * {@inheritDoc}
	 * Sets the <code>Patient Sex</code> info in the InfoList.
	 * This can be set to <code>null</code> to unset.
	 *
	 * @throws java.io.IOException if there was an I/O write error, or the image was opened read-only.
	 */
	@Override
	public void setPatientSex(PatientSex patientSex)
			throws IOException
	{
		if (patientSex != null)
			this.putInfo("Patient_Sex",
						 patientSex.toString());
		else
			this.removeInfo("Patient_Sex");
	} // end of setPatientSex()

	/**
	 * Gets the study ID info.
	 *
	 * @return The Study ID, or <code>null</code> if not present.
	 */
	@Override
	public String getStudyID()
	{
		// look in image info list first
		try
		{
			return this.getInfo("Study_ID");
		}
		catch (InfoNotFoundException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getStudyID()

	/**
	 * Sets the study ID info.
	 *
	 * @param id study ID info.
	 * @throws IOException if there was an I/O write error.
	 */
	@Override
	public void setStudyID(String id)
			throws IOException
	{
		if (id != null)
			this.putInfo("Study_ID",
						 id);
		else
			this.removeInfo("Study_ID");
	} // end of setStudyID()

	/**
	 * Gets the scan date from the <code>Scan Date</code> info.
	 *
	 * @return The scan date, or <code>null</code> if not present.
	 */
	@Override
	public Date getScanDate()
	{
		try
		{
			return this.getScanDateFormat().parse(this.getInfo("Scan_Date"));
		}
		catch (InfoNotFoundException | java.text.ParseException ignored)
		{
		}

		// otherwise return null
		return null;
	} // end of getScanDate()

	/**
	 * {@inheritDoc}
	 * Returns the <code>Pulse Sequence</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public String getPulseSequence()
	{
		try
		{
			return this.getInfo("Pulse_Sequence");
		}
		catch (InfoNotFoundException nie)
		{
		}
		return null;
	} // end of getPulseSequence()

	/**
	 * {@inheritDoc}
	 * Returns the <code>Scanning Sequence</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public ScanningSequence getScanningSequence()
	{
		try
		{
			// Enum.valueOf needs the stored text to equal a constant name exactly, including case;
			// anything else gives null. The setter stores toString(), so the value round-trips
			// only when toString() returns the constant name.
			return ScanningSequence.valueOf(ScanningSequence.class,
											this.getInfo("Scanning_Sequence"));
		}
		catch (InfoNotFoundException | IllegalArgumentException nie)
		{
		}
		return null;
	} // end of getScanningSequence()

	/**
	 * {@inheritDoc}
	 * Returns the <code>Sequence Variant</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public SequenceVariant getSequenceVariant()
	{
		try
		{
			return SequenceVariant.valueOf(SequenceVariant.class,
										   this.getInfo("Sequence_Variant"));
		}
		catch (InfoNotFoundException | IllegalArgumentException nie)
		{
		}
		return null;
	} // end of getSequenceVariant()

	/**
	 * {@inheritDoc}
	 * Returns the value of the <code>Series Number</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public Integer getSeriesNumber()
	{
		try
		{
			return Integer.parseInt(this.getInfo("Series_Number"));
		}
		catch (InfoNotFoundException | NumberFormatException nie)
		{
		}
		return null;
	} // end of getSeriesNumber()

	/**
	 * {@inheritDoc}
	 * Returns the value of the <code>Series Description</code> info.
	 * Returns <code>null</code> if not present.
	 */
	@Override
	public String getSeriesDescription()
	{
		try
		{
			return this.getInfo("Series_Description");
		}
		catch (InfoNotFoundException nie)
		{
		}
		return null;
	} // end of getSeriesDescription()

	/**
	 * {@inheritDoc}
	 * In addition it anonymises personal details stored in the image and slice info lists.
	 */
	@Override
	public void anonymise(String newPatientName,
						  String newPatientID,
						  Date newDoB,
						  boolean keepSex,
						  String newPatientStudyID,
						  String newStudyDescription,
						  String newInstitution,
						  boolean keepInstitution,
						  String newOperator,
						  String newReferringPhysician,
						  String newDeviceModel,
						  String newProtocolName,
						  String newProtocolComments,
						  String newSeriesDescription,
						  String newAdditionalPatientHistory,
						  boolean keepOperator)
			throws IOException
	{
		// call the superclass anonymise() method
		super.anonymise(newPatientName,
						newPatientID,
						newDoB,
						keepSex,
						newPatientStudyID,
						newStudyDescription,
						newInstitution,
						keepInstitution,
						newOperator,
						newReferringPhysician,
						newDeviceModel,
						newProtocolName,
						newProtocolComments,
						newSeriesDescription,
						newAdditionalPatientHistory,
						keepOperator);

		// deal with the info list
		final InfoList infoList = this.getInfoList();
		// The image-level list is anonymised as a separate list and then written back.
		infoList.anonymise(newPatientName,
						   newPatientID,
						   newDoB,
						   keepSex,
						   newPatientStudyID,
						   newStudyDescription,
						   newInstitution,
						   keepInstitution,
						   newOperator,
						   newReferringPhysician,
						   newDeviceModel,
						   newProtocolName,
						   newProtocolComments,
						   newSeriesDescription,
						   newAdditionalPatientHistory,
						   keepOperator);
		// The list is written back with setInfoList so the changes reach the header whether or not
		// getInfoList returned a copy. This throws for read-only images.
		this.setInfoList(infoList);

		// deal with the info list for each slice
		for (int sliceNumber = 0; sliceNumber < this.getTotalNSlices(); sliceNumber++)
		{
			// Every slice across all frames, counted by getTotalNSlices(), is handled the same
			// way.
			final InfoList sliceInfoList = this.getSliceInfoList(sliceNumber);
			sliceInfoList.anonymise(newPatientName,
									newPatientID,
									newDoB,
									keepSex,
									newPatientStudyID,
									newStudyDescription,
									newInstitution,
									keepInstitution,
									newOperator,
									newReferringPhysician,
									newDeviceModel,
									newProtocolName,
									newProtocolComments,
									newSeriesDescription,
									newAdditionalPatientHistory,
									keepOperator);
			this.setSliceInfoList(sliceInfoList,
								  sliceNumber);
		} // end of for each slice

		// add in some audit information
		this.appendAuditInfo("",
							 "image anonymised");

	} // end of anonymise()

	@Override
	public void appendAuditInfo(String info,
								String action)
			throws IOException
	{
		// The key is the ActionHistoryItem text, followed by a space and info when info is
		// non-empty. The action becomes the value.
		String key = new ActionHistoryItem("Audit info added").toString();
		if (info != null && info.length() != 0)
			key += ' ' + info;
		// Audit info goes through putInfo, so adding it to a read-only image throws.
		this.putInfo(key,
					 action);
	} // end of appendAuditInfo()

	/**
	 * Puts some info with the specified key from the specified int.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @throws IOException if there was an I/O write error for an image created for output, or image was opened read-only.
	 */
	@Override
	public void putInfo(final String key,
						final int value)
			throws IOException
	{
		this.putInfo(key,
					 Integer.toString(value));
	} // end of putInfo()

	/**
	 * Puts some info with the specified key from the specified float.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @throws IOException if there was an I/O write error for an image created for output, or image was opened read-only.
	 */
	@Override
	public void putInfo(final String key,
						final float value)
			throws IOException
	{
		this.putInfo(key,
					 Float.toString(value));
	} // end of putInfo()

	/**
	 * Puts some info with the specified key.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @throws IOException if there was an I/O write error for an image created for output, or image was opened read-only.
	 */
	@Override
	public void putInfo(final String key,
						final String value)
			throws IOException
	{
		// Non-NIFTI headers are ignored without error, and the read-only test is applied only to
		// NIFTI headers.
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot put info: image was opened read-only");
			this.setModified();
			header.putInfo(key,
						   value);
		}
	} // end of putInfo()

	/**
	 * Add this key/value pair to the given dimension for a multi-dimensional image.
	 * <p>
	 * This method will silently do nothing if the image is not a NIFTI image. If the image was opened read-only,
	 * an IOException is thrown.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @param dim   The dimension to put the information in.
	 * @param index The index within that dimension.
	 * @throws IndexOutOfBoundsException if:
	 *                                   <ul>
	 *                                   <li><code>dim</code> is negative or &gt;= the number of image dimensions, or</li>
	 *                                   <li><code>index</code> is negative or &gt;= length of the specified dimension</li>
	 *                                   </ul>
	 */
	@Override
	public void putInfo(final String key,
						final int value,
						final int dim,
						final int index)
			throws IOException
	{
		this.putInfo(key,
					 Integer.toString(value),
					 dim,
					 index);
	} // end of putInfo(int)

	/**
	 * Add this key/value pair to the given dimension for a multi-dimensional image.
	 * <p>
	 * This method will silently do nothing if the image is not a NIFTI image. If the image was opened read-only,
	 * an IOException is thrown.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @param dim   The dimension to put the information in.
	 * @param index The index within that dimension.
	 * @throws IndexOutOfBoundsException if:
	 *                                   <ul>
	 *                                   <li><code>dim</code> is negative or &gt;= the number of image dimensions, or</li>
	 *                                   <li><code>index</code> is negative or &gt;= length of the specified dimension</li>
	 *                                   </ul>
	 */
	@Override
	public void putInfo(final String key,
						final float value,
						final int dim,
						final int index)
			throws IOException
	{
		this.putInfo(key,
					 Float.toString(value),
					 dim,
					 index);
	} // end of putInfo(float)

	/**
	 * Add this key/value pair to the given dimension for a multi-dimensional image.
	 * <p>
	 * This method will silently do nothing if the image is not a NIFTI image. If the image was opened read-only,
	 * an IOException is thrown.
	 *
	 * @param key   Image information key.
	 * @param value The value for the key.
	 * @param dim   The dimension to put the information in.
	 * @param index The index within that dimension.
	 * @throws IndexOutOfBoundsException if:
	 *                                   <ul>
	 *                                   <li><code>dim</code> is negative or &gt;= the number of image dimensions, or</li>
	 *                                   <li><code>index</code> is negative or &gt;= length of the specified dimension</li>
	 *                                   </ul>
	 */
	@Override
	public void putInfo(final String key,
						final String value,
						final int dim,
						final int index)
			throws IOException
	{
		// Unlike the top-level putInfo, the read-only test comes first here, so a read-only image
		// throws even when its header is not a NIFTIHeader.
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		if (this.header instanceof NIFTIHeader)
		{
			if (dim < 0 || dim >= this.getNDim())
				throw new IndexOutOfBoundsException("invalid dimension for a " + this.getNDim() + "-dimensional image");

			final int[] dims = this.getDims();
			// The index must lie within the chosen dimension: for dims {64,48,12,6}, dimension 3
			// accepts indices 0 to 5.
			if (index < 0 || index >= dims[dim])
				throw new IndexOutOfBoundsException("invalid info element (" +
															index +
															") for dimension " +
															this.getNDim() +
															" (range [0:" +
															Integer.toString(dims[dim] - 1) +
															"])");
			// Dimension numbers are turned into names, and the name depends on the number of
			// dimensions. The slice and frame methods pass "Slice" and "Time" directly.
			final String dimName = InfoExtendedData.dimToDimName(this.getNDim(),
																 dim);
			this.setModified();
			((NIFTIHeader) this.header).putInfo(key,
												value,
												dimName,
												index);
		}
	} // end of putInfo(String, dim, index)

	/**
	 * Add this InfoList to the image info for the given slice index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList The InfoList to put.
	 * @param slice    The index of the slice to put this information in.
	 * @throws IndexOutOfBoundsException if the index is less than 0 or greater than the number of slices.
	 * @throws IOException               if image created for output.
	 */
	@Override
	public void putSliceInfo(final InfoList infoList,
							 final int slice)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;

			// Slice info needs at least 2 dimensions; frame info needs at least 3.
			if (this.getNDim() < 2)
				throw new IndexOutOfBoundsException("cannot put slice info for a " + this.getNDim() + "-dimensional image");

			// Slice indices run over getTotalNSlices(), not over the slices of a single frame.
			final int sliceCount = this.getTotalNSlices();
			if (slice < 0 || slice >= sliceCount)
				throw new IndexOutOfBoundsException("invalid slice number: " + slice);

			this.setModified();
			header.putInfo(infoList,
						   "Slice",
						   slice);
		}
	} // end of putSliceInfo()

	/**
	 * Add this InfoList to the image info for the given frame index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList The InfoList to put.
	 * @param frame    The index of the frame to put this information in.
	 * @throws IndexOutOfBoundsException if the index is less than 0 or greater than the number of frames.
	 * @throws IOException               if image created for output.
	 */
	@Override
	public void putFrameInfo(final InfoList infoList,
							 final int frame)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;

			if (this.getNDim() < 3)
				throw new IndexOutOfBoundsException("cannot put frame info for a " + this.getNDim() + "-dimensional image");

			final int frameCount = this.getNFrames();
			if (frame < 0 || frame >= frameCount)
				throw new IndexOutOfBoundsException("invalid frame number: " + frame);

			this.setModified();
			header.putInfo(infoList,
						   "Time",
						   frame);
		}
	} // end of putFrameInfo()

	/**
	 * Attaches a key/value pair to the given slice of the image.
	 *
	 * @param key   The key.
	 * @param value The value to store.
	 * @param slice The slice index.
	 * @throws IndexOutOfBoundsException if the index is less than 0 or greater than the number of slices.
	 * @throws IOException               if there was an I/O error.
	 */
	@Override
	public void putSliceInfo(final String key,
							 final String value,
							 final int slice)
			throws IOException
	{
		if (this.getNDim() < 2)
			throw new IndexOutOfBoundsException("cannot put slice info for a " + this.getNDim() + "-dimensional image");

		final int sliceCount = this.getTotalNSlices();
		if (slice < 0 || slice >= sliceCount)
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);

		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		this.setModified();
		((NIFTIHeader) this.header).putInfo(key,
											value,
											"Slice", // the name of the dimension
											slice);
	} // end of putSliceInfo()

	/**
	 * Attaches a key/value pair to the given frame of the image.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param key    The key.
	 * @param value  The value to store.
	 * @param frame The frame index.
	 * @throws IndexOutOfBoundsException if the index is less than 0 or greater than the number of frames.
	 * @throws IOException               if image created for output.
	 */
	@Override
	public void putFrameInfo(final String key,
							 final String value,
							 final int frame)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;

			if (this.getNDim() < 3)
				throw new IndexOutOfBoundsException("cannot put frame info for a " + this.getNDim() + "-dimensional image");

			final int timePointCount = this.getNFrames();
			if (frame < 0 || frame >= timePointCount)
				throw new IndexOutOfBoundsException("invalid frame number: " + frame);

			this.setModified();
			header.putInfo(key,
						   value,
						   "Time", // the name of the dimension
						   frame);
		}
	} // end of putFrameInfo()

	/**
	 * Gets the value of an image info key at the top level.
	 *
	 * @param key The key to extract the value from.
	 * @return The value corresponding to the key.
	 * @throws InfoNotFoundException if the info item is not found.
	 */
	@Override
	public String getInfo(final String key)
			throws InfoNotFoundException
	{
		if (this.header instanceof NIFTIHeader)
		{
			return ((NIFTIHeader) this.header).getInfo(key);
		}
		// A header that is not a NIFTIHeader holds no info, which is reported as not found.
		throw new InfoNotFoundException("no image info");
	} // end of getInfo()

	/**
	 * Gets the value of an image info key at the given element of a given dimension.
	 *
	 * @param key   The key to extract the value from.
	 * @param dim   The dimension from which to get the value.
	 * @param index The index within that dimension.
	 * @return the info data corresponding to the key.
	 * @throws InfoNotFoundException     if the info item is not found, or if <code>dim</code> or <code>index</code> is out of range.
	 */
	@Override
	public String getInfo(final String key,
						  final int dim,
						  final int index)
			throws InfoNotFoundException
	{
		// A bad dimension or index is reported as InfoNotFoundException, not
		// IndexOutOfBoundsException. Callers that fall back when info is missing, such as
		// getImagePositionPatient, therefore fall back on these cases too.
		if (dim < 0 || dim >= this.getNDim())
			throw new InfoNotFoundException("invalid dimension for a " + this.getNDim() + "-dimensional image");

		if (index < 0 || index >= this.getDims()[dim])
			throw new InfoNotFoundException("invalid info element for dimension " + dim);

		if (this.header instanceof NIFTIHeader)
			return ((NIFTIHeader) this.header).getInfo(key,
													   InfoExtendedData.dimToDimName(this.getNDim(),
																					 dim),
													   index);

		throw new InfoNotFoundException();
	} // end of getInfo()

	/**
	 * Gets the value of an image info key for the given slice.
	 *
	 * @param key   The key to extract the value from.
	 * @param slice The index of the slice from which to get the value.
	 * @return the info data corresponding to the key.
	 * @throws InfoNotFoundException     if the info item is not found, or the slice index is out of range.
	 */
	@Override
	public String getSliceInfo(final String key,
							   final int slice)
			throws InfoNotFoundException
	{
		if (this.getNDim() < 2)
			throw new InfoNotFoundException("cannot get slice info for a " + this.getNDim() + "-dimensional image");

		final int sliceCount = this.getTotalNSlices();
		if (slice < 0 || slice >= sliceCount)
			throw new InfoNotFoundException("invalid slice number: " + slice);

		return ((NIFTIHeader) this.header).getInfo(key,
												   "Slice",
												   slice);
	} // end of getSliceInfo()

	/**
	 * Gets the value of an image info key for the given frame.
	 *
	 * @param key   The key to extract the value from.
	 * @param frame The index of the frame from which to get the value.
	 * @return the info data corresponding to the key.
	 * @throws InfoNotFoundException     if the info item is not found, or the frame index is out of range.
	 */
	@Override
	public String getFrameInfo(final String key,
							   final int frame)
			throws InfoNotFoundException
	{
		if (this.getNDim() < 3)
			throw new InfoNotFoundException("cannot get frame info for a " + this.getNDim() + "-dimensional image");

		final int timePointCount = this.getNFrames();
		if (frame < 0 || frame >= timePointCount)
			throw new InfoNotFoundException("invalid frame number: " + frame);

		return ((NIFTIHeader) this.header).getInfo(key,
												   "Time",
												   frame);
	} // end of getFrameInfo()

	/**
	 * Removes an image info key at the top level.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param key The key to remove.
	 */
	@Override
	public void removeInfo(final String key)
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			header.removeInfo(key);
		}
	} // end of removeInfo()

	/**
	 * Removes an image info key at the given dimension and index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param key   The key to remove.
	 * @param dim   The dimension from which to remove the value.
	 * @param index The index within the dimension.
	 */
	@Override
	public void removeInfo(final String key,
						   final int dim,
						   final int index)
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			header.removeInfo(key,
							  InfoExtendedData.dimToDimName(this.getNDim(),
															dim),
							  index);
		}
	} // end of removeInfo()

	/**
	 * Gets a copy of the InfoList containing image information. Only top-level information is retrieved.
	 * An empty list is returned if the image is not a NIFTI image.
	 *
	 * @return the InfoList if there is one, or an empty list.
	 */
	@Override
	public InfoList getInfoList()
	{
		// Non-NIFTI images get a new empty list, never null.
		if (this.header instanceof NIFTIHeader)
		{
			return ((NIFTIHeader) this.header).getInfoList();
		}
		return new InfoList();
	} // end of getInfoList()

	/**
	 * Sets the InfoList containing image information.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList the InfoList to put into the image info
	 * @throws IOException if image was opened read-only.
	 */
	@Override
	public void setInfoList(final InfoList infoList)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot set info list: image was opened read-only");
			this.setModified();
			header.setInfoList(infoList,
							   false);
		}
	} // end of setInfoList()

	/**
	 * Gets the InfoList (if one) from the given dimension and slice index for a multi-dimensional image.
	 *
	 * @param dim   The dimension in which to look for the InfoList.
	 * @param index The index within that dimension.
	 * @return the InfoList, if found, or an empty list.
	 */
	@Override
	public InfoList getInfoList(final int dim,
								final int index)
	{
		if (this.header instanceof NIFTIHeader)
		{
			return ((NIFTIHeader) this.header).getInfoList(InfoExtendedData.dimToDimName(this.getNDim(),
																						 dim),
														   index);
		}
		return new InfoList();
	} // end of getInfoList()

	/**
	 * Gets the InfoList (if one) from the given slice index.
	 *
	 * @param slice The slice from which to get the InfoList.
	 * @return an InfoList.
	 * @throws IndexOutOfBoundsException if the slice number is less than 0 or greater than the number of slices.
	 */
	@Override
	public InfoList getSliceInfoList(final int slice)
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			final int sliceCount = this.getTotalNSlices();
			if (slice < 0 || slice >= sliceCount)
				throw new IndexOutOfBoundsException("invalid slice number: " + slice);

			return header.getInfoList("Slice",
									  slice);
		}
		return new InfoList();
	} // end of getSliceInfoList()

	/**
	 * Gets the InfoList (if one) from the given frame index.
	 *
	 * @param frame The frame from which to get the InfoList.
	 * @return an InfoList.
	 * @throws IndexOutOfBoundsException if the frame number is less than 0 or greater than the number of frames.
	 */
	@Override
	public InfoList getFrameInfoList(final int frame)
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			final int frameCount = this.getNFrames();
			if (frame < 0 || frame >= frameCount)
				throw new IndexOutOfBoundsException("invalid frame number: " + frame);

			return header.getInfoList("Time",
									  frame);
		}
		return new InfoList();
	} // end of getFrameInfoList()

	/**
	 * Sets the InfoList containing image information in the given dimension.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList the InfoList to put into the image info
	 * @param dim      The dimension to put the InfoList in.
	 * @param index    The index within that dimension.
	 * @throws IOException               if there was an I/O write error, or image was opened in read-only mode.
	 */
	@Override
	public void setInfoList(final InfoList infoList,
							final int dim,
							final int index)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot set info list: image was opened read-only");
			this.setModified();
			header.setInfoList(infoList,
							   InfoExtendedData.dimToDimName(this.getNDim(),
															 dim),
							   index,
							   false);
		}
	} // end of setInfoList()

	/**
	 * Sets the InfoList containing image information for the given slice index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList The InfoList to put into the image info.
	 * @param slice    The index of the slice for which this is the InfoList.
	 * @throws IOException               if there was an I/O write error, or image was opened in read-only mode.
	 * @throws IndexOutOfBoundsException if the index is less than 0 or greater than the number of slices.
	 */
	@Override
	public void setSliceInfoList(final InfoList infoList,
								 final int slice)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot set info list: image was opened read-only");

			this.setModified();
			final int sliceCount = this.getTotalNSlices();
			if (slice < 0 || slice >= sliceCount)
				throw new IndexOutOfBoundsException("invalid slice number: " + slice);

			header.setInfoList(infoList,
							   "Slice",
							   slice,
							   false);
		}
	} // end of setSliceInfoList()

	/**
	 * Sets the InfoList containing image information for the given frame index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList The InfoList to put into the image info.
	 * @param frame    The index of the frame for which this is the InfoList.
	 * @throws IOException               if there was an I/O write error, or image was opened in read-only mode.
	 * @throws IndexOutOfBoundsException if <code>frame</code> is less than 0 or greater than the number of frames.
	 */
	@Override
	public void setFrameInfoList(final InfoList infoList,
								 final int frame)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot set info list: image was opened read-only");

			this.setModified();
			final int frameCount = this.getNFrames();
			if (frame < 0 || frame >= frameCount)
				throw new IndexOutOfBoundsException("invalid frame number: " + frame);

			header.setInfoList(infoList,
							   "Time",
							   frame,
							   false);
		}
	} // end of setFrameInfoList()

	/**
	 * Appends to the InfoList containing image information.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList the InfoList to append to the existing image info
	 * @throws IOException if image was opened read-only.
	 * @see #setInfoList(InfoList)
	 */
	@Override
	public void appendInfoList(final InfoList infoList)
			throws IOException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new IOException("cannot append info list: image was opened read-only");

			this.setModified();
			header.setInfoList(infoList,
							   true);
		}
	} // end of appendInfoList()

	/**
	 * Sets the InfoList containing image information in the given dimension.
	 * This will replace any existing image information at that dimension and index.
	 * Silently does nothing if the image is not a NIFTI image.
	 *
	 * @param infoList the InfoList to put into the image info.
	 * @param dim      The dimension to put the InfoList in.
	 * @param index    The index within that dimension.
	 * @throws InvalidImageException     if image was opened in read-only mode.
	 */
	@Override
	public void appendInfoList(final InfoList infoList,
							   final int dim,
							   final int index)
			throws InvalidImageException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new InvalidImageException("cannot append info list: image was opened read-only");

			this.setModified();
			header.setInfoList(infoList,
							   InfoExtendedData.dimToDimName(this.getNDim(),
															 dim),
							   index,
							   false);
		}
	} // end of appendInfoList()

	/**
	 * Sets extended data to be saved with the image.
	 *
	 * @param extendedData the extended data to add.
	 * @throws ANZException if image was opened in read-only mode, or it is not a NIFTI image.
	 */
	public void addExtendedData(final ExtendedData extendedData)
			throws ANZException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new ANZException("cannot add extended data: image was opened read-only");

			this.setModified();
			header.addExtendedData(extendedData);
		}
		else
			throw new ANZException("cannot add extended data to a non-NIFTI image");
	} // end of addExtendedData()

	/**
	 * Gets the extended data stored in a NIFTI image.
	 *
	 * @return a list of extended data items in the image, or <code>null</code> if the image is not a NIFTI image.
	 */
	public List<ExtendedData> getExtendedData()
	{
		if (this.header instanceof NIFTIHeader)
		{
			return ((NIFTIHeader) this.header).getExtendedData();
		}
		return null;
	} // end of getExtendedData()

	/**
	 * Removes extended data from a NIFTI image.
	 * This will silently do nothing if the image is not a NIFTI image.
	 *
	 * @param extendedData the extended data to remove.
	 * @throws ANZException if image was opened in read-only mode.
	 */
	public void removeExtendedData(final ExtendedData extendedData)
			throws ANZException
	{
		if (this.header instanceof NIFTIHeader)
		{
			final NIFTIHeader header = (NIFTIHeader) this.header;
			if (this.mode.equalsIgnoreCase("r"))
				throw new ANZException("cannot remove extended: image was opened read-only");
			this.setModified();
			header.removeExtendedData(extendedData);
		}
	} // end of removeExtendedData()

	/**
	 * Strips any recognised extension from the passed string.
	 *
	 * @param fileName The file name from which to strip the extension. Any one of the image header extensions or one of the compression extensions will be stripped.
	 * @return A string which should point to a file on a disk.
	 */
	public static String stripExtension(String fileName)
	{
		// strip the file extension
		fileName = ANZImage.stripExtension(fileName);

		// The match is made on the lower-cased copy, but the cut is made on the original, so the
		// case of the rest of the name is kept. Each cut removes the dot plus the extension: 4
		// characters for ".nii", 7 for ".nii.gz".
		final String fileNameLowercase = fileName.toLowerCase();
		// Testing ".nii" before ".nii.gz" gives the same result either way, because a name ending
		// ".nii.gz" does not end with ".nii".
		if (fileNameLowercase.endsWith(".nii"))
			fileName = fileName.substring(0, fileName.length() - 1 - EXTENSION.length());
		else if (fileNameLowercase.endsWith(".nii.gz"))
			fileName = fileName.substring(0, fileName.length() - 1 - COMPRESSED_EXTENSION.length());
		else if (fileNameLowercase.endsWith(".hdr.gz"))
			fileName = fileName.substring(0, fileName.length() - 1 - "hdr.gz".length());
		else if (fileNameLowercase.endsWith(".img.gz"))
			fileName = fileName.substring(0, fileName.length() - 1 - "img.gz".length());
		return fileName;
	} // end of stripExtension()

	/**
	 * Gets an HTML describing this NIFTI image, which may include image information keys and values.
	 *
	 * @param tag If non-negative use it as a tag to determine which image information to decipher.
	 * @return the HTML as a String.
	 */
	@Override
	public String getHTMLDescription(final int tag)
	{
		// The header's own description is used only when getSliceDim() is non-negative; otherwise
		// the superclass description is returned.
		if (this.header instanceof NIFTIHeader && this.getSliceDim() >= 0)
			return ((NIFTIHeader) this.header).toString(tag,
														true);

		return super.getHTMLDescription(tag);
	} // end of getHTMLDescription()

	/**
	 * Unit test for this class.
	 * Outputs "NIFTIImage: PASSED" if all tests pass.
	 */
	@SuppressWarnings("unused")
	public static void main(String[] args)
	{
		final int nCols = 64;
		final int nRows = 48;
		final int nSlices = 12;
		final int nDim4 = 1;
		final int nFrames = 6;
		float[] slicePixels = new float[nCols * nRows];

		System.out.println("Testing NIFTIImage");
		try
		{
			/* first, test opening the given files */
			for (String fileName : args)
			{
				System.out.print("Testing opening " + fileName + ": ");
				// Each argument is opened read-write and closed straight away, to check that it
				// can be opened.
				NIFTIImage image = new NIFTIImage(fileName,
												  "rw");
				System.out.println("opened OK.");
				image.close();
			}

			System.exit(0);

			/* create a new image */
			NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT,
											  Short.valueOf((short) nCols),
											  Short.valueOf((short) nRows),
											  Short.valueOf((short) nSlices),
											  Short.valueOf((short) nDim4),
											  Short.valueOf((short) nFrames));

			// set up the pixel sizes
			image.setPixelXSize((float) 1.0);
			image.setPixelYSize((float) 2.0);
			image.setPixelZSize((float) 5.0);

			// set up additional header information
			image.setRescaleUnits(RescaleUnits.US);
			image.setQForm(NIFTIXForm.ALIGNED_ANAT);
			image.setSForm(NIFTIXForm.TALAIRACH);
			image.setIntent(NIFTIIntent.CHI);
			image.setIntentParameters(1.0,
									  0.001,
									  -678.6278076171875);

			for (int t = 0; t < nFrames; t++)
			{
				final int offset = t;
				for (int s = 0; s < nSlices; s++)
				{
					// fill 2D slices
					for (int y = 0; y < nRows; y++)
					{
						for (int x = 0; x < nCols; x++)
						{
							slicePixels[y * nCols + x] = (float) Math.random() + s + offset;
						}
					}

					// put the slice into the image
					image.putSlice(slicePixels,
								   t * nSlices + s);
				}
			}

			String fileNameRoot = "../../../../../images/NIFTITensor";

			image.putInfo("Unit test performed",
						  (new java.util.Date()).toString());
			image.write(fileNameRoot);
			image.close();

			// now re-open it
			image = new NIFTIImage(fileNameRoot,
								   "r");

			/* test writing the header to a byte array and reading it back */
			try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();)
			{
				image.header.write(baos);
				try (final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());)
				{
					@SuppressWarnings("unused")
					final NIFTIHeader header = new NIFTIHeader(bais,
															   false);
				}
			}
			image.close();
		}
		catch (ANZException e)
		{
			System.err.println("NIFTIImage: FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			System.err.println("NIFTIImage: FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (java.io.IOException e)
		{
			System.err.println("NIFTIImage: FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.out.println("NIFTIImage: PASSED"); // only gets here if all tests pass
	} // end of main()

} // end of class NIFTIImage
