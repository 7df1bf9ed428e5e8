package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.io.ByteSwap;
import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Abstract class to represent the Analyze 7.5 or NIFTI-1 header.
 *
 */
@SuppressWarnings("unused")
public abstract class ANZHeader implements Cloneable
{
	/**
	 * The standard newline String for this operating system.
	 */
	final static String NEW_LINE = System.getProperty("line.separator");

	// public constants

	/** The standard extension for ANALYZE header files. */
	public static final String EXTENSION = "hdr";

	/** The standard uppercase extension for ANALYZE header files. */
	public static final String UPPERCASE_EXTENSION = EXTENSION.toUpperCase();

	/** The standard compressed extension for ANALYZE image .hdr.gz files. */
	public static final String COMPRESSED_EXTENSION = "hdr.gz";

	/** The standard compressed uppercase extension for ANALYZE image .hdr.gz files. */
	public static final String COMPRESSED_UPPERCASE_EXTENSION = UPPERCASE_EXTENSION + ".gz";

	// private constants/variables

	/** the size of an ANALYZE header. */
	static final int HDR_SIZE = 348;

	// The header fields.

	/** The size of the header structure (must be 348). offset=0 */
	int sizeOfHdr = HDR_SIZE;           // 4 bytes

	/** A byte string to identify the type of data. offset=4 */
	final static int DATATYPESTRING_LEN = 10;
	byte[] dataTypeString = new byte[DATATYPESTRING_LEN];   // 10 bytes

	/** Name of the database. offset=14 */
	final static int DBNAME_LEN = 18;
	byte[] dbName = new byte[DBNAME_LEN];   // 18 bytes

	/** Extents field. offset=32 */
	int extents = 16384;                    // 4 bytes

	/** Session error. */
	short sessionError = 0;                 // 2 bytes

	/** Regular field. */
	byte regular = 'r';                     //1 byte

	/**
	 * The mapping from spatial axes to the frequency encode, phase encode and slice directions. <br>
	 * &nbsp;&nbsp; In the header these are stored as bit fields in a single byte (dim_info): <br>
	 * &nbsp;&nbsp; ({@code dim_info & 0x03}) contains the frequency encode direction; <br>
	 * &nbsp;&nbsp; ({@code (dim_info >> 2) & 0x03}) contains the phase encode direction; <br>
	 * &nbsp;&nbsp; ({@code (dim_info >> 4) & 0x03}) contains the slice direction.
	 */
	byte freqDim = 1;
	byte phaseDim = 2;
	byte sliceDim = 3;

	// dim field

	/**
	 * The maximum number of dimension indices you can have
	 */
	public final static int MAXDIM = 7;

	/** Data array dimensions. offset=40 */
	long[] dim = new long[MAXDIM + 1];      // 16 bytes

	/** NIFTI-1 specific intent parameter */
	double intentP1 = 0.0D;

	/** NIFTI-1 specific intent parameter */
	double intentP2 = 0.0D;

	/** NIFTI-1 specific intent parameter */
	double intentP3 = 0.0D;

	/** NIFTI-1 specific intent code */
	NIFTIIntent intent = NIFTIIntent.NONE;         // 2 bytes

	/**
	 * Type of data in each element of the array (see the getDataType() method). offset=70
	 */
	ANZPixFormat dataType;

	/**
	 * Number of bits per pixel in the image. It must be consistent with the data type.
	 */
	short bitpix;

	/** number of start slice */
	long sliceStart;

	/**
	 * Grid spacings. <br>
	 * 1st dim: distance between pixels (unit: mm) <br>
	 * 2nd dim: distance between rows (unit: mm) <br>
	 * 3rd dim: distance between slices (unit: mm) <br>
	 * 4th dim: time between volumes (unit: seconds)
	 * <p>
	 * offset=108
	 */
	double[] pixdim = new double[MAXDIM + 1];

	/**
	 * Offset of start of image data from file start (in bytes).
	 */
	protected Long voxOffset = null;          // 4 bytes (normally a float in the Analyze 7.5 header)

	/**
	 * Data scaling: slope (may not be supported by all analysis software packages). A value of 0 read from the
	 * header is replaced by 1.
	 */
	double scaleSlope = 1.0D;          // 4 bytes

	/**
	 * Data scaling: offset (may not be supported by all analysis software packages)
	 */
	double scaleIntercept = 0.0D;      // 4 bytes

	/**
	 * Number of end slice.
	 */
	long sliceEnd = 0;

	/**
	 * The order in which slices were acquired.
	 */
	SliceOrder sliceOrder = SliceOrder.UNSET;

	/**
	 * Units of X, Y and Z (note: in mm) <p>
	 */
	XYZUnits xyzUnits = XYZUnits.MM;

	/**
	 * Units of t (note: in seconds) <p>
	 */
	TUnits tUnits = TUnits.SEC;

	/**
	 * Maximum display intensity.
	 */
	double calMax;                  // 4 bytes

	/**
	 * Minimum display intensity.
	 */
	double calMin;                  // 4 bytes

	/**
	 * Slice duration (in seconds).
	 */
	double sliceDuration = 0.0D;    // 4 bytes

	/**
	 * Time axis shift.
	 */
	double tOffset;                 // 4 bytes

	/**
	 * Maximum pixel value for the entire dataset.
	 *
	 */
	int glMax;                      // 4 bytes

	/**
	 * Minimum pixel value for the entire dataset.
	 *
	 */
	int glMin;                      // 4 bytes

	/**
	 * Free-text description of the image.
	 */
	protected final static int DESCRIPTION_LEN = 80;
	byte[] descrip = new byte[DESCRIPTION_LEN];     // 80 bytes

	/**
	 * A string containing names of auxilliary files associated with this image
	 */
	protected static final int AUXFILE_LEN = 24;
	byte[] auxFile = new byte[AUXFILE_LEN];         // 24 bytes

	// private variables

	/**
	 * A reference to the Analyze header file.
	 */
	RandomAccessFile raf = null;

	/**
	 * Flag to record whether the header is stored compressed, i.e. whether it has a name ending in .hdr.gz or .HDR.GZ.
	 */
	private final boolean compressed;

	/**
	 * Byte order of the header. Defaults to the byte order of the platform.
	 */
	ByteOrder byteOrder = ByteOrder.nativeOrder();

	/**
	 * Get an instance of an Analyze 7.5 or NIFTI-1 header.
	 *
	 * @param headerFilename the filename of the Analyze (.hdr) file.
	 * @return the Analyze 7.5 or NIFTI-1 header.
	 * @throws ANZException if the header could not be parsed correctly, i.e. perhaps the file is a corrupt Analyze or a
	 *                      NIFTI image file.
	 */
	static ANZHeader getInstance(final String headerFilename)
		throws ANZException
	{
		try
		{
			// NIFTI-1 is tried first; any IOException from it, including a header that parses but
			// is not NIFTI, falls through to the Analyze 7.5 reader, so the order of these two
			// attempts decides which class wins when both could read the file.
			return new NIFTIHeader(headerFilename);
		}
		catch (IOException ex)
		{
			try
			{
				return new Analyze75Header(headerFilename);
			}
			catch (IOException ex2)
			{
				// Only the Analyze 7.5 failure message is reported; the NIFTI exception is
				// discarded.
				throw new ANZException("could not open Analyze header: " + ex2.getMessage());
			}
		}
	}

