package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PreviewIcon;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Provides an Analyze 7.5 image, which can be associated with a *.hdr and *.img file pair on the disk.
 */
public class Analyze75Image extends ANZImage implements AutoCloseable
{
    /**
     * Property (and command line argument) key for standard Analyze files to be gzip compressed.
     */
    public static final String COMPRESSED_PROPERTY_KEY = "analyze.compressed";

    // key for remembering compression in user preferences
    private static final String ANZ75_COMPRESSED_PREFERENCE_NAME = "analyze75Compressed";

    /**
     * The default state of Analyze image compression.
     */
    public static final boolean DEFAULT_COMPRESSED = false;

    /**
     * Should new core Analyze images be written with gzip compression?.
     * <p>
     * This retrieves the value from the system properties in the first instance, if not set it checks user preferences.
     */
    public static boolean getPreferredCompressed()
    {
        // check whether the compression property is set.
        String compressedProperty = System.getProperty(COMPRESSED_PROPERTY_KEY);
        // The system property wins only when it reads "true" or "false", ignoring case. Any other
        // value, such as "yes", falls through to the stored preference, which defaults to
        // DEFAULT_COMPRESSED.
        if (compressedProperty != null)
        {
            if (compressedProperty.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            if (compressedProperty.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(ANZ75_COMPRESSED_PREFERENCE_NAME, DEFAULT_COMPRESSED);
    }

    /**
     * Saves the preferred compression to user preferences.
     *
     * @param pref true to compress output Analyze images.
     */
    public static void savePreferredCompressed(boolean pref)
    {
        // This is stored under the same node and key that getPreferredCompressed reads, but a
        // "true" or "false" system property still overrides it there.
        Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").putBoolean(ANZ75_COMPRESSED_PREFERENCE_NAME, pref);
    }

    /**
     * Default constructor for a zero length Analyze image.
     */
    public Analyze75Image()
    {
    }

    /**
     * Constructs an in-memory Analyze image with the given number of columns, rows, slices and frames.
     *
     * @param nCols       the number of columns for the image.
     * @param nRows       the number of rows for the image.
     * @param nSlices     the number of slices for the image.
     * @param nFrames     the number of frames for the image.
     * @param analyzeFormat the Analyze (data type or) format for the in-memory data.
     */
    public Analyze75Image(short nCols, short nRows, short nSlices, short nFrames, final ANZPixFormat analyzeFormat)
    {
        super(new Analyze75Header(nCols, nRows, nSlices, nFrames, analyzeFormat));
    }

    /**
     * Constructs an in-memory Analyze image with the given format and dimensions.
     * <p>
     * The order of the arguments for short dimensions are:
     * <ol>
     * <li>number of columns,</li>
     * <li>number of rows,</li>
     * <li>number of slices,</li>
     * <li>number of frames</li>
     * </ol>
     *
     * @param analyzeFormat the new Analyze format for the image.
     * @param dims          the new image dimensions, as an array of short values.
     */
    public Analyze75Image(final ANZPixFormat analyzeFormat, final Short ... dims)
    {
        super(new Analyze75Header(analyzeFormat, dims));
    }

    /**
     * Constructs an disk-based Analyze image with the given number of columns, rows, slices and frames.
     * <p>
     * This will construct an associated file on the disk: the file will have a *.img suffix.
     * You must call the close() method to create the header.
     *
     * @param filename    the name of the file to be created.
     * @param nCols       the number of columns for the image.
     * @param nRows       the number of rows for the image.
     * @param nSlices     the number of slices for the image.
     * @param nFrames     the number of frames for the image.
     * @param analyzeFormat the Analyze (data type or) format for the image on the disk.
     * @throws IOException if there was a problem opening the file for writing.
     * @throws ANZException for a Analyze error during construction.
     */
    public Analyze75Image(String filename, short nCols, short nRows, short nSlices, short nFrames, final ANZPixFormat analyzeFormat)
            throws ANZException, IOException
    {
        // The header is built from the dimensions first. Construction then delegates, so the file
        // is created by the (String, Analyze75Header) constructor.
        this(filename, new Analyze75Header(nCols, nRows, nSlices, nFrames, analyzeFormat));
    }

    /**
     * Constructs a disk-based Analyze image with given format and dimensions.
     * <p>
     * The order of the arguments are:
     * <ol>
     * <li>filename,</li>
     * <li>new Analyze format for the image,</li>
     * <li>optional new image dimensions: number of columns, number of rows, number of slices, number of frames.</li>
     * </ol>
     * <p>
     * This will construct an associated file on the disk: the file will have a *.img suffix.
     * You must call the close() method to create the header.
     *
     * @param filename           name header file for the image
     * @param newAnalyzeFormat the new Analyze format for the preferred image
     * @param newDims          the new image dimensions, as an array of short values.
     * @throws IOException              if there was a problem creating the file.
     * @throws ANZException       if there was a problem creating the Analyze header corresponding to the preferred dimensions.
     */
    public Analyze75Image(String filename, ANZPixFormat newAnalyzeFormat, Short ... newDims)
            throws ANZException, IOException
    {
        this(filename, new Analyze75Header(newAnalyzeFormat, newDims));
    }

    /**
     * Constructs an in-memory Analyze image, using the given Analyze header object.
     *
     * @param analyzeHeader the Analyze header object for the in-memory image.
     */
    public Analyze75Image(final Analyze75Header analyzeHeader)
    {
        super(analyzeHeader);
    }

    /**
     * Constructs a disk-based Analyze image in the given file, using the given Analyze header object.
     *
     * @param file          the file to be constructed.
     * @param analyzeHeader the Analyze header object for the image.
     * @throws IOException  if there was a problem opening the file for writing.
     * @throws ANZException if there was a problem writing the header.
     */
    public Analyze75Image(final File file, final Analyze75Header analyzeHeader)
            throws ANZException, IOException
    {
        this(file.getPath(), analyzeHeader);
    }

    /**
     * Constructs a disk-based Analyze image, using the given Analyze header object.
     * <p>
     * This will construct an associated file on the disk with a *.img suffix.
     * You must call the close() method to create the header.
     *
     * @param filename      name of the file to be constructed.
     * @param analyzeHeader the Analyze header object for the image.
     * @throws IOException  if there was a problem opening the file for writing.
     * @throws ANZException if there was a problem writing the header.
     */
    public Analyze75Image(final String filename, final Analyze75Header analyzeHeader)
            throws ANZException, IOException
    {
        this.diskBasedImage = true; // this is a disk-based image

        String filenameMinusExt = stripExtension(filename);

        // make the header, to start with
        this.header = new Analyze75Header(filenameMinusExt, analyzeHeader);

        long nBytes;

        // try to create the image file
        try
        {
            File pixelDataFile = new File(filenameMinusExt + ".img");

            // This fails early, before any existing file is deleted, if the path cannot be
            // resolved. The IOException is rewrapped below.
            pixelDataFile.getCanonicalPath(); // just check we can get an absolute path for the file

            // RandomAccessFile in "rw" mode does not truncate, so an older, longer file would keep
            // stale bytes past the new data. Deleting first makes the file exactly nBytes long.
            // The result of delete is not checked.
            if (pixelDataFile.exists())
                pixelDataFile.delete();

            randomAccessFile = new RandomAccessFile(pixelDataFile, "rw"); // open for read/write

            // set the file permissions
            try
            {
                // File systems without POSIX attributes throw here, with
                // UnsupportedOperationException. Any failure leaves the platform's default
                // permissions in place.
                Files.setPosixFilePermissions(pixelDataFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
            }
            catch (Exception ex)
            { // ignore
            }

            try
            {
                // The canonical path is preferred. If resolving links or ".." fails, the absolute
                // path is used instead.
                this.setSuggestedFileName(pixelDataFile.getCanonicalPath());
            }
            catch (IOException ioException)
            {
                this.setSuggestedFileName(pixelDataFile.getAbsolutePath());
            }

            // make enough disk space for the image
            nBytes = ((long)this.getNPixels()) * (long)analyzeHeader.dataType.getPixelDataType().getBitsPerPixel() / 8L;
            // This rounds up when the bits do not fill whole bytes. For example, 10 pixels at 1
            // bit give 10 / 8 = 1 with remainder 2, so 2 bytes. The long casts keep the product
            // from overflowing int: 512 x 512 x 512 pixels at 64 bits is about 8.6e9 bits.
            if ((((long)this.getNPixels()) * ((long)analyzeHeader.dataType.getPixelDataType().getBitsPerPixel())) % 8L != 0L)
                nBytes++;

        }
        catch (IOException ioe)
        {
            // This is rethrown as a plain IOException carrying only the message, so callers never
            // see FileNotFoundException from this step.
            throw new IOException("I/O error while creating Analyze 7.5 image: " + ioe.getMessage());
        }

        // now write to the image file
        byte[] dataBuf = new byte[512]; // create a zero buffer
        int nBytesWriting;

        try
        {
            // The file is filled with zero bytes in 512-byte chunks, so it reaches its full size
            // before any pixel is written. A zero-pixel image writes nothing.
            while (nBytes > 0)
            {
                // The int cast below is exact because nBytes is at most 512 on that branch.
                if (nBytes > 512)
                    nBytesWriting = 512;
                else
                    nBytesWriting = (int) nBytes;
                randomAccessFile.write(dataBuf, 0, nBytesWriting);
                nBytes -= nBytesWriting;
            }
        }
        catch (IOException ioe)
        {
            try
            {
                randomAccessFile.close();
            }
            catch (IOException closeException)
            { // ignore
            }
            throw new IOException("I/O error while creating image data: " + ioe.getMessage());
        }
    }


    /**
     * Opens an existing disk-based Analyze image with the given mode.
     * <p>
     * This will open the associated (pair of) files on the disk: one file should have a *.img suffix, (optionally *.gz), and the other file should have a *.hdr suffix (optionally *.gz).
     *
     * @param filename name of the file to be opened.
     * @param modeStr  mode for the random access file: "r" or "rw".
     * @throws ANZException if the mode string was invalid.
     * @throws IOException  if there was a problem loading the Analyze image.
     */
    public Analyze75Image(String filename, String modeStr)
            throws ANZException, IOException
    {
        // The mode is checked case-sensitively before any file is opened. "R" or "w" is rejected,
        // and a null modeStr throws NullPointerException.
        if (modeStr.equals("r") || modeStr.equals("rw"))
        {
            this.diskBasedImage = true; // this is a disk-based image
        }
        else
        {
            throw new ANZException("invalid open mode for existing Analyze 7.5 image: " + modeStr);
        }

        // now get the header
        if (filename.toLowerCase().endsWith(".hdr") ||
                filename.toLowerCase().endsWith(".hdr.gz") ||
                filename.toLowerCase().endsWith(".img") ||
                filename.toLowerCase().endsWith(".img.gz"))
        {
            // they appear to have given the full name of the Analyze file; try to open it
            this.header = getHeader(filename, modeStr);
        }
        else
        {
            // no extension given: try each header extension in turn
            for (String extension: (getPreferredCompressed() ? new String[]{"hdr.gz", "hdr"} : new String[]{"hdr", "hdr.gz"}))
            {
                // For example, "brain" becomes "brain.hdr" and then "brain.hdr.gz", or the reverse
                // when compression is preferred. The break below keeps the first header that
                // loads, so when both files exist the preferred one wins.
                String fullFilename = filename + "." + extension;

                try
                {
                    this.header = getHeader(fullFilename, modeStr);
                    break;
                }
                catch (FileNotFoundException fnfe)
                {
                    // Only a missing file or an invalid header moves on to the next extension. Any
                    // other IOException, such as a failed gzip read, ends the constructor at once.
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open NIFTIHeader " + fullFilename + " threw " + fnfe.toString());
                }
                catch (ANZException ze)
                {
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open NIFTIHeader " + fullFilename + " threw " + ze.toString());
                }
            } // for
        }
        // A null header here means every extension failed. When an extension was given, getHeader
        // either returns a header or throws.
        if (this.header == null)
            throw new FileNotFoundException("Analyze 7.5 image " + filename + " not found");

        // now try to open the image file
        String filenameMinusExt = stripExtension(filename);
        // The pixel data is found from the same stem as the header. Whether it is read compressed
        // follows the header's flag, not the name passed in.
        this.loadPixelData(filenameMinusExt, modeStr, this.header.isCompressed());

        try
        { // get any colour mapping
            // The colour mapping is optional. A missing or unreadable one leaves colourMapping
            // unchanged, and the image still opens.
            this.colourMapping = ANZColourMapping.getColourMapping(filenameMinusExt);
        }
        catch (FileNotFoundException fnfe)
        {
            // silently ignore
        }
        catch (ANZException ze)
        {
            // silently ignore
        }

        // file will have same name as header, except with .img extension
        File pixelDataFile = new File(filenameMinusExt + ".img");
        try
        {
            // The suggested name always ends in ".img", even when the image was opened through a
            // ".hdr" or ".img.gz" name.
            this.setSuggestedFileName(pixelDataFile.getCanonicalPath());
        }
        catch (IOException ioException)
        {
            this.setSuggestedFileName(pixelDataFile.getAbsolutePath());
        }

        if (ANZDebug.isOn())
            System.err.println("ANZDebug: opened Analyze 7.5 image " + this.getSuggestedFileName() +
                    " with mode " + modeStr);
    }

    // Reads an Analyze 7.5 header from a file, which may be gzipped
    private static Analyze75Header getHeader(final String hdrName, final String mode) throws ANZException, IOException
    {
        try
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header from file " + hdrName);

            // The suffix test ignores case. Only ".hdr.gz" is decompressed here; every other name,
            // including ".img", goes to the file constructor with the requested mode.
            if (!hdrName.toUpperCase().endsWith(".HDR.GZ"))
            {
                return new Analyze75Header(hdrName, mode);
            }
            else
            {
                // the file has gzip compression
                try (InputStream is = new GZIPInputStream(new FileInputStream(hdrName)))
                {
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: reading Analyze75Header from gzipped file " + hdrName);

                    // A gzipped header is read from a stream, so the mode is not used.
                    // Try-with-resources closes the stream after the header is built.
                    return new Analyze75Header(is, true);
                }
                catch (IOException ioe)
                {
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open gzipped Analyze75Header " +
                                hdrName + " threw " + ioe.toString());
                    // The exception is rethrown unchanged after logging, so the constructor's
                    // extension loop can still tell FileNotFoundException apart from other I/O
                    // errors.
                    throw ioe;
                }
            }
        } // try
        catch (ANZException ze)
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header " + hdrName + " threw " + ze.toString());
            // The exception types are kept as they are, so callers can distinguish an invalid
            // header from a missing file.
            throw ze;
        }
        catch (FileNotFoundException fnfe)
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header " + hdrName + " threw " + fnfe.toString());
            throw fnfe;
        }
    } // getHeader

