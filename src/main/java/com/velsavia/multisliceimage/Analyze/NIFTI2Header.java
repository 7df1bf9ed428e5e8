package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.ByteSwap;
import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A NIFTI-2 Header.
 */
public class NIFTI2Header extends NIFTIHeader
{
    /**
     * number of bytes for the NIFTI-2 header, excluding any header extension.
     */
    static final int NIFTI2_HDR_SIZE = 540;

    /**
     * number of bytes for the NIFTI magic number.
     */
    static final int NIFTI2_MAGIC_LENGTH = 8;

    /** size of the NIFTI-2 unused bytes. */
    private static final int UNUSED_LEN = 15;

    /**
     * Returns the magic code for NIFTI-2 files.
     *
     * @return the magic bytes identifying this header type.
     */
    @Override
    byte[] getNIFTIMagic()
    {
        // Uses the global single-file preference, not this header's own setting, so the result can
        // differ from the magic read from a file.
        return NIFTI2Header.getNIFTI2Magic();
    }

    /**
     * Returns the magic code for NIFTI-2 files.
     * @param oneFile is true if the image is to be written to a single file,
     * according to the NIFTI specification. The magic number is different depending on this.
     * @return the magic bytes identifying this header type.
     */
    @Override
    byte[] getNIFTIMagic(final boolean oneFile)
    {
        return NIFTI2Header.getNIFTI2Magic(oneFile);
    }

    /**
     * Returns the magic code for NIFTI-2 files.
     *
     * @return the magic bytes identifying this header type.
     */
    private static byte[] getNIFTI2Magic()
    {
        // Byte 1 of the result depends on the single-file preference in effect at the time of the
        // call.
        return NIFTI2Header.getNIFTI2Magic(NIFTIImage.getPreferredNIFTIOneFile());
    }

    /**
     * Returns the magic code for NIFTI-2 files.
     * @param oneFile is true if the image is to be written to a single file,
     * according to the NIFTI specification. The magic number is different depending on this.
     * @return the magic bytes identifying this header type.
     */
    private static byte[] getNIFTI2Magic(final boolean oneFile)
    {
        // Only byte 1 varies: '+' means header and data share one file, 'i' means a separate
        // header file. Bytes 4 to 7 are always the same, and isNIFTI2 tests only bytes 0 to 3.
        int oneFileCode;
        if (oneFile)
            oneFileCode = '+';
        else
            oneFileCode = 'i';
        return new byte[]{'n', (byte) oneFileCode, '2', '\0', '\r', '\n', (byte) 0x1A, '\n'};
    }

    /**
     * Constructs a NIFTI header, ready for an image.
     * <p>
     * This should only be called from {@link NIFTI2Image#NIFTI2Image(long, long, long, long, ANZPixFormat)}.
     *
     * @param numCols     the number of columns
     * @param numRows     the number of rows
     * @param numSlices   the number of slices
     * @param numTimePts  the number of time points
     * @param voxelFormat the type of the voxel data
     */
    NIFTI2Header(final long numCols,
                 final long numRows,
                 final long numSlices,
                 final long numTimePts,
                 final ANZPixFormat voxelFormat)
    {
        // The longs are boxed into the Long varargs dims, so columns and rows come first, as that
        // constructor requires. The magic here follows the single-file preference.
        this(voxelFormat, NIFTIImage.getPreferredCompressed(), numCols, numRows, numSlices, numTimePts);
        this.sizeOfHdr = NIFTI2Header.NIFTI2_HDR_SIZE;
        this.magic = getNIFTIMagic();

    } // constructor

    /**
     * Constructs a NIFTI header, ready for an image.
     * @param voxelFormat the type of voxels in the image.
     * @param dims the dimensions of the image. The first two must be addresses for columns and rows respectively.
     */
    NIFTI2Header(final ANZPixFormat voxelFormat, final Long... dims)
    {
        this(voxelFormat, NIFTIImage.getPreferredCompressed(), dims);
        this.sizeOfHdr = NIFTI2Header.NIFTI2_HDR_SIZE;
        this.magic = NIFTI2Header.getNIFTI2Magic();
    }