	/**
	 * Constructs an Analyze header with default field values.
	 *
	 * @param compressed if the Analyze header is stored in a compressed file.
	 */
	protected ANZHeader(final boolean compressed)
	{
		this.compressed = compressed;
	}

	/**
	 * Constructs and initialises an ANZHeader for up to {@link #MAXDIM}-dimensional Analyze image data.
	 *
	 * @param imageType  the type of Analyze image.
	 * @param imgDims    the image dimensions.
	 * @param compressed if the Analyze header is stored in a compressed file. Only used for InputStreams.
	 */
	ANZHeader(ANZPixFormat imageType,
			  final boolean compressed,
			  final Short... imgDims)
	{
		this.dataType = imageType;
		// bitpix is derived from the data type so that a header built this way passes the
		// bits-per-pixel check when it is read back from a file.
		this.dataTypeString = imageType.getDataTypeByteArray();
		this.bitpix = (short) imageType.getPixelDataType().getBitsPerPixel();

		// set up the dimension indices
		this.setDims(imgDims);

		this.compressed = compressed;
	}

	/**
	 * Constructs and initialises an ANZHeader for up to {@link #MAXDIM}-dimensional Analyze image data.
	 *
	 * @param imageType  the type of Analyze image.
	 * @param imgDims    the image dimensions.
	 * @param compressed if the Analyze header is stored in a compressed file. Only used for InputStreams.
	 */
	protected ANZHeader(final ANZPixFormat imageType,
						final boolean compressed,
						final Long... imgDims)
	{
		this.dataType = imageType;
		this.dataTypeString = imageType.getDataTypeByteArray();
		this.bitpix = (short) imageType.getPixelDataType().getBitsPerPixel();

		// set up the dimension indices
		this.setDims(imgDims);

		this.compressed = compressed;
	}

	/**
	 * Gets the header file associated with a given header/image file name.
	 * <p>
	 * Find the header file that has a root name of the argument. For instance, if {@code /somedir/foo.img} or
	 * {@code
	 * /somedir/foo.hdr} were passed as an argument, it will return
	 * {@code /somedir/foo.hdr}.
	 * It will first try to find a file with a suffix
	 * .hdr, and if that fails, a file with the suffix .HDR.
	 *
	 * @param headerImagefilename the header filename.
	 * @return a File object for the header file.
	 * @throws ANZException if the header file could not be found.
	 */
	static File toHeaderFile(final String headerImagefilename)
		throws ANZException
	{
		try
		{
			// The lowercase .hdr name is tried before .HDR, so when both exist the lowercase file
			// is always returned.
			final String rootName = ANZImage.stripExtension(headerImagefilename);
			final String headerFilename = rootName + "." + EXTENSION;
			try
			{
				final File headerFile = new File(headerFilename);
				if (!headerFile.exists())
					throw new FileNotFoundException(headerFilename + " not found");
				return headerFile;  // we got it
			}
			catch (IOException someException)
			{  // couldn't find the .hdr file
			}

			// we couldn't find the headerFilename
			// try an uppercase .HDR extension
			final String headerFilenameUppercase = rootName + "." + UPPERCASE_EXTENSION;
			try
			{
				final File headerFileUppercase = new File(headerFilenameUppercase);
				if (!headerFileUppercase.exists())
					throw new FileNotFoundException(headerFilenameUppercase + " not found");
				return headerFileUppercase;
			}
			catch (IOException uppercaseException)
			{  // couldn't find header
				// file
				throw new ANZException("couldn't open Analyze header: " + uppercaseException.getMessage());
			}
		}
		catch (ANZException someException)
		{
			// ANZException is rethrown unchanged.
			throw someException;
		}
	}