    /**
     * Gets a simple preview icon, either a 2D representation or simply the main info, for a file containing a Analyze image.
     *
     * @param imageFile the File containing the Analyze image data.
     * @param loadData  set to true if the image data should be loaded, set false to read only the header dimensions.
     *                  You might want to do this is you are loading many examples of the declaring class and want to keep load times down (for example a file open dialog).
     * @return a PreviewIcon, or null if the input file does not seem to be a valid Analyze image.
     * @see PreviewIcon
     */
    public static PreviewIcon getPreviewIcon(final File imageFile, boolean loadData)
    {
        // A null file gives null, as does any InvalidImageException or IOException. Runtime
        // exceptions still propagate.
        if (imageFile != null)
        {
            try
            {
                if (loadData)
                { // they want the image data
                    Analyze75Image analyzeImage = new Analyze75Image(imageFile.toString(), "r");
                    PreviewIcon previewIcon = new PreviewIcon(Analyze75Image.getCommonName(), analyzeImage);
                    analyzeImage.close();
                    return previewIcon;
                }
                else
                { // just read the header
                    // This is the header-only path: only the dimensions are read, and no pixel
                    // file is opened.
                    ANZHeader anzHeader = getHeader(imageFile.toString(), "r");
                    return new PreviewIcon(Analyze75Image.getCommonName(), anzHeader.getNCols(), anzHeader.getNRows(),
                            anzHeader.getNSlices(), anzHeader.getNFrames());
                }
            }
            catch (InvalidImageException e)
            {
                // silently ignore - not a valid Analyze image, or a corrupted one
            }
            catch (IOException e)
            {
                // silently ignore - not a valid Analyze image, or a corrupted one
            }
        }

        return null;
    }