    /**
     * Constructs a NIFTI header ready for a new image.
     * @param voxelFormat voxel format.
     * @param dims the dimensions of the image. The first two must be addresses for columns and rows respectively.
     * @param compressed true if the image is to be compressed.
     */
    NIFTI2Header(final ANZPixFormat voxelFormat, final boolean compressed, final Long... dims)
    {
        super(voxelFormat, compressed, dims);
        this.sizeOfHdr = NIFTI2Header.NIFTI2_HDR_SIZE;
        this.magic = NIFTI2Header.getNIFTI2Magic();
    }

    /**
     * Constructs a NIFTI header, ready for an image.
     *
     * @param filename    the name of the image file
     * @param numCols     the number of columns
     * @param numRows     the number of rows
     * @param numSlices   the number of slices
     * @param numTimePts  the number of time points
     * @param voxelFormat the type of the voxel data
     * @throws ANZException if the NIFTI header file already appears to exist.
     */
    NIFTI2Header(final String filename,
                 final long numCols,
                 final long numRows,
                 final long numSlices,
                 final long numTimePts,
                 final ANZPixFormat voxelFormat)
            throws ANZException
    {
        // A temporary header holds the dimensions and format. The copying constructor then applies
        // the file name and the preferred single-file and compression settings.
        this(filename, new NIFTI2Header(numCols, numRows, numSlices, numTimePts, voxelFormat),
             NIFTIImage.getPreferredNIFTIOneFile(), NIFTIImage.getPreferredCompressed());
    } // constructor

    /**
     * Constructs a NIFTI header, using values for each parameter taken from another NIFTI header.
     *
     * @param filename    the name of the image file
     * @param oldHeader   a NIFTI header, from which parameter values are taken.
     * @param writeOneFile true if the image is to be written to one file.
     * @param compressed true if the image is to be compressed.
     * @throws ANZException if the NIFTI header file already appears to exist.
     */
    NIFTI2Header(final String filename,
                 final NIFTI2Header oldHeader,
                 final boolean writeOneFile,
                 final boolean compressed)
            throws ANZException
    {
        super(filename, oldHeader, writeOneFile, compressed);
        this.sizeOfHdr = NIFTI2Header.NIFTI2_HDR_SIZE;
        // The magic must agree with writeOneFile, which may differ from the setting oldHeader was
        // built with.
        this.magic = NIFTI2Header.getNIFTI2Magic(writeOneFile);
    }

    /**
     * Constructs a NIFTI-2 header from the information in an existing header/image file pair.
     * @param filename the name of the NIFTI-2 header or image file.
     * @throws ANZException  if there is an unrecoverable problem with the file format.
     * @throws FileNotFoundException if the file cannot be opened.
     * @see #NIFTI2Header(String, String)
     */
    NIFTI2Header(final String filename) throws ANZException, FileNotFoundException
    {
        // Read-only mode, so for a two-file image the header file is closed once it has been
        // parsed.
        this(filename, "r");
    }

    /**
     * Constructs a NIFTI-2 header from the information in an existing header/image file pair.
     * @param filename the name of the NIFTI-2 header or image file.
     * @param rafMode "r" for reading, "rw" for writing, or "rws" for read-writing where write of whole file required.
     * @throws ANZException  if there is an unrecoverable problem with the file format.
     * @throws FileNotFoundException if the file cannot be opened.
     * @see #NIFTI2Header(String)
     */
    NIFTI2Header(final String filename, final String rafMode) throws ANZException, FileNotFoundException
    {
        // The name is mapped to the file that holds the header, so either the header name or the
        // image name may be passed.
        this(new RandomAccessFile(NIFTIHeader.toHeaderFile(filename), rafMode));
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: opened NIFTI-2 header file " + filename + " with mode " + rafMode);

        // Only a read-only, two-file header releases its handle here. A single-file image, or any
        // writable mode, keeps raf open for later use.
        if (rafMode.equals("r") && !this.isNIFTIOneFile())
        {
            try
            {
                this.raf.close();
            }
            catch (IOException e)
            {
                // A close failure is reported as ANZException, matching the exceptions this
                // constructor declares.
                throw new ANZException("error closing NIFTI2Header file: " + e.getMessage());
            }
            // Null marks that no file is held open.
            this.raf = null;
        }

    } // constructor