	/**
	 * Constructor from an InputStream (normally a data input file with a .hdr extension). The byte order is worked
	 * out from the dimensionality field.
	 *
	 * @throws ANZException if there is a problem reading the Analyze header, e.g. corrupt data.
	 */
	ANZHeader(final InputStream headerInStream,
			  final boolean compressed)
		throws ANZException
	{
		try
		{
			// read the header in the native byte order, to start with
			this.byteOrder = ByteOrder.nativeOrder();

			// header_key substructure

			// size_of_hdr (offset=0); read but not stored
			final int headerSize = Input.Integer(headerInStream, this.byteOrder);

			// data_type (offset=4)
			for (int i = 0; i < DATATYPESTRING_LEN; i++)
			{
				// read() returns -1 at end of stream. That becomes an IOException, which is
				// reported as an ANZException below.
				final int c = headerInStream.read();
				if (c == -1)
					throw new IOException("end of data reading data-type string");
				this.dataTypeString[i] = (byte) (c & 0xff);
			}

			// db_name (offset=14)
			for (int i = 0; i < DBNAME_LEN; i++)
			{
				final int c = headerInStream.read();
				if (c == -1)
					throw new IOException("end of file reading db name");
				this.dbName[i] = (byte) (c & 0xff);
			}

			// extents (offset=32)
			this.extents = Input.Integer(headerInStream, this.byteOrder);

			// session error
			this.sessionError = Input.Short(headerInStream, this.byteOrder);

			// regular
			this.regular = (byte) headerInStream.read();

			// freqDim info
			final byte dimInfo = (byte) headerInStream.read();
			// dim_info packs three 2-bit fields. For example, 0x39 (binary 0011 1001) gives
			// freq=1, phase=2, slice=3, which are also the defaults.
			this.freqDim = (byte) (dimInfo & 0x3);
			this.phaseDim = (byte) ((dimInfo >> 2) & 0x3);
			this.sliceDim = (byte) ((dimInfo >> 4) & 0x3);

			// dim (offset=40)
			this.dim[0] = Input.Short(headerInStream, this.byteOrder);  // get dimensionality

			// The dimensionality must be 1 to 7, so a value outside that range is taken as a sign
			// that the header was written in the other byte order. For example, a big-endian
			// header with dim[0]=3 read as little-endian gives 0x0300 = 768, which swaps back to
			// 3.
			if ((dim[0] < 1) || (dim[0] > MAXDIM))  // either the file is broken,
			{                                       // or the byte order is wrong
				// Only two byte orders exist, so the test flips to whichever one was not used for
				// the first read.
				if (this.byteOrder == ByteOrder.LITTLE_ENDIAN)
					this.byteOrder = ByteOrder.BIG_ENDIAN;  // try big endian
				else
					this.byteOrder = ByteOrder.LITTLE_ENDIAN;  // try little endian
				// switch previously done integers
				ByteSwap.Integer(headerSize);
				// Multi-byte fields read before dim[0] were decoded in the wrong order and must be
				// swapped to match; the byte-string fields need no change.
				this.extents = ByteSwap.Integer(this.extents);
				this.sessionError = ByteSwap.Short(this.sessionError);

				// dim[0] was read as a 16-bit value, so it is narrowed back to short before
				// swapping; swapping the long would move the bytes to the wrong end.
				final short dimensionality = ByteSwap.Short((short) this.dim[0]);
				this.dim[0] = dimensionality;  // re-read dim[0]
			}

			// now the other dimension indices
			for (int i = 1; i <= MAXDIM; i++)
			{
				// These and every later multi-byte field are read in the byte order settled above,
				// so the swap decision must come before this loop.
				this.dim[i] = Input.Short(headerInStream, this.byteOrder);
			}

			// intent parameters (NIFTI-1)
			this.intentP1 = Input.Float(headerInStream, this.byteOrder);
			this.intentP2 = Input.Float(headerInStream, this.byteOrder);
			this.intentP3 = Input.Float(headerInStream, this.byteOrder);
			this.intent = NIFTIIntent.getInstance(headerInStream, this.byteOrder, true);

			// data type
			this.dataType = ANZPixFormat.getInstance(headerInStream, this.byteOrder);

			// number of bits/pixel
			this.bitpix = Input.Short(headerInStream, this.byteOrder);

			// slice_start
			this.sliceStart = Input.Short(headerInStream, this.byteOrder);

			// pixel dims
			for (int i = 0; i <= MAXDIM; i++)
			{
				this.pixdim[i] = Input.Float(headerInStream, this.byteOrder);
			}

			// voxel offset (may be wrong if it's an Analyze 7.5 file, but we'll use it anyway if we have to
			// to work out the size of the image).
			this.voxOffset = (long) Input.Float(headerInStream, this.byteOrder);

			// scale factor
			this.scaleSlope = Input.Float(headerInStream, this.byteOrder);
			// A zero slope is treated as "no scaling", because applying it literally would map
			// every pixel to zero.
			if (this.scaleSlope == 0.0)  // no scaling required
			{
				this.scaleSlope = 1.0;
			}

			// scale intercept
			this.scaleIntercept = Input.Float(headerInStream, this.byteOrder);

			// slice end
			this.sliceEnd = Input.Short(headerInStream, this.byteOrder);

			// slice order
			this.sliceOrder = SliceOrder.getInstance(headerInStream);

			// xyt units
			final byte xyzUnitsByte = (byte) headerInStream.read();
			// Spatial and time units share one byte. Each getInstance picks out its own bits, and
			// write() rebuilds the byte by OR-ing both back together.
			this.xyzUnits = XYZUnits.getInstance(xyzUnitsByte);
			this.tUnits = TUnits.getInstance(xyzUnitsByte);

			// calMax
			this.calMax = Input.Float(headerInStream, this.byteOrder);

			// calMin
			this.calMin = Input.Float(headerInStream, this.byteOrder);

			// slice duration
			this.sliceDuration = Input.Float(headerInStream, this.byteOrder);

			// time axis shift
			this.tOffset = Input.Float(headerInStream, this.byteOrder);

			// glmax
			this.glMax = Input.Integer(headerInStream, this.byteOrder);

			//glmin
			this.glMin = Input.Integer(headerInStream, this.byteOrder);

			// descrip
			for (int i = 0; i < DESCRIPTION_LEN; i++)
			{
				final int c = headerInStream.read();
				if (c == -1)
					throw new IOException("end of file reading descrip");
				this.descrip[i] = (byte) (c & 0xff);
			}

			// auxfile
			for (int i = 0; i < AUXFILE_LEN; i++)
			{
				final int c = headerInStream.read();
				if (c == -1)
					throw new IOException("end of file reading aux file name");
				this.auxFile[i] = (byte) (c & 0xff);
			}

			// leave stream open for reading data associated with this header
			this.compressed = compressed;
		}
		catch (IOException ex)
		{
			throw new ANZException("I/O error reading Analyze Header: " + ex.getMessage());
		}
	}