    /**
     * Finds out if an Analyze image is stored the "right-way up" (i.e. L-&gt;R) or flipped.
     *
     * @return true if the image is flipped, false otherwise.
     */
    public boolean isFlipped()
    {
        // orient is a signed byte, so values 3 to 127 count as flipped, while 0 to 2 and all
        // negative values do not.
        return (((Analyze75Header) this.header).orient >= 3);
    }

    /**
     * Gets the Analyze "orient" field value.
     *
     * @return the Analyze "orient" field value.
     */
    public byte getOrient()
    {
        return ((Analyze75Header) this.header).orient;
    }

    /**
     * Returns the number of slice locations in this image.
     * <p>
     * If the slice thickness is zero, this is 1; otherwise it equals getNSlices.
     *
     * @return the number of slice locations this image has.
     */
    public int getNSliceLocations()
    {
        try
        {
            // This is an exact float comparison. Only a Z size of exactly 0 collapses the slices
            // to one location, and an unset Z size counts every slice.
            if (this.getPixelZSize() == 0)
                return 1;
            else
                return this.getNSlices();
        }
        catch (ParameterNotSetException e)
        {
            return this.getNSlices();
        }
    }

    /**
     * Allows user to set the ImagePositionPatient DICOM tag.
     * <p>
     * In Analyze 7.5 format, this is not supported.
     *
     * @param ipp        the ImagePositionPatient to set.
     * @param sliceIndex The slice index to set.
     */
    public void setImagePositionPatient(Point3f ipp, int sliceIndex)
    {
        // do nothing
    }