    /**
     * Constructs a NIFTI-2 header from a random-access file.
     * @param raf a random-access file set to the start of a NIFTI-2 header.
     * @throws ANZException  if there is an unrecoverable problem with the file format.
     */
    private NIFTI2Header(final RandomAccessFile raf) throws ANZException
    {
        // Exceptions are not disabled when reading from a file.
        super(false);
        ByteOrder byteOrder = ByteOrder.nativeOrder(); // first try reading with native byte order
        try
        {
            // The size field also detects byte order. 540 is 0x0000021C; read in the wrong order
            // it appears as 0x1C020000, which swaps back to 540, so the order is flipped. Any
            // other value is rejected before more bytes are used.
            this.sizeOfHdr = Input.Integer(raf, byteOrder);
            if (this.sizeOfHdr != NIFTI2Header.NIFTI2_HDR_SIZE)
            {
                if (ByteSwap.Integer(this.sizeOfHdr) != NIFTI2Header.NIFTI2_HDR_SIZE)
                    throw new IOException("not a NIFT-2 header: invalid header size (" +
                                                  this.sizeOfHdr + " or " +
                                                  ByteSwap.Integer(this.sizeOfHdr) + ")");
                // otherwise we need to byteswap - try opposite to native order:
                byteOrder = (byteOrder == ByteOrder.BIG_ENDIAN) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            }

            this.byteOrder = byteOrder;

            // set the Magic as found
            this.magic = new byte[NIFTI2Header.NIFTI2_MAGIC_LENGTH];
            // The 8 magic bytes are read one at a time, so a short file gives an end-of-file error
            // instead of a partly filled array.
            this.magic = new byte[NIFTI2Header.NIFTI2_MAGIC_LENGTH];
            for (int i = 0; i < NIFTI2Header.NIFTI2_MAGIC_LENGTH; i++)
            {
                int nextByte = raf.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading magic number");
                this.magic[i] = (byte) (nextByte & 0xFF);
            }

            // Only the first four bytes are tested, and both '+' and 'i' are accepted. The message
            // shows those four bytes as characters.
            if (!isNIFTI2(this.magic))
            {
                closeQuietly(raf);
                throw new ANZException("not a NIFTI-compliant image - bad magic number for NIFTI-2 \"" +
                                               (char) this.magic[0] + (char) this.magic[1] +
                                               (char) this.magic[2] + (char) this.magic[3] + "\"");
            }

            // From here on every field must be read in the same order and width as write produces,
            // using the byte order detected above.
            this.dataType = ANZPixFormat.getInstance(raf, byteOrder);

            this.bitpix = Input.Short(raf, byteOrder);

            // read dimensions:
            for (int dimNo = 0; dimNo <= 7; dimNo++)
                this.dim[dimNo] = Input.Long(raf, byteOrder);

            // for compatibility with NIFTI-1
            this.intentP1 = Input.Double(raf, byteOrder);
            this.intentP2 = Input.Double(raf, byteOrder);
            this.intentP3 = Input.Double(raf, byteOrder);

            // read pixel sizes:
            for (int pixdimNo = 0; pixdimNo <= 7; pixdimNo++)
                this.pixdim[pixdimNo] = Input.Double(raf, byteOrder);

            // read where the data starts:
            this.voxOffset = Input.Long(raf, byteOrder);

            // read the next two values, and over-ride the slope if it doesn't make sense:
            this.scaleSlope = Input.Double(raf, byteOrder);
            // A zero slope would map every voxel to the intercept, so it is treated as no scaling.
            if (this.scaleSlope == 0.0)
                this.scaleSlope = 1.0;
            this.scaleIntercept = Input.Double(raf, byteOrder);

            this.calMax = Input.Double(raf, byteOrder);
            this.calMin = Input.Double(raf, byteOrder);

            this.sliceDuration = Input.Double(raf, byteOrder);
            this.tOffset = Input.Double(raf, byteOrder);

            this.sliceStart = Input.Long(raf, byteOrder);
            this.sliceEnd = Input.Long(raf, byteOrder);

            // descrip is a fixed 80 bytes on disk and all of them are kept, including any trailing
            // NULs.
            for (int i = 0; i < 80; i++)
            {
                int nextByte = raf.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading descrip");
                this.descrip[i] = (byte) (nextByte & 0xFF);
            }

            for (int i = 0; i < 24; i++)
            {
                int nextByte = raf.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading aux file name");
                this.auxFile[i] = (byte) (nextByte & 0xFF);
            }

            this.qForm = NIFTIXForm.getInstance(raf, byteOrder, false);
            this.sForm = NIFTIXForm.getInstance(raf, byteOrder, false);

            // read the quaternion parameters
            this.quaternB = Input.Double(raf, byteOrder);
            this.quaternC = Input.Double(raf, byteOrder);
            this.quaternD = Input.Double(raf, byteOrder);
            this.qOffsetX = Input.Double(raf, byteOrder);
            this.qOffsetY = Input.Double(raf, byteOrder);
            this.qOffsetZ = Input.Double(raf, byteOrder);

            // read the affine transform elements.
            for (int i = 0; i < 4; i++)
                this.sRowX[i] = Input.Double(raf, byteOrder);
            for (int i = 0; i < 4; i++)
                this.sRowY[i] = Input.Double(raf, byteOrder);
            for (int i = 0; i < 4; i++)
                this.sRowZ[i] = Input.Double(raf, byteOrder);

            this.sliceOrder = SliceOrder.getInstance(Input.Integer(raf, byteOrder));

            // One int carries both the spatial and the time unit codes. Each getInstance takes its
            // own bits, and write ORs them back together.
            int xyzt = Input.Integer(raf, byteOrder);
            this.xyzUnits = XYZUnits.getInstance(xyzt);
            this.tUnits = TUnits.getInstance(xyzt);

            this.intent = NIFTIIntent.getInstance(raf, byteOrder, false);

            for (int i = 0; i < 16; i++)
            {
                int nextByte = raf.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading intent name");
                this.intentName[i] = (byte) (nextByte & 0xFF);
            }

            // dimInfo packs three 2-bit fields: bits 0-1 frequency, bits 2-3 phase, bits 4-5
            // slice. For example, 0x39 (binary 111001) gives freq 1, phase 2, slice 3.
            byte dimInfo = (byte) raf.read();

            this.freqDim = (byte) (dimInfo & 3);
            this.phaseDim = (byte) ((dimInfo >> 2) & 3);
            this.sliceDim = (byte) ((dimInfo >> 4) & 3);

            // Consuming the 15 unused bytes leaves the position at byte 540, where extensions
            // begin.
            for (int i = 0; i < UNUSED_LEN; i++) // unused
            {
                if (raf.read() == -1)
                    throw new IOException("end of file reading unused bytes");
            }

            this.readExtensions(raf);

        } // try
        catch (IOException e)
        {
            // Every I/O failure, including an early end of file, surfaces as ANZException, and raf
            // is then not stored in the header.
            closeQuietly(raf);
            throw new ANZException("I/O error reading NIFTI-2 Header: " + e.getMessage());
        }

        if (ANZDebug.isOn())
            System.err.println("ANZDebug: read NIFTI-2 header from RandomAccessFile");
        // raf is stored only after a complete read, positioned just past the header and its
        // extensions.
        this.raf = raf;

    } // RandomAccessFile constructor