	/**
	 * Constructor from a RandomAccessFile (normally a file with a .hdr extension). The byte order is worked out
	 * from the dimensionality field.
	 *
	 * @throws ANZException if there is a problem reading the Analyze header, e.g. corrupt data.
	 */
	ANZHeader(final RandomAccessFile headerIn)
		throws ANZException
	{
		try
		{
			//reposition to the start of the header file
			headerIn.seek(0);

			// read the header in the native byte order, to start with
			this.byteOrder = ByteOrder.nativeOrder();

			// header_key substructure

			// size_of_hdr (offset=0); read but not stored
			final int headerSize = Input.Integer(headerIn, this.byteOrder);

			// data_type (offset=4)
			for (int i = 0; i < DATATYPESTRING_LEN; i++)
			{
				final int c = headerIn.read();
				if (c == -1)
					throw new IOException("end of file reading data type string");
				this.dataTypeString[i] = (byte) (c & 0xff);
			}

			// db_name (offset=14)
			for (int i = 0; i < DBNAME_LEN; i++)
			{
				final int c = headerIn.read();
				if (c == -1)
					throw new IOException("end of file reading db name");
				this.dbName[i] = (byte) (c & 0xff);
			}

			// extents (offset=32)
			this.extents = Input.Integer(headerIn, this.byteOrder);

			// session error
			this.sessionError = Input.Short(headerIn, this.byteOrder);

			// regular
			this.regular = (byte) headerIn.read();

			// freqDim info
			final byte dimInfo = (byte) headerIn.read();
			this.freqDim = (byte) (dimInfo & 0x3);
			this.phaseDim = (byte) ((dimInfo >> 2) & 0x3);
			this.sliceDim = (byte) ((dimInfo >> 4) & 0x3);

			// dim (offset=40)
			this.dim[0] = Input.Short(headerIn, this.byteOrder);  // get dimensionality

			if ((this.dim[0] < 1) || (this.dim[0] > MAXDIM))  // either the file is broken,
			{                                       // or the byte order is wrong
				if (this.byteOrder == ByteOrder.LITTLE_ENDIAN)
					this.byteOrder = ByteOrder.BIG_ENDIAN;  // try big endian
				else
					this.byteOrder = ByteOrder.LITTLE_ENDIAN;  // try little endian
				// switch previously done integers
				ByteSwap.Integer(headerSize);
				this.extents = ByteSwap.Integer(this.extents);
				this.sessionError = ByteSwap.Short(this.sessionError);

				final short dimensionality = ByteSwap.Short((short) this.dim[0]);
				this.dim[0] = dimensionality;  // re-read dim[0]
			}

			// now the other dimension indices
			for (int i = 1; i <= MAXDIM; i++)
			{
				this.dim[i] = Input.Short(headerIn, this.byteOrder);
			}

			// intent parameters (NIFTI-1)
			this.intentP1 = Input.Float(headerIn, this.byteOrder);
			this.intentP2 = Input.Float(headerIn, this.byteOrder);
			this.intentP3 = Input.Float(headerIn, this.byteOrder);
			this.intent = NIFTIIntent.getInstance(headerIn, this.byteOrder, true);

			// data type
			this.dataType = ANZPixFormat.getInstance(headerIn, this.byteOrder);

			// number of bits/pixel
			this.bitpix = Input.Short(headerIn, this.byteOrder);

			// Only the RandomAccessFile path rejects a header whose bits per pixel disagree with
			// its data type.
			if (this.dataType.getPixelDataType().getBitsPerPixel() != this.bitpix)
				throw new IOException("mismatch between data type (" + this.dataType + ") + " +
										  "and number of bits/pixel (" + this.bitpix + ") in header");

			// slice_start
			this.sliceStart = Input.Short(headerIn, this.byteOrder);

			// pixel dims
			for (int i = 0; i <= MAXDIM; i++)
			{
				this.pixdim[i] = Input.Float(headerIn, this.byteOrder);
			}

			// voxel offset (may be wrong if it's an Analyze 7.5 file, but we'll use it anyway if we have to
			// to work out the size of the image).
			this.voxOffset = (long) Input.Float(headerIn, this.byteOrder);

			// scale factor
			this.scaleSlope = Input.Float(headerIn, this.byteOrder);
			if (this.scaleSlope == 0.0D)  // no scaling required
			{
				this.scaleSlope = 1.0D;
			}

			// scale intercept
			this.scaleIntercept = Input.Float(headerIn, this.byteOrder);

			// slice end
			this.sliceEnd = Input.Short(headerIn, this.byteOrder);

			// slice order
			this.sliceOrder = SliceOrder.getInstance(headerIn);

			// xyt units
			final byte xyzUnitsByte = (byte) headerIn.read();
			this.xyzUnits = XYZUnits.getInstance(xyzUnitsByte);
			this.tUnits = TUnits.getInstance(xyzUnitsByte);

			// calMax
			this.calMax = Input.Float(headerIn, this.byteOrder);

			// calMin
			this.calMin = Input.Float(headerIn, this.byteOrder);

			// slice duration
			this.sliceDuration = Input.Float(headerIn, this.byteOrder);

			// time axis shift
			this.tOffset = Input.Float(headerIn, this.byteOrder);

			// glmax
			this.glMax = Input.Integer(headerIn, this.byteOrder);

			//glmin
			this.glMin = Input.Integer(headerIn, this.byteOrder);

			// descrip
			for (int i = 0; i < DESCRIPTION_LEN; i++)
			{
				final int c = headerIn.read();
				if (c == -1)
					throw new IOException("end of file reading descrip");
				this.descrip[i] = (byte) (c & 0xff);
			}

			// auxfile
			for (int i = 0; i < AUXFILE_LEN; i++)
			{
				final int c = headerIn.read();
				if (c == -1)
					throw new IOException("end of file reading aux file name");
				this.auxFile[i] = (byte) (c & 0xff);
			}

			// leave file open for reading data associated with this header
			this.compressed = false;
		}
		catch (IOException ex)
		{
			// The file is closed on failure so the handle is not held open. Any error from closing
			// is ignored, so the original read error is the one reported.
			try
			{ // attempt to close file in case it's left hanging about
				headerIn.close();
			}
			catch (IOException e1)
			{
				;
			}
			// Callers see ANZException only; the IOException's message is kept but its type is
			// not.
			throw new ANZException("I/O error reading Analyze Header: " + ex.getMessage());
		}
	}

	/**
	 * The copy constructor from other header. Byte order is set to native order.
	 */
	ANZHeader(final ANZHeader other,
			  final boolean compressed)
	{
		// The copy takes every header field but not raf. byteOrder keeps its native-order field
		// default, and voxOffset is left for the next write to evaluate.
		this.sizeOfHdr = other.sizeOfHdr;
		for (int i = 0; i < this.dataTypeString.length; i++)
			this.dataTypeString[i] = other.dataTypeString[i];
		for (int i = 0; i < this.dbName.length; i++)
			this.dbName[i] = other.dbName[i];
		this.extents = other.extents;
		this.sessionError = other.sessionError;
		this.regular = other.regular;
		this.freqDim = other.freqDim;
		this.phaseDim = other.phaseDim;
		this.sliceDim = other.sliceDim;
		// now the dimension indices
		for (int i = 0; i <= MAXDIM; i++)
		{
			this.dim[i] = other.dim[i];
		}
		// intent parameters (NIFTI-1)
		this.intentP1 = other.intentP1;
		this.intentP2 = other.intentP2;
		this.intentP3 = other.intentP3;
		this.intent = other.intent;
		// data type
		this.dataType = other.dataType;
		this.bitpix = other.bitpix;
		this.sliceStart = other.sliceStart;
		// pixel dims
		for (int i = 0; i <= MAXDIM; i++)
		{
			this.pixdim[i] = other.pixdim[i];
		}
		// voxel offset is evaluated when the header is written
		this.voxOffset = null;
		// scale factor
		this.scaleSlope = other.scaleSlope;
		// scale intercept
		this.scaleIntercept = other.scaleIntercept;
		// slice end
		this.sliceEnd = other.sliceEnd;
		// slice order
		this.sliceOrder = other.sliceOrder;
		// xyt units
		this.xyzUnits = other.xyzUnits;
		this.tUnits = other.tUnits;
		// calMax
		this.calMax = other.calMax;
		// calMin
		this.calMin = other.calMin;
		// slice duration
		this.sliceDuration = other.sliceDuration;
		// time axis shift
		this.tOffset = other.tOffset;
		// glmax
		this.glMax = other.glMax;
		//glmin
		this.glMin = other.glMin;
		// descrip
		for (int i = 0; i < this.descrip.length; i++)
			this.descrip[i] = other.descrip[i];
		// auxfile
		for (int i = 0; i < this.auxFile.length; i++)
			this.auxFile[i] = other.auxFile[i];
		this.compressed = compressed;
	}

	/**
	 * Is the the last file used for this header data compressed?
	 *
	 * @return <code>true</code> if the the last file used for this header data was compressed, i.e. it had a name
	 * ending with .hdr.gz or .HDR.GZ.
	 */
	boolean isCompressed()
	{
		return this.compressed;
	}

	/**
	 * Gets the voxel offset.
	 *
	 * @return the value of the vox_offset field.
	 */
	abstract int getVoxOffset();

	/**
	 * Creates and returns a clone (copy) of this object. Voxel offset is set to null, so it will have to be evaluated
	 * when this header is written to disk.
	 *
	 * @return a clone of this object.
	 */
	@Override
	public ANZHeader clone()
	{
		try
		{
			// super.clone() shares array references, so each array is cloned below to stop edits
			// to the clone from changing this header.
			final ANZHeader myClone = (ANZHeader) super.clone();  // shallow copy

			// make sure references to dynamic objects refer only to this object
			myClone.raf = null;
			myClone.voxOffset = null;
			myClone.dataTypeString = this.dataTypeString.clone();
			myClone.dbName = this.dbName.clone();
			myClone.dim = this.dim.clone();
			myClone.pixdim = this.pixdim.clone();
			myClone.descrip = this.descrip.clone();
			myClone.auxFile = this.auxFile.clone();

			return myClone;
		}
		catch (CloneNotSupportedException someException)
		{  // this should never happen
			throw new InternalError(someException.getMessage());
		}
	}