    /**
     * Allows user to set the ImageOrientationPatient DICOM tag.
     * <p>
     * In Analyze 7.5 format, this is not supported.
     *
     * @param iop        the ImageOrientationPatient to set, as an array of Vector3f with 2 elements.
     * @param sliceIndex The slice index to set.
     */
    public void setImageOrientationPatient(Vector3f[] iop, int sliceIndex)
    {
        // do nothing
    }

    /**
     * Tells whether this image supports intensity rescaling.
     * <p>
     * Analyze 7.5 images do not, so {@link #setIntensityRescale} always throws.
     *
     * @return false.
     */
    public boolean supportsIntensityRescaling()
    {
        return false;
    }

    /**
     * Gets the intensity rescale parameters {slope, intercept},
     * such that given the output value y, the rescaled value is given by y = slope*input + intercept.
     * <p>
     * No intensity rescaling is performed and the rescale parameters returned will be {1, 0}.
     *
     * @return an array with {slope, intercept}.
     */
    public float[] getIntensityRescale()
    {
        // This is the identity rescale: slope 1 and intercept 0 give y = input. A new array is
        // returned on every call.
        return new float[]{1.0f, 0.0f};
    }

    /**
     * Sets the intensity rescale parameters - not implemented.
     *
     * @param slope     the rescale slope to apply.
     * @param intercept the rescale intercept to apply.
     * @throws InvalidImageException always
     */
    public void setIntensityRescale(float slope, float intercept)
            throws InvalidImageException
    {
        throw new InvalidImageException("Analyze 7.5 images do not support intensity rescaling");
    }

