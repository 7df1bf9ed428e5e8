package com.velsavia.multisliceimage.UNC;

import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PreviewIcon;
import com.velsavia.image.WritableImage;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class to represent a multi-slice image in UNC format.
 * <p>
 * Implementation of the MultiSliceImage class with UNC images.
 */
public class UNCImage
        extends MultiSliceImage
        implements InfoStorer, AutoCloseable
{
    /**
     * The name of the Java Preferences node where preferences are stored.
     */
    private static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/UNC";

    /** Preferred overwrite system preference name. */
    private static final String OVERWRITE_PREFERENCE_NAME = "uncOverwrite";

    /** Default overwrite for this image. */
    public static final boolean DEFAULT_OVERWRITE = false;

    private static final int UNC_VERSION = 1;                 // UNC version number

    private static final int N_ADDRESSES = 9;                 // number of addresses in address field
    private static final int N_TITLE = 81;                    // number of bytes in title TEXT field
    private static final int N_MAXMIN = 2;                    // number of values in MAXMIN field
    public static final int N_DIMV = 10;                     // number of entries in DIMV fields -
    // defined in UNC Image file format standard

    public static final int N_HISTOGRAM = 1024;               // number of bins in histogram
    // - defined in UNC Image file format standard
    private static final int N_ERROR = 200;                   // number of error bytes
    private static final int N_INFO = 100;                    // total number of INFO fields
    private static final int UNUSED = 0xFFC;                  // UNUSED field

    // indexes the UNC addresses in the address[] array
    private static final int I_MAXMIN = 0;
    private static final int I_HISTO = 1;
    private static final int I_TITLE = 2;
    private static final int I_PIXFORM = 3;
    private static final int I_DIMC = 4;
    private static final int I_DIMV = 5;
    private static final int I_PIXELS = 6;
    private static final int I_INFO = 7;
    private static final int I_VERNO = 8;

    private static final int TITLE_ARRDRESS = 4 * N_ADDRESSES;
    private static final int MAX_MIN_ADDRESS = TITLE_ARRDRESS + N_TITLE;
    // valid flag, then the min and max values
    private static final int HISTO_ADDRESS = MAX_MIN_ADDRESS + 4 + N_MAXMIN * 4;
    // valid flag, then the histogram bins, then the unused space
    private static final int PIXFORM_ADDRESS = HISTO_ADDRESS + 4 + N_HISTOGRAM * 4 + UNUSED;
    private static final int DIMC_ADDRESS = PIXFORM_ADDRESS + 4;
    private static final int DIMV_ADDRESS = DIMC_ADDRESS + 4;
    private static final int PIXELS_ADDRESS = DIMV_ADDRESS + N_DIMV * 4;

    /**
     * A vector of int values, indexed as follows:
     * <pre>
     * I_MAXMIN 	0	Min and Max values of data
     * I_HISTO 	1	Histogram
     * I_TITLE 	2	Title of image
     * I_PIXFORM 	3    Pixel Format
     * I_DIMC 		4    Number of dimensions of image
     * I_DIMV 		5    Size of each dimension of image
     * I_PIXELS 	6	char array of pixel values
     * I_INFO 		7	array of INFO structures
     * I_VERNO 	8    version number of UNC
     * </pre>
     */
    int[] address = new int[N_ADDRESSES];

    /**
     * The buffer size used when writing out pixel data.
     */
    static final int BUFFER_SIZE = 512;

    static final String HTML_LINE_BREAK = "<BR>";

    /**
     * The byte order of an UNC image.
     */
    private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    private UNCPixFormat pixformat;                   // pixel format of image
    private int dimc;                                 // number of dimensions in image
    private final int[] dimv = new int[N_DIMV];                  // size of dimensions
    private int versionNumber = UNC_VERSION;          // version number of UNC format file;

    private String title = "";                        // title of image
    private boolean validMinMax = false;              // is maxmin valid?
    private int min = 0;                              // the minimum value of pixels
    private int max = 0;                              // the maximum value of pixels
    private boolean validHisto = false;               // is histo valid?
    private int[] histo = new int[N_HISTOGRAM];       // histogram of pixel values

    private InfoList generalInfo = null;        // general info fields about an UNC file.
    private InfoList[][] dimInfo = new InfoList[N_DIMV][];
    // info fields associated with the elements of each
    // dimension.

    /**
     * Constructor method to create a minimally initialized UNCImage object.
     */
    public UNCImage()
    {
        super();
    }

    /**
     * Constructor method to create an uninitialized UNC image that is stored on the filing system.
     * <p>
     * Note: this will only work for image files with a known file name - it will not work for streams.
     *
     * @param fileName the name of the file to create.
     * @param pixformat the pixel format.
     * @param dimc the dimensionality of the data set: 1 &lt;= dimc &lt;= N_DIMV.
     * @param dimv the dimensions of the data set. The values in this array will be ignored for dimensions > dimc.
     *
     * @throws UNCException if the parameters are not legal UNC parameters, or if the file already exists and
     *         cannot be overwritten.
     * @throws IOException if the file cannot be written for some reason.
     * @see #DEFAULT_OVERWRITE
     */
    public UNCImage(final String fileName, final UNCPixFormat pixformat, final int dimc, final int[] dimv)
            throws UNCException, IOException
    {
        this(new File(fileName), pixformat, dimc, dimv);
    }

    /**
     * Constructor method to create an uninitialized UNC image that is stored on the filing system.
     * (Only works where the file has a file name).
     *
     * @param file the file to create.
     * @param pixformat the pixel format.
     * @param dimc the dimensionality of the data set: 1 &lt;= dimc &lt;= N_DIMV.
     * @param dimv the dimensions of the data set. The values in this array will be ignored for dimensions > dimc.
     *
     * @throws UNCException if the parameters are not legal UNC parameters, or if the file already exists and
     *         cannot be overwritten.
     * @throws IOException if the file cannot be written for some reason.
     * @see #DEFAULT_OVERWRITE
     */
    public UNCImage(final File file, final UNCPixFormat pixformat, final int dimc, final int[] dimv)
            throws UNCException, IOException
    {
        this(pixformat, dimc, dimv, true);

        try
        {
            this.setSuggestedFileName(file.getCanonicalPath()); // may throw IOException
        }
        catch (final IOException e)
        {
            this.setSuggestedFileName(file.getAbsolutePath());
        }

        try
        {
            file.getCanonicalPath();
        }
        catch (final IOException e)
        {
            // could not get canonical path
            throw new IOException("invalid file name \"" + file.getAbsolutePath() + "\": " + e.getMessage());
        }

        if (file.exists())
        {
            if (UNCImage.getPreferredOverwrite())
            {
                if (!file.delete())
                    throw new UNCException("file " + file.toString() + " already exists and could not be overwritten");
            }
            else
                throw new UNCException("file " + file.toString() + " already exists");
        }

        // write out the data structure to create a file
        try
        {
            if (file.getParentFile() != null && !file.getParentFile().exists())
                Platform.createDirectories(file.getParentFile().toPath());

            // create the file
            Platform.createFile(file.toPath());
        }
        catch (final IOException | UnsupportedOperationException e)
        {
            throw new IOException("couldn't create image " + file.toString() + ": " + e.getMessage());
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file)))
        {
            this.write(bos);
            this.pixArray = null;
        }
        catch (final IOException e)
        {
            throw new IOException("error writing to image file " + file.toString() + ": " + e.getMessage());
        }

        // now open the file for random access
        try
        {
            try
            {
                Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
            }
            catch (final Exception e)
            {
                // ignore
            }
            this.randomAccessFile = new RandomAccessFile(file, "rw");  // can't throw java.io.FileNotFoundException
            // since we have already created the file
        }
        catch (final IOException e)
        {
            throw new IOException("error opening image file " + file.toString() + " for random access: " +
                    e.getMessage());
        }
    }

    /**
     * Constructor method to create an uninitialized UNC image that is stored in memory.
     *
     * @param pixformat the pixel format.
     * @param dimc the dimensionality of the data set: 1 &lt;= dimc &lt;= N_DIMV.
     * @param dimv the dimensions of the data set. The values in this array will be ignored for dimensions > dimc.
     *
     * @throws UNCException if the parameters are not legal UNC parameters.
     */
    public UNCImage(final UNCPixFormat pixformat, final int dimc, final int[] dimv) throws UNCException
    {
        this(pixformat, dimc, dimv, false);
    }

    /**
     * Constructor method to create an unitialized UNC image.
     *
     * @param pixformat the pixel format.
     * @param dimc the dimensionality of the data set: 1 &lt;= dimc &lt;= N_DIMV.
     * @param dimv the dimensions of the data set. The values in this array will be ignored for dimensions > dimc.
     * @param onDisk true if the pixel data are to be stored on the filing system. In this case, no memory
     *               will be allocated for pixel data.
     *
     * @throws UNCException if the parameters are not legal UNC parameters.
     */
    @SneakyThrows
    UNCImage(final UNCPixFormat pixformat, final int dimc, final int[] dimv, final boolean onDisk) throws UNCException
    {
        int dim;

        if (UNCDebug.isOn())
        {
            System.err.println("UNCDebug: creating a new UNC Image with dimensionality " +
                dimc + ".");
            System.err.print("UNCDebug: dimensions");
            for (dim = 0; dim < dimc; dim++)
                System.err.print(" " + dimv[dim]);
            System.err.println();
        }

        // check dimensionality
        if (dimc < 1 || dimc > 10)
            throw new UNCException("illegal number of dimensions");
        else if (dimv.length < dimc)
            throw new UNCException("illegal dimensionality of dimv - must be at least dimc");

        // initialize variables
        this.pixformat = pixformat;
        this.dimc = dimc;
        for (dim = 0; dim < dimc; dim++)
        {
            if (dimv[dim] < 1)
                throw new UNCException("illegal size for dimension " + (dim + 1) + ": " + dimv[dim]);
            this.dimv[dim] = dimv[dim];
        }

        // initialise the address values
        address[I_VERNO] = UNC_VERSION;    // version 1 UNC file
        address[I_TITLE] = TITLE_ARRDRESS; // title array start
        address[I_MAXMIN] = MAX_MIN_ADDRESS;
        address[I_HISTO] = HISTO_ADDRESS;
        address[I_PIXFORM] = PIXFORM_ADDRESS;
        address[I_DIMC] = DIMC_ADDRESS;
        address[I_DIMV] = DIMV_ADDRESS;
        address[I_PIXELS] = PIXELS_ADDRESS;
        int nPixels = this.getNPixels();
        if (!onDisk)
            this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(), this.getNDim(), this.getDims());

        address[I_INFO] = PIXELS_ADDRESS + nPixels * this.getBytesPerPixel();

        // initialise the INFO fields
        this.generalInfo = new InfoList();
        for (dim = 0; dim < dimc; dim++)
        {
            this.dimInfo[dim] = new InfoList[dimv[dim]];
            for (int element = 0; element < dimv[dim]; element++)
                this.dimInfo[dim][element] = new InfoList();
        }

        if (UNCDebug.isOn())
        {
            System.err.println("UNCDebug: address of pixel data is " + address[I_PIXELS] +
                    ".");
            System.err.println("UNCDebug: address of Info data is " + address[I_INFO] +
                    ".");
            System.err.println("UNCDebug: created a new UNC Image.");
        }

        this.appendAuditInfo("", "image created");
    }

    /**
     * Creates a new instance of UNCImage from a URL.
     * The URL may be of any form acceptable by the <code>URL</code> class.
     *
     * @param url the URL from which to retrieve the image.
     *
     * @return a new UNCImage object.
     *
     * @exception IOException if the image could not be read for file I/O reasons.
     * @exception InvalidImageException if the data in the input are not a valid or supported UNC image.
     */
    public static UNCImage newInstance(final URL url)
            throws InvalidImageException, IOException
    {
        return UNCImage.newInstance(url, false);
    }

    /**
     * Creates a new instance of UNCImage from a URL.
     * The URL may be of any form acceptable by the <code>URL</code> class.
     *
     * @param url the URL from which to retrieve the image.
     * @param onDisk true if the pixel data are to be stored on the filing system. In this case, no memory
     *               will be allocated for pixel data.
     *
     * @return a new UNCImage object.
     *
     * @exception IOException if the image could not be read for file I/O reasons.
     * @exception InvalidImageException if the data in the input are not a valid or supported UNC image.
     */
    public static UNCImage newInstance(final URL url,
                                       final boolean onDisk)
            throws InvalidImageException,
            IOException
    {
        try (DataInputStream dis = new DataInputStream(url.openStream()))
        {
            return UNCImage.newInstance(dis, onDisk);
        }
    }

    /**
     * Creates a new instance of UNCImage from a file with opening a file descriptor.
     *
     * @param fileName the file name from which to retrieve the image.
     * @param mode "r": file is opened read-only and cannot be altered: "rw": file is opened for reading and writing.
     *
     * @return a new UNCImage object.
     *
     * @exception IOException if an I/O error occurred reading the input file.
     * @exception InvalidImageException if the input file is not a valid or supported UNC image.
     */
    public static UNCImage newInstance(final String fileName,
                                       final String mode)
            throws InvalidImageException,
            IOException
    {
        return UNCImage.newInstance(new File(fileName), mode);
    }

    /**
     * Creates a new instance of UNCImage from a file, keeping a file descriptor open for random access.
     *
     * @param file the file from which to retrieve the image.
     * @param mode "r": file is opened read-only and cannot be altered: "rw": file is opened for reading and writing.
     *
     * @return a new UNCImage object.
     *
     * @exception IOException if an I/O error occurred reading the input file.
     * @exception InvalidImageException if the input file is not a valid or supported UNC image.
     */
    public static UNCImage newInstance(final File file,
                                       final String mode)
            throws InvalidImageException,
            IOException
    {
        UNCImage image;

        if (!mode.equals("r") && !mode.equals("rw"))
            throw new IllegalArgumentException("invalid open mode for existing UNC image: " + mode);

        // get the bulk of the image, but keep open for random access
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) // can throw java.io.FileNotFoundException
        {
            image = UNCImage.newInstance(dis, true);
        }

        image.mode = mode;
        // open the file again, using the random access interface
        try
        {
            file.getCanonicalPath();    // may throw IOException
            // since we've already opened the file, we don't expect to get a java.io.FileNotFoundException at this stage
            image.randomAccessFile = new RandomAccessFile(file, mode);
        }
        catch (final IOException e)
        {
            throw new IOException("couldn't open file " + file.toString() + " for random access");
        }

        try
        {
            image.setSuggestedFileName(file.getCanonicalPath()); // may throw IOException
        }
        catch (final IOException e)
        {
            image.setSuggestedFileName(file.getAbsolutePath());
        }

        return image;
    }

    /**
     * Creates a new instance of UNCImage from an input stream.
     * Wraps the input stream in a DataInputStream.
     *
     * @param is The input stream from which to retrieve the image.
     *
     * @return a new UNCImage instance.
     *
     * @exception InvalidImageException if the input stream does not refer to a valid UNC image.
     */
    public static UNCImage newInstance(final InputStream is)
            throws InvalidImageException
    {
        return UNCImage.newInstance(is, false);
    }

    /**
     * Creates a new instance of UNCImage from an input stream.
     * Wraps the input stream in a DataInputStream.
     *
     * @param is The input stream from which to retrieve the image.
     * @param onDisk true if the pixel data are to be stored on the filing system. In this case, no memory
     *               will be allocated for pixel data.
     *
     * @return a new UNCImage instance.
     *
     * @exception InvalidImageException if the input stream does not refer to a valid UNC image.
     */
    public static UNCImage newInstance(final InputStream is,
                                       final boolean onDisk)
            throws InvalidImageException
    {
        try (DataInputStream dis = new DataInputStream(is))
        {
            return new UNCImage(dis, onDisk); // can throw InvalidImageException
        }
        catch (final IOException e)
        {
            throw new InvalidImageException(e.getMessage());
        }
    }

    /**
     * Constructor method to create a new UNCImage object from an input stream.
     *
     * @param is    the DataInputStream to read from.
     * @param onDisk true if the pixel data are to be stored on the filing system. In this case, no memory
     *               will be allocated for pixel data.
     *
     * @exception InvalidImageException if the image does not fulfill the UNC standard.
     */
    public UNCImage(final DataInputStream is, final boolean onDisk)
            throws InvalidImageException
    {
        try
        {
            int i = 0;                                    // index variable
            int skipBytes;                                // the number of bytes to skip between reads.
            long dataIsRead = 0;                          // the number of bytes so far read from the input stream.

            if (UNCDebug.isOn())
                System.err.println("UNCDebug: reading addresses.");

            // read in address from start of UNC format
            try
            {
                for (i = 0; i < N_ADDRESSES; i++)
                {
                    this.address[i] = is.readInt();    // can throw EOFException
                    dataIsRead += 4;
                    if (this.address[i] < 0)
                        throw new UNCException("illegal negative data field offset:" + this.address[i]);
                }
            }
            catch (final IOException e)
            {
                throw new UNCException("I/O Error reading image data field addresses");
            }

            // the order in which we read in the fields is dependent on offset, not on index.
            // So we cycle through the address array, and find the lowest values.
            // The I_VERNO entry holds the version number rather than an offset.
            boolean[] alreadyRead = new boolean[N_ADDRESSES];
            for (int loop = 0; loop < N_ADDRESSES; loop++)
            {
                // get lowest offset of remaining fields.
                int nextAddressIndex = -1;
                int nextAddress = Integer.MAX_VALUE;
                for (i = 0; i < N_ADDRESSES; i++)
                {
                    if (!alreadyRead[i] && this.address[i] < nextAddress)
                    {
                        nextAddress = this.address[i];
                        nextAddressIndex = i;
                    }
                }
                alreadyRead[nextAddressIndex] = true;
                i = nextAddressIndex;

                // skip to the next data block:
                if (i != I_VERNO) // no skipping needed on version number.
                {
                    skipBytes = (int) (this.address[i] - dataIsRead);
                    if (skipBytes < 0)
                    {
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: unexpected negative bytes to skip: " +
                                    skipBytes + ".");
                        throw new UNCException("not a UNC image: negative bytes to skip: " + skipBytes);
                    }
                    else if (skipBytes > 0)
                    {
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: skipping " + skipBytes + " bytes.");
                        if (skipBytes > PIXELS_ADDRESS)
                        {
                            if (UNCDebug.isOn())
                                System.err.println("UNCDebug: infeasibly large number of bytes to skip: " +
                                        skipBytes);
                            throw new UNCException("not a UNC image: infeasibly large number of bytes to skip: " + skipBytes);
                        }
                        else
                        {
                            try
                            {
                                while (skipBytes > 0)
                                {
                                    is.readByte();         // can throw EOFException
                                    skipBytes--;
                                    dataIsRead++;
                                }
                            }
                            catch (final IOException e)
                            {
                                throw new UNCException("unexpected read error while skipping data between data addresses.");
                            }
                        }
                    }
                }

                switch (i)
                {
                    // read in Min & Max values
                    case I_MAXMIN:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading maxmin at address " + address[I_MAXMIN] +
                                    ".");
                        try
                        {
                            this.validMinMax = is.readInt() != 0; // can throw IOException
                            this.min = is.readInt();
                            this.max = is.readInt();
                            dataIsRead += 4 * 3;
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading max / min entries");
                        }
                        if (UNCDebug.isOn())
                            if (this.validMinMax)
                                System.err.println("UNCDebug: min pixel value is " + this.min +
                                        "; Max is " + this.max + ".");
                            else
                                System.err.println("UNCDebug: max / min field is invalid.");
                        break;

                    // read in histogram values
                    case I_HISTO:                               // read in histogram
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading histo at address " + address[I_HISTO] +
                                    ".");

                        try
                        {
                            this.validHisto = is.readInt() != 0;                 // read in valid histogram flag - can throw IOException
                            dataIsRead += 4;
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading histogram validity");
                        }

                        // read in histogram
                        try
                        {
                            for (int histoIndex = 0; histoIndex < N_HISTOGRAM; histoIndex++) // read in the histogram values
                            {
                                this.histo[histoIndex] = is.readInt();
                                dataIsRead += 4;

                                if (this.histo[histoIndex] < 0)
                                {
                                    // negative values for histogram items - shouldn't happen
                                    this.histo[histoIndex] = 0;           // zero them in this case
                                    this.validHisto = false;                // also, flag histogram as unreliable
                                }
                            }
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading histogram entry");
                        }
                        break;

                    // read in the title from a text field in file
                    case I_TITLE:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading title at address " + address[I_TITLE] +
                                    ".");
                        // read in the the title - can't use readUTF which expects a byte length.
                        byte[] titleArray = new byte[UNCImage.N_TITLE];
                        try
                        {
                            is.readFully(titleArray);
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading image title");
                        }
                        dataIsRead += titleArray.length;

                        // trim off trailing NULLs
                        int posn = titleArray.length;
                        while (titleArray[posn - 1] == 0 && posn > 1)
                            posn--;
                        if (titleArray[0] == 0)
                            this.title = "";
                        else
                            this.title = new String(titleArray, 0, posn);
                        break;

                    // read in the pixel format.
                    case I_PIXFORM:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading pixfmt at address " + address[I_PIXFORM] +
                                    ".");
                        try
                        {
                            this.pixformat = UNCPixFormat.getInstance(is);
                            if (this.pixformat == UNCPixFormat.UNKNOWN)
                            {
                                if (UNCDebug.isOn())
                                    System.err.println("UNCDebug: pixfmt is " + this.pixformat + ".");
                                throw new UNCException("pixel format is " + this.pixformat);
                            }
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O error reading pixel format");
                        }
                        dataIsRead += 4;
                        break;

                    // read in the number of dimensions of the image
                    case I_DIMC:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading dimc at address " + address[I_DIMC] + ".");
                        try
                        {
                            this.dimc = is.readInt();                     // can throw IOException
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading image dimensionality");
                        }
                        dataIsRead += 4;

                        if (this.dimc <= 0 || this.dimc > UNCImage.N_DIMV)
                            throw new UNCException("illegal image dimensionality (dimc): " + this.dimc);
                        break;

                    // read the size of each dimension of the image
                    case I_DIMV:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading dimv at address " + address[I_DIMV] +
                                    ".");
                        try
                        {
                            for (int dim = 0; dim < UNCImage.N_DIMV; dim++)
                            {
                                this.dimv[dim] = is.readInt();
                                dataIsRead += 4;

                                if (dim >= this.dimc)
                                    this.dimv[dim] = 0;   // unused values set to 0
                                else if (this.dimv[dim] <= 0)
                                    throw new UNCException("illegal image dimension " + this.dimv[dim] +
                                            "for dimension " + (dim + 1));
                            }
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("I/O Error reading image dimensions");
                        }
                        long nPixelsInImage = 1;
                        for (int dim = 0; dim < this.dimc && dim < UNCImage.N_DIMV; dim++)
                        {
                            nPixelsInImage *= this.dimv[dim];
                            if (nPixelsInImage > Integer.MAX_VALUE)
                                throw new UNCException("image too large");
                        }
                        break;

                    // read the pixels, or skip over them if they stay on disk.
                    case I_PIXELS:
                        if ((long) getNPixels() * this.getBytesPerPixel() > Integer.MAX_VALUE)
                            throw new UNCException("image too large");
                        int toRead = this.getNPixels() * this.getBytesPerPixel();
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading " + getNPixels() +
                                    " pixels (" + toRead + " bytes) at address " + address[I_PIXELS] +
                                    ".");
                        dataIsRead += toRead;
                        if (!onDisk)
                            try
                            {
                                this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(),
                                    is,
                                    BYTE_ORDER,
                                    this.getNDim(),
                                    this.getDims());
                            }
                            catch (final IOException e)
                            {
                                throw new UNCException("unxepected I/O error while reading image data: " +
                                        e.getMessage(), e);
                            }
                        else
                        {
                            // skip over the pixels
                            byte[] byteArray = new byte[UNCImage.BUFFER_SIZE];
                            int readThisTime = 0; // number of bytes read this time
                            try
                            {
                                while (toRead > 0)
                                {
                                    if (toRead > byteArray.length)
                                        readThisTime = byteArray.length;
                                    else
                                        readThisTime = toRead;
                                    is.readFully(byteArray, 0, readThisTime); // can throw EOFException
                                    toRead -= readThisTime;
                                }
                            }
                            catch (final IOException e)
                            {
                                throw new UNCException("unxepected read error while skipping image bytes. " +
                                        toRead + " left to read");
                            }

                            if (UNCDebug.isOn())
                                System.err.println("UNCDebug: skipped pixels.");
                        }   // skipped pixels
                        break;

                    // Read in info fields
                    case I_INFO:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: reading general info at address " + address[I_INFO] +
                                    ".");

                        try
                        {
                            this.generalInfo = new InfoList(is);
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("error during read of general file information: I/O error");
                        }

                        // read in dimension specific info
                        for (int dim = 0; dim < this.dimc; dim++)
                        {
                            List<InfoList> elementInfo = new ArrayList<>();
                            for (int element = 0; element < this.dimv[dim]; element++)
                            {
                                try
                                {
                                    if (UNCDebug.isOn())
                                        System.err.println("UNCDebug: Reading info for dimension [" +
                                                dim + "][" + element + "].");
                                    elementInfo.add(new InfoList(is));
                                }
                                catch (final IOException e)
                                {
                                    throw new UNCException("error during read of information for dimension [" +
                                            dim + "," + element + ": I/O Error");
                                }
                            }
                            this.dimInfo[dim] = elementInfo.toArray(new InfoList[0]);
                        }

                        try
                        {
                            is.readByte();                                // read the semicolon
                        }
                        catch (final IOException e)
                        {
                            throw new UNCException("premature end of UNC Image - one byte short of a full image");
                        }
                        break;

                    // UNC version number
                    case I_VERNO:
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: version number is " + address[I_VERNO] + ".");
                        this.versionNumber = address[I_VERNO];
                        break;

                    default:
                        // this should never happen
                        throw new UNCException("unknown UNC field: " + i);

                } // end of switch
            } // end of for loop
        }
        catch (final IllegalArgumentException e)
        {
            throw new InvalidImageException(e.getMessage(), e);
        }
    }

    /**
     * Return the native byte order of this image.
     *
     * @return the native byte order of this image.
     */
    @Override
    public ByteOrder getByteOrder()
    {
        return UNCImage.BYTE_ORDER;
    }

    /**
     * Determine whether or not a given URL refers to an UNC image.
     * <p>
     * We do this simply by looking at the first bytes of the UNC image.
     *
     * @param url the URL to check.
     *
     * @return true if the URL refers to an UNC image, or false otherwise.
     */
    public static boolean isUNCImage(final URL url)
    {
        try (PushbackInputStream is = new PushbackInputStream(url.openStream(), 8))
        {
            try
            {
                return UNCImage.isUNCImage(is);
            }
            catch (final UNCException e)
            {
                assert false : "programming error detected: " + e.getMessage();
                return false;
            }
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /**
     * Get a preview icon (a small image icon) from an UNC image.
     *
     * @param file the UNC file.
     * @param getImage if true, retrieve the full image and resample. Otherwise, just return a blank image
     *                 with the correct dimensions.
     *
     * @return the PreviewIcon, or null if the file is not a UNC image.
     */
    public static PreviewIcon getPreviewIcon(final File file, final boolean getImage)
    {
        RandomAccessFile raf = null;

        if (file != null)
        {
            // open the file for reading
            try
            {
                raf = new RandomAccessFile(file, "r"); // can throw FileNotFoundException: a subclass of IOException

                // test the first 8 bytes of the file.
                byte[] buffer = new byte[8];
                raf.readFully(buffer);
                if (buffer[0] != 0 || buffer[1] != 0 || buffer[2] != 0 || buffer[3] != 0x75 ||
                        buffer[4] != 0 || buffer[5] != 0 || buffer[6] != 0 || buffer[7] != (byte) 0x81)
                    // not UNC
                    return null;

                // looks like it's UNC format
                if (getImage)
                {
                    // open the image
                    raf.close();
                    raf = null;
                    UNCImage uncImage = UNCImage.newInstance(file, "r");
                    PreviewIcon previewIcon = new PreviewIcon(UNCImage.getCommonName(), uncImage);
                    uncImage.close();
                    return previewIcon;
                }

                try
                {
                    // find out what the dimensions are:
                    raf.seek(DIMC_ADDRESS);
                    int dimc = Input.Integer(raf, BYTE_ORDER); // can throw IOException
                    if (dimc < 0 || dimc > UNCImage.N_DIMV)
                        return null; // this can't be UNC
                    int[] dimv = new int[dimc];
                    Input.IntArray(raf, BYTE_ORDER, dimv); // can throw IOException

                    // prepare an array of dimension sizes - sort out the slice and frame dimension
                    int[] dims = {1, 1, 1, 1};
                    if (dimc > 0)
                        dims[0] = dimv[dimc - 1];
                    if (dimc > 1)
                        dims[1] = dimv[dimc - 2];
                    if (dimc > 2)
                        dims[2] = dimv[dimc - 3];
                    if (dimc > 3)
                        dims[3] = dimv[dimc - 4];

                    return new PreviewIcon(UNCImage.getCommonName(),
                            dims[0],
                            dims[1],
                            dims[2],
                            dims[3]);
                }
                catch (final IOException e)
                {
                    return null;
                }
            }
            // if some of these fail, then it's probably not a UNC image.
            catch (final InvalidImageException e)
            {
                return null;
            }
            catch (final FileNotFoundException e)
            {
                return null;
            }
            catch (final IOException e)
            {
                return null;
            }
            finally
            {
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (final IOException ignored)
                    {
                    }
                }
            }
        }
        else // File was null
        {
            return null;
        }
    }

    /**
     * Determine whether or not a given file refers to an UNC image.
     * <p>
     * We do this simply by looking at the first bytes of the UNC image.
     *
     * @param name the file name to check.
     * @return true if the file refers to an UNC image, or false otherwise.
     */
    public static boolean isUNCImage(final String name)
    {
        return UNCImage.isUNCImage(new File(name));
    }

    /**
     * Determine whether or not a given file refers to an UNC image.
     * We do this simply by looking at the first bytes of the UNC image.
     *
     * @param file the File to check.
     * @return true if the file refers to an UNC image, or false otherwise.
     */
    public static boolean isUNCImage(final File file)
    {
        RandomAccessFile raf = null;

        // open the file for reading
        try
        {
            raf = new RandomAccessFile(file, "r"); // can throw FileNotFoundException: a subclass of IOException

            // test the first 8 bytes of the file.
            byte[] buffer = new byte[8];
            raf.readFully(buffer);
            if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 0x75 &&
                    buffer[4] == 0 && buffer[5] == 0 && buffer[6] == 0 && buffer[7] == (byte) 0x81)
                // looks like it's UNC format
                return true;
            else
                return false;
        }
        // if some of these fail, then it's probably not a UNC image.
        catch (final FileNotFoundException e)
        {
            return false;
        }
        catch (final IOException e)
        {
            return false;
        }
        finally
        {
            if (raf != null)
                try
                {
                    raf.close();
                }
                catch (final IOException e)
                {
                }
        }
    }

    // Determine whether or not an InputStream refers to an UNC image.
    // We do this simply by looking at the first 8 bytes of the UNC image.
    //
    // any bytes read from the PushbackInputStream will be returned.
    //
    private static boolean isUNCImage(final PushbackInputStream pis)
            throws UNCException
    {
        // read the first 8 bytes from the stream
        byte[] buffer = new byte[8];
        try
        {
            for (int i = 0; i < 8; i++)
            {
                int nextByte = pis.read();
                if (nextByte == -1)
                {
                    // EOF reached - unread all bytes read so far:
                    for (int putback = i - 1; putback >= 0; putback--)
                        pis.unread(buffer[putback] & 0xff);
                    return false;
                }
                else
                    buffer[i] = (byte) (nextByte & 0xff); // read in the byte at this position
            }
        }
        catch (final IOException e)
        {
            // some I/O error reading in bytes - assume not UNC image.
            return false;
        }

        // stick all the bytes back on the input stream
        try
        {
            pis.unread(buffer);
        }
        catch (final IOException e)
        {
            throw new UNCException("pushback buffer not big enough");
        }

        // test for UNC format
        if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 0x75 &&
                buffer[4] == 0 && buffer[5] == 0 && buffer[6] == 0 && buffer[7] == (byte) 0x81)
            // looks like it's UNC format
            return true;
        else
            return false;
    }

    /**
     * Disposes of the image pixel data.
     * Methods to retrieve other aspects of the image, such as the number of slices and the image title, will
     * still work, but any method to retrieve pixel data or a specific slice will cause an IllegalStateException
     * to be thrown.
     */
    @Override
    public void disposeImageData()
    {
        this.pixArray = null;
    }

    /**
     * Closes the UNC image.
     * <p>
     * Flushes any dirty parts of the image to disk, and disallows further access to the image.
     * We don't close any InputStream associated with the image.
     *
     * @exception IOException if the image could not be flushed properly.
     */
    @Override
    @SneakyThrows
    public void close() throws IOException
    {
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: closing.");

        if (this.randomAccessFile != null)
        {
            try
            {
                try
                {
                    this.flush();    // may throw UNCException or IOException
                }
                catch (final UNCException | IOException e)
                {
                    throw new IOException("error flushing while closing file: " + e.getMessage());
                }

                try
                {
                    try
                    {
                        this.randomAccessFile.getFD().sync(); // flushes the file to the filesystem
                    }
                    catch (final IOException e)
                    {
                        // ignore error here
                    }
                    this.randomAccessFile.close();   // may throw IOException
                }
                catch (final IOException e)
                {
                    throw new IOException("error while closing file: " + e.getMessage());
                }
            }
            finally
            {
                this.randomAccessFile = null;
            }
        }

        // dispose of everything
        this.dispose();
    }

    /**
     * Determine whether this UNC image is open or not.
     *
     * @return true if this image is open, false if it has been closed.
     */
    @Override
    public boolean isOpen()
    {
        return this.pixformat != null;
    }

    // dispose of everything
    private void dispose()
    {
        this.title = null; // dispose of the title
        this.pixArray = null;
        this.generalInfo = null;
        this.dimInfo = null;
        this.pixformat = null;
    }

    /**
     * Write an image to a file name.
     * <p>
     * The preferred overwrite is retrieved using {@link UNCImage#getPreferredOverwrite()}.
     *
     * @param pathName the file name into which to write the image.
     * @return the absolute name of the file that was written.
     * @exception InvalidImageException if the image is not valid or it could not be written for some reason.
     * @see UNCImage#getPreferredOverwrite()
     * @see UNCImage#setSuggestedFileName(String)
     */
    @Override
    public String write(final String pathName)
            throws InvalidImageException
    {
        final File file = new File(pathName);

        try
        {
            file.getCanonicalPath();  // may throw IOException
        }
        catch (final IOException e)
        {
            // could not get canonical path
            throw new UNCException("invalid UNC image file name: " + e.getMessage());
        }

        if (file.exists())
        {
            if (UNCImage.getPreferredOverwrite())
            {
                if (!ImageUtils.deleteImage(pathName, UNCImage.class))
                    throw new UNCException("UNC image " + pathName + " already exists and couldn't be overwritten");
            }
            else
                throw new UNCException("UNC image " + pathName + " already exists and won't be overwritten");
        }

        // now write it out
        try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file)))
        {
            write(bos); // can throw UNCException
            this.setSuggestedFileName(pathName);
        }
        catch (final FileNotFoundException e)
        {
            throw new InvalidImageException(e.getMessage(), e);
        }
        catch (final IOException e)
        {
            throw new InvalidImageException(e.getMessage(), e);
        }

        try
        {
            Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
        }
        catch (final Exception e)
        {
            // ignore
        }
        return file.getAbsolutePath();
    }

    /**
     * Get the preferred overwrite to use when writing out UNC images.
     * @return the preferred overwrite.
     */
    public static boolean getPreferredOverwrite()
    {
        final Preferences prefs = Preferences.userRoot().node(UNCImage.PREFERENCES_NODE_NAME);
        return prefs.getBoolean(UNCImage.OVERWRITE_PREFERENCE_NAME,
                UNCImage.DEFAULT_OVERWRITE);
    }

    /**
     * Save the preferred overwrite to use when writing out UNC images.
     * @param overwrite the preferred overwrite.
     */
    public static void savePreferredOverwrite(final boolean overwrite)
    {
        final Preferences prefs = Preferences.userRoot().node(UNCImage.PREFERENCES_NODE_NAME);
        prefs.putBoolean(UNCImage.OVERWRITE_PREFERENCE_NAME,
                overwrite);
    }

    /**
     * Write an image to an output stream.
     *
     * @param os the output stream into which to write the image. Note. the stream will <b>NOT</b> be closed.
     * @exception UNCException if the image could not be written for I/O reasons.
     */
    public void write(final BufferedOutputStream os)
            throws UNCException
    {
        int offset = 0; // count number of bytes written at each stage
        byte[] zero = {0}; // a zeroed byte
        int nBytesToPad;

        try
        {
            // address field:
            for (int i = 0; i < N_ADDRESSES; i++)
                offset += Output.Integer(this.address[i], os, ByteOrder.BIG_ENDIAN);

            // check that we haven't overrun the title array:
            nBytesToPad = this.address[I_TITLE] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing field addreses");
        }

        // title:
        try
        {
            byte[] titleBytes = this.title.getBytes("UTF-8");
            int nBytesWritten = titleBytes.length;
            if (nBytesWritten < UNCImage.N_TITLE - 1)
                os.write(titleBytes);
            else
            {
                // truncate the title
                os.write(titleBytes, 0, UNCImage.N_TITLE - 1);
                nBytesWritten = UNCImage.N_TITLE - 1;
            }

            while (nBytesWritten < UNCImage.N_TITLE) // write zeroes to the end
            {
                os.write(zero);
                nBytesWritten++;
            }
            offset += nBytesWritten;

            // check that we haven't overrun the MAX / MIN array:
            nBytesToPad = this.address[I_MAXMIN] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing title");
        }

        // Max / Min field:
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: writing minmax at " + offset + ".");
        if (!this.validMinMax)
            this.setMinMax();                         // set max / min and valid flag
        try
        {
            if (this.validMinMax)
                offset += Output.Integer(1, os, ByteOrder.BIG_ENDIAN);    // Write valid min / max flag
            else
                offset += Output.Integer(0, os, ByteOrder.BIG_ENDIAN);    // Write invalid min / max flag

            if (UNCDebug.isOn())
                System.err.println("UNCDebug: writing min=" + this.min + " max=" + this.max + ".");
            offset += Output.Integer(this.min, os, ByteOrder.BIG_ENDIAN);  // Write min value
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: wrote min");
            offset += Output.Integer(this.max, os, ByteOrder.BIG_ENDIAN);  // Write max value
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: wrote max");

            // check that we haven't overrun the histo field
            nBytesToPad = this.address[I_HISTO] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: skipped to histo");
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing MAX/MIN field");
        }

        // histogram field
        try
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: calculating histo");
            this.setHisto();                // calculate histo
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: histo calculated");
        }
        catch (final InvalidImageException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            // ignore error - the histogram is written with its current validity
        }

        if (UNCDebug.isOn())
            System.err.println("UNCDebug: writing histo at address " + offset + ".");
        try
        {
            if (this.validHisto)
                offset += Output.Integer(1, os, ByteOrder.BIG_ENDIAN);        // Write valid histogram flag
            else
                offset += Output.Integer(0, os, ByteOrder.BIG_ENDIAN);        // Write invalid histogram flag

            for (int histoIndex = 0; histoIndex < N_HISTOGRAM; histoIndex++)
                offset += Output.Integer(this.histo[histoIndex], os, ByteOrder.BIG_ENDIAN);  // Write histo values

            // check that we haven't overrun the pixel format field
            nBytesToPad = this.address[I_PIXFORM] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }

        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing HISTO field");
        }

        // Pixel format field
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: writing pixformat at address " + offset + ".");
        try
        {
            offset += this.pixformat.write(os);                        // write the pixel format

            // check that we haven't overrun the dimc field
            nBytesToPad = this.address[I_DIMC] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing PIXFORMAT field");
        }

        // dimension field
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: writing dimc/dimv at address " + offset + ".");
        try
        {
            // set dimc
            offset += Output.Integer(this.dimc, os, ByteOrder.BIG_ENDIAN);

            // check that we haven't overrun the dimv field
            nBytesToPad = this.address[I_DIMV] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing dimc");
        }
        // set dimv
        try
        {
            int dim;
            for (dim = 0; dim < UNCImage.N_DIMV; dim++)
                offset += Output.Integer(this.dimv[dim], os, ByteOrder.BIG_ENDIAN);

            // check that we haven't overrun the pixels field
            nBytesToPad = this.address[I_PIXELS] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing dimv");
        }

        if (UNCDebug.isOn())
            System.err.println("UNCDebug: writing pixels at address " + offset + ".");
        try
        {
            // write out the pixels
            // if we have pixels in memory in an array, then write these out.
            if (this.pixArray == null)
            {
                if (this.randomAccessFile != null)
                {
                    // the pixels are on disk: read them in from the file and copy them to the stream.
                    this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(),
                            this.randomAccessFile,
                            UNCImage.BYTE_ORDER,
                        this.address[I_PIXELS],
                        this.getNDim(),
                        this.getDims());
                    offset += this.pixArray.write(os, UNCImage.BYTE_ORDER);
                    this.pixArray = null; // set pixArray to null again.
                }
                else
                {
                    // no pixels in memory and no pixels on disk - write zeroes for the pixels.
                    if ((long) getNPixels() * this.getBytesPerPixel() > Integer.MAX_VALUE)
                    {
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: ERROR: image is too large");
                        throw new UNCException("image too large");
                    }

                    int toWrite = this.getNPixels() * this.getBytesPerPixel();
                    byte[] fillBuffer = new byte[UNCImage.BUFFER_SIZE];
                    for (int j = 0; j < UNCImage.BUFFER_SIZE; j++) fillBuffer[j] = 0;
                    int writeThisTime = 0; // number of bytes to write this time
                    try
                    {
                        while (toWrite > 0)
                        {
                            if (toWrite > UNCImage.BUFFER_SIZE)
                                writeThisTime = UNCImage.BUFFER_SIZE;
                            else
                                writeThisTime = toWrite;
                            os.write(fillBuffer, 0, writeThisTime);
                            toWrite -= writeThisTime;
                            offset += writeThisTime;
                        }
                    }
                    catch (final IOException e)
                    {
                        if (UNCDebug.isOn())
                            System.err.println("UNCDebug: ERROR: " + e.getMessage());
                        throw new UNCException("I/O error initialising pixel data (" + e.getMessage() + ")");
                    }
                }
            }  // end of no image data
            else
            {
                offset += this.pixArray.write(os, UNCImage.BYTE_ORDER);
            }

            // check that we haven't overrun the INFO field
            nBytesToPad = this.address[I_INFO] - offset;
            while (nBytesToPad > 0)
            {
                os.write(zero);
                nBytesToPad -= 1;
                offset += 1;
            }
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing pixel values");
        }

        // INFO fields
        try
        {
            offset += this.generalInfo.write(os);                   // general Info
            for (int dim = 0; dim < this.dimc; dim++)                        // dimension Info
                for (int element = 0; element < this.dimv[dim]; element++)
                    offset += this.dimInfo[dim][element].write(os);
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error writing INFO fields");
        }

        try
        {
            // final semicolon
            os.write(zero);
            offset += 1;

            os.flush();
        }
        catch (final IOException e)
        {
            if (UNCDebug.isOn())
                System.err.println("UNCDebug: ERROR: " + e.getMessage());
            throw new UNCException("I/O error flushing output");
        }
    } // end of write method

    /**
     * Flush the data to disk.
     * Only works for images that are stored on the filing system.
     * <p>
     * Writes out the parts of the file that may have changed, using the random access interface.
     *
     * @exception UNCException if the image is memory-resident.
     * @exception IOException if the image could not be flushed for I/O reasons.
     */
    private void flush()
            throws UNCException, IOException
    {
        if (this.randomAccessFile == null)
            throw new UNCException("UNCImage.flush() method called with an in-memory image. This shouldn't happen!"); // not a disk-resident image

        // title:
        try
        {
            this.randomAccessFile.seek(this.address[I_TITLE]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to TITLE field");
        }
        try
        {
            int nBytesWritten = this.title.length();
            if (nBytesWritten < UNCImage.N_TITLE - 1)
                this.randomAccessFile.writeBytes(this.title);
            else
            {
                // truncate the title
                this.randomAccessFile.writeBytes(this.title.substring(0, UNCImage.N_TITLE - 1));
                nBytesWritten = UNCImage.N_TITLE - 1;
            }

            while (nBytesWritten < UNCImage.N_TITLE) // write zeroes to the end
            {
                this.randomAccessFile.write(0);
                nBytesWritten++;
            }
        }
        catch (final IOException e)
        {
            if (this.mode.equals("r")) // a read-only image is not written back
                return;
            throw new UNCException("I/O error writing TITLE field: " + e.getMessage(), e);
        }

        // Max / Min field:
        try
        {
            this.randomAccessFile.seek(this.address[I_MAXMIN]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to MAXMIN field");
        }
        try
        {
            // seek to right address
            this.randomAccessFile.seek(this.address[I_MAXMIN]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to MAXMIN field");
        }

        // write out maxmin field
        if (this.validMinMax)
            this.randomAccessFile.writeInt(1);     // valid min/max
        else
            this.randomAccessFile.writeInt(0);     // invalid min/max
        this.randomAccessFile.writeInt(this.min); // min value
        this.randomAccessFile.writeInt(this.max);

        // histogram field
        try
        {
            this.randomAccessFile.seek(this.address[I_HISTO]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to HISTO field");
        }
        try
        {
            this.randomAccessFile.seek(this.address[I_HISTO]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to HISTO field");
        }
        this.randomAccessFile.writeInt(0);             // invalid histo
        for (int histoIndex = 0; histoIndex < N_HISTOGRAM; histoIndex++)
            this.randomAccessFile.writeInt(0);  // reset histo

        // pixel format and pixel dimensions aren't dirty - ignore these

        // INFO fields
        try
        {
            this.randomAccessFile.seek(this.address[I_INFO]);
        }
        catch (final IOException e)
        {
            throw new UNCException("error seeking to INFO field");
        }
        this.generalInfo.write(this.randomAccessFile);                   // general Info
        for (int dim = 0; dim < this.dimc; dim++)                        // dimension Info
            for (int element = 0; element < this.dimv[dim]; element++)
            {
                if (this.dimInfo[dim][element] != null)
                    this.dimInfo[dim][element].write(this.randomAccessFile);
                else
                {
                    InfoList il = new InfoList();
                    il.write(this.randomAccessFile);
                }
            }

        // final semicolon
        this.randomAccessFile.writeByte(0);                  // write semicolon
    }

    /**
     * Returns the number of pixels in an UNCImage.
     *
     * @return the number of pixels in the image.
     */
    int getNPixels()
    {
        return ImageUtils.getNPixels(this.dimc, this.dimv);
    }

    /**
     * Returns the number of bytes per pixel in an UNCImage.
     *
     * @return the number of bytes per pixel.
     */
    public int getBytesPerPixel()
    {
        return this.pixformat.getPixelDataType().getBitsPerPixel() / 8;
    }

    /**
     * Returns a String describing the image meta-data in a human-readable form.
     * Contains information usually found in the header of the image.
     * Does not contain pixel information.
     * The string lines are terminated by the platform end-of-line character.
     *
     * @return header information about the image.
     */
    @Override
    public String getNativeHeader()
    {
        StringBuilder sb = new StringBuilder();

        // print out all header
        sb.append("UNC format Version " + this.versionNumber + Platform.LINE_SEPARATOR);
        if (this.title.length() > 0)
            sb.append("Title is: \"" + this.title +
                    "\"." + Platform.LINE_SEPARATOR);
        else
            sb.append("Image has no title" + Platform.LINE_SEPARATOR);
        sb.append("Pixel format is " + this.pixformat.toString() + Platform.LINE_SEPARATOR);
        sb.append("Image is " + this.dimc + "-dimensional" + Platform.LINE_SEPARATOR);
        sb.append("Dimensions are: ");
        for (int dim = 0; dim < this.dimc; dim++)
            sb.append(this.dimv[dim] + " ");
        sb.append(Platform.LINE_SEPARATOR);
        if (this.validMinMax)
            sb.append("Min pixel value is " + this.min + "; Max is " + this.max + Platform.LINE_SEPARATOR);
        else
            sb.append("Max / min field is invalid." + Platform.LINE_SEPARATOR);
        if (this.validHisto)
            sb.append("Histogram field is valid." + Platform.LINE_SEPARATOR);
        else
            sb.append("Histogram field is invalid." + Platform.LINE_SEPARATOR);
        if (this.pixArray != null)
            sb.append("Image is in memory." + Platform.LINE_SEPARATOR);
        else if (this.randomAccessFile != null)
            sb.append("Image is on disk." + Platform.LINE_SEPARATOR);
        else
            sb.append("Image has no pixel data." + Platform.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * Returns a String representation of this UNC Image.
     *
     * @return a String representation of this UNC Image.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(this.getNativeHeader());

        // print out all fields
        sb.append("General file info:" + Platform.LINE_SEPARATOR);
        if (this.generalInfo != null)
            sb.append(this.generalInfo.toString() + Platform.LINE_SEPARATOR);
        else
            sb.append("No info fields." + Platform.LINE_SEPARATOR);
        for (int dim = 0; dim < this.dimc; dim++)
        {
            sb.append("Dimension " + dim + " information:" + Platform.LINE_SEPARATOR);
            for (int element = 0; element < this.dimv[dim]; element++)
                if (this.dimInfo[dim][element] != null)
                {
                    String infoString = this.dimInfo[dim][element].toString();
                    if (infoString.length() != 0)
                        sb.append("Element " + element + ":" + Platform.LINE_SEPARATOR + infoString);
                }
        }
        return sb.toString();
    }

    /**
     * Returns an HTML representation of this UNC Image.
     *
     * @return an HTML representation of this UNC Image.
     */
    public String toHTML()
    {
        StringBuilder sb = new StringBuilder();

        // print out all header
        sb.append("UNC format Version " + this.versionNumber + HTML_LINE_BREAK);
        if (this.title.length() > 0)
            sb.append("Title is: \"" + this.title +
                    "\"" + HTML_LINE_BREAK);
        else
            sb.append("Image has no title" + HTML_LINE_BREAK);
        sb.append("Pixel format is " + this.pixformat.toString() + HTML_LINE_BREAK);
        sb.append("Image is " + this.dimc + "-dimensional" + HTML_LINE_BREAK);
        sb.append("Dimensions are: ");
        for (int dim = 0; dim < this.dimc; dim++)
            sb.append(this.dimv[dim] + " ");
        sb.append(HTML_LINE_BREAK);
        if (this.validMinMax)
            sb.append("Min pixel value is " + this.min + "; Max is " + this.max + HTML_LINE_BREAK);
        else
            sb.append("Max / min field is invalid." + HTML_LINE_BREAK);
        if (this.validHisto)
            sb.append("Histogram field is valid." + HTML_LINE_BREAK);
        else
            sb.append("Histogram field is invalid." + HTML_LINE_BREAK);
        if (this.pixArray != null)
            sb.append("Image is in memory." + HTML_LINE_BREAK);
        if (this.randomAccessFile != null)
            sb.append("Image is on disk." + HTML_LINE_BREAK);

        // print out all the fields
        sb.append("General file info:" + HTML_LINE_BREAK);
        if (this.generalInfo != null)
            sb.append(this.generalInfo.toHTML());
        else
            sb.append("&#032 &#032 No info fields." + HTML_LINE_BREAK);
        return sb.toString();
    }

    /**
     * Set Max and Min values of pixels in the image. These values are used to set the brightness and
     * contrast when the file is read in. Has no effect if the pixel datatype does not support max/min values
     * (the max/min field is then marked invalid).
     * Otherwise, max and min values must be valid for the pixel data type.
     *
     * @param min the minimum pixel value.
     * @param max the maximum pixel value.
     * @exception InvalidImageException if the image is read-only, or min or max is out of the legal range.
     */
    @Override
    public void setMinMax(int min, int max)
            throws InvalidImageException
    {

        if (this.mode.equalsIgnoreCase("r"))
            throw new InvalidImageException("cannot set min/max: image was opened read-only");
        this.setModified();

        PixelDataType pixelDataType = this.getPresentationPixelDataType();

        // check that maximum and minimum are valid
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: setting min/max to " + min + ", " + max + ".");
        if (pixelDataType == PixelDataType.FLOAT ||
                pixelDataType == PixelDataType.DOUBLE ||
                pixelDataType == PixelDataType.COMPLEX)
        {
            this.min = 0;
            this.max = 0;
            this.validMinMax = false;
        }
        else
        {
            ImageUtils.checkMinMax(min, max, pixelDataType);
            this.min = min;
            this.max = max;
            this.validMinMax = true;
        }
    }

    /**
     * Set the Max and Min values of pixels in the image from the pixel data in memory.
     * If there are no pixel data in memory, the max/min field is marked invalid.
     */
    private void setMinMax()
    {
        if (this.pixArray == null)
        {
            this.max = 0;
            this.min = 0;
            this.validMinMax = false;
        }
        else
        {
            this.validMinMax = false;
            try
            {
                int[] minMax = this.pixArray.getMinMax();
                this.setMinMax(minMax[0], minMax[1]);
                this.validMinMax = true;
            }
            catch (final InvalidImageException e)
            {
                // ignore
            }
        }
    }

    /**
     * Set the histogram of pixel values for the image.
     *
     * @exception UNCException if the image was opened read-only.
     */
    private void setHisto()
            throws UNCException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new UNCException("cannot set histo: image was opened read-only");
        this.setModified();

        if (this.pixArray == null)
        {
            this.validHisto = false;
        }
        else
        {
            this.validHisto = false;
            try
            {
                // retrieve the histogram from the pixel array
                this.histo = this.pixArray.getHisto(N_HISTOGRAM);
                this.validHisto = true;
            }
            catch (final InvalidImageException e)
            {
                // ignore
            }
        }
    }

    /**
     * Returns the UNC image dimensionality - the number of dimensions.
     *
     * @return the UNC image dimensionality.
     */
    public int getDimc()
    {
        return this.dimc;
    }

    /**
     * Get the number of dimensions of this image.
     *
     * @return the number of dimensions.
     */
    @Override
    public int getNDim()
    {
        return this.getDimc();
    }

    /**
     * Returns the size of each dimension of the UNCImage.
     *
     * @return an array of N_DIMV integers holding the sizes of the first dimc dimensions;
     * the remaining entries are zero.
     */
    public int[] getDimv()
    {
        int[] toReturn = new int[N_DIMV];

        if (this.dimc < 1)
            throw new IllegalStateException("bad dimc: " + this.dimc);
        else if (this.dimc > UNCImage.N_DIMV)
            throw new IllegalStateException("dimc (" + this.dimc + ") too big: maximum " + UNCImage.N_DIMV);

        for (int dim = 0; dim < this.dimc; dim++)
            toReturn[dim] = this.dimv[dim];

        return toReturn;
    }

    /**
     * Get the size of each dimension.
     *
     * @return the size of each dimension.
     */
    @Override
    public int[] getDims()
    {
        return this.getDimv();
    }

    /**
     * Returns the UNC pixel format of the image.
     *
     * @return the UNC pixel format of the image.
     */
    public UNCPixFormat getPixformat()
    {
        return this.pixformat;
    }

    /**
     * Returns the native pixel data type.
     *
     * @return the pixel format of the image.
     */
    @Override
    public PixelDataType getStoredPixelDataType()
    {
        return this.pixformat.getPixelDataType();
    }

    /**
     * Returns the data offset (start address) in the file.
     *
     * @return the data offset in the file.
     */
    @Override
    public int getFileDataOffset()
    {
        return address[I_PIXELS];
    }

    /**
     * Returns the title of the image.
     *
     * @return the title of the image.
     */
    @Override
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Set the title of the file.
     * Has no effect if the image is read-only.
     * Newline characters in the title string are converted to spaces.
     *
     * @param title the new image title.
     */
    @Override
    public void setTitle(final String title)
    {
        if (this.mode.equalsIgnoreCase("r")) // can't set title for read-only images
            return;

        this.setModified();

        if (title != null)
        {
            // change all newlines to spaces
            StringBuilder filteredTitle = new StringBuilder();
            for (int i = 0; i < title.length(); i++)
            {
                char c = title.charAt(i);
                if (c != '\n')
                    filteredTitle.append(c);
                else
                    filteredTitle.append(' ');
            }

            this.title = filteredTitle.toString();
            this.title = this.title.trim(); // trim white spaces from beginning/end

            // if length is too great, then chop off the letters.
            if (this.title.length() > N_TITLE)
                this.title = this.title.substring(0, N_TITLE - 1);

        }
        else
            this.title = "";
    }

    /**
     * Put some pixel data into the image and turn off the validMaxMin and validHisto flags.
     *
     * @param values the array of pixel data values, which should be of the correct datatype for this image.
     * @param startCoords the inclusive start coordinates for each dimension - e.g. { 1, 1 } for 2-D.
     * @param endCoords the inclusive end coordinates for each dimeansion - e.g. { 128, 128 } for 2-D.
     */
    @Override
    public void putPix(final Object values,
                       final int[] startCoords,
                       final int[] endCoords)
    {
        // max and min / histo are no longer known.
        this.validMinMax = false;
        this.validHisto = false;

        super.putPix(values,
        startCoords,
        endCoords);
    }

    /**
     * Put a single pixel value.
     *
     * @param value the pixel value to put.
     * @param coords the coordinates of the single pixel - e.g. { 1, 1 } for 2-D.
     */
    @Override
    public void putPix(final Object value,
                       final int[] coords)
            throws IOException
    {
        // max and min / histo are no longer known.
        this.validMinMax = false;
        this.validHisto = false;

        super.putPix(value, coords);
    }

    /**
     * Put a whole slice of data into the image.
     *
     * @param pixels the pixels to put in - should be a matrix of appropriate datatype.
     * @param slice the slice number.
     */
    @Override
    public void putSlice(final Object pixels,
                         final int slice)
    {
        // max and min / histo are no longer known.
        this.validMinMax = false;
        this.validHisto = false;

        super.putSlice(pixels, slice);
    }

    /**
     * Get an INFO item from the general list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     *
     * @return the value of the INFO field, as a String.
     *
     * @exception InfoNotFoundException if the entry was not found.
     */
    @Override
    public String getInfo(String name)
            throws InfoNotFoundException
    {
        return this.generalInfo.getInfo(name);
    }

    /**
     * Put an integer INFO item into the general list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field, as an int. Will be stored as an ASCII string.
     */
    @Override
    public void putInfo(String name,
                        int value)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot put info: image was opened read-only");
        this.setModified();

        this.generalInfo.putInfo(name, value);
    }

    /**
     * Put a float INFO item into the general list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field, as a float. Will be stored as an ASCII string.
     */
    @Override
    public void putInfo(String name,
                        float value)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot put info: image was opened read-only");
        this.setModified();

        this.generalInfo.putInfo(name, value);
    }

    /**
     * Put a String INFO item into the general list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field, as a String.
     */
    @Override
    public void putInfo(String name,
                        String value)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot put info: image was opened read-only");
        this.setModified();

        this.generalInfo.putInfo(name, value);
    }

    /**
     * Get an INFO item from the specified list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param dim the dimension(s) to retrieve the INFO field from:
     * 		0 is most significant.
     * @param element the element of the given dimension to get the info from.
     * 		Must be >= 0 and &lt; dimv[dim].
     *
     * @return the value of the INFO field, as a String.
     *
     * @exception InfoNotFoundException if the entry was not found.
     */
    @Override
    public String getInfo(String name,
                          int dim,
                          int element)
            throws InfoNotFoundException
    {

        if (dim < 0 || dim >= this.dimc)
            throw new InfoNotFoundException("invalid dimension for a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new InfoNotFoundException("invalid info element for dimension " + dim);
        if (this.dimInfo[dim][element] != null)
            return this.dimInfo[dim][element].getInfo(name);
        else
            throw new InfoNotFoundException(name + " not found in info for dimension " + dim + " element " + element);
    }

    /**
     * Get an INFO item from the specified list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param slice the slice to to retrieve the INFO field from: 0 is first slice.
     *
     * @return the value of the INFO field, as a String.
     *
     * @exception InfoNotFoundException if the entry was not found.
     */
    @Override
    public String getSliceInfo(String name, int slice)
            throws InfoNotFoundException
    {

        if (this.dimc < 2)
            throw new InfoNotFoundException("cannot get slice info for a " + this.dimc + "-dimensional image");

        int totalNSlices = this.getTotalNSlices();
        if (slice < 0 || slice >= totalNSlices)
            throw new InfoNotFoundException("invalid slice number: " + slice);

        // calculate which info element holds this slice's info.
        int element = slice % this.getNSlices();

        return this.getInfo(name, this.getSliceDim(), element);
    }

    /**
     * Get an INFO item from the specified list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param frame the frame to to retrieve the INFO field from: 0 is first frame.
     *
     * @return the value of the INFO field, as a String.
     *
     * @exception InfoNotFoundException if the entry was not found.
     */
    @Override
    public String getFrameInfo(String name, int frame)
            throws InfoNotFoundException
    {

        if (this.dimc < 3)
            throw new InfoNotFoundException("cannot get frame info for a " + this.dimc + "-dimensional image");

        if (frame < 0 || frame >= this.getNFrames())
            throw new InfoNotFoundException("invalid frame number: " + frame);

        return this.getInfo(name, this.getFrameDim(), frame);
    }

    /**
     * Put an INFO item to the appropriate list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field as an int.
     * @param dim the dimension(s) to put the INFO field into:
     * 		0 is most significant.
     * @param element the element of the given dimension to put the info to.
     * 		Must be >= 0 and &lt; dimv[dim].
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            element index.
     */
    @Override
    public void putInfo(String name,
                        int value,
                        int dim,
                        int element)
            throws IOException
    {
        this.putInfo(name, Integer.toString(value), dim, element);
    }

    /**
     * Put an INFO item to the appropriate list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field as a float.
     * @param dim the dimension(s) to put the INFO field into:
     * 		0 is most significant.
     * @param element the element of the given dimension to put the info to.
     * 		Must be >= 0 and &lt; dimv[dim].
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            element index.
     */
    @Override
    public void putInfo(String name,
                        float value,
                        int dim,
                        int element)
            throws IOException
    {
        this.putInfo(name, Float.toString(value), dim, element);
    }

    /**
     * Put an INFO item to the appropriate list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field as a String.
     * @param dim the dimension(s) to put the INFO field into:
     * 		0 is most significant.
     * @param element the element of the given dimension to put the info to.
     * 		Must be >= 0 and &lt; dimv[dim].
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            element index.
     */
    @Override
    public void putInfo(String name,
                        String value,
                        int dim,
                        int element)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot put info: image was opened read-only");
        this.setModified();

        if (dim < 0 || dim >= this.dimc)
            throw new IndexOutOfBoundsException("invalid dimension for a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new IndexOutOfBoundsException("invalid info element (" + element +
                    ") for dimension " + this.dimc + " (range [0:" +
                    Integer.toString(this.dimv[dim] - 1) + "])");
        if (this.dimInfo[dim][element] == null)
            // create a new InfoList for this element:
            this.dimInfo[dim][element] = new InfoList();

        // put the info item
        this.dimInfo[dim][element].putInfo(name, value);
    }

    /**
     * Put an InfoList to the appropriate list of UNC image INFO items.
     *
     * @param info the list of info items.
     * @param slice the slice to put the INFO field into: 0 is the first slice.
     *
     * @exception IndexOutOfBoundsException if the slice is invalid.
     */
    @Override
    public void putSliceInfo(InfoList info,
                             int slice)
            throws IOException
    {

        if (this.dimc < 2)
            throw new IndexOutOfBoundsException("cannot put slice info for a " + this.dimc + "-dimensional image");

        int totalNSlices = this.getTotalNSlices();
        if (slice < 0 || slice >= totalNSlices)
            throw new IndexOutOfBoundsException("invalid slice number: " + slice);

        // calculate which info element holds this slice's info.
        int element = slice % this.getNSlices();

        // copy each info item to the appropriate info element
        for (InfoItem item : info)
            this.putInfo(item.getName(), item.getValue(), this.getSliceDim(), element);
    }

    /**
     * Put an InfoList to the appropriate list of UNC image INFO items.
     *
     * @param info the list of info items.
     * @param frame the frame to put the INFO field into: 0 is the first frame.
     *
     * @exception IndexOutOfBoundsException if the frame is invalid.
     */
    @Override
    public void putFrameInfo(InfoList info,
                             int frame)
            throws IOException
    {

        if (this.dimc < 3)
            throw new IndexOutOfBoundsException("cannot put frame info for a " + this.dimc + "-dimensional image");

        if (frame < 0 || frame >= this.getNFrames())
            throw new IndexOutOfBoundsException("invalid frame number: " + frame);

        int frameDim = this.getFrameDim();

        // copy each info item to the appropriate info element
        for (InfoItem item : info)
            this.putInfo(item.getName(), item.getValue(), frameDim, frame);
    }

    /**
     * Put an INFO item to the appropriate list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field as a String.
     * @param slice the slice to put the INFO field into: 0 is the first slice
     *
     * @exception IndexOutOfBoundsException if the slice is invalid.
     */
    @Override
    public void putSliceInfo(String name,
                             String value,
                             int slice)
            throws IOException
    {

        if (this.dimc < 2)
            throw new IndexOutOfBoundsException("cannot put slice info for a " + this.dimc + "-dimensional image");

        int totalNSlices = this.getTotalNSlices();
        if (slice < 0 || slice >= totalNSlices)
            throw new IndexOutOfBoundsException("invalid slice number: " + slice);

        // calculate which info element holds this slice's info.
        int element = slice % this.getNSlices();

        this.putInfo(name, value, this.getSliceDim(), element);
    }

    /**
     * Put an INFO item to the UNC image.
     *
     * @param name the name of the INFO field.
     * @param value the value of the INFO field as a String.
     * @param frame the frame to put the INFO field into: 0 is the first frame
     *
     * @exception IndexOutOfBoundsException if the frame is invalid.
     */
    @Override
    public void putFrameInfo(String name,
                             String value,
                             int frame)
            throws IOException
    {

        if (this.dimc < 3)
            throw new IndexOutOfBoundsException("cannot put frame info for a " + this.dimc + "-dimensional image");

        if (frame < 0 || frame >= this.getNFrames())
            throw new IndexOutOfBoundsException("invalid frame number: " + frame);

        this.putInfo(name, value, this.getFrameDim(), frame);
    }

    /**
     * Remove an item from the general list of UNC image INFO items.
     *
     * @param name the name of the INFO item to be removed.
     */
    @Override
    public void removeInfo(String name)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot remove info: image was opened read-only");
        this.setModified();

        this.generalInfo.removeInfo(name);
    }

    /**
     * Remove an INFO item from the specified list of UNC image INFO items.
     *
     * @param name the name of the INFO field.
     * @param dim the dimension(s) to remove the INFO field from:
     * 		0 is most significant.
     * @param element the element of the given dimension to remove the info from.
     * 		Must be >= 0 and &lt; dimv[dim].
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            element index.
     */
    @Override
    public void removeInfo(String name,
                           int dim,
                           int element)
            throws IOException
    {

        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot remove info: image was opened read-only");

        if (dim < 0 || dim >= this.dimc)
            throw new IndexOutOfBoundsException("invalid dimension for a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new IndexOutOfBoundsException("invalid info element (" + element +
                    ") for dimension " + this.dimc + " (range [0:" +
                    Integer.toString(this.dimv[dim] - 1) + "])");
        if (this.dimInfo[dim][element] != null)
            this.dimInfo[dim][element].removeInfo(name);
    }

    /**
     * Copies the contents of this UNCImage's InfoList fields to another UNCImage.
     * The dimension-specific fields are only copied if the two images have the same
     * dimensionality, and then only for those dimensions whose sizes are the same.
     *
     * @param image the UNC image to copy the Info fields to.
     */
    public void copyInfo(UNCImage image)
    {

        // can't copy if the image was opened read-only
        if (image.mode.equalsIgnoreCase("r"))
            throw new IllegalStateException("cannot copy info: image was opened read-only");
        image.setModified();

        // copy the general info fields directly.
        image.generalInfo = this.generalInfo.clone();

        // copy the dimension-specific info across, for each dimension of matching size.
        if (this.dimc == image.dimc)
            for (int dim = 0; dim < this.dimc; dim++)
                if (this.dimv[dim] == image.dimv[dim])
                    for (int element = 0; element < this.dimv[dim]; element++)
                        if (this.dimInfo[dim][element] != null)
                            image.dimInfo[dim][element] = this.dimInfo[dim][element].clone();
                        else
                            image.dimInfo[dim][element] = new InfoList();
    }

    /**
     * Get the general info list for this image.
     *
     * @return the general info list for this image.
     */
    @Override
    public InfoList getInfoList()
    {

        return this.generalInfo.clone();
    }

    /**
     * Get an info field for a given dimension and element in that dimension.
     * Throws an exception if it can't find the Info element.
     *
     * @param dim the dimension,
     * @param element the element.
     *
     * @return the info field of that element.
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            element index.
     */
    @Override
    public InfoList getInfoList(int dim,
                                int element)
    {

        if (dim < 0 || dim >= this.dimc)
            throw new IndexOutOfBoundsException("can't get InfoList from dimension " +
                    dim + " of a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new IndexOutOfBoundsException("can't get InfoList from element " + element +
                    " of this dimension. dimv[" + dim + "]=" + this.dimv[dim]);
        if (this.dimInfo[dim][element] != null)
            return this.dimInfo[dim][element].clone();
        else
            return new InfoList();
    }

    /**
     * Get an info field for a given slice.
     * Throws an IndexOutOfBoundsException if it can't find the Info element.
     * Also throws an IndexOutOfBoundException for a 1-D image.
     *
     * @param slice the slice whose info to retrieve
     *
     * @return the info field of that slice.
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            slice index, or if the image is 1-dimensional.
     */
    @Override
    public InfoList getSliceInfoList(int slice)
    {

        if (this.dimc < 2)
            throw new IndexOutOfBoundsException("can't get slice InfoList from a " + this.dimc + "-dimensional image");

        int totalNSlices = this.getTotalNSlices();
        if (slice < 0 || slice >= totalNSlices)
            throw new IndexOutOfBoundsException("invalid slice number: " + slice);

        // calculate which info element holds this slice's info.
        int element = slice % this.getNSlices();

        // get the appropriate info list:
        return this.getInfoList(this.getSliceDim(), element);
    }

    /**
     * Get an info field for a given frame.
     * Throws an IndexOutOfBoundsException if it can't find the Info element.
     * Also throws an IndexOutOfBoundException for a 1-D or 2-D image.
     *
     * @param frame the frame whose info to retrieve
     *
     * @return the info field of that frame.
     *
     * @exception IndexOutOfBoundsException if the parameters do not define a valid
     *            frame index, or if the image has fewer than 3 dimensions.
     */
    @Override
    public InfoList getFrameInfoList(int frame)
    {

        if (this.dimc < 3)
            throw new IndexOutOfBoundsException("can't get frame InfoList from a " + this.dimc + "-dimensional image");

        if (frame < 0 || frame >= this.getNFrames())
            throw new IndexOutOfBoundsException("invalid slice number: " + frame);

        // get the appropriate info list:
        return this.getInfoList(this.getFrameDim(), frame);
    }

    /**
     * Put an info field into the general info list for this image.
     *
     * @param generalInfo the general info fields.
     */
    @Override
    public void setInfoList(InfoList generalInfo)
            throws IOException
    {

        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot set info list: image was opened read-only");
        this.setModified();

        this.generalInfo = generalInfo;
    }

    /**
     * Put an info field into the specified info list for this image.
     *
     * @param info the info fields.
     * @param dim the dimension of the info field.
     * @param element the element of the dimension info field.
     *
     * @exception IndexOutOfBoundsException can't set the InfoList. Check that the dimension is valid,
     *			or that the element is valid for the given dimension.
     */
    @Override
    public void setInfoList(InfoList info,
                            int dim,
                            int element)
            throws IOException
    {

        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot set info list: image was opened read-only");

        if (dim < 0 || dim >= this.dimc)
            throw new IndexOutOfBoundsException("can't put InfoList to dimension " +
                    dim + " of a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new IndexOutOfBoundsException("can't put InfoList to element " + element +
                    " of this dimension. dimv[" + dim + "]=" + this.dimv[dim]);

        // copy the info list across
        this.dimInfo[dim][element] = info;
        // note that no cloning is done here
    }

    /**
     * Put an info field into the specified info list for this image.
     *
     * @param info the info fields.
     * @param slice the index of the slice to set the InfoList of.
     *
     * @exception IndexOutOfBoundsException can't set the InfoList. Check that the slice is
     *		valid (e.g. within range).
     */
    @Override
    public void setSliceInfoList(InfoList info,
                                 int slice)
            throws IOException
    {

        if (this.dimc < 2)
            throw new IndexOutOfBoundsException("can't put slice InfoList to a " + this.dimc + "-dimensional image");

        int totalNSlices = this.getTotalNSlices();
        if (slice < 0 || slice >= totalNSlices)
            throw new IndexOutOfBoundsException("invalid slice number: " + slice);

        // calculate which info element holds this slice's info.
        int element = slice % this.getNSlices();

        this.setInfoList(info, this.getSliceDim(), element);
    }

    /**
     * Put an info field into the specified info list for this image.
     *
     * @param info the info fields.
     * @param frame the index of the frame to set the InfoList of.
     *
     * @exception IndexOutOfBoundsException can't set the InfoList. Check that the frame is
     *		valid (e.g. within range).
     */
    @Override
    public void setFrameInfoList(InfoList info,
                                 int frame)
            throws IOException
    {

        if (this.dimc < 3)
            throw new IndexOutOfBoundsException("can't put frame InfoList to a " + this.dimc + "-dimensional image");

        if (frame < 0 || frame >= this.getNFrames())
            throw new IndexOutOfBoundsException("invalid frame number: " + frame);

        this.setInfoList(info, this.getFrameDim(), frame);
    }

    /**
     * Append an InfoList to the general list of info fields.
     *
     * @exception IOException if the image was opened read-only.
     */
    @Override
    public void appendInfoList(InfoList infoList)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot append info list: image was opened read-only");
        this.generalInfo.append(infoList);
    }

    /**
     * Append an info field to end of the appropriate info list.
     *
     * @param info the info fields.
     * @param dim the dimension of the info field.
     * @param element the element of the dimension info field.
     *
     * @exception IllegalArgumentException can't append the InfoList. Check that the dimension is
     *		valid, or that the element is valid for the given dimension.
     */
    @Override
    public void appendInfoList(InfoList info,
                               int dim,
                               int element)
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IllegalStateException("cannot append info list: image was opened read-only");

        if (dim < 0 || dim >= this.dimc)
            throw new IllegalArgumentException("can't append InfoList to dimension " +
                    dim + " of a " + this.dimc + "-dimensional image");
        if (element < 0 || element >= this.dimv[dim])
            throw new IllegalArgumentException("can't append InfoList to element " + element +
                    " of this dimension. dimv[" + dim + "]=" + this.dimv[dim]);
        if (this.dimInfo[dim][element] == null)
            this.dimInfo[dim][element] = new InfoList();
        this.dimInfo[dim][element].append(info);
    }

    /**
     * Remove any identifying information from the image.
     * The general info list and the info list of every slice are anonymised, using
     * {@link InfoList#anonymise}, to which all the parameters are passed on.
     * <p>
     * The image's title is set to <code>"Anonymised"</code>.
     * Pixel data are not changed.
     *
     * @exception IOException if any meta-data could not be set, for example if the image is read-only.
     */
    @Override
    public void anonymise(final String name,
                          final String id,
                          final Date date,
                          final boolean scrub,
                          final String names,
                          final String initials,
                          final String dateStrings,
                          final boolean removeNumbers,
                          final String falsePositives,
                          final String here,
                          final String there,
                          final String currentdate,
                          final String currentdate2,
                          final String time,
                          final String time2,
                          final boolean removeTimes)
            throws IOException
    {
        this.setTitle("Anonymised");
        InfoList infoList = this.getInfoList();
        infoList.anonymise(name, id, date, scrub, names, initials, dateStrings, removeNumbers, falsePositives, here, there, currentdate, currentdate2, time, time2, removeTimes);
        this.setInfoList(infoList);
        for (int slice = 0; slice < this.getTotalNSlices(); slice++)
        {
            infoList = this.getSliceInfoList(slice);
            infoList.anonymise(name, id, date, scrub, names, initials, dateStrings, removeNumbers, falsePositives, here, there, currentdate, currentdate2, time, time2, removeTimes);
            this.setSliceInfoList(infoList, slice);
        }

        this.appendAuditInfo("", "image anonymised");
    }

    /**
     * Returns the total number of slices for this image.
     * Here, all but the final two dimensions (rows and columns) count towards the slices.
     *
     * @return the total number of slices.
     */
    @Override
    public int getTotalNSlices()
    {
        if (this.dimc < 3)
            return 1; // 1 or 2-D. Total number of slices is one

        int totalSlices = 1;
        for (int dim = 0; dim < this.dimc - 2; dim++)
            totalSlices *= this.dimv[dim];

        return totalSlices;
    }

    /**
     * Get the number of columns of the image.
     *
     * @return the number of columns.
     */
    @Override
    public int getNCols()
    {
        if (this.dimc < 1)
            return 1;
        return this.dimv[this.dimc - 1];
    }

    /**
     * Get the number of rows.
     *
     * @return the number of rows.
     */
    @Override
    public int getNRows()
    {
        if (this.dimc < 2)
            return 1;
        return this.dimv[this.dimc - 2];
    }

    /**
     * Get the number of slices in this image.
     *
     * @return the number of slices.
     */
    @Override
    public int getNSlices()
    {
        if (this.dimc < 3)
            return 1;
        return this.dimv[this.dimc - 3];
    }

    /**
     * Get the number of frames in the image.
     *
     * @return the number of frames.
     */
    @Override
    public int getNFrames()
    {
        if (this.dimc < 4)
            return 1;
        return this.dimv[this.dimc - 4];
    }

    /**
     * Attempts to get the width of an image pixel in mm from
     * the general image info fields.
     *
     * @return the pixel dimension in the x direction.
     *
     * @exception ParameterNotSetException the pixel width could not be found from the image general info fields.
     */
    @Override
    public float getPixelXSize()
            throws ParameterNotSetException
    {
        String xPixelSize;
        try
        {
            xPixelSize = this.getInfo("pixel_x_size");
        }
        catch (final InfoNotFoundException e)
        {
            throw new ParameterNotSetException("pixel width not found in general image info");
        }

        try
        {
            return Float.parseFloat(xPixelSize);
        }
        catch (final NumberFormatException e)
        {
            throw new ParameterNotSetException("pixel width cannot be found from string \"" +
                    xPixelSize + "\"");
        }
    }

    /**
     * Attempts to get the height of an image pixel in mm from
     * the image info fields.
     *
     * @return the pixel dimension in the y direction.
     *
     * @exception ParameterNotSetException the pixel height could not be found from the image general info fields.
     */
    @Override
    public float getPixelYSize()
            throws ParameterNotSetException
    {

        String yPixelSize;
        try
        {
            yPixelSize = this.getInfo("pixel_y_size");
        }
        catch (final InfoNotFoundException e)
        {
            throw new ParameterNotSetException("pixel height not found in general image info.");
        }

        try
        {
            return Float.parseFloat(yPixelSize);
        }
        catch (final NumberFormatException e)
        {
            throw new ParameterNotSetException("pixel height cannot be found from string \"" +
                    yPixelSize + "\"");
        }

    }

    /**
     * Attempts to get the slice thickness (in mm) using the getInfo() calls.
     * The pixel_z_size item is used if present, otherwise the Slice_Thickness_mm item.
     *
     * @return the thickness of each slice in mm.
     *
     * @exception ParameterNotSetException the slice thickness was not found in the general info fields.
     */
    @Override
    public float getPixelZSize()
            throws ParameterNotSetException
    {
        String zPixelSize;
        try
        {
            zPixelSize = this.getInfo("pixel_z_size");
        }
        catch (final InfoNotFoundException e)
        {
            try  // check for slice thickness info item
            {
                zPixelSize = this.getInfo("Slice_Thickness_mm");
            }
            catch (final InfoNotFoundException e1)
            {
                throw new ParameterNotSetException("slice thickness not found in general image info");
            }
        }

        try
        {
            return Float.parseFloat(zPixelSize);
        }
        catch (final NumberFormatException e)
        {
            throw new ParameterNotSetException("slice thickness cannot be found from string \"" +
                    zPixelSize + "\"");
        }
    }

    /**
     * Attempts to get the time between slices (or frames if no slices) in seconds.
     * This does not necessarily agree with the repetition time.
     *
     * @return the time between slices or frames in seconds.
     *
     * @exception ParameterNotSetException the time between frames was not found in the general info fields.
     */
    @Override
    public float getTimeBetweenFrames()
            throws ParameterNotSetException
    {
        String timeBetweenFrames;
        try
        {
            timeBetweenFrames = this.getInfo("Time_Between_Frames");
        }
        catch (final InfoNotFoundException e)
        {
            throw new ParameterNotSetException("time between frames not found in general image info");
        }

        try
        {
            return Float.parseFloat(timeBetweenFrames);
        }
        catch (final NumberFormatException e)
        {
            throw new ParameterNotSetException("time between frames cannot be found from string \"" +
                    timeBetweenFrames + "\"");
        }
    }

    /**
     * Sets the width of an image pixel in mm by setting information
     * in the general image info fields.
     *
     * @param size the pixel dimension in the x direction.
     *
     * @exception IOException if the image is read-only.
     */
    @Override
    public void setPixelXSize(final float size)
            throws IOException
    {
        Float[] sizes = new Float[4];
        sizes[0] = size;

        // set other sizes to those present in the General Info list
        try
        {
            sizes[1] = this.getPixelYSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[2] = this.getPixelZSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[3] = this.getTimeBetweenFrames();
        }
        catch (final ParameterNotSetException ignored)
        {
        }

        this.setPixelSpacing(sizes); // can throw IOException
    }

    /**
     * Sets the height of an image pixel in mm by setting information
     * in the general image info fields.
     *
     * @param size the pixel dimension in the y direction.
     *
     * @exception IOException if the image is read-only.
     */
    @Override
    public void setPixelYSize(final float size)
            throws IOException
    {
        Float[] sizes = new Float[4];
        sizes[1] = size;

        // set other sizes to those present in the General Info list
        try
        {
            sizes[0] = this.getPixelXSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[2] = this.getPixelZSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[3] = this.getTimeBetweenFrames();
        }
        catch (final ParameterNotSetException ignored)
        {
        }

        this.setPixelSpacing(sizes); // can throw IOException
    }

    /**
     * Attempts to set the slice thickness (in mm).
     *
     * @param size the thickness of each slice in mm.
     * @exception IOException if the image is read-only.
     */
    @Override
    public void setPixelZSize(final float size)
            throws IOException
    {

        Float[] sizes = new Float[4];
        sizes[2] = size;

        // set other sizes to those present in the General Info list
        try
        {
            sizes[0] = this.getPixelXSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[1] = this.getPixelYSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[3] = this.getTimeBetweenFrames();
        }
        catch (final ParameterNotSetException ignored)
        {
        }

        this.setPixelSpacing(sizes); // can throw IOException
    }

    /**
     * Attempts to set the time between slices (or frames if no slices) in seconds.
     * Does not set the repetition time.
     *
     * @param time the time between slices or frames in seconds.
     *
     * @exception IOException if the image is read-only.
     */
    @Override
    public void setTimeBetweenFrames(final float time)
            throws IOException
    {
        if (time < 0.0f)
            throw new IllegalArgumentException("illegal time between frames: " + time);
        Float[] sizes = new Float[4];
        sizes[3] = time;

        // set other sizes to those present in the General Info list
        try
        {
            sizes[0] = this.getPixelXSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[1] = this.getPixelYSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }
        try
        {
            sizes[2] = this.getPixelZSize();
        }
        catch (final ParameterNotSetException ignored)
        {
        }

        this.setPixelSpacing(sizes); // can throw IOException
    }

    /**
     * Attempts to get the position of the first pixel in the patient's frame of reference (mm).
     * For UNC images, this is stored as the info item Image_Position_Patient_Coordinates.
     *
     * @return the patient position of the first pixel as a Point3f, or null if not found.
     */
    @Override
    public Point3f getImagePositionPatient()
    {
        double[] values;
        try
        {
            values = MultiSliceImage.parseMultiValuedString(this.getInfo("Image_Position_Patient_Coordinates"), 3);
        }
        catch (final InfoNotFoundException | ParseException e)
        {
            return null;
        }

        // if we got this far, we have 3 values - x, y and z.
        return new Point3f((float) values[0], (float) values[1], (float) values[2]);
    }

    /**
     * Attempts to get the position of the first pixel of a slice in the patient's frame of reference (mm).
     * If the slice has no position of its own, it is calculated from the image position, the image
     * orientation and the slice thickness.
     *
     * @param slice the slice for which the position is required
     *
     * @return the patient position of the first pixel as a Point3f, or null if it can't be found.
     */
    @Override
    public Point3f getImagePositionPatient(final int slice)
    {
        if (slice >= this.getNSlices())
            throw new IndexOutOfBoundsException("slice " + slice + " is out of bounds");

        double[] values;
        try
        {
            values = MultiSliceImage.parseMultiValuedString(this.getInfo("Image_Position_Patient_Coordinates", this.getSliceDim(), slice),
                    3);
        }
        catch (final InfoNotFoundException | ParseException e)
        {
            // image position patient not found for this slice - so try to calculate it
            Point3f basePosition = this.getImagePositionPatient();
            if (basePosition != null)
            {
                Vector3f[] basePatientDirections = this.getImageOrientationPatient();
                if (basePatientDirections != null && basePatientDirections.length > 2)
                {
                    // can calculate from cosines
                    Vector3f slicePosition = new Vector3f(basePatientDirections[2]);
                    try
                    {
                        slicePosition.scale(this.getPixelZSize() * slice);
                        basePosition.add(slicePosition);
                        return new Point3f(basePosition.x, basePosition.y, basePosition.z);
                    }
                    catch (final ParameterNotSetException e2)
                    {
                        //   can't calculate from pixel sizes.
                        return null;
                    }
                }
                else
                    // can't calculate from cosines.
                    return null;
            }
            else
                // can't calculate from slice position
                return null;
        }

        // if we got this far, we have 3 values - x, y and z.
        return new Point3f((float) values[0], (float) values[1], (float) values[2]);
    }

    /**
     * Attempts to set the position of the first pixel in the patient's frame of reference (mm)
     * in the image meta-data.
     *
     * @param imagePosition the position of the first pixel. Set to null to remove any existing information.
     * @param slice the slice for which the position is required
     */
    @Override
    public void setImagePositionPatient(final Point3f imagePosition,
                                        final int slice)
    {
        int dim = this.getSliceDim();
        try
        {
            this.removeInfo("Image_Position_Patient_Coordinates");
            if (imagePosition == null)
                this.removeInfo("Image_Position_Patient_Coordinates", dim, slice);
            else
                this.putInfo("Image_Position_Patient_Coordinates",
                        Float.toString(imagePosition.x) + "\\" +
                                Float.toString(imagePosition.y) + "\\" +
                                Float.toString(imagePosition.z),
                        dim,
                        slice);
        }
        catch (final IOException e)
        {
            // couldn't save the info - just finish
            // Note. may get an IOException here if the image is read-only
        }
    }

    /**
     * Read in the Image_Orientation_Patient_Coordinates tag from the info fields.
     * This should be a string with either 6 or 9 decimal values.
     *
     * @return the direction cosines for the x and y directions in the image, or if the
     *         Image_Orientation_Patient_Coordinates tag is not present, null.
     *
     * @see #setImageOrientationPositionPatient
     */
    @Override
    public Vector3f[] getImageOrientationPatient()
    {
        double[] values;

        try
        {
            String coordinatesString = this.getInfo("Image_Orientation_Patient_Coordinates");

            // parse image position patient
            try
            {
                values = MultiSliceImage.parseMultiValuedString(coordinatesString, 9);

                // if we got this far, we have 9 direction cosine values.
                // separate them out into x, y and z vectors.
                Vector3f[] cosines = {new Vector3f((float) values[0], (float) values[1], (float) values[2]),
                        new Vector3f((float) values[3], (float) values[4], (float) values[5]),
                        new Vector3f((float) values[6], (float) values[7], (float) values[8])};
                return cosines;
            }
            catch (final ParseException e)
            {
                // couldn't parse as 9 values
                try // try parsing as 6 values
                {
                    values = MultiSliceImage.parseMultiValuedString(coordinatesString, 6);

                    // if we got this far, we have 6 direction cosine values.
                    Vector3f xAxis = new Vector3f((float) values[0], (float) values[1], (float) values[2]);
                    Vector3f yAxis = new Vector3f((float) values[3], (float) values[4], (float) values[5]);
                    Vector3f zAxis = new Vector3f();
                    zAxis.cross(xAxis, yAxis);
                    Vector3f[] cosines = {xAxis, yAxis, zAxis};
                    return cosines;
                }
                catch (final ParseException e2)
                {
                    // couldn't parse as 6 values either
                }
            }
        }
        catch (final InfoNotFoundException e)
        {
            // image orientation patient not found
        }

        // couldn't get image orientation patient
        return null;
    }

    /**
     * Read in the Image_Orientation_Patient_Coordinates tag from the info fields at the specified slice.
     * This should be a string with either 6 or 9 decimal values.
     * If it can't be found for the slice, the general image orientation is returned.
     *
     * @param slice the slice for which the orientation is required
     *
     * @return the direction cosines for the x and y directions in the image, or if the
     *         Image_Orientation_Patient_Coordinates tag is not present, null.
     *
     * @see #setImageOrientationPositionPatient
     */
    @Override
    public Vector3f[] getImageOrientationPatient(int slice)
    {
        double[] values;

        try
        {
            String coordinatesString = this.getInfo("Image_Orientation_Patient_Coordinates", this.getSliceDim(), slice);

            // parse image position patient
            try
            {
                values = MultiSliceImage.parseMultiValuedString(coordinatesString, 9);

                // if we got this far, we have 9 direction cosine values.
                // separate them out into x, y and z vectors.
                Vector3f[] cosines = {new Vector3f((float) values[0], (float) values[1], (float) values[2]),
                        new Vector3f((float) values[3], (float) values[4], (float) values[5]),
                        new Vector3f((float) values[6], (float) values[7], (float) values[8])};
                return cosines;
            }
            catch (final ParseException e)
            {
                // couldn't parse as 9 values
                try // try parsing as 6 values
                {
                    values = MultiSliceImage.parseMultiValuedString(coordinatesString, 6);

                    // if we got this far, we have 6 direction cosine values.
                    Vector3f xAxis = new Vector3f((float) values[0], (float) values[1], (float) values[2]);
                    Vector3f yAxis = new Vector3f((float) values[3], (float) values[4], (float) values[5]);
                    Vector3f zAxis = new Vector3f();
                    zAxis.cross(xAxis, yAxis);
                    Vector3f[] cosines = {xAxis, yAxis, zAxis};
                    return cosines;
                }
                catch (final ParseException e2)
                {
                    // couldn't parse as 6 values - carry on and try next representation
                }
            }
        }
        catch (final InfoNotFoundException e)
        {
            // not found for this slice - carry on and try next representation
        }

        Vector3f[] cosines = this.getImageOrientationPatient();
        if (cosines != null)
            return cosines;

        return null;
    }

    /**
     * Set the image orientation in the patient's frame of reference in the image meta-data.
     *
     * @param direction the directions along the image columns and rows expressed as direction cosines.
     * @param imagePosition the position of the first pixel. Set to null to remove any existing information.
     * @param unused this parameter is unused for UNC images.
     */
    @Override
    public void setImageOrientationPositionPatient(final Vector3f[] direction,
                                                   final Point3f imagePosition,
                                                   final boolean unused)
    {
        try
        {
            if (direction == null)
                this.removeInfo("Image_Orientation_Patient_Coordinates");
            else
            {
                if (direction.length != 3)
                    throw new IndexOutOfBoundsException("cannot set image orientation: supplied direction cosines array is incorrect length (must be 3)");
                StringBuilder infoString = new StringBuilder();
                for (int i = 0; i < 3; i++)
                {
                    infoString.append(Float.toString(direction[i].x) + "\\" +
                            Float.toString(direction[i].y) + "\\" +
                            Float.toString(direction[i].z));
                    if (i != 2)
                        infoString.append("\\");
                }
                this.putInfo("Image_Orientation_Patient_Coordinates", infoString.toString());
            }
        }
        catch (final IOException e)
        {
            // couldn't set orientation - just finish
            // Note. may get an IOException here if the image is read-only
        }

        try
        {
            if (imagePosition == null)
                this.removeInfo("Image_Position_Patient_Coordinates");
            else
                this.putInfo("Image_Position_Patient_Coordinates",
                        Float.toString(imagePosition.x) + "\\" +
                                Float.toString(imagePosition.y) + "\\" +
                                Float.toString(imagePosition.z));
        }
        catch (final IOException e)
        {
            // couldn't save the info - just finish
            // Note. may get an IOException here if the image is read-only
        }
    }

    /**
     * Set the image orientation in the patient's frame of reference in the image meta-data for a particular slice.
     *
     * @param orientation the directions along the image columns and rows expressed as direction cosines.
     * @param slice the slice for which the orientation is required
     */
    @Override
    public void setImageOrientationPatient(final Vector3f[] orientation,
                                           final int slice)
    {
        if (orientation == null || orientation.length < 2 || orientation.length > 3)
            throw new IndexOutOfBoundsException("cannot set image orientation: supplied array is incorrect size");

        StringBuilder infoString = new StringBuilder();
        for (int i = 0; i < orientation.length; i++)
        {
            infoString.append(Float.toString(orientation[i].x) + "\\" +
                    Float.toString(orientation[i].y) + "\\" +
                    Float.toString(orientation[i].z));
            if (i != orientation.length - 1)
                infoString.append("\\");
        }
        int dim = this.getSliceDim();
        try
        {
            this.removeInfo("Image_Orientation_Patient_Coordinates");
            this.putInfo("Image_Orientation_Patient_Coordinates", infoString.toString(),
                    dim,
                    slice);
        }
        catch (final IOException ignored)
        {
            // could not set orientation
        }
    }

    /**
     * Sets the pixel sizes, and the time between frames, in the image meta-data.
     * The Pixel_Spacing_mm item is also set when both the x and y sizes are given.
     *
     * @exception IOException the pixel sizes can't be set.
     */
    @Override
    public void setPixelSpacing(final Float[] pixelSpacing)
            throws IOException
    {
        if (pixelSpacing.length > 4)
            throw new IndexOutOfBoundsException("cannot set pixel spacing: supplied array is incorrect size");

        if (pixelSpacing.length > 0)
        {
            if (pixelSpacing[0] != null)
                this.putInfo("pixel_x_size", pixelSpacing[0].floatValue());
            if (pixelSpacing.length > 1)
            {
                if (pixelSpacing[1] != null)
                    this.putInfo("pixel_y_size", pixelSpacing[1].floatValue());

                String pixelSize = null;
                if (pixelSpacing[0] != null && pixelSpacing[1] != null)
                    pixelSize = Float.toString(pixelSpacing[0].floatValue()) + "\\" + Float.toString(pixelSpacing[1].floatValue());

                if (pixelSpacing.length > 2 && pixelSpacing[2] != null)
                {
                    this.putInfo("pixel_z_size", pixelSpacing[2].floatValue());
                    if (pixelSize != null)
                        pixelSize += "\\" + Float.toString(pixelSpacing[2].floatValue());
                }

                // put the Pixel_Spacing_mm field
                if (pixelSize != null)
                    this.putInfo("Pixel_Spacing_mm", pixelSize);

                if (pixelSpacing.length > 3 && pixelSpacing[3] != null)
                    this.putInfo("Time_Between_Frames", pixelSpacing[3].floatValue());
            }
        }
    }

    /**
     * Attempts to get the slice thickness value from the image meta-data.
     *
     * @return the slice thickness in millimeters, or null if it is not set.
     */
    @Override
    public Float getSliceThickness()
    {
        try
        {
            return Float.valueOf(this.getInfo("Slice_Thickness_mm"));
        }
        catch (final NumberFormatException e)
        {
            // slice thickness not a float - fall through to return null
        }
        catch (final InfoNotFoundException e)
        {
            // slice thickness not found in the info fields of this image
        }
        return null; // return null to show that slice thickness was not valid
    }

    /**
     * Sets the slice thickness (in mm).
     *
     * @param sliceThickness the thickness of each slice in mm.
     * @exception IOException if the slice thickness can't be set.
     */
    @Override
    public void setSliceThickness(final Float sliceThickness)
            throws IOException
    {
        if (sliceThickness != null)
            this.putInfo("Slice_Thickness_mm", sliceThickness.floatValue());
        else
            this.removeInfo("Slice_Thickness_mm");
    }

    /**
     * Get the ID of the study.
     * In UNC images, this is stored in the meta-data item Study_ID.
     *
     * @return the study ID, or null if it is not set.
     */
    @Override
    public String getStudyID()
    {
        try
        {
            return this.getInfo("Study_ID");
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Set the ID of the study.
     *
     * @param id the study ID.
     */
    @Override
    public void setStudyID(final String id)
    {
        try
        {
            if (id != null)
                this.putInfo("Study_ID", id);
            else
                this.removeInfo("Study_ID");
        }
        catch (final IOException e)
        {
            // could not set the study ID
        }
    }

    /**
     * Attempts to get the patient position.
     * @return the patient position, or null if it is not set.
     */
    @Override
    public PatientPosition getPatientPosition()
    {
        try
        {
            return PatientPosition.parse(this.getInfo("Patient_Position"));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sets the patient position.
     *
     * @param position the patient position
     */
    @Override
    public void setPatientPosition(final PatientPosition position)
    {
        try
        {
            this.putInfo("Patient_Position", position.toString());
        }
        catch (final IOException e)
        {
            // could not set the patient position
        }
    }

    /**
     * Get whether or not this type of image supports intensity rescaling.
     * UNC images do support this.
     * @return true.
     */
    @Override
    public boolean supportsIntensityRescaling()
    {
        return true;
    }

    /**
     * Attempts to get the intensity rescaling parameters from the image meta-data.
     *
     * @return the rescale slope and intercept in an array of 2 floats - slope first.
     * 		Uses values 1.0 and 0.0 if the slope and intercept cannot be found or are invalid.
     */
    @Override
    public float[] getIntensityRescale()
    {
        float slope = 1.0f;
        float intercept = 0.0f;

        try
        {
            slope = Float.parseFloat(this.getInfo("Intensity_Rescale_Slope"));
            if (slope == 0.0f) // invalid slope
                slope = 1.0f;
        }
        catch (final NumberFormatException e)
        {
        }
        catch (final InfoNotFoundException e)
        {
        }
        try
        {
            intercept = Float.parseFloat(this.getInfo("Intensity_Rescale_Intercept"));
        }
        catch (final NumberFormatException e)
        {
        }
        catch (final InfoNotFoundException e)
        {
        }
        float[] toReturn = {slope, intercept};
        return toReturn;
    }

    /**
     * Sets the intensity rescaling parameters in the image meta-data.
     *
     * @param slope the factor to multiply pixel data by.
     * @param intercept the constant to add to pixel data.
     * @exception IOException if the rescale parameters can't be set.
     */
    @Override
    public void setIntensityRescale(final float slope,
                                    final float intercept)
            throws IOException
    {
        this.putInfo("Intensity_Rescale_Slope", slope);
        this.putInfo("Intensity_Rescale_Intercept", intercept);
    }

    /**
     * Attempts to get the intensity rescaling units from the image meta-data.
     * If the rescale units is not set, then US is returned.
     *
     * @return the rescale units.
     */
    @Override
    public RescaleUnits getRescaleUnits()
    {
        try
        {
            return RescaleUnits.parse(this.getInfo("Intensity_Rescale_Units"));
        }
        catch (final InfoNotFoundException e)
        {
        }
        return RescaleUnits.US;
    }

    /**
     * Sets the intensity rescaling units in the image meta-data.
     *
     * @param rescaleUnits the rescale units.
     * @exception IOException if the rescale units can't be set.
     */
    @Override
    public void setRescaleUnits(final RescaleUnits rescaleUnits)
            throws IOException
    {
        this.putInfo("Intensity_Rescale_Units", rescaleUnits.name());
    }

    /**
     * Add an audit info item. Sets the name of the info item to "Audit info added" with
     * the supplied name appended. The value is set to the supplied value.
     * Any IOException is ignored.
     *
     * @param field the attribute to append to the name of the item added, or null.
     * @param value the value of the info item.
     */
    @Override
    public void appendAuditInfo(final String field, final String value)
    {
        try
        {
            String name = new ActionHistoryItem("Audit info added").toString();

            if (field != null && field.length() != 0)
                name = name + " " + field;
            this.putInfo(name, value);
        }
        catch (final IOException e)
        // ignore - can't store the audit info
        {
        }
    }

    /**
     * Set the patient's name in the image meta-data.
     *
     * @param patientName the patient's name in the image meta-data.
     * @exception IOException if the patient name can't be set.
     */
    @Override
    public void setPatientName(final String patientName)
            throws IOException
    {
        this.putInfo("Patient_Name", patientName);
    }

    /**
     * Set the patient ID in the image meta-data.
     *
     * @param patientID the patient ID in the image meta-data.
     * @exception IOException if the patient ID can't be set.
     */
    @Override
    public void setPatientID(final String patientID)
            throws IOException
    {
        this.putInfo("Patient_ID", patientID);
    }

    /**
     * Sets the patient date of birth in the image meta-data.
     *
     * @param dataOfBirth the patient date of birth.
     * @exception IOException if the patient date of birth can't be set.
     */
    @Override
    public void setPatientDoB(final Date dataOfBirth)
            throws IOException
    {
        this.putInfo("Patient_Birth_Date", MultiSliceImage.getDateFormat().format(dataOfBirth));
    }

    /**
     * Sets the patient sex in the image meta-data.
     *
     * @param sex the patient sex.
     * @exception IOException if the patient sex can't be set.
     */
    @Override
    public void setPatientSex(final PatientSex sex)
            throws IOException
    {
        if (sex != null)
            this.putInfo("Patient_Sex", sex.toString());
        else
            this.removeInfo("Patient_Sex");
    }

    /**
     * Set the date of the scan in the image meta-data.
     *
     * @param scanDate the date of the scan.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setScanDate(final Date scanDate)
            throws IOException
    {
        this.putInfo("Scan_Date", getScanDateFormat().format(scanDate));
    }

    /**
     * Set the pulse sequence used for the scan in the image meta-data.
     *
     * @param pulseSequence the pulse sequence used.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setPulseSequence(final String pulseSequence)
            throws IOException
    {
        this.putInfo("Pulse_Sequence", pulseSequence);
    }

    /**
     * Set the scanning sequence in the image meta-data.
     *
     * @param scanningSequence the scanning sequence.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setScanningSequence(final ScanningSequence scanningSequence)
            throws IOException
    {
        this.putInfo("Scanning_Sequence", scanningSequence.toString());
    }

    /**
     * Set the sequence variant in the image meta-data.
     *
     * @param sequenceVariant the sequence variant.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setSequenceVariant(final SequenceVariant sequenceVariant)
            throws IOException
    {
        this.putInfo("Sequence_Variant", sequenceVariant.toString());
    }

    /**
     * Set the series number in the image meta-data.
     *
     * @param seriesNumber the series number.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setSeriesNumber(final Integer seriesNumber)
            throws IOException
    {
        if (seriesNumber == null)
            this.removeInfo("Series_Number");
        else
            this.putInfo("Series_Number", seriesNumber.toString());
    }

    /**
     * Set the series description in the image meta-data.
     *
     * @param seriesDescription the series description.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setSeriesDescription(String seriesDescription)
            throws IOException
    {
        if (seriesDescription == null)
            seriesDescription = "";
        this.putInfo("Series_Description", seriesDescription);
    }

    /**
     * Get the body part being imaged from the image meta-data.
     *
     * @return the body part, or null if it is not set or not understood.
     */
    @Override
    public BodyPart getBodyPart()
    {
        try
        {
            return BodyPart.parse(this.getInfo("Body_Part"));
        }
        catch (final InfoNotFoundException | InvalidArgumentException e)
        {
            return null;
        }
    }

    /**
     * Set the body part being imaged in the image meta-data.
     *
     * @param bodyPart the body part.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setBodyPart(final BodyPart bodyPart)
            throws IOException
    {
        if (bodyPart == null)
            this.removeInfo("Body_Part");
        else
            this.putInfo("Body_Part", bodyPart.toString());
    }

    /**
     * Get the laterality as stored in the image meta-data.
     * @return the laterality, or null if it was not set.
     */
    @Override
    public Laterality getLaterality()
    {
        try
        {
            return Laterality.parse(this.getInfo("Laterality"));
        }
        catch (final InfoNotFoundException | InvalidArgumentException e)
        {
            return null;
        }
    }

    /**
     * Set the laterality in the image meta-data.
     *
     * @param laterality the laterality.
     * @exception IOException if the image couldn't be set.
     */
    @Override
    public void setLaterality(final Laterality laterality)
            throws IOException
    {
        if (laterality == null)
            this.removeInfo("Laterality");
        else
            this.putInfo("Laterality", laterality.toString());
    }

    /**
     * Sets the scan repetition time in the image meta-data.
     *
     * @param repetitionTime the scan repetition time in ms
     * @exception IOException if the repetition time can't be set.
     */
    @Override
    public void setScanTR(final Float repetitionTime)
            throws IOException
    {
        if (repetitionTime != null)
            this.putInfo("Repetition_Time", repetitionTime.floatValue());
        else
            this.removeInfo("Repetition_Time");
    }

    /**
     * Sets the inversion time in the image meta-data.
     *
     * @param inversionTime the scan inversion time in ms
     * @exception IOException if the inversion time can't be set.
     */
    @Override
    public void setScanTI(final Float inversionTime)
            throws IOException
    {
        if (inversionTime != null)
            this.putInfo("Inversion_Time", inversionTime.floatValue());
        else
            this.removeInfo("Inversion_Time");
    }

    /**
     * Sets the scan echo time in the image meta-data.
     *
     * @param echoTime the scan echo time in ms
     * @exception IOException if the TE can't be set.
     */
    @Override
    public void setScanTE(final Float echoTime)
            throws IOException
    {
        if (echoTime != null)
            this.putInfo("Echo_Time", echoTime.floatValue());
        else
            this.removeInfo("Echo_Time");
    }

    /**
     * Sets the scan echo time in the image meta-data for a particular slice.
     *
     * @param echoTime the scan echo time in ms
     * @param slice the slice for which the echo time is required
     * @exception IOException if the TE can't be set.
     */
    @Override
    public void setScanTE(final Float echoTime,
                          final int slice)
            throws IOException
    {
        // remove the top-level element
        this.removeInfo("Echo_Time");

        try
        {
            int dim = this.getSliceDim();
            if (this.getNFrames() > 1)
                dim = this.getFrameDim();
            if (echoTime != null)
                this.putInfo("Echo_Time", echoTime.floatValue(), dim, slice);
            else
                this.removeInfo("Echo_Time", dim, slice);
        }
        catch (final IOException e)
        {
            // couldn't save the info - just finish
            // Note. may get an IOException here if the image is read-only
        }
    }

    /**
     * Sets the scan frequency offset in ppm in the image meta-data.
     *
     * @param freqOffsetPPM the scan frequency offset in ppm
     * @throws IOException if the frequency offset can't be set.
     */
    @Override
    public void setSaturationFreqOffsetPPM(Float freqOffsetPPM) throws IOException
    {
        if (freqOffsetPPM != null)
            this.putInfo("Sat_Pulse_Freq_Offset_PPM", freqOffsetPPM.floatValue());
        else
            this.removeInfo("Sat_Pulse_Freq_Offset_PPM");
    }

    /**
     * Sets the scan frequency offset in ppm for a particular slice in the image meta-data.
     *
     * @param freqOffsetPPM the scan frequency offset in ppm
     * @param slice the slice for which the frequency offset is required
     * @exception IOException if the frequency offset can't be set.
     */
    @Override
    public void setSaturationFreqOffsetPPM(Float freqOffsetPPM, int slice) throws IOException
    {
        // remove the top-level element
        this.removeInfo("Sat_Pulse_Freq_Offset_PPM");

        try
        {
            int dim = this.getSliceDim();
            if (this.getNFrames() > 1)
                dim = this.getFrameDim();
            if (freqOffsetPPM != null)
                this.putInfo("Sat_Pulse_Freq_Offset_PPM", freqOffsetPPM.floatValue(), dim, slice);
            else
                this.removeInfo("Sat_Pulse_Freq_Offset_PPM", dim, slice);
        }
        catch (final IOException e)
        {
            // couldn't save the info - just finish
            // Note. may get an IOException here if the image is read-only
        }
    }

    /**
     * Sets the echo train length in the image meta-data.
     *
     * @param echoTrainLength the echo train length.
     * @exception IOException if the echo train length can't be set.
     */
    @Override
    public void setEchoTrainLength(Integer echoTrainLength) throws IOException
    {
        if (echoTrainLength != null)
            this.putInfo("Echo_Train_Length", echoTrainLength.intValue());
        else
            this.removeInfo("Echo_Train_Length");
    }

    /**
     * Sets the flip angle in the image meta-data.
     *
     * @param flipAngle the scan flip angle in degrees.
     * @exception IOException if the flip angle can't be set.
     */
    @Override
    public void setFlipAngle(Float flipAngle) throws IOException
    {
        if (flipAngle != null)
            this.putInfo("Flip_Angle", flipAngle.floatValue());
        else
            this.removeInfo("Flip_Angle");
    }

    /**
     * Attempts to get the patient name.
     *
     * @return the patient's name, or null if not found.
     */
    @Override
    public String getPatientName()
    {
        try
        {
            String patientName = this.getInfo("Patient_Name");
            if (patientName.length() > 0 && patientName.charAt(0) == '\0')
                patientName = null;
            return patientName;
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the patient ID.
     *
     * @return the patient ID string, or null if not found.
     */
    @Override
    public String getPatientID()
    {
        try
        {
            String patientID = this.getInfo("Patient_ID");
            if (patientID.length() > 0 && patientID.charAt(0) == '\0')
                patientID = "";
            return patientID;
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the date of birth of the patient.
     *
     * @return the patient's date of birth, or null if not found.
     */
    @Override
    public Date getPatientDoB()
    {
        try
        {
            return MultiSliceImage.getDateFormat().parse(this.getInfo("Patient_Birth_Date"));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
        catch (final ParseException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the sex of the patient.
     *
     * @return the patient's sex, or null if not found.
     */
    @Override
    public PatientSex getPatientSex()
    {
        try
        {
            return PatientSex.parse(this.getInfo("Patient_Sex"));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the date of the scan.
     *
     * @return the date of the scan, or null if not found.
     */
    @Override
    public Date getScanDate()
    {
        try
        {
            return getScanDateFormat().parse(this.getInfo("Scan_Date"));
        }
        catch (final InfoNotFoundException | ParseException e)
        {
            return null;
        }
    }

    /**
     * Gets the pulse sequence used for the scan.
     *
     * @return the pulse sequence used.
     */
    @Override
    public String getPulseSequence()
    {
        try
        {
            return this.getInfo("Pulse_Sequence");
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the scanning sequence.
     *
     * @return the scanning sequence, or null if not found.
     * @see com.velsavia.dicom.ScanningSequence
     */
    @Override
    public ScanningSequence getScanningSequence()
    {
        try
        {
            return (ScanningSequence.valueOf(ScanningSequence.class, this.getInfo("Scanning_Sequence")));
        }
        catch (final InfoNotFoundException | IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the sequence variant.
     *
     * @return the sequence variant, or null if not found.
     * @see com.velsavia.dicom.SequenceVariant
     */
    @Override
    public SequenceVariant getSequenceVariant()
    {
        try
        {
            return (SequenceVariant.valueOf(SequenceVariant.class, this.getInfo("Sequence_Variant")));
        }
        catch (final InfoNotFoundException | IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the series number.
     *
     * @return the series number, or null if not found.
     */
    @Override
    public Integer getSeriesNumber()
    {
        try
        {
            return Integer.parseInt(this.getInfo("Series_Number"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Attempts to get the series description.
     *
     * @return the series description, or null if not found.
     */
    @Override
    public String getSeriesDescription()
    {
        try
        {
            return this.getInfo("Series_Description");
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Gets the scan repetition time.
     *
     * @return the repetition time in ms
     */
    @Override
    public Float getScanTR()
    {
        try
        {
            return Float.valueOf(this.getInfo("Repetition_Time"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Gets the scan inversion time.
     *
     * @return the inversion time in ms
     */
    @Override
    public Float getScanTI()
    {
        try
        {
            return Float.valueOf(this.getInfo("Inversion_Time"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Gets the scan echo time.
     *
     * @return the echo time in ms
     */
    @Override
    public Float getScanTE()
    {
        try
        {
            return Float.valueOf(this.getInfo("Echo_Time"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Gets the scan echo time for a particular slice.
     *
     * If a global element does not exist, then the element for the slice (or frame, if there is more than
     * one frame) is sought.
     * If the meta-data item cannot be found, then null is returned.
     *
     * @param slice the slice for which the TE is required
     *
     * @return the echo time in ms
     *
     * @see #getScanTE()
     */
    @Override
    public Float getScanTE(final int slice)
    {
        Float te = this.getScanTE();
        if (te == null)
        {
            try
            {
                int dim = this.getSliceDim();
                if (this.getNFrames() > 1)
                    dim = this.getFrameDim();
                te = Float.valueOf(this.getInfo("Echo_Time", dim, slice));
            }
            catch (final InfoNotFoundException | NumberFormatException e)
            {
                return te;
            }
        }

        return te;
    }


    /**
     * Gets the scan frequency offset in ppm.
     *
     * @return the frequency offset in ppm
     */
    @Override
    public Float getSaturationFreqOffsetPPM()
    {
        try
        {
            return Float.valueOf(this.getInfo("Sat_Pulse_Freq_Offset_PPM"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Gets the saturation scan frequency offset in ppm.
     *
     * If a global element does not exist, then the element for the slice (or frame, if there is more than
     * one frame) is sought.
     * If the meta-data item cannot be found, then null is returned.
     *
     * @param slice the slice for which the frequency offset is required
     * @return the saturation frequency offset in ppm.
     * @see #getSaturationFreqOffsetPPM()
     */
    @Override
    public Float getSaturationFreqOffsetPPM(int slice)
    {
        Float freqOffsetPPM = this.getSaturationFreqOffsetPPM();
        if (freqOffsetPPM == null)
        {
            try
            {
                int dim = this.getSliceDim();
                if (this.getNFrames() > 1)
                    dim = this.getFrameDim();
                freqOffsetPPM = Float.valueOf(this.getInfo("Sat_Pulse_Freq_Offset_PPM", dim, slice));
            }
            catch (final InfoNotFoundException | NumberFormatException e)
            {
                return freqOffsetPPM;
            }
        }

        return freqOffsetPPM;
    }

    /**
     * Gets the echo train length.
     *
     * @return the echo train length
     */
    @Override
    public Integer getEchoTrainLength()
    {
        try
        {
            return Integer.valueOf(this.getInfo("Echo_Train_Length"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Gets the flip angle (in degrees).
     *
     * @return the flip angle in degrees
     */
    @Override
    public Float getFlipAngle()
    {
        try
        {
            return Float.valueOf(this.getInfo("Flip_Angle"));
        }
        catch (final InfoNotFoundException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Get the Diffusion Weighting b value for a particular slice.
     *
     * @param slice the slice to get the b value for
     *
     * @return the b value in sec / mm2 for that slice. Returns null if the b value is not found.
     */
    @Override
    public Float getSliceDWbValue(final int slice)
    {
        try
        {
            return Float.valueOf(this.getInfo("DW_B_Value", this.getSliceDim(), slice));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Get the Diffusion Weighting b value for a particular frame.
     *
     * @param frame the frame to get the b value for
     *
     * @return the b value in sec / mm2 for that frame (if 4-D). Returns null if the b value is not found.
     */
    @Override
    public Float getFrameDWbValue(final int frame)
    {
        try
        {
            return Float.valueOf(this.getInfo("DW_B_Value", this.getFrameDim(), frame));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sets the b-value for this slice of a diffusion weighted image.
     *
     * @param value the b value in sec / mm2.
     * @param slice the slice to set the value for.
     */
    @Override
    public void setSliceDWbValue(final float value, final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            if (this.getNFrames() > 1)
                dim = this.getFrameDim();
            this.putInfo("DW_B_Value", value, dim, slice);
        }
        catch (final IOException e)
        {
            // could not set the b-value
        }
    }

    /**
     * Sets the b-value for this frame of a diffusion weighted image.
     *
     * @param value the b value in sec / mm2.
     * @param frame the frame to set the value for.
     */
    @Override
    public void setFrameDWbValue(final float value, final int frame)
    {
        if (this.getNDim() != 4)
            throw new IndexOutOfBoundsException("not a 4-D image");
        try
        {
            this.putInfo("DW_B_Value", value, this.getFrameDim(), frame);
        }
        catch (final IOException e)
        {
            // could not set the b-value
        }
    }

    /**
     * Get the Diffusion Weighting Gradient Vector for a particular slice.
     *
     * @param slice the slice to get the Gradient Vector for
     *
     * @return the Gradient Vector for that slice. Returns null if the Vector is not found.
     */
    @Override
    public Vector3f getSliceDWGradientVector(final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            double[] xyz;
            try
            {
                xyz = MultiSliceImage.parseMultiValuedString(this.getInfo("DW_Gradient_Vector", dim, slice),
                        3);
                return new Vector3f((float) xyz[0], (float) xyz[1], (float) xyz[2]);
            }
            catch (final ParseException e)
            {
                // could not parse the gradient vector. return null
                return null;
            }
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Get the Diffusion Weighting Gradient Vector for a particular frame.
     *
     * @param frame the frame to get the Gradient Vector for
     *
     * @return the Gradient Vector for that frame (if 4-D). Returns null if the Vector is not found.
     */
    @Override
    public Vector3f getFrameDWGradientVector(final int frame)
    {
        try
        {
            int dim = this.getFrameDim();
            double[] xyz;
            try
            {
                xyz = MultiSliceImage.parseMultiValuedString(this.getInfo("DW_Gradient_Vector", dim, frame),
                        3);
                return new Vector3f((float) xyz[0], (float) xyz[1], (float) xyz[2]);
            }
            catch (final ParseException e)
            {
                // could not parse the gradient vector. return null
                return null;
            }
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sets the Diffusion Weighting Gradient Vector for this slice of a diffusion weighted image.
     *
     * @param dwGradientVector the Gradient Vector values as x, y, and z direction cosines.
     * @param slice the slice to set the value for.
     */
    @Override
    public void setSliceDWGradientVector(final Vector3f dwGradientVector, final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            if (this.getNFrames() > 1)
                dim = this.getFrameDim();
            this.putInfo("DW_Gradient_Vector", Float.toString(dwGradientVector.x) + "\\" +
                            Float.toString(dwGradientVector.y) + "\\" +
                            Float.toString(dwGradientVector.z),
                    dim,
                    slice);
        }
        catch (final IOException e)
        {
            // could not set the gradient vector
        }
    }

    /**
     * Sets the Diffusion Weighting Gradient Vector for this frame of a diffusion weighted image.
     *
     * @param dwGradientVector the Gradient Vector values as x, y, and z direction cosines.
     * @param frame the frame to set the value for.
     */
    @Override
    public void setFrameDWGradientVector(final Vector3f dwGradientVector, final int frame)
    {
        if (this.getNDim() != 4)
            throw new IndexOutOfBoundsException("not a 4-D image");
        try
        {
            int dim = this.getFrameDim();
            this.putInfo("DW_Gradient_Vector", Float.toString(dwGradientVector.x) + "\\" +
                            Float.toString(dwGradientVector.y) + "\\" +
                            Float.toString(dwGradientVector.z),
                    dim,
                    frame);
        }
        catch (final IOException e)
        {
            // could not set the gradient vector
        }
    }

    /**
     * Get the Diffusion Weighting B-matrix for a particular slice.
     *
     * @param slice the slice to get the B-matrix for. Numbering of slices starts at 0.
     *
     * @return the B-matrix for that slice as an array of 6 floats, or null if it is not found.
     */
    @Override
    public float[] getSliceDWBMatrix(final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            double[] entries;
            try
            {
                entries = MultiSliceImage.parseMultiValuedString(this.getInfo("DW_B_MATRIX",
                                dim, slice),
                        6);
                return new float[]{(float) entries[0], // Bxx
                        (float) entries[1], // Byy
                        (float) entries[2], // Bzz
                        (float) entries[3], // Bxy
                        (float) entries[4], // Byx
                        (float) entries[5]}; // Bzx
            }
            catch (final ParseException e)
            {
                // could not parse the b-matrix. return null
                return null;
            }
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Get the Diffusion Weighting B-matrix for a particular frame.
     *
     * @param frame the frame to get the B-matrix for. Numbering of frames starts at 0.
     *
     * @return the B-matrix for that frame as an array of 6 floats, or null if it is not found.
     */
    @Override
    public float[] getFrameDWBMatrix(final int frame)
    {
        try
        {
            int dim = this.getFrameDim();
            double[] entries;
            try
            {
                entries = MultiSliceImage.parseMultiValuedString(this.getInfo("DW_B_MATRIX",
                                dim, frame),
                        6);
                return new float[]{(float) entries[0], // Bxx
                        (float) entries[1], // Byy
                        (float) entries[2], // Bzz
                        (float) entries[3], // Bxy
                        (float) entries[4], // Byx
                        (float) entries[5]}; // Bzx
            }
            catch (final ParseException e)
            {
                // could not parse the b-matrix. return null
                return null;
            }
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sets the B-matrix for this slice of a diffusion weighted image.
     * The entries should be on an array of the form:
     * <pre>
     * float[] bMatrix = { Bxx, Byy, Bzz, Bxy, Byx, Bzx };
     * </pre>
     *
     * @param bMatrix the array of floats describing the non-duplicate entries of the B-matrix.
     * @param slice the slice to set the value for.
     */
    @Override
    public void setSliceDWBMatrix(final float[] bMatrix, final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            this.putInfo("DW_B_MATRIX", Float.toString(bMatrix[0]) + "\\" + // Bxx
                            Float.toString(bMatrix[1]) + "\\" + // Byy
                            Float.toString(bMatrix[2]) + "\\" + // Bzz
                            Float.toString(bMatrix[3]) + "\\" + // Bxy
                            Float.toString(bMatrix[4]) + "\\" + // Byx
                            Float.toString(bMatrix[5]), // Bzx
                    dim,
                    slice);
        }
        catch (final IOException e)
        {
            // could not set the b-matrix
        }
    }

    /**
     * Sets the B-matrix for this frame of a diffusion weighted image.
     * The entries should be on an array of the form:
     * <pre>
     * float[] bMatrix = { Bxx, Byy, Bzz, Bxy, Byx, Bzx };
     * </pre>
     *
     * @param bMatrix the array of floats describing the non-duplicate entries of the B-matrix.
     * @param frame the frame to set the value for.
     */
    @Override
    public void setFrameDWBMatrix(final float[] bMatrix, final int frame)
    {
        if (this.getNDim() != 4)
            throw new IndexOutOfBoundsException("not a 4-D image");
        try
        {
            int dim = this.getFrameDim();
            this.putInfo("DW_B_MATRIX", Float.toString(bMatrix[0]) + "\\" + // Bxx
                            Float.toString(bMatrix[1]) + "\\" + // Byy
                            Float.toString(bMatrix[2]) + "\\" + // Bzz
                            Float.toString(bMatrix[3]) + "\\" + // Bxy
                            Float.toString(bMatrix[4]) + "\\" + // Byx
                            Float.toString(bMatrix[5]), // Bzx
                    dim,
                    frame);
        }
        catch (final IOException e)
        {
            // could not set the b-matrix
        }
    }

    /**
     * Get the trigger delay for a particular slice.
     *
     * @param slice the slice to get the trigger delay time for
     *
     * @return the trigger delay in ms for that slice. Returns null if the trigger delay is not found.
     */
    @Override
    public Float getSliceTriggerDelayMS(final int slice)
    {
        try
        {
            return Float.valueOf(this.getInfo("Trigger_Delay", this.getSliceDim(), slice));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Get the trigger delay for a particular frame.
     *
     * @param frame the frame to get the trigger delay for
     *
     * @return the frame trigger delay in ms. Returns null if the trigger delay is not found.
     */
    @Override
    public Float getFrameTriggerDelayMS(final int frame)
    {
        try
        {
            return Float.valueOf(this.getInfo("Trigger_Delay", this.getFrameDim(), frame));
        }
        catch (final InfoNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sets the trigger delay in ms for this slice.
     *
     * @param delay the delay in ms.
     * @param slice the slice to set the value for.
     */
    @Override
    public void setSliceTriggerDelayMS(final float delay, final int slice)
    {
        try
        {
            int dim = this.getSliceDim();
            if (this.getNFrames() > 1)
                dim = this.getFrameDim();
            this.putInfo("Trigger_Delay", delay, dim, slice);
        }
        catch (final IOException e)
        {
            // could not set the trigger delay
        }
    }

    /**
     * Sets the trigger delay in ms for this frame.
     *
     * @param delay the trigger delay in ms.
     * @param frame the frame to set the value for.
     */
    @Override
    public void setFrameTriggerDelayMS(final float delay, final int frame)
    {
        if (this.getNDim() != 4)
            throw new IndexOutOfBoundsException("not a 4-D image");
        try
        {
            this.putInfo("Trigger_Delay", delay, this.getFrameDim(), frame);
        }
        catch (final IOException e)
        {
            // could not set the trigger delay
        }
    }

    /**
     * Get the standard info about the image as a String for displaying.
     * The String should be in plain text format, and may have any number of lines.
     *
     * @return the info.
     * @see #getHTMLDescription
     */
    @Override
    public String getDescription()
    {
        return this.toString();
    }

    /**
     * Get the element-specific info about the image at a given element as a String.
     * The String should be in plain text format, and may have any number of lines.
     *
     * @param element the element to get the info for.
     *
     * @return the info, or the empty String for images with 4 or more dimensions.
     * @see #getHTMLDescription
     */
    @Override
    public String getDescription(final int element)
    {
        String description = "";
        if (this.getNDim() < 4)
            description = this.getInfoList(0, element).toString();

        return description;
    }

    /**
     * Get the standard info about the image as an HTML string for displaying as an HTML page.
     *
     * @return the info as an HTML String.
     * @see #getDescription
     */
    @Override
    public String getHTMLDescription()
    {
        return this.toHTML();
    }

    /**
     * Get the element-specific info about the image at a given element as an HTML String.
     *
     * @param element the element to get the info for.
     *
     * @return the info as an HTML String.
     * @see #getDescription
     */
    @Override
    public String getHTMLDescription(final int element)
    {
        String description = "<html>";
        if (this.getNDim() < 4)
            description = this.getInfoList(0, element).toHTML();

        return description;
    }

    /**
     * Gets the native colour mapping.
     *
     * The Colour_Mapping entry in the info list is queried.
     * The expected content of this meta-data item is a String as created by
     * {@link ColourMapping#getEntriesString()}.
     *
     * @return the default colour mapping from the info list, or null if it could not be found.
     * @throws InvalidColourMappingException if the colour mapping was not understood.
     */
    @Override
    public ColourMapping getNativeColourMapping() throws InvalidColourMappingException
    {
        try
        {
            final String colourMappingString = this.getInfo("Colour_Mapping");
            return (ColourMapping.newInstance(colourMappingString));
        }
        catch (final InfoNotFoundException ignored)
        {
        }
        return null;
    }

    /**
     * Set the native colour mapping for this image.
     *
     * The Colour_Mapping entry in the info list is set to the String value retrieved from
     * {@link ColourMapping#getEntriesString()}.
     *
     * @param colourMapping the colour mapping to store.
     *
     * @throws IOException if the image was read-only or colour mapping couldn't be saved.
     */
    @Override
    public void setNativeColourMapping(final ColourMapping colourMapping) throws IOException
    {
        if (colourMapping != null) this.putInfo("Colour_Mapping", colourMapping.getEntriesString());
    }

    /**
     * Attempts to get the minimum pixel value in the image meta-data.
     * @return the minimum pixel value in the the image meta-data, or null if invalid.
     * @exception InvalidImageException if the minimum tag in the image meta-data is invalid.
     */
    @Override
    public Double getMin()
            throws InvalidImageException
    {
        if (this.validMinMax)
        {
            if (this.min <= this.max)
                return (double) this.min;
            else
                throw new InvalidImageException("min pix value is invalid");
        }
        else
            return null;
    }

    /**
     * Attempts to get the maximum pixel value in the image meta-data.
     * @return the maximum pixel value in the the image meta-data, or null if invalid.
     * @exception InvalidImageException if the maximum tag in the image meta-data is invalid.
     */
    @Override
    public Double getMax()
            throws InvalidImageException
    {
        if (this.validMinMax)
        {
            if (this.max >= this.min)
                return (double) this.max;
            else
                throw new InvalidImageException("max pix value is invalid");
        }
        else
            return null;
    }

    /**
     * Get the common name of this image as a String.
     * @return the common name of this image as a String.
     */
    public static String getCommonName()
    {
        return "UNC";
    }

    /**
     * Get the common name of this image as a String.
     * @return the common name of this image as a String.
     */
    @Override
    public String getImageTypeName()
    {
        return UNCImage.getCommonName();
    }

    /**
     * Creates a deep copy of the UNCImage object.
     *
     * @return a copy of this object.
     */
    @Override
    public WritableImage getCopy()
    {
        if (UNCDebug.isOn())
            System.err.println("UNCDebug: copying image.");

        UNCImage image = (UNCImage) super.clone();

        image.histo = this.histo.clone();

        image.generalInfo = this.generalInfo.clone();
        if (this.getSuggestedFileName() == null)
            image.appendAuditInfo("", "copied from in-memory image");
        else
            image.appendAuditInfo("", "copied from existing image " + this.getSuggestedFileName());
        image.dimInfo = new InfoList[UNCImage.N_DIMV][];
        for (int dim = 0; dim < this.dimc; dim++)
        {
            image.dimInfo[dim] = new InfoList[this.dimv[dim]];
            for (int element = 0; element < this.dimv[dim]; element++)
                if (this.dimInfo[dim][element] != null)
                    image.dimInfo[dim][element] = this.dimInfo[dim][element].clone();
        }

        return image;
    }
} // end of UNCImage class