	/**
	 * Writes the header file with the specified filename as an Analyze 7.5 or NIFTI-1 header.
	 *
	 * @param headerFilename the filename of the header to write.
	 * @throws IOException if there is a problem writing the header, for instance the filename is incorrect, or write
	 *                     permission has not been set.
	 */
	abstract String write(final String headerFilename)
		throws IOException;

	/**
	 * Writes the header file to the specified OutputStream as an Analyze 7.5 or NIFTI-1 header.
	 *
	 * @throws IOException if there is a problem writing the header, for instance the filename is incorrect, or write
	 *                     permission has not been set.
	 */
	void write(final OutputStream headerOut)
		throws IOException
	{
		// size_of_hdr (offset=0)
		Output.Integer(this.sizeOfHdr, headerOut, this.byteOrder);

		// data_type (offset=4)
		headerOut.write(this.dataTypeString, 0, this.dataTypeString.length);

		// db_name (offset=14)
		headerOut.write(this.dbName, 0, this.dbName.length);

		// extents (offset=32)
		Output.Integer(this.extents, headerOut, this.byteOrder);

		// session error
		Output.Short(this.sessionError, headerOut, this.byteOrder);

		// regular
		headerOut.write(this.regular);

		// freqDim info
		final byte dimInfo = (byte) (this.freqDim | (this.phaseDim << 2) | (this.sliceDim << 4));

		headerOut.write(dimInfo);

		// dim (offset=40)
		for (int i = 0; i <= MAXDIM; i++)  // now the dimension indices
		{
			// Each dimension is stored as a signed 16-bit value, so only sizes up to 32767 are
			// written unchanged.
			Output.Short((short) this.dim[i], headerOut, this.byteOrder);
		}

		// intent parameters (NIFTI-1)
		Output.Float((float) this.intentP1, headerOut, this.byteOrder);
		Output.Float((float) this.intentP2, headerOut, this.byteOrder);
		Output.Float((float) this.intentP3, headerOut, this.byteOrder);
		this.intent.write(headerOut, this.byteOrder, true);

		// data type
		this.dataType.write(headerOut, this.byteOrder);

		// number of bits/pixel
		Output.Short(this.bitpix, headerOut, this.byteOrder);

		// slice_start
		Output.Short((short) this.sliceStart, headerOut, this.byteOrder);

		// pixel dims
		for (int i = 0; i <= MAXDIM; i++)
		{
			Output.Float((float) this.pixdim[i], headerOut, this.byteOrder);
		}

		// voxel offset in the middle of the header
		this.voxOffset = null;  // leave the next method to evaluate this
		final int voxelOffset = this.getVoxOffset();
		// vox_offset is written as a float, matching the reading constructors, which read it as a
		// float.
		Output.Float(voxelOffset, headerOut, this.byteOrder);

		// data scaling value (slope)
		Output.Float((float) this.scaleSlope, headerOut, this.byteOrder);

		// data scaling value (offset)
		Output.Float((float) this.scaleIntercept, headerOut, this.byteOrder);

		// slice end
		Output.Short((short) this.sliceEnd, headerOut, this.byteOrder);

		// slice order
		this.sliceOrder.write(headerOut, true, this.byteOrder);

		// xyz units
		headerOut.write((byte) (this.xyzUnits.getBits() | this.tUnits.getBits()));

		// calMax
		Output.Float((float) this.calMax, headerOut, this.byteOrder);

		// calMin
		Output.Float((float) this.calMin, headerOut, this.byteOrder);

		// slice duration
		Output.Float((float) this.sliceDuration, headerOut, this.byteOrder);

		// time axis shift
		Output.Float((float) this.tOffset, headerOut, this.byteOrder);

		// max pixel value
		Output.Integer(this.glMax, headerOut, this.byteOrder);

		// min pixel value
		Output.Integer(this.glMin, headerOut, this.byteOrder);

		// description
		headerOut.write(this.descrip, 0, this.descrip.length);

		// auxiliary filename
		headerOut.write(this.auxFile, 0, this.auxFile.length);
	}

	/**
	 * Writes the whole header information to a RandomAccessFile in the header's byte order.
	 *
	 * @param headerOut the RandomAccessFile to write to.
	 * @throws IOException if there is a problem writing the header, for instance the filename is incorrect or write
	 *                     permission has not been set.
	 */
	void write(final RandomAccessFile headerOut)
		throws IOException
	{
		// Seeking to 0 means the header always overwrites the start of the file, whatever the file
		// pointer was left at.
		headerOut.seek(0); // make sure you're writing at the start of the file

		// size_of_hdr (offset=0)
		Output.Integer(this.sizeOfHdr, headerOut, this.byteOrder);

		// data_type (offset=4)
		headerOut.write(this.dataTypeString, 0, this.dataTypeString.length);

		// db_name (offset=14)
		headerOut.write(this.dbName, 0, this.dbName.length);

		// extents (offset=32)
		Output.Integer(this.extents, headerOut, this.byteOrder);

		// session error
		Output.Short(this.sessionError, headerOut, this.byteOrder);

		// regular
		headerOut.write(this.regular);

		// freqDim info
		final byte dimInfo = (byte) (this.freqDim | (this.phaseDim << 2) | (this.sliceDim << 4));

		headerOut.write(dimInfo);

		// dim (offset=40)
		for (int i = 0; i <= MAXDIM; i++)  // now the dimension indices
		{
			Output.Short((short) this.dim[i], headerOut, this.byteOrder);
		}

		// intent parameters (NIFTI-1)
		Output.Float((float) this.intentP1, headerOut, this.byteOrder);
		Output.Float((float) this.intentP2, headerOut, this.byteOrder);
		Output.Float((float) this.intentP3, headerOut, this.byteOrder);
		this.intent.write(headerOut, this.byteOrder, true);

		// data type
		this.dataType.write(headerOut, this.byteOrder);

		// number of bits per pixel
		Output.Short(this.bitpix, headerOut, this.byteOrder);

		// slice_start
		Output.Short((short) this.sliceStart, headerOut, this.byteOrder);

		// pixel dims
		for (int i = 0; i <= MAXDIM; i++)
		{
			Output.Float((float) this.pixdim[i], headerOut, this.byteOrder);
		}

		// voxel offset in the middle of the header
		this.voxOffset = null;  // leave the next method to evaluate this
		final int voxelOffset = this.getVoxOffset();
		Output.Float(voxelOffset, headerOut, this.byteOrder);

		// data scaling value (slope)
		Output.Float((float) this.scaleSlope, headerOut, this.byteOrder);

		// data scaling value (offset)
		Output.Float((float) this.scaleIntercept, headerOut, this.byteOrder);

		// slice end
		Output.Short((short) this.sliceEnd, headerOut, this.byteOrder);

		// slice order
		this.sliceOrder.write(headerOut, true, this.byteOrder);

		// xyz units
		headerOut.write((byte) (this.xyzUnits.getBits() | this.tUnits.getBits()));

		// calMax
		Output.Float((float) this.calMax, headerOut, this.byteOrder);

		// calMin
		Output.Float((float) this.calMin, headerOut, this.byteOrder);

		// slice duration
		Output.Float((float) this.sliceDuration, headerOut, this.byteOrder);

		// time axis shift
		Output.Float((float) this.tOffset, headerOut, this.byteOrder);

		// max pixel value
		Output.Integer(this.glMax, headerOut, this.byteOrder);

		// min pixel value
		Output.Integer(this.glMin, headerOut, this.byteOrder);

		// description
		headerOut.write(this.descrip, 0, this.descrip.length);

		// auxiliary filename
		headerOut.write(this.auxFile, 0, this.auxFile.length);
	}