    /**
     * Sets the rescale units for the image.
     * <p>
     * For Analyze, this method is not supported.
     *
     * @param newUnits the rescale units for the image.
     * @see #setIntensityRescale
     */
    public void setRescaleUnits(RescaleUnits newUnits)
    {
        // do nothing
    }

    /**
     * Sets the Analyze "orient" field value.
     *
     * @param newOrient the Analyze "orient" field value to set.
     * @throws ANZException if this image was opened read-only.
     */
    public void setOrient(byte newOrient)
            throws ANZException
    {
        // The check runs before the image is marked modified, so a read-only image is refused and
        // left unmodified.
        if (this.mode.equalsIgnoreCase("r"))
        {
            throw new ANZException("cannot set orientation: image was opened read-only");
        }

        this.setModified(); // image modified

        ((Analyze75Header) this.header).setOrient(newOrient);
    }

    /**
     * Appends audit information for the image - not supported.
     *
     * @param title  the title of the record.
     * @param record the record.
     */
    public void appendAuditInfo(String title, String record)
    {
        // not supported for Analyze images
    }

    /**
     * Gets the patient position - not supported.
     *
     * @return null.
     */
    public PatientPosition getPatientPosition()
    {
        return null;
    }

    /**
     * Sets the patient position - not supported.
     *
     * @param newPatientPosition the patient position for the image.
     */
    public void setPatientPosition(PatientPosition newPatientPosition)
    {
        // do nothing
    }

    /**
     * Sets the scanning sequence - not supported.
     *
     * @param newSS a ScanningSequence.
     */
    public void setScanningSequence(ScanningSequence newSS)
    {
        // do nothing
    }

    /**
     * Gets the sequence variant - not supported.
     *
     * @return null.
     */
    public SequenceVariant getSequenceVariant()
    {
        return null;
    }

    /**
     * Gets the series description - not supported.
     *
     * @return null.
     */
    public String getSeriesDescription()
    {
        return null;
    }

    /**
     * Gets the series number - not supported.
     *
     * @return null.
     */
    public Integer getSeriesNumber()
    {
        return null;
    }

    /**
     * Sets the sequence variant - not supported.
     *
     * @param newSV a SequenceVariants object.
     */
    public void setSequenceVariant(SequenceVariant newSV)
    {
        // do nothing
    }

    /**
     * Sets the series number for the image - not supported.
     *
     * @param newSN series number.
     */
    public void setSeriesNumber(Integer newSN)
    {
        // do nothing
    }

    /**
     * Sets the series description for the image - not supported.
     *
     * @param newSD series description.
     */
    public void setSeriesDescription(String newSD)
    {
        // do nothing
    }

    /**
     * Gets the scanning sequence - not supported.
     *
     * @return null
     */
    public ScanningSequence getScanningSequence()
    {
        return null;
    }

    /**
     * Sets the pulse sequence used to acquire this image - not supported.
     *
     * @param name the pulse sequence name.
     */
    public void setPulseSequence(String name)
    {
        // do nothing
    }

    /**
     * Gets the pulse sequence used to acquire this image - not supported.
     *
     * @return null.
     */
    public String getPulseSequence()
    {
        return null;
    }

    /**
     * Gets the slice thickness.
     *
     * @return null.
     */
    public Float getSliceThickness()
    {
        return null;
    }

