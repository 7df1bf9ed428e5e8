package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;
import com.velsavia.dicom.YbrColour;

import java.awt.Color;
import java.text.ParseException;

/**
 * Encapsulates a JPEG Huffman table.
 */
class HuffmanTable {
    /**
     * True if DC/lossless table.
     */
    boolean isDc = false;

    /**
     * Table class.
     */
    byte tableClass = 0;

    /**
     * Table ID.
     */
    byte tableId = 0;

    /**
     * Huffman specification.
     */
    HuffmanSpec spec = null;

    /**
     * Powers of 2.
     */
    private static final int[] powersOfTwo
            = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256,
               512, 1024, 2048, 4096, 8192, 16384};

    /**
     * Extend offsets.
     */
    private static final int[] extendOffsets
            = {0, -1, -3, -7, -15, -31, -63, -127, -255, -511,
               -1023, -2047, -4095, -8191, -16383, -32767};


    /**
     * Extracts Huffman Tables from a byte array.
     *
     * @return the number of bytes consumed
     */
    static int parseTables(final byte[] byteArray,
                           final int offset,
                           final UnsignedShort segmentLength,
                           final HuffmanTable[] dcTables, // all DC/Loseless Huffman tables
                           final HuffmanTable[] acTables) // all AC Huffman tables
            throws ParseException {
        // length counts the bytes consumed after offset. The loop stops at segmentLength.value - 2
        // because a JPEG segment length includes its own two length bytes, which are not table
        // data.
        int length = 0; // how many bytes we've consumed
        while (length < segmentLength.value - 2) {  // until the end of the segment
            // Checked before each table header, so a short array ends in a ParseException rather
            // than an array index error.
            if (byteArray.length <= length+offset)
                throw new ParseException("not a Hufftbl object: end of data", offset+length);
            byte tableHeader = byteArray[offset+length++];
            if (!(Marker2.isDcTableHeader(tableHeader) || Marker2.isAcTableHeader(tableHeader)))
                throw new ParseException("not a Hufftbl object: invalid table class/ID: "+(tableHeader & 0xFF),
                        offset+length);
            HuffmanTable table = new HuffmanTable();
            // The high nibble is the class and the low nibble the ID. For example, header 0x13
            // gives class 1 and ID 3. Marker2 has already accepted the byte as a DC or AC header.
            table.tableClass = (byte) (tableHeader >>> 4);
            // An even class marks a DC/lossless table and an odd class an AC table.
            if ((table.tableClass & 0x01) == 0)
                table.isDc = true;
            table.tableId = (byte) (tableHeader & 0x0F);
            // Both table arrays are indexed by this ID, so only 0 to 3 are accepted. The mask
            // already rules out negative values.
            if (table.tableId < 0 || table.tableId > 3)
                throw new ParseException("invalid Huffman table ID: " + table.tableId, offset+length);
            // The spec starts just after the header byte. Its position is the number of bytes it
            // read, which moves length on to the next table header.
            table.spec = new HuffmanSpec(byteArray, offset+length);
            length += table.spec.position;
            // A later table with the same class and ID replaces the earlier one, so tables
            // redefined between scans take effect.
            if (table.isDc)
                dcTables[table.tableId] = table;
            else
                acTables[table.tableId] = table;
        }
        // This can exceed segmentLength.value - 2 if the last spec reads past the end of the segment.
        return length;
    }


    /**
     * Decode a frame of lossless data.
     *
     * @param reader        byte array reader
     * @param frameHeader   frame header
     * @param scanHeader    scan header
     * @param tables        Huffman tables
     * @return the decoded data
     */
    static Object decodeLossless(final ByteReader reader,
                                 final FrameHeader frameHeader,
                                 final ScanHeader scanHeader,
                                 final HuffmanTable[] tables)
       throws ParseException {
        // Same as the five-argument form with msbNegative false.
        return decodeLossless(reader, frameHeader, scanHeader, tables, false);
    }


    /** Decode a frame of lossless data.
     *
     * @param reader Byte array reader.
     * @param frameHeader Frame header.
     * @param scanHeader Scan header.
     * @param tables Huffman tables.
     * @param msbNegative negative bit
     * @return Decoded data.
     */
    static Object decodeLossless(final ByteReader reader,
                                 final FrameHeader frameHeader,
                                 final ScanHeader scanHeader,
                                 final HuffmanTable[] tables,
                                 final boolean msbNegative)
            throws ParseException {

        final int nRows = frameHeader.rows.value;
        final int nCols = frameHeader.columns.value;
        final int pixels = nCols * nRows;
        final short precision = frameHeader.precision;
        final byte numComponents = scanHeader.numComponents;
        final byte psv = scanHeader.predictor.ssStart;
        // Predictor for the first sample of a row that has no usable neighbour. For example,
        // precision 12 gives 2048.
        final short mid = (short) (1 << (precision - 1));
        byte[] byteOutputBuffer = null;
        short[] shortOutputBuffer = null;

        // Throws before any allocation if rows times columns times components overflows an int.
        final int nSamples = sampleCount(nRows, nCols, numComponents);
        checkScanComponents(scanHeader, numComponents);
        // Selectors are checked once here, so the decoding loops index the table array without
        // further checks.
        for (int c = 0; c < numComponents; c++) {
            final int dcTable = scanHeader.scanComponents[c].dcTable;
            if (dcTable < 0 || dcTable >= tables.length || tables[dcTable] == null)
                throw new ParseException("invalid DC Huffman table selector: " + dcTable, 0);
        }

        // A byte buffer is used only when no prediction is done. Predicted samples are built in
        // shorts, because prediction reads earlier samples back, and they are narrowed to bytes at
        // the end.
        if (precision <= 8 && psv == 0)
            byteOutputBuffer = new byte[nSamples];
        else
            shortOutputBuffer = new short[nSamples];

        try {
            switch (psv) {
            case 0:
                // when the selection value is zero, do not use any prediction
                // just decode everything from the Huffman coded stream
                int pixel = 0;
                // Samples are interleaved by pixel: component c of pixel p is at p * numComponents
                // + c.
                while (pixel < pixels) {
                    for (int c = 0; c < numComponents; c++) {
                        final HuffmanTable hufftbl = tables[scanHeader.scanComponents[c].dcTable];
                        try {
                            int diff = hufftbl.decodeDiffValue(reader);
                            if (precision > 8) {
                                shortOutputBuffer[pixel * numComponents + c] = (short) diff;
                            } else {
                                // Only the low 8 bits of a difference are kept when precision is 8
                                // or less.
                                byteOutputBuffer[pixel * numComponents + c] = (byte) (diff & 0xFF);
                            }
                        } catch (final RestartMarkerException rme) {
                            // restart markers are skipped
                            c--;
                        }
                    }
                    pixel++;
                }
                if (byteOutputBuffer != null)
                    return byteOutputBuffer;
                else
                    return shortOutputBuffer;
            default:
                break;
            }

            // True while row 0 is decoded, and set again by a restart marker at the start of a
            // row, so that row's first sample is predicted from mid.
            boolean firstRow = true;
            // do rows:
            for (int row = 0; row < nRows; row++) {
                // do first column:
                for (int s = 0; s < numComponents; s++) {
                    final int component = s;
                    // Index of this component's sample in column 0 of the row. For example, with
                    // 512 columns and 3 components, row 2 component 1 is 2 * 512 * 3 + 1 = 3073.
                    final int pixelIndex = row * nCols * numComponents + component; // pixel index
                    final HuffmanTable hufftbl = tables[scanHeader.scanComponents[component].dcTable];
                    int diff;
                    try {
                        diff = hufftbl.decodeDiffValue(reader);
                    } catch (final RestartMarkerException rme) {
                        firstRow = true;
                        try {
                            diff = hufftbl.decodeDiffValue(reader);
                        } catch (final RestartMarkerException rme2) {
                            throw new ParseException("unexpected restart marker", 0);
                        }
                    }

                    // A first-row sample is predicted from mid. Otherwise the predictor is the
                    // sample above, or, with msbNegative, the preceding sample (the last column of
                    // the previous row) with diff subtracted.
                    if (firstRow) {
                        // predict from the mid-range value
                        shortOutputBuffer[pixelIndex] = (short) (mid + diff);
                    } else if (msbNegative) shortOutputBuffer[pixelIndex] = (short) (shortOutputBuffer[pixelIndex - numComponents] - diff);
                    else shortOutputBuffer[pixelIndex] = (short) (shortOutputBuffer[pixelIndex - nCols * numComponents] + diff);
                }
                // Columns start at 1 because column 0 was handled above. A restart marker inside a
                // row is rejected.
                for (int column = 1; column < nCols; column++) {
                    for (int s = 0; s < numComponents; s++) {
                        final int component = s;
                        final int pixelIndex = row * nCols * numComponents + component; // pixel index
                        final HuffmanTable hufftbl = tables[scanHeader.scanComponents[component].dcTable];
                        int diff;
                        try {
                            diff = hufftbl.decodeDiffValue(reader);
                        } catch (final RestartMarkerException rme) {
                            throw new ParseException("unexpected restart marker", 0);
                        }
                        // Sample of this component at (row, column).
                        final int index = pixelIndex + column * numComponents;

                        // Ra, the left neighbour in the same component.
                        final short ra = shortOutputBuffer[index - numComponents];

                        // Every column of row 0, and column 1 of a row that began with a restart,
                        // uses the left neighbour whatever the predictor selection value.
                        if (row == 0 || firstRow) {
                            if (msbNegative) shortOutputBuffer[index] = (short) (ra - diff);
                            else shortOutputBuffer[index] = (short) (ra + diff);
                        } else {
                            // Rb is the sample above and Rc the sample above-left, each one row
                            // (nCols * numComponents) back.
                            final short rb = shortOutputBuffer[index - nCols * numComponents];
                            final short rc = shortOutputBuffer[index - (nCols + 1) * numComponents];
                            // Predictors 1 to 7 follow lossless JPEG. Each sum is cast to short,
                            // so results wrap modulo 2^16. The >> 1 is an arithmetic shift that
                            // rounds down, so (-3) >> 1 is -2. For psv 4 with Ra 100, Rb 110 and
                            // Rc 105, the prediction is 105.
                            switch (psv) {
                            case 1:
                                // predict left
                                if (msbNegative) shortOutputBuffer[index] = (short) (ra - diff);
                                else shortOutputBuffer[index] = (short) (ra + diff);
                                break;
                            case 2:
                                // predict up
                                shortOutputBuffer[index] = (short) (rb + diff);
                                break;
                            case 3:
                                // predict up-left
                                shortOutputBuffer[index] = (short) (rc + diff);
                                break;
                            case 4:
                                shortOutputBuffer[index] = (short) (ra + rb - rc + diff);
                                break;
                            case 5:
                                shortOutputBuffer[index] = (short) (ra + ((rb - rc) >> 1) + diff);
                                break;
                            case 6:
                                shortOutputBuffer[index] = (short) (rb + ((ra - rc) >> 1) + diff);
                                break;
                            case 7:
                                shortOutputBuffer[index] = (short) (((ra + rb) >> 1) + diff);
                                break;
                            default:
                                // A value outside 1 to 7 is rejected only on reaching row 1,
                                // column 1. Earlier samples use the mid or left prediction.
                                throw new ParseException("illegal predictor selector: " + psv, 0);
                            } // end switch
                        }
                    } // for all components at this column
                    // Cleared after column 1, so only that column follows a restart with left
                    // prediction. With a single column this line is never reached and every row
                    // predicts from mid.
                    firstRow = false;
                }             // end for all columns
            }             // end for all rows

        } catch (final EndOfDataException eode) {

            // Running out of entropy-coded data anywhere, including the psv 0 path, ends in a
            // ParseException.
            throw new ParseException("unexpected end of entropy coded data segment", 0);

        }

        // Only predicted data with precision 8 or less reaches here. The low 8 bits of each sample
        // are kept.
        if (precision <= 8) {
            // convert to byte[]
            byteOutputBuffer = new byte[shortOutputBuffer.length];
            for (int i = 0; i < shortOutputBuffer.length; i++)
                byteOutputBuffer[i] = (byte) (shortOutputBuffer[i] & 0xFF);
            shortOutputBuffer = null; // to help Java's garbage collection
        }

        if (byteOutputBuffer != null)
            return byteOutputBuffer;
        else
            return shortOutputBuffer;

    }


    /**
     * Decodes a DCT frame in units of 8 times the largest sampling factor in each direction.
     * Samples are interleaved by component. The result is short[] for precision above 8, otherwise
     * byte[], converted from YBR to RGB for the four YBR options.
     */
    static Object decodeDct(final ByteReader reader,
                            final FrameHeader frameHeader,
                            final ScanHeader scanHeader,
                            final QuantTable[] quantTables,
                            final HuffmanTable[] dcTables,
                            final HuffmanTable[] acTables,
                            final DecodeOptions transformerOptions)
            throws ParseException {
        final int nRows = frameHeader.rows.value;
        final int nCols = frameHeader.columns.value;
        final int pixels = nCols * nRows;
        final short precision = frameHeader.precision;
        final int horizontalUnit = frameHeader.maxHorizontalSampling() * 8;
        final int verticalUnit = frameHeader.maxVerticalSampling() * 8;
        // Unit counts round up, so partial units at the edges are decoded. For example, 100
        // columns with a largest horizontal sampling of 2 gives 16-pixel units and 7 units. Pixels
        // past the image edge are dropped below.
        final int cols = (int) Math.ceil((float) nCols / (float) horizontalUnit);
        final int rows = (int) Math.ceil((float) nRows / (float) verticalUnit);
        final byte numComponents = scanHeader.numComponents;
        final int nSamples = sampleCount(nRows, nCols, numComponents);
        checkScanComponents(scanHeader, numComponents);
        // frameHeader.components is indexed by scan component position, so it needs at least
        // numComponents entries.
        if (frameHeader.components == null || frameHeader.components.length < numComponents)
            throw new ParseException("too few image components for " + numComponents + " scan components", 0);

        // check all the quantization and Huffman table references are valid
        for (int s = 0; s < numComponents; s++) {
            final int component = s;
            final FrameComponent frameComponent = frameHeader.components[component];
            // All selectors are checked before decoding, so the loops can index the table arrays
            // directly. DC and AC selectors are limited to 0 to 3 to match the four-entry arrays.
            if (frameComponent.quantTableId < 0
                 || frameComponent.quantTableId >= quantTables.length
                 || quantTables[frameComponent.quantTableId] == null)
                throw new ParseException("invalid quantization table selector: " + frameComponent.quantTableId, 0);
            final ScanComponent scanComponent = scanHeader.scanComponents[component];
            if (scanComponent.dcTable < 0
                 || scanComponent.dcTable > 3
                 || dcTables[scanComponent.dcTable] == null)
                throw new ParseException("invalid DC Huffman table selector: " + scanComponent.dcTable, 0);
            if (scanComponent.acTable < 0
                 || scanComponent.acTable > 3
                 || acTables[scanComponent.acTable] == null)
                throw new ParseException("invalid AC Huffman table selector: " + scanComponent.acTable, 0);
        }

        // make sure we have enough space for the decoded data
        short[] shortOutputBuffer = null; // returned if we have 16bits per sample
        byte[] byteOutputBuffer = null;   // returned if not
        if (precision > 8) {
            shortOutputBuffer = new short[nSamples];
        } else {
            byteOutputBuffer = new byte[nSamples];
        }

        // DC values are coded as differences from the previous block of the same component. Each
        // predictor starts at zero and is reset on a restart marker.
        short[] last_dc_val = new short[numComponents]; // initialized to zero
        // Reused for every block; decodeAcCoefficients clears all 64 entries each time.
        short[] coefficients = new short[64]; // output buffer for entropy decoder

        for (int row = 0; row < rows; row++) {
            final int baseRow = verticalUnit * row;
            for (int col = 0; col < cols; col++) {
                final int baseCols = horizontalUnit * col;
                for (int c = 0; c < numComponents; c++) {
                    // for all components for this unit
                    final int component = c;
                    final FrameComponent frameComponent = frameHeader.components[component];
                    final ScanComponent scanComponent = scanHeader.scanComponents[component];
                    final QuantTable quantTable = quantTables[frameComponent.quantTableId];
                    HuffmanTable dcTable = dcTables[scanComponent.dcTable]; // DC table for this component
                    HuffmanTable acTable = acTables[scanComponent.acTable]; // AC table for this component
                    try {
                        final int hsf = frameHeader.maxHorizontalSampling() / frameComponent.horizontalSampling;
                        final int vsf = frameHeader.maxVerticalSampling() / frameComponent.verticalSampling;
                        int[][] samples = null;  // result of Inverse DCT
                        for (int fy = 0; fy < frameHeader.maxVerticalSampling(); fy++) {
                            final int fRow = baseRow + 8 * fy;
                            for (int fx = 0; fx < frameHeader.maxHorizontalSampling(); fx++) {
                                final int fCols = baseCols + 8 * fx;
                                if (fx < frameComponent.horizontalSampling
                                        && fy < frameComponent.verticalSampling) {
                                    // The running DC sum is kept in a short, so it wraps modulo
                                    // 2^16.
                                    last_dc_val[component] += dcTable.decodeDiffValue(reader);
                                    coefficients = acTable.decodeAcCoefficients(reader, coefficients);

                                    // Index 0 holds the DC value. It is written after AC decoding
                                    // because decodeAcCoefficients zeroes the whole array.
                                    coefficients[0] = last_dc_val[component];
                                    samples = Idct.inverseDct(Idct.dequantize(coefficients, quantTable), precision);
                                }
                                for (int y = 0; y < 8; y++) {
                                    final int iy = fRow + y;
                                    // Rows and columns past the image edge belong to the padded
                                    // unit and are skipped.
                                    if (iy >= nRows)
                                        continue;
                                    for (int x = 0; x < 8; x++) {
                                        final int ix = fCols + x;
                                        final int index = iy * nCols + ix; // index into pixels array
                                        if (ix >= nCols)
                                            continue;
                                        // Interleaved layout: component c of pixel p is at p *
                                        // numComponents + c.
                                        final int bufferIndex = index * numComponents + component;
                                        if (shortOutputBuffer != null)
                                            shortOutputBuffer[bufferIndex] = (short) samples[y][x];
                                        else
                                            byteOutputBuffer[bufferIndex] = (byte) (samples[y][x] & 0xFF);
                                    } // end for
                                } // end for
                            } // end for
                        } // end for

                    } catch (final RestartMarkerException rme) {

                        // reset last_dc_val for all components
                        for (int i = 0; i < numComponents; i++)
                            last_dc_val[i] = 0;
                        c--;

                    } catch (final EndOfDataException eode) {

                        throw new ParseException(eode.getMessage(), 0);

                    }
                } // end for each component
            } // end for each col
        } // end for each row

        // Samples wider than 8 bits are returned without colour conversion.
        if (precision > 8)
            return shortOutputBuffer;

        // Conversion reads and writes samples in threes, so the buffer length must be a multiple
        // of three.
        if (transformerOptions == DecodeOptions.YBR_FULL
                 || transformerOptions == DecodeOptions.YBR_FULL_422
                 || transformerOptions == DecodeOptions.YBR_PARTIAL_422
                 || transformerOptions == DecodeOptions.YBR_PARTIAL_420) {
            // convert to RGB
            int i = 0;
            final YbrColour converter = new YbrColour();
            while (i < byteOutputBuffer.length) {
                converter.setYbr(byteOutputBuffer[i], byteOutputBuffer[i + 1], byteOutputBuffer[i + 2]);
                final Color color = converter.toColor();
                byteOutputBuffer[i] = (byte) (color.getRed() & 0xFF);
                byteOutputBuffer[i + 1] = (byte) (color.getGreen() & 0xFF);
                byteOutputBuffer[i + 2] = (byte) (color.getBlue() & 0xFF);
                i += 3;
            }
        }

        return byteOutputBuffer;
    }

    /**
     * Returns the number of samples in an image, checking that it can be held in one array.
     */
    private static int sampleCount(final int nRows, final int nCols, final int numComponents)
            throws ParseException {
        // Zero sizes are allowed and give a count of 0.
        if (nRows < 0 || nCols < 0 || numComponents < 0)
            throw new ParseException("invalid image size: " + nCols + "x" + nRows + "x" + numComponents, 0);
        // Multiplied as long so the overflow check works. For example, 50000 x 50000 x 1 is 2.5e9,
        // above Integer.MAX_VALUE.
        final long count = (long) nRows * (long) nCols * (long) numComponents;
        if (count > Integer.MAX_VALUE)
            throw new ParseException("image too large: " + nCols + "x" + nRows + "x" + numComponents, 0);
        return (int) count;
    }

    /**
     * Checks that the frame has a scan component for each of the components.
     */
    private static void checkScanComponents(final ScanHeader scanHeader, final int numComponents)
            throws ParseException {
        if (scanHeader.scanComponents == null || scanHeader.scanComponents.length < numComponents)
            throw new ParseException("too few scan components for " + numComponents + " components", 0);
    }

    /**
     * Decodes the next difference value encoded in the JPEG input stream.
     *
     * @param reader the byte array reader
     * @return The next decoded difference value.
     * @throws EndOfDataException if end of file is reached.
     */
    int decodeDiffValue(final ByteReader reader)
            throws EndOfDataException, RestartMarkerException, ParseException {
        // first read the category
        short category = this.readHuffmanCode(reader);
        // Category 16 carries no extra bits and stands for a difference of 32768. It is returned
        // as an int because it does not fit a short; callers casting to short get -32768, the same
        // value modulo 2^16.
        if (category == 16)
            return 32768;

        // the next category bits should be the actual bits
        short bits = readBits(reader, category);
        // Category 0 reads no bits and extends to 0.
        return extend(bits, category);
    }


    /**
     * Decodes the AC coefficients of a 8x8 block in Huffman code.
     *
     * @param reader the byte array reader
     * @param in     Array of AC coefficients to fill (OUT VALUE).
     * @return 8x8 block of quantized AC coefficients.
     */
    short[] decodeAcCoefficients(final ByteReader reader,
                                 short[] in)
            throws EndOfDataException, RestartMarkerException, ParseException {
        // A null array is replaced by a new 64-entry one. Any supplied array is fully cleared,
        // index 0 included.
        if (in == null)
            in = new short[64];
        for (int j = 0; j < in.length; j++)
            in[j] = 0;

        // k is the coefficient index in coding order. It starts at 1 because index 0 is the DC
        // coefficient.
        int k = 1;
        for (; true; ) {
            // first read category byte
            short inbyte = this.readHuffmanCode(reader);

            // decode it
            final short ssss = (short) (inbyte & 0x0F); // get the low four bits
            // RRRR is the run of zero coefficients before this one; SSSS is the size in bits of
            // its value.
            final short rrrr = (short) ((inbyte & 0xF0) >> 4); // get the high four bits

            // if EOB maker detected
            if (ssss == 0) {
                // RRRR 15 with SSSS 0 is a run of 16 zeros. The continue skips the k++ below,
                // giving K = K + 16.
                if (rrrr == 15) {
                    k = k + 16;
                    continue;
                }
                // SSSS 0 with any other run is end of block, and the remaining coefficients stay
                // zero.
                break;
            } else {
                k += rrrr;
                // A run that passes the last coefficient ends the block without reading a value.
                if (k > 63)
                    break;

                // get value
                int receiveExtendValue = receiveExtend(reader, ssss);
                in[k] = (short) receiveExtendValue;

                // we are done
                if (k == 63)
                    break;
            }

            k++;
        }

        // we are done
        return in;
    }


    /**
     * Decodes next value of length stored in next `length` bits of the input
     * stream.
     *
     * @param reader     the byte array reader
     * @param length Length of the value to be decoded.
     * @return value of the decoded number.
     */
    short receiveExtend(final ByteReader reader, final int length)
            throws EndOfDataException, RestartMarkerException {
        short bits = readBits(reader, length);
        return (extend(bits, length));
    }


    /**
     * Decodes the next valid Huffman codeword from the JPEG input stream.
     *
     * @param reader the byte array reader
     * @return The next valid Huffman codeword.
     * @throws ParseException      if an invalid Huffman codeword is encountered.
     */
    short readHuffmanCode(final ByteReader reader)
       throws EndOfDataException, RestartMarkerException, ParseException {
        // Bits are read only as needed, each entry extending code to its own length. Entries in
        // spec must be in nondecreasing code length, or a shorter code would be compared against
        // more bits than it has.
        short code = 0;
        short sofar = 0, code_length;

        for (int i = 0; i < this.spec.codes.length; i++) {
            /**
             * the length we need to get
             */
            code_length = this.spec.codeLengths[i];

            while (sofar < code_length) {
                code <<= 1;
                sofar++;

                if (reader.readBit())
                    code |= 1;
            }

            if (code == this.spec.codes[i])
                return this.spec.categories[i];
        }

        // No entry matched up to the longest code length. The message shows the bits read.
        throw new ParseException("invalid Huffman code: " + HuffmanSpec.toBitString(code, sofar), 0);
    }


    /**
     * Gets the next `length` bits as an integer from the JPEG input stream.
     *
     * @param reader the byte array reader
     * @param length Number of bits to decode.
     * @return The integer representation of the `length` bits decoded.
     */
    short readBits(final ByteReader reader, final int length)
            throws EndOfDataException, RestartMarkerException {
        // Bits are read most significant first, and length 0 gives 0. With 16 bits, the cast to
        // short can make the result negative.
        int bits = 0;
        for (int i = 0; i < length; i++) {
            bits = (bits << 1);
            if (reader.readBit())
                bits |= 1;
        }

        return (short) bits;
    }


    /**
     * Returns the extended, two-complemented number of length SSSS.
     */
    short extend(final short bits, final int length) {
        // Values below 2^(length-1) are negative, and extendOffsets[n] is 1 - 2^n. For length 3,
        // bits 010 give 2 - 7 = -5, while bits 101 stay 5. length must be 0 to 15 to fit the
        // tables; category 16 is handled before this is reached.
        short extended = bits;
        if (extended < powersOfTwo[length])
            extended += extendOffsets[length];
        return extended;
    }


    @Override
    public String toString() {
        String string = "<hufftbl (";
        if (this.isDc)
            string += "DC/lossless";
        else
            string += "AC";
        // Needs spec to be set.
        string += " " + "Th=" + this.tableId
                 + " " + "huffspec=" + this.spec.toString() + ")>";

        return string;
    }
}