	/**
	 * Close the reader or writer associated with the header.
	 */
	abstract void close();

	/**
	 * Gets the underlying data type of this ANZHeader.
	 *
	 * @return the underlying data type of this ANZHeader.
	 */
	ANZPixFormat getDataType()
	{
		return this.dataType;
	}

	/**
	 * Gets the number of pixel values represented by the header.
	 * The value is the total number of pixels in the image, i.e. the product
	 * of the number of columns, rows, slices and frames.
	 *
	 * @return the number of distinct pixel values represented by the header.
	 */
	int getNPixels()
	{
		// Only the first dim[0] sizes are passed on, so unused trailing dimensions never enter the
		// count. A negative dim[0] makes this array creation throw NegativeArraySizeException.
		int[] sizes = new int[(int) this.dim[0]];
		for (int i = 0; i < this.dim[0]; i++)
			sizes[i] = (int) this.dim[i + 1];

		return ImageUtils.getNPixels((int) this.dim[0], sizes);
	} // getNPixels

	///////////////////////////// Methods to read image dimensions

	/**
	 * Gets the number of columns in the image.
	 *
	 * @return the number of columns in the image.
	 */
	int getNCols()
	{
		// Each getter returns 1 for a dimension beyond dim[0], so the results can always be
		// multiplied together.
		if (this.dim[0] < 1)
			return 1;
		else
			return (int) this.dim[1];
	}

	/**
	 * Sets the number of columns in the image.
	 *
	 * @param nCols the number of columns in the image.
	 */
	public void setNCols(short nCols)
	{
		// The setters change only the size entry; dim[0] is left as it is, so setting a size
		// beyond the current dimensionality has no effect on the getters.
		this.dim[1] = nCols;
	}

	/**
	 * Gets the number of rows in the image. Returns 1 if the image has 1 dimension only.
	 *
	 * @return the number of rows in the image.
	 */
	int getNRows()
	{
		if (this.dim[0] < 2)
			return 1;
		else
			return (int) this.dim[2];
	}

	/**
	 * Sets the number of rows in the image.
	 *
	 * @param nRows the number of rows in the image.
	 */
	public void setNRows(short nRows)
	{
		this.dim[2] = nRows;
	}

	/**
	 * Gets the number of slices in the image.
	 * Returns 1 if the image has less than 3 dimensions.
	 * <p>
	 * To get the total number of slices, frames etc., use the getTotalNSlices() method.
	 *
	 * @return the number of slices in the image.
	 */
	int getNSlices()
	{
		if (this.dim[0] < 3)
			return 1;
		else
			return (int) this.dim[3];
	}

	/**
	 * Sets the number of slices in the image.
	 *
	 * @param nSlices the number of slices in the image.
	 */
	public void setNSlices(short nSlices)
	{
		this.dim[3] = nSlices;
	}

	/**
	 * Gets the number of frames in the image. Returns 1 if the image has less than 4 dimensions.
	 *
	 * @return the number of frames in the image.
	 */
	int getNFrames()
	{
		if (this.dim[0] < 4)
			return 1;
		else
			return (int) this.dim[4];
	}

	/**
	 * Sets the number of frames in the image.
	 *
	 * @param nFrames the number of frames in the image.
	 */
	public void setNFrames(short nFrames)
	{
		this.dim[4] = nFrames;
	}

	/**
	 * Sets the dimensionality and the corresponding indices for the image.
	 *
	 * @param shortSizes the size of each dimension.
	 */
	public void setDims(Short... shortSizes)
	{
		// A null element fails on unboxing with NullPointerException.
		Long[] longSizes = new Long[shortSizes.length];
		for (int i = 0; i < longSizes.length; i++)
			longSizes[i] = shortSizes[i].longValue();

		setDims(longSizes);
	}