    /**
     * Sets the slice thickness.
     *
     * @param newST the slice thickness.
     */
    public void setSliceThickness(Float newST)
    {
        // do nothing
    }

    /**
     * Gets the patient name.
     *
     * @return null.
     */
    public String getPatientName()
    {
        return null;
    }

    /**
     * Sets the patient name.
     *
     * @param newPN the patient name.
     */
    public void setPatientName(String newPN)
    {
        // do nothing
    }

    /**
     * Gets the patient ID.
     *
     * @return the patient ID.
     */
    @Override
    public String getPatientID()
    {
        // Unlike the other patient fields, the patient ID is kept in the header rather than
        // ignored.
        return ((Analyze75Header) this.header).getPatientID();
    }

    /**
     * Sets the patient ID.
     *
     * @param newPatientID the patient ID.
     */
    public void setPatientID(String newPatientID)
    {
        ((Analyze75Header) this.header).setPatientID(newPatientID);
    }

    /**
     * Gets the patient DoB.
     *
     * @return null.
     */
    public Date getPatientDoB()
    {
        return null;
    }

    /**
     * Sets the patient DoB.
     *
     * @param newDoB the patient DoB.
     */
    public void setPatientDoB(Date newDoB)
    {
        // do nothing
    }

    /**
     * Gets the patient sex.
     *
     * @return PatientSex.OTHER.
     */
    public PatientSex getPatientSex()
    {
        // OTHER is returned rather than null, so callers always get a value.
        return PatientSex.OTHER;
    }

    /**
     * Sets the patient sex.
     *
     * @param newPS the patient sex.
     */
    public void setPatientSex(PatientSex newPS)
    {
        // do nothing
    }

    /**
     * Gets the study ID.
     *
     * @return null.
     */
    public String getStudyID()
    {
        return null;
    }

    /**
     * Sets the study ID.
     *
     * @param newSID the study ID.
     */
    public void setStudyID(String newSID)
    {
        // do nothing
    }

    /**
     * Gets the scan date.
     *
     * @return null.
     */
    public Date getScanDate()
    {
        return null;
    }

    /**
     * Sets the scan date.
     *
     * @param newSD the scan date.
     */
    public void setScanDate(Date newSD)
    {
        // do nothing
    }

    /**
     * Gets the scan repetition time (TR).
     *
     * @return null.
     */
    public Float getScanTR()
    {
        return null;
    }

    /**
     * Sets the scan repetition time (TR).
     *
     * @param newTR the repetition time in milliseconds.
     */
    public void setScanTR(Float newTR)
    {
        // do nothing
    }

    /**
     * Gets the scan inversion time (TI).
     *
     * @return null.
     */
    public Float getScanTI()
    {
        return null;
    }

    /**
     * Sets the scan inversion time (TI).
     *
     * @param newTI the inversion time in milliseconds.
     */
    public void setScanTI(Float newTI)
    {
        // do nothing
    }

    /**
     * Gets the scan echo time (TE).
     *
     * @return null.
     */
    public Float getScanTE()
    {
        return null;
    }

    /**
     * Gets the scan echo time (TE) for a particular echo index.
     *
     * @param echoIndex the zero-based index to find TE for.
     * @return null.
     */
    public Float getScanTE(int echoIndex)
    {
        return null;
    }

    /**
     * Sets the scan echo time (TE).
     *
     * @param newTE the echo time in milliseconds.
     */
    public void setScanTE(Float newTE)
    {
        // do nothing
    }

    /**
     * Sets the echo time for a given echo - not supported.
     *
     * @param te         the echo time in milliseconds.
     * @param echoNumber the number of the echo (starting at 0).
     */
    public void setScanTE(Float te, int echoNumber)
    {
        // do nothing
    }

    /**
     * Gets the frequency offset used for fat saturation, in parts per million (PPM).
     *
     * @return null.
     */
    public Float getSaturationFreqOffsetPPM()
    {
        return null;
    }

    /**
     * Gets the frequency offset used for fat saturation, in parts per million, for the given frame.
     *
     * @param frameIndex the frame index to get the fat sat ppm for.
     * @return null.
     */
    public Float getSaturationFreqOffsetPPM(int frameIndex)
    {
        return null;
    }

    /**
     * Sets the frequency offset used for fat saturation, in parts per million (PPM).
     *
     * @param newFCPPM the frequency offset used for fat saturation, in parts per million (PPM).
     */
    public void setSaturationFreqOffsetPPM(Float newFCPPM)
    {
        // do nothing
    }