    /**
     * Constructs a NIFTI-2 header from an InputStream.
     *
     * @param is the InputStream to read.
     * @param disableExceptions if true then disable exceptions, and raise an ANZException (used if another exception has
     * already occurred)
     * @throws ANZException if there is an unrecoverable problem reading the input.
     */
    NIFTI2Header(final InputStream is, final boolean disableExceptions) throws ANZException
    {
        // disableExceptions is passed to the superclass; this constructor itself still throws
        // ANZException on bad input.
        super(disableExceptions);
        ByteOrder byteOrder = ByteOrder.nativeOrder(); // first try reading with native byte order
        try
        {
            // This follows the same layout and byte-order probe as the RandomAccessFile
            // constructor, and the two must be kept in step. The stream is left just after the
            // extensions and is not closed here.
            this.sizeOfHdr = Input.Integer(is, byteOrder);
            if (this.sizeOfHdr != NIFTI2Header.NIFTI2_HDR_SIZE)
            {
                if (ByteSwap.Integer(this.sizeOfHdr) != NIFTI2Header.NIFTI2_HDR_SIZE)
                    throw new IOException("not a NIFT-2 header: invalid header size (" +
                                                  this.sizeOfHdr + " or " +
                                                  ByteSwap.Integer(this.sizeOfHdr) + ")");
                // otherwise we need to byteswap - try opposite to native order:
                byteOrder = (byteOrder == ByteOrder.BIG_ENDIAN) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            }

            this.byteOrder = byteOrder;

            // set the Magic as found
            this.magic = new byte[NIFTI2Header.NIFTI2_MAGIC_LENGTH];
            for (int i = 0; i < NIFTI2Header.NIFTI2_MAGIC_LENGTH; i++)
            {
                int nextByte = is.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading magic number");
                this.magic[i] = (byte) (nextByte & 0xFF);
            }

            if (!isNIFTI2(this.magic))
                throw new ANZException("not a NIFTI-compliant image - bad magic number for NIFTI-2 \"" +
                                               (char) this.magic[0] + (char) this.magic[1] +
                                               (char) this.magic[2] + (char) this.magic[3] + "\"");

            this.dataType = ANZPixFormat.getInstance(is, byteOrder);
            this.bitpix = Input.Short(is, byteOrder);

            for (int dimNo = 0; dimNo <= 7; dimNo++)
                this.dim[dimNo] = Input.Long(is, byteOrder);

            // for compatibility with NIFTI-1
            this.intentP1 = Input.Double(is, byteOrder);
            this.intentP2 = Input.Double(is, byteOrder);
            this.intentP3 = Input.Double(is, byteOrder);

            for (int pixdimNo = 0; pixdimNo <= 7; pixdimNo++)
                this.pixdim[pixdimNo] = Input.Double(is, byteOrder);

            this.voxOffset = Input.Long(is, byteOrder);
            this.scaleSlope = Input.Double(is, byteOrder);
            if (this.scaleSlope == 0.0)
                this.scaleSlope = 1.0;
            this.scaleIntercept = Input.Double(is, byteOrder);

            this.calMax = Input.Double(is, byteOrder);
            this.calMin = Input.Double(is, byteOrder);
            this.sliceDuration = Input.Double(is, byteOrder);
            this.tOffset = Input.Double(is, byteOrder);

            this.sliceStart = Input.Long(is, byteOrder);
            this.sliceEnd = Input.Long(is, byteOrder);

            for (int i = 0; i < 80; i++)
            {
                int nextByte = is.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading descrip");
                this.descrip[i] = (byte) (nextByte & 0xFF);
            }


            for (int i = 0; i < 24; i++)
            {
                int nextByte = is.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading aux file name");
                this.auxFile[i] = (byte) (nextByte & 0xFF);
            }

            this.qForm = NIFTIXForm.getInstance(is, byteOrder, false);
            this.sForm = NIFTIXForm.getInstance(is, byteOrder, false);

            // read the quaternion parameters
            this.quaternB = Input.Double(is, byteOrder);
            this.quaternC = Input.Double(is, byteOrder);
            this.quaternD = Input.Double(is, byteOrder);
            this.qOffsetX = Input.Double(is, byteOrder);
            this.qOffsetY = Input.Double(is, byteOrder);
            this.qOffsetZ = Input.Double(is, byteOrder);

            // read the affine transform elements.
            for (int i = 0; i < 4; i++)
                this.sRowX[i] = Input.Double(is, byteOrder);
            for (int i = 0; i < 4; i++)
                this.sRowY[i] = Input.Double(is, byteOrder);
            for (int i = 0; i < 4; i++)
                this.sRowZ[i] = Input.Double(is, byteOrder);

            this.sliceOrder = SliceOrder.getInstance(Input.Integer(is, byteOrder));

            int xyzt = Input.Integer(is, byteOrder);
            this.xyzUnits = XYZUnits.getInstance(xyzt);
            this.tUnits = TUnits.getInstance(xyzt);

            this.intent = NIFTIIntent.getInstance(is, byteOrder, false);

            for (int i = 0; i < 16; i++)
            {
                int nextByte = is.read();
                if (nextByte == -1)
                    throw new IOException("end of file reading intent name");
                this.intentName[i] = (byte) (nextByte & 0xFF);
            }

            byte dimInfo = (byte) is.read();
            this.freqDim = (byte) (dimInfo & 3);
            this.phaseDim = (byte) ((dimInfo >> 2) & 3);
            this.sliceDim = (byte) ((dimInfo >> 4) & 3);

            for (int i = 0; i < UNUSED_LEN; i++) // unused
                if (is.read() == -1)
                    throw new IOException("end of file reading unused bytes");

            this.readExtensions(is);
        } // try
        catch (IOException e)
        {
            throw new ANZException("I/O error reading NIFTI-2 Header: " + e.getMessage());
        }
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: read NIFTI-2 header from InputStream.");

    } // InputStream constructor