	/**
	 * Sets the dimensionality and the corresponding indices for the image.
	 * An invalid dimensionality or size is reported by throwing an {@link ANZException} undeclared.
	 *
	 * @param imgDims the size of each dimension.
	 */
	public void setDims(Long... imgDims)
	{
		try
		{
			// check the dimensionality
			if ((imgDims.length < 1) || (imgDims.length > MAXDIM))
				throw new ANZException("invalid dimensionality (" + imgDims.length + ") for Analyze image");

			// set the dimension indices
			this.dim[0] = (short) imgDims.length;

			if (this.dim[0] > this.dim.length)
				throw new ANZException("invalid dimensionality: " + imgDims.length);

			int i = 1;
			for (long imgDim : imgDims)
			{
				// Zero and negative sizes are rejected. A size of 0 would make the pixel count,
				// and every product built from it, zero.
				if (imgDim <= 0)
					throw new ANZException("invalid number of samples (" + imgDim + ") for dimension " + i +
										   " of an Analyze image");
				this.dim[i++] = imgDim;
			}

			// Unused trailing dimensions are set to 1. For example, setDims(64L, 64L, 20L) leaves
			// dim = {3, 64, 64, 20, 1, 1, 1, 1}.
			while (i < this.dim.length)
				this.dim[i++] = 1;  // 0-length dimensions cause problems
		}
		catch (Throwable t)
		{
			// Any failure, including ANZException, is rethrown as it is, even though this method
			// declares no checked exception.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Gets the total number of slices, i.e. the product of the number of slices, frames etc. The result is at least 1.
	 * Note that if the image has less than 3 dimensions, this method returns 1.
	 *
	 * @return the total number of slices, i,e. the product of the number of slices, frames etc.
	 */
	int getTotalNSlices()
	{
		if (this.dim[0] < 3)
			return 1;
		else
		{
			int nMultiSlices = 1;
			// This multiplies dim[3] up to dim[dim[0]]. For example, 64x64x20x10 gives 20 x 10 =
			// 200.
			for (int i = 3; i <= this.dim[0]; i++)
				nMultiSlices *= this.dim[i];
			return nMultiSlices;
		}
	} // getTotalNSlices


	/**
	 * Gets the pixel x-size (mm) from an Analyze header.
	 *
	 * @return the pixel x-size (mm).
	 * @throws ParameterNotSetException if the x-size of the pixels is not set in the Analyze header.
	 */
	float getPixelXSize()
		throws ParameterNotSetException
	{
		if (this.dim[0] > 0)
		{
			// A zero pixel size is treated as unset, not as a valid size.
			if (this.pixdim[1] != 0.0D)
				return (float) this.pixdim[1];
			else
				throw new ParameterNotSetException("invalid pixel width: " + this.pixdim[1]);
		}
		else
			throw new ParameterNotSetException("image is 0-dimensional!");
	}


	/**
	 * Sets the pixel x-size (mm) in an Analyze header. After this call, getPixelXSize() will return the value set.
	 *
	 * @param xSize the pixel x-size (mm), must be positive.
	 * @throws IllegalArgumentException if the pixel size is not positive, or the image is 0-dimensional.
	 */
	void setPixelXSize(final float xSize)
	{
		// Width and height must be strictly positive, whereas slice thickness and frame time also
		// accept zero.
		if (xSize <= 0.0D)
			throw new IllegalArgumentException("illegal pixel width: " + xSize);
		else if (this.dim[0] < 1)
			throw new IllegalArgumentException("image is 0-dimensional!");
		else
			this.pixdim[1] = xSize;
	}

	/**
	 * Gets the pixel y-size (mm) from an Analyze header.
	 *
	 * @return the pixel y-size (mm).
	 * @throws ParameterNotSetException if the y-size of the pixels is not set in the Analyze header.
	 */
	float getPixelYSize()
		throws ParameterNotSetException
	{
		if (this.dim[0] > 1)
		{
			if (this.pixdim[2] != 0.0D)
				return (float) this.pixdim[2];
			else
				throw new ParameterNotSetException("invalid pixel height: " + this.pixdim[2]);
		}
		else
			throw new ParameterNotSetException("not a planar image");
	}


	/**
	 * Sets the pixel y-size (mm) in an Analyze header. After this call, getPixelYSize() will return the value set.
	 *
	 * @param ySize the pixel y-size (mm), must be positive.
	 * @throws IllegalArgumentException if the pixel size is not positive, or the image is not planar.
	 */
	void setPixelYSize(final float ySize)
	{
		if (ySize <= 0.0D)
			throw new IllegalArgumentException("illegal pixel height: " + ySize);
		else if (this.dim[0] < 2)
			throw new IllegalArgumentException("not a planar image");
		else
			this.pixdim[2] = ySize;
	}

	/**
	 * Gets the pixel z-size (mm) from an Analyze header.
	 *
	 * @return the pixel z-size (mm).
	 * @throws ParameterNotSetException if the image is not planar.
	 */
	float getPixelZSize()
		throws ParameterNotSetException
	{
		// Unlike X and Y, there is no zero check, so 0 can be returned. Only dim[0] > 1 is
		// required, so pixdim[3] is returned even for a 2-D image.
		if (dim[0] > 1)
			return (float) pixdim[3];
		else
			throw new ParameterNotSetException("slice thickness unset");
	}


	/**
	 * Sets the slice thickness (mm) in an Analyze header. After this call, getPixelZSize() will return the value set.
	 *
	 * @param zSize the slice thickness (mm), must not be negative.
	 * @throws IllegalArgumentException if the slice thickness is negative, or the image is not planar.
	 */
	void setPixelZSize(final float zSize)
	{
		if (zSize < 0.0F)
			throw new IllegalArgumentException("illegal slice thickness: " + zSize);
		else if (this.dim[0] < 2)
			throw new IllegalArgumentException("not a planar image");
		else
			this.pixdim[3] = zSize;
	}

	/**
	 * Gets the time between frames (s) from an Analyze header.
	 *
	 * @return the time between frames (s).
	 * @throws ParameterNotSetException if the image is not a multi-frame image.
	 */
	float getTimeBetweenFrames()
		throws ParameterNotSetException
	{
		if (dim[0] > 3)
			return (float) pixdim[4];
		else
			throw new ParameterNotSetException("not a multi-frame image");
	}


	/**
	 * Sets the time between frames (s) in an Analyze header. After this call, getTimeBetweenFrames() will return the
	 * value set.
	 *
	 * @param tSize the time between frames (s), must not be negative.
	 * @throws IllegalArgumentException if the time between frames is negative.
	 */
	void setTimeBetweenFrames(final float tSize)
	{
		// There is no dimensionality check here, so the frame time can be set on an image with
		// fewer than 4 dimensions.
		if (tSize < 0.0F)
			throw new IllegalArgumentException("illegal time between frames: " + tSize);
		else
			this.pixdim[4] = tSize;
	}

	/**
	 * Gets the image position information as specified the DICOM standard for enhanced multi-frame images. Note that
	 * Analyze does not normally include this information in its headers. The position may be null, which means unset.
	 *
	 * @return a <code>Point3f</code> containing the position information.
	 */
	abstract Point3f getImagePositionPatient();

	/**
	 * Sets the image orientation and position information into an Analyze header.
	 * <p>
	 * Note that in an Analyze header, there is no direct notion of Patient position or orientation.
	 * The image position and orientation to write to the Analyze header may be null, which means unset.
	 *
	 * @param orientation           the image orientation. If null, the orientation will be set to
	 *                              the DICOM default for a planar slice.
	 * @param position              the position of the top-left corner of the top-left voxel of
	 *                              the slice on the patient. If null, the position will be
	 *                              set to  zeroes.
	 * @param forceDefaultDirection are we to force the image orientation to the default, if it
	 *                              is set to something else?
	 */
	abstract void setImageOrientationPositionPatient(final Vector3f[] orientation,
													 final Point3f position,
													 final boolean forceDefaultDirection);

	/**
	 * Gets the image orientation information as specified the DICOM standard for enhanced multi-frame images. Note
	 * that Analyze does not normally include this information in its headers.
	 * The orientation may be null, which means unset.
	 *
	 * @return an array of 2 Vector3fs, containing the image row and column orientations, respectively.
	 */
	abstract Vector3f[] getImageOrientationPatient();

	/**
	 * Gets the image database name.
	 *
	 * @return the db_name field.
	 */
	public String getDBName()
	{
		int dbNameLen = 0;
		while (dbNameLen < this.dbName.length && this.dbName[dbNameLen] != (byte) 0) // go to end of String (null byte)
			dbNameLen++;
		return new String(this.dbName, 0, dbNameLen);
	}

	/**
	 * Sets the image database name. It will be truncated to 17 characters plus a terminating null byte.
	 *
	 * @param dbName the image database name.
	 */
	public void setDBName(final String dbName)
	{
		int c = 0;
		// At most 17 characters are copied, leaving room for the terminator at index 17 or
		// earlier. Each char keeps only its low 8 bits.
		while (c < (DBNAME_LEN - 1) && c < dbName.length())
		{
			this.dbName[c] = (byte) dbName.charAt(c);
			c++;
		}

		// Bytes after the terminator are not cleared, but getDBName() stops at the first
		// null byte, so they are not returned.
		this.dbName[c] = 0;  // null terminate it
	}


	/**
	 * Gets the image description, up to the first null byte.
	 *
	 * @return the description field, as a String. The description may not be UTF-8.
	 */
	public String getDescription()
	{
		int descripLen = 0;
		// The length bound matters because an 80-byte description has no null terminator.
		while (descripLen < descrip.length && descrip[descripLen] != (byte) 0) // go to end of String (null byte)
			descripLen++;
		return new String(descrip, 0, descripLen);
	}

	/**
	 * Sets the image description. It will be truncated to 80 characters.
	 *
	 * @param description the image description to set.
	 */
	void setDescription(final String description)
	{
		String desc = description;
		if (desc == null)
			desc = "";
		// Truncation counts characters, not bytes, so multi-byte UTF-8 text can still be cut by
		// the 80-byte copy below, possibly in the middle of a character.
		if (desc.length() > DESCRIPTION_LEN)
			desc = desc.substring(0, DESCRIPTION_LEN); // truncate to max length

		// Convert the description string to UTF-8 bytes
		byte[] strBytes;
		try
		{
			strBytes = desc.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			// This branch uses the platform default charset. Java guarantees UTF-8 support, so it
			// is not reached in practice.
			strBytes = desc.getBytes();
		}

		// set the description
		int i = 0;
		while (i < strBytes.length && i < descrip.length)
		{
			this.descrip[i] = strBytes[i];
			i++;
		}
		// Null padding clears any bytes left from a longer previous description, so
		// getDescription() stops at the right place.
		while (i < descrip.length)    // null byte-pad the rest of the array
			this.descrip[i++] = 0;
	}

	/**
	 * Gets the minimum and maximum pixel values in the Analyze header, as a 2-element int array with the maximum value
	 * appearing last.
	 *
	 * @return a 2-element int array, of which element 0 is the minimum, and element 1 is the maximum pixel value
	 * stored in the Analyze/NIFTI-1 data file.
	 */
	public int[] getMinMax()
	{
		int[] minMax = new int[2];
		minMax[1] = this.glMax;
		minMax[0] = this.glMin;
		return minMax;
	}

	/**
	 * Sets the minimum and maximum values in the Analyze header. For floating-point and complex data types both
	 * values are set to 0.
	 *
	 * @param glMin minimum value to set.
	 * @param glMax maximum value to set.
	 * @throws InvalidImageException if the image is an integer type, and the values do not correspond to the data type,
	 *                               i.e. are outside the minimum and maximum values able to be represented by the
	 *                               header.
	 */
	public void setMinMax(final int glMin,
						  final int glMax)
		throws InvalidImageException
	{
		// For floating-point and complex types the arguments are ignored and both fields are
		// stored as 0.
		if (this.dataType == ANZPixFormat.FLOAT ||
			this.dataType == ANZPixFormat.DOUBLE ||
			this.dataType == ANZPixFormat.COMPLEX ||
			this.dataType == ANZPixFormat.NIFTI_COMPLEX128)
		{
			this.glMin = 0;
			this.glMax = 0;
		}
		else
		{
			// check the minimum and maximum values
			ImageUtils.checkMinMax(glMin, glMax, this.dataType.getPixelDataType());
			this.glMin = glMin;
			this.glMax = glMax;
		}
	} // setMinMax

	/**
	 * Gets a simplified formatted listing of the contents of the native Analyze or NIFTI header.
	 *
	 * @return the formatted String.
	 */
	abstract String getNativeHeader();

	/**
	 * Simplified formatted listing of the header information in one string.
	 *
	 * @return the formatted String.
	 */
	@Override
	public String toString()
	{
		return this.toString(false);
	}

	/**
	 * Formatted listing of the header information in one string.
	 *
	 * @param html format the <code>String</code> with &lt;br&gt; tags rather than line separators?
	 * @return the formatted <code>String</code>.
	 */
	public String toString(final boolean html)
	{
		final String lineEnd;
		if (html)
			lineEnd = "<br>" + NEW_LINE;
		else
			lineEnd = NEW_LINE;

		final StringBuilder stringBuilder = new StringBuilder("Header size=" + this.sizeOfHdr + " bytes" + lineEnd);
		stringBuilder.append("Image is " + this.dim[0] + "-dimensional" + lineEnd);
		stringBuilder.append("Dimensions are ");
		for (int i = 1; i <= this.dim[0]; i++)
			stringBuilder.append(" " + this.dim[i]);
		stringBuilder.append(lineEnd);

		stringBuilder.append("DataType is " + this.dataType.toString() + lineEnd);
		stringBuilder.append("Image has " + this.bitpix + " bits per pixel" + lineEnd);

		stringBuilder.append("Pixel dimensions are ");
		for (int i = 1; i <= this.dim[0]; i++)
		{
			try
			{
				// A dimension whose getter throws ParameterNotSetException is left out of the
				// listing, with no separator or placeholder.
				if (i == 1)
					stringBuilder.append(this.getPixelXSize() + " mm");
				else if (i == 2)
					stringBuilder.append("; " + this.getPixelYSize() + " mm");
				else if (i == 3)
					stringBuilder.append("; " + this.getPixelZSize() + " mm");
				else if (i == 4)
					stringBuilder.append("; " + this.getTimeBetweenFrames() + " s");
				else
					stringBuilder.append("; " + this.pixdim[i]);
			}
			catch (ParameterNotSetException ex)
			{
				;  // ignore
			}
		}
		stringBuilder.append(lineEnd);

		stringBuilder.append("Vox offset=");
		// A null offset is reported as not yet assigned; it is not evaluated here.
		if (this.voxOffset != null)
		{
			int v = this.getVoxOffset();
			stringBuilder.append(v);
		}
		else
			stringBuilder.append("not yet assigned");
		stringBuilder.append(lineEnd);

		stringBuilder.append("Minimum pixel value is " + this.glMin + lineEnd);
		stringBuilder.append("Maximum pixel value is " + this.glMax + lineEnd);


		// description
		final StringBuilder stringBuf = new StringBuilder();
		int i = 0;
		// Each byte is cast straight to char, so bytes above 0x7F sign-extend and do not decode as
		// they do in getDescription().
		while (i < this.descrip.length && this.descrip[i] != 0)
			stringBuf.append((char) this.descrip[i++]);
		stringBuilder.append("Description is: \"" + stringBuf.toString() + "\"" + lineEnd);

		// aux file
		stringBuf.setLength(0);
		i = 0;
		while (i < this.auxFile.length && this.auxFile[i] != 0)
			stringBuf.append((char) this.auxFile[i++]);
		stringBuilder.append("Auxilliary file is: \"" + stringBuf.toString() + "\"" + lineEnd);

		return stringBuilder.toString();
	}


	/**
	 * Gets the byte order that the header currently thinks it should be.
	 *
	 * @return the byteOrder.
	 */
	ByteOrder getByteOrder()
	{
		// A null byte order is reported as big-endian.
		if (this.byteOrder == null)
			return ByteOrder.BIG_ENDIAN;
		return this.byteOrder;
	}

	/**
	 * Rethrows any Throwable without the compiler requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		// The cast to T is unchecked and erased, so the original Throwable is thrown unchanged.
		// The RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
} // class ANZHeader