    /**
     * Sets the frequency offset used for fat saturation, in parts per million, for the given frame - not supported.
     *
     * @param newFCPPM   the fat sat frequency, in ppm.
     * @param frameIndex The frame index to set the fat sat ppm for.
     */
    public void setSaturationFreqOffsetPPM(Float newFCPPM, int frameIndex)
    {
        // do nothing
    }

    /**
     * Sets the echo train length.
     *
     * @param newETL the echo train length.
     * @see #setScanTE(Float, int)
     */
    public void setEchoTrainLength(Integer newETL)
    {
        // do nothing
    }

    /**
     * Gets the echo train length.
     *
     * @return null.
     */
    public Integer getEchoTrainLength()
    {
        return null;
    }

    /**
     * Gets the flip angle.
     *
     * @return null.
     */
    public Float getFlipAngle()
    {
        return null;
    }

    /**
     * Sets the flip angle (degrees).
     *
     * @param newFA the flip angle (degrees).
     */
    public void setFlipAngle(Float newFA)
    {
        // do nothing
    }

    /**
     * Gets the B value in s.mm<sup>-2</sup> of the ith slice for a 3D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i the ith slice.
     * @return null.
     */
    public Float getSliceDWbValue(int i)
    {
        return null;
    }

    /**
     * Gets the scalar B value in s.mm<sup>-2</sup> of the ith frame for a 4D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i the ith frame.
     * @return null.
     */
    public Float getFrameDWbValue(int i)
    {
        return null;
    }

    /**
     * Sets the B value in s.mm<sup>-2</sup> of the ith slice for a 3D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param b value.
     * @param i slice number (from zero).
     */
    public void setSliceDWbValue(float b, int i)
    {
        // do nothing
    }

    /**
     * Sets the scalar B value in s.mm<sup>-2</sup> of the ith frame for a 4D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param b value - the scalar B value (which to a good approximation is Trace(B) if image was acquired with anisotropic diffusion weighting.)
     * @param i frame number (from zero).
     */
    public void setFrameDWbValue(float b, int i)
    {
        // do nothing
    }

    /**
     * Gets the B gradient vector for the ith slice for a 3D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i the ith slice.
     * @return null.
     */
    public Vector3f getSliceDWGradientVector(int i)
    {
        return null;
    }

    /**
     * Gets the B gradient vector for the ith frame for a 4D image, as used for diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i the ith frame.
     * @return null.
     */
    public Vector3f getFrameDWGradientVector(int i)
    {
        return null;
    }

    /**
     * Sets the gradient vector for the ith slice for a 3D image, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param grad the gradient vector.
     * @param i    slice number (from zero).
     */
    public void setSliceDWGradientVector(Vector3f grad, int i)
    {
        // do nothing
    }

    /**
     * Sets the gradient vector for the ith frame for a 4D image, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param grad the gradient vector.
     * @param i    frame number (from zero).
     */
    public void setFrameDWGradientVector(Vector3f grad, int i)
    {
        // do nothing
    }

    /**
     * Gets the B matrix (in mm<sup>2</sup>.s), for a particular slice index, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i slice index.
     * @return null.
     */
    public float[] getSliceDWBMatrix(int i)
    {
        return null;
    }

    /**
     * Gets the B matrix (in mm<sup>2</sup>.s), for a particular frame, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param i frame index.
     * @return null.
     */
    public float[] getFrameDWBMatrix(int i)
    {
        return null;
    }

    /**
     * Sets the B matrix (in mm<sup>2</sup>.s), for a particular slice, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param B
     *          A six element array containing the
     *          matrix elements <code>{B<sub>00</sub>, B<sub>01</sub>, B<sub>02</sub>, B<sub>11</sub>, B<sub>12</sub>, B<sub>22</sub></code>.
     * @param i the slice index to set the B matrix for.
     */
    public void setSliceDWBMatrix(float[] B, int i)
    {
        // do nothing
    }

    /**
     * Sets the B matrix (in mm<sup>2</sup>.s), for a particular frame, as used in diffusion MRI.
     * <p>
     * Not applicable to an Analyze image.
     *
     * @param B
     *          A six element array containing the
     *          matrix elements <code>{B<sub>00</sub>, B<sub>01</sub>, B<sub>02</sub>, B<sub>11</sub>, B<sub>12</sub>, B<sub>22</sub></code>.
     * @param i the frame index to set the B matrix for.
     */
    public void setFrameDWBMatrix(float[] B, int i)
    {
        // do nothing
    }

    /**
     * Gets the trigger delay (ms) for a particular slice.
     *
     * @param i the zero-relative slice index to get the trigger delay for.
     * @return null.
     */
    public Float getSliceTriggerDelayMS(int i)
    {
        return null;
    }