    /**
     * Writes the NIFTI header from the class fields.
     *
     * @param os the output stream to write the header information to.
     * @throws IOException if the header cannot be written.
     */
    @Override
    void write(final OutputStream os)
            throws IOException
    {
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: writing NIFTI-2 header to OutputStream");
        // write the header
        long bytes_written = 0;

        // The size field is always written as 540, whatever sizeOfHdr holds. this.byteOrder
        // decides which order a reader will detect.
        bytes_written += Output.Integer(NIFTI2Header.NIFTI2_HDR_SIZE, os, this.byteOrder);

        // now write the magic code:
        os.write(this.magic, 0, this.magic.length);
        bytes_written += this.magic.length;

        // Fields are written in the same order and widths the constructors read. A change must be
        // made in both write methods and both constructors. With NIFTI-2 widths the fixed part is
        // 4 + 8 + 2 + 2 + 64 + 24 + 64 + 8 + 32 + 16 + 16 + 80 + 24 + 4 + 4 + 48 + 96 + 4 + 4 + 4
        // + 16 + 1 + 15 = 540.
        bytes_written += this.dataType.write(os, this.byteOrder);
        bytes_written += Output.Short(this.bitpix, os, this.byteOrder);

        for (int dimNo = 0; dimNo <= 7; dimNo++)
            bytes_written += Output.Long(this.dim[dimNo], os, this.byteOrder);

        // compatibility with NIFTI-1:
        bytes_written += Output.Double(this.intentP1, os, this.byteOrder);
        bytes_written += Output.Double(this.intentP2, os, this.byteOrder);
        bytes_written += Output.Double(this.intentP3, os, this.byteOrder);

        for (int pixdimNo = 0; pixdimNo <= 7; pixdimNo++)
            bytes_written += Output.Double(this.pixdim[pixdimNo], os, this.byteOrder);

        // Clearing the stored offset makes getVoxOffset derive it again, instead of reusing the
        // value read from the file.
        this.voxOffset = null; // have to recalculate
        bytes_written += Output.Long(this.getVoxOffset(), os, this.byteOrder);  // will be the same for a static image

        bytes_written += Output.Double(this.scaleSlope, os, this.byteOrder);
        bytes_written += Output.Double(this.scaleIntercept, os, this.byteOrder);
        bytes_written += Output.Double(this.calMax, os, this.byteOrder);
        bytes_written += Output.Double(this.calMin, os, this.byteOrder);

        bytes_written += Output.Double(this.sliceDuration, os, this.byteOrder);
        bytes_written += Output.Double(this.tOffset, os, this.byteOrder);
        bytes_written += Output.Long(this.sliceStart, os, this.byteOrder);
        bytes_written += Output.Long(this.sliceEnd, os, this.byteOrder);

        os.write(this.descrip, 0, this.descrip.length);
        bytes_written += this.descrip.length;
        os.write(this.auxFile, 0, this.auxFile.length);
        bytes_written += this.auxFile.length;
        bytes_written += this.qForm.write(os, this.byteOrder, false);
        bytes_written += this.sForm.write(os, this.byteOrder, false);

        // write the quaternion parameters
        bytes_written += Output.Double(this.quaternB, os, this.byteOrder);
        bytes_written += Output.Double(this.quaternC, os, this.byteOrder);
        bytes_written += Output.Double(this.quaternD, os, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetX, os, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetY, os, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetZ, os, this.byteOrder);

        // write the affine transform elements.
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowX[i], os, this.byteOrder);
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowY[i], os, this.byteOrder);
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowZ[i], os, this.byteOrder);

        bytes_written += this.sliceOrder.write(os, false, this.byteOrder);

        // The two unit codes are ORed into one int, the reverse of the split done when reading.
        bytes_written += Output.Integer(this.xyzUnits.getBits() | this.tUnits.getBits(), os, this.byteOrder);

        bytes_written += this.intent.write(os, this.byteOrder, false);

        os.write(this.intentName, 0, this.intentName.length);
        bytes_written += this.intentName.length;

        // write out the diminsion info byte
        byte dimInfo = (byte) (this.freqDim | (this.phaseDim << 2) | (this.sliceDim << 4));
        // Each field must be 0 to 3, or it spills into the next one. For example, freq 1, phase 2,
        // slice 3 gives 1 | 8 | 48 = 57.
        os.write(dimInfo);
        bytes_written += 1;

        for (int i = 0; i < UNUSED_LEN; i++) // unused
        {
            // The unused bytes are written as zeros, so the fixed part ends at byte 540.
            os.write(0x00);
            bytes_written += 1;
        }

        // bytes_written is only reported for debugging; it excludes the extensions, which follow.
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: wrote NIFTI-2 header of length " + bytes_written);

        // Extensions are appended straight after the fixed 540 bytes.
        super.writeExtensions(os);

    } // write method (OutputStream in)

    /**
     * Writes the NIFTI-2 header from the class fields.
     *
     * @param raf the random access file to write the header information to. It should be set to the start of the file.
     * @throws IOException the header cannot be written.
     */
    @Override
    void write(final RandomAccessFile raf)
            throws IOException
    {
        // Mirrors the OutputStream version field for field; the two must change together.
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: writing NIFTI-2 header to RandomAccessFile");
        // write the header
        long bytes_written = 0;

        bytes_written += Output.Integer(NIFTI2Header.NIFTI2_HDR_SIZE, raf, this.byteOrder);

        // now write the magic code:
        raf.write(this.magic, 0, this.magic.length);
        bytes_written += this.magic.length;

        bytes_written += this.dataType.write(raf, this.byteOrder);
        bytes_written += Output.Short(this.bitpix, raf, this.byteOrder);

        for (int dimNo = 0; dimNo <= 7; dimNo++)
            bytes_written += Output.Long(this.dim[dimNo], raf, this.byteOrder);

        // compatibility with NIFTI-1:
        bytes_written += Output.Double(this.intentP1, raf, this.byteOrder);
        bytes_written += Output.Double(this.intentP2, raf, this.byteOrder);
        bytes_written += Output.Double(this.intentP3, raf, this.byteOrder);

        for (int pixdimNo = 0; pixdimNo <= 7; pixdimNo++)
            bytes_written += Output.Double(this.pixdim[pixdimNo], raf, this.byteOrder);

        this.voxOffset = null; // have to recalculate
        bytes_written += Output.Long(this.getVoxOffset(), raf, this.byteOrder);  // will be the same for a static image

        bytes_written += Output.Double(this.scaleSlope, raf, this.byteOrder);
        bytes_written += Output.Double(this.scaleIntercept, raf, this.byteOrder);
        bytes_written += Output.Double(this.calMax, raf, this.byteOrder);
        bytes_written += Output.Double(this.calMin, raf, this.byteOrder);

        bytes_written += Output.Double(this.sliceDuration, raf, this.byteOrder);
        bytes_written += Output.Double(this.tOffset, raf, this.byteOrder);
        bytes_written += Output.Long(this.sliceStart, raf, this.byteOrder);
        bytes_written += Output.Long(this.sliceEnd, raf, this.byteOrder);

        raf.write(this.descrip, 0, this.descrip.length);
        bytes_written += this.descrip.length;
        raf.write(this.auxFile, 0, this.auxFile.length);
        bytes_written += this.auxFile.length;
        bytes_written += this.qForm.write(raf, this.byteOrder, false);
        bytes_written += this.sForm.write(raf, this.byteOrder, false);

        // write the quaternion parameters
        bytes_written += Output.Double(this.quaternB, raf, this.byteOrder);
        bytes_written += Output.Double(this.quaternC, raf, this.byteOrder);
        bytes_written += Output.Double(this.quaternD, raf, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetX, raf, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetY, raf, this.byteOrder);
        bytes_written += Output.Double(this.qOffsetZ, raf, this.byteOrder);

        // write the affine transform elements.
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowX[i], raf, this.byteOrder);
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowY[i], raf, this.byteOrder);
        for (int i = 0; i < 4; i++)
            bytes_written += Output.Double(this.sRowZ[i], raf, this.byteOrder);

        bytes_written += this.sliceOrder.write(raf, false, this.byteOrder);

        bytes_written += Output.Integer(this.xyzUnits.getBits() | this.tUnits.getBits(), raf, this.byteOrder);

        bytes_written += this.intent.write(raf, this.byteOrder, false);

        raf.write(this.intentName, 0, this.intentName.length);
        bytes_written += this.intentName.length;

        // write out the diminsion info byte
        byte dimInfo = (byte) (this.freqDim | (this.phaseDim << 2) | (this.sliceDim << 4));
        raf.write(dimInfo);
        bytes_written += 1;

        for (int i = 0; i < UNUSED_LEN; i++) // unused
        {
            raf.write(0x00);
            bytes_written += 1;
        }

        if (ANZDebug.isOn())
            System.err.println("ANZDebug: wrote NIFTI-2 header of length " + bytes_written);

        super.writeExtensions(raf);

    } // writeHeader method

    /**
     * Gets the size of the NIFTI-2 header.
     *
     * @return the size of the NIFTI-2 header.
     */
    @Override
    protected int getHeaderSize()
    {
        // The fixed size of the basic header only; extensions are not counted.
        return NIFTI2Header.NIFTI2_HDR_SIZE;
    }


    public void setNCols(int value)
    {
        // These setters change only dim[1] to dim[4]. dim[0], the dimension count, and all other
        // header fields are left as they are.
        this.dim[1] = value;
    }

    public void setNRows(int value)
    {
        this.dim[2] = value;
    }

    public void setNSlices(int value)
    {
        this.dim[3] = value;
    }

    public void setNFrames(int value)
    {
        this.dim[4] = value;
    }

    /**
     * Closes a random-access file, ignoring any error from closing it.
     *
     * @param raf the file to close.
     */
    private static void closeQuietly(final RandomAccessFile raf)
    {
        try
        {
            raf.close();
        }
        catch (IOException e)
        {
            // the read failure is the error reported
        }
    }

    /**
     * Checks that the magic number in the NIFTI-2 header is valid.
     *
     * @param nim byte array of the magic number.
     * @return true if the magic number is NIFTI-2.
     */
    static boolean isNIFTI2(final byte[] nim)
    {
        // nim must hold at least four bytes. Bytes 4 to 7 are not checked, so their content does
        // not affect the result.
        return (nim[0] == 'n' && (nim[1] == '+' || nim[1] == 'i') && nim[2] == '2' && nim[3] == '\0');
    }

    /**
     * Gets a String version of the native part of the NIFTI-2 file format header.
     *
     * @return the String representation of the native part of the NIFTI file format header.
     */
    @Override
    String getNativeHeader()
    {
        // The whole toString output serves as the native header text.
        return this.toString();
    }

}