    /**
     * Gets the trigger delay (ms) for a particular frame.
     *
     * @param i the zero-relative frame index to get the trigger delay for.
     * @return null.
     */
    public Float getFrameTriggerDelayMS(int i)
    {
        return null;
    }

    /**
     * Sets the trigger delay for a given slice.
     * <p>
     * Not applicable to Analyze images.
     *
     * @param delayMS    the new trigger delay in milliseconds.
     * @param sliceIndex the zero-relative slice index to set the trigger delay for.
     */
    public void setSliceTriggerDelayMS(float delayMS, int sliceIndex)
    {
        // do nothing
    }

    /**
     * Sets the trigger delay for a given frame.
     * <p>
     * Not applicable to Analyze images.
     *
     * @param delayMS    the new trigger delay in milliseconds.
     * @param frameIndex the zero-relative frame index to set the trigger delay for.
     */
    public void setFrameTriggerDelayMS(float delayMS, int frameIndex)
    {
        // do nothing
    }

    /**
     * Gets the rescale units for the image.
     * <p>
     * Not applicable to Analyze images.
     *
     * @return US.
     */
    public RescaleUnits getRescaleUnits()
    {
        // Analyze does not use rescale units
        return RescaleUnits.US;
    }

    /**
     * Gets the minimum voxel value in the image.
     * <p>
     * Note that Analyze 7.5 format supports no standard way of setting the image minimum, so this value will
     * only be accurate in the case that it was read from an associated Analyze 7.5 file.
     *
     * @return a Double containing the minimum voxel value, or null if not set in the Analyze header field.
     */
    public Double getMin() throws ANZException
    {
        // glMin and glMax both zero means the range is unset, so an image whose true range is
        // exactly 0 to 0 also reports null. Equal non-zero values, such as 7 and 7, are accepted;
        // only a minimum above the maximum throws.
        if (this.header.glMin == 0 && this.header.glMax == 0)
            return null;
        if (this.header.glMin > this.header.glMax)
            throw new ANZException("invalid Min / Max");
        else
            return (double) this.header.glMin;
    }

    /**
     * Gets the maximum voxel value in the image.
     * <p>
     * Note that Analyze 7.5 format supports no standard way of setting the image maximum, so this value will
     * only be accurate in the case that it was read from an associated Analyze 7.5 file.
     *
     * @return a Double containing the maximum voxel value, or null if not set in the Analyze header field.
     */
    public Double getMax() throws ANZException
    {
        // The same rules as getMin apply, so the two methods agree on what counts as unset or
        // invalid.
        if (this.header.glMin == 0 && this.header.glMax == 0)
            return null;
        if (this.header.glMin > this.header.glMax)
            throw new ANZException("invalid Min / Max");
        else
            return (double) this.header.glMax;
    }

    /**
     * Gets the image type name, by which the image might be known to end users.
     *
     * @return the image type name, "Analyze".
     */
    public String getImageTypeName()
    {
        return Analyze75Image.getCommonName();
    }

    /**
     * Gets the common name, by which the image might be known to end users.
     *
     * @return the common name, "Analyze".
     */
    public static String getCommonName()
    {
        return "Analyze";
    }

    /**
     * Test method.
     */
    public static void main(String[] args)
    {
        int nCols = 64;
        int nRows = 48;
        int nSlices = 12;
        int nFrames = 1;

        // A single slice buffer is refilled before each putSlice call.
        float[] pixels = new float[nCols * nRows];
        Analyze75Image anImage = null;

        System.out.println("Testing " + Analyze75Image.class.getName());

        try
        {
            // first try to load the files on the command line
            for (String file : args)
            {
                System.out.print("Testing opening " + file + ": ");
                // Files are opened in "rw" mode, so each file named on the command line must be
                // writable.
                anImage = new Analyze75Image(file, "rw");
                System.out.println("opened OK.");
                anImage.close();
            }

            anImage = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) nFrames,
                    ANZPixFormat.FLOAT);
            anImage.setPixelXSize(1.0f);
            anImage.setPixelYSize(2.0f);
            // A non-zero Z size makes getNSliceLocations return all 12 slices rather than 1.
            anImage.setPixelZSize(5.0f);

            for (int k = 0; k < nSlices; k++)
            {
                // make some pixel data and store in image
                for (int j = 0; j < nRows; j++)
                {
                    for (int i = 0; i < nCols; i++)
                    {
                        // Slice k holds values in [k, k+1), so slices can be told apart by their
                        // values.
                        pixels[j * nCols + i] = (float) Math.random() + k;
                    } // for i
                } // for j
                anImage.putSlice(pixels, k);
            } // for k

            anImage.close();
        }
        catch (ANZException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (InvalidImageException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (IOException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println(Analyze75Image.class.getName() + ": PASSED");
    }

}
