package com.velsavia.jpeg;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes a JPEG2000 image stored in a byte array.
 */
class Jpeg2000Decoder {

    /**
     * Decodes a JPEG2000 image, based on JJ2000 (jj2000.j2k.decoder.Decoder).
     *
     * @param data           the encoded data.
     * @param offset         the offset to the first JPEG2000 codestream in the encoded data.
     * @param numberOfFrames the number of frames in the data.
     * @return an byte[] array containing the decoded data (or a short[] array).
     * @throws JpegException if there is an error decoding the image.
     */
    static Object decodeJpeg2000(final byte[] data,
                                 int offset,
                                 final int numberOfFrames)
            throws JpegException {
        // Created on the first frame only when there is more than one frame, and holds all frames
        // back to back.
        Object pixelValues = null;
        int lengthOfOneFrame = 0;
        for (int frame = 0; frame < numberOfFrames; frame++) {
            // The stream starts at offset, so positions reported by the reader are relative to
            // offset.
            try (final InputStream stream = new ByteArrayInputStream(data, offset, data.length - offset)) {
                ISRandomAccessIO in = new ISRandomAccessIO(stream);
                // now decode the encoded data
                Object jpeg2000Data = decodeCodestream(in);
                // Advances offset to the end-of-codestream marker of the codestream just decoded:
                // the reader stops after the last code-block it read, which may lie before that
                // marker, and coded data never holds 0xFF followed by a byte above 0x8F.
                offset += in.getPos();
                while (offset + 1 < data.length && (data[offset] != (byte)0xFF || data[offset + 1] != (byte)0xD9))
                    offset++;
                try {
                    // The marker after each codestream is read and skipped, and an odd offset
                    // moves to the next even one. A ParseException here ends decoding.
                    Marker2 marker = new Marker2(data, offset);
                    offset += marker.length;
                    if (offset % 2 != 0)
                        offset++;
                } catch (final ParseException pe) {
                    throw new JpegException("end-of-image marker expected; " + pe.getMessage());
                }
                // A single frame is returned as decoded, without copying.
                if (numberOfFrames == 1)
                    return jpeg2000Data;

                // numberOfFrames > 1
                if (pixelValues == null) {
                    // The first frame fixes the output type and the length per frame. Later frames
                    // must match it.
                    if (jpeg2000Data instanceof byte[] jpeg2000Data8) {
                        lengthOfOneFrame = jpeg2000Data8.length;
                        pixelValues = new byte[jpeg2000Data8.length * numberOfFrames];
                    } else if (jpeg2000Data instanceof short[] jpeg2000Data16) {
                        lengthOfOneFrame = jpeg2000Data16.length;
                        pixelValues = new short[jpeg2000Data16.length * numberOfFrames];
                    }
                }
                // Frame k is placed at k * lengthOfOneFrame. arraycopy takes either array type
                // through Object.
                System.arraycopy(jpeg2000Data, 0, pixelValues, frame * lengthOfOneFrame, lengthOfOneFrame);
            } catch (final IOException ioe) {
                throw new JpegException(ioe.getMessage());
            }
        } // for all frames
        return pixelValues;
    } // end of decodeJpeg2000()


    /**
     * Decodes an encoded JPEG2000 codestream.
     *
     * @param in the valid Input to a JPEG 2000 codestream.
     * @return the decoded data
     */
    private static Object decodeCodestream(ISRandomAccessIO in)
            throws JpegException {

        // Every failure below, including Errors and other Throwables, leaves as a JpegException.
        // Narrower catches must come before broader ones, or the broader type would take them
        // first.
        try {
            // Collects each decoder parameter that has a default: column 0 holds the name and
            // column 3 the default.
            ParameterList defaultParameterList = new ParameterList();
            String[][] pinfo = Decoder.getAllParameters();
            for (int i = pinfo.length - 1; i >= 0; i--) {
                if (pinfo[i][3] != null) {
                    defaultParameterList.put(pinfo[i][0], pinfo[i][3]);
                }
            }
            // Instantiate decoder parameters
            ParameterList decoder_pl = new ParameterList(defaultParameterList);

            /* Instatiate header decoder and read main header */
            HeaderDecoder hd;
            HeaderInfo hi = new HeaderInfo();
            try {
                // An EOFException while reading the main header means the codestream is too short
                // or its header is bad.
                hd = new HeaderDecoder(in, decoder_pl, hi);
            } catch (EOFException eofe) {
                throw new JpegException("JPEG 2000 codestream too short or bad header");
            }
            int nCompOrig = hd.getNumComps();
            hi.siz.getNumTiles();
            DecoderSpecs decS = hd.getDecoderSpecs();

            // check that each component has the same number of rows and columns
            final int nCols = hi.siz.getCompImgWidth(0);
            final int nRows = hi.siz.getCompImgHeight(0);
            for (int c = 1; c < nCompOrig; c++) {
                if (hi.siz.getCompImgWidth(c) != nCols)
                    throw new JpegException("cannot handle multiple image comonents with mixed numbers of columns");
                if (hi.siz.getCompImgHeight(c) != nRows)
                    throw new JpegException("cannot handle multiple image comonents with mixed numbers of rows");
            }

            // get the bit depths
            final int[] bitsAllocateds = new int[nCompOrig];
            // The original bit depth of each component goes to the dequantizer and the inverse
            // component transform.
            for (int c = 0; c < nCompOrig; c++)
                bitsAllocateds[c] = hd.getOriginalBitDepth(c);

            /* Instantiate the bit stream reader */
            BitstreamReaderAgent breader;
            try {
                breader = BitstreamReaderAgent.createInstance(in, hd, decoder_pl, decS,
                        decoder_pl.getBooleanParameter("cdstr_info"),
                        hi);
            } catch (IOException e) {
                throw new JpegException("error while reading bit stream header or parsing packets" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            } catch (IllegalArgumentException e) {
                throw new JpegException("cannot instantiate bit stream reader" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }

            /* Instantiate the entropy decoder */
            EntropyDecoder entdec;
            try {
                entdec = hd.createEntropyDecoder(breader, decoder_pl);
            } catch (IllegalArgumentException e) {
                throw new JpegException("cannot instantiate entropy decoder" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }

            /* Instantiate the ROI de-scaler */
            ROIDeScaler roids;

            try {
                roids = hd.createROIDeScaler(entdec, decoder_pl, decS);
            } catch (IllegalArgumentException e) {
                throw new JpegException("cannot instantiate roi de-scaler" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }

            /* Instantiate the dequantizer */
            Dequantizer dequant;
            try {
                dequant = hd.createDequantizer(roids, bitsAllocateds, decS);
            } catch (IllegalArgumentException e) {
                throw new JpegException("cannot instantiate dequantizer" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }

            /* Instantiate the inverse wavelet transform */
            InverseWT invWT = null;
            try {
                // full page inverse wavelet transform
                invWT = InverseWT.createInstance(dequant, decS);

            } catch (IllegalArgumentException e) {
                throw new JpegException("cannot instantiate inverse wavelet transform" +
                        (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }
            // Decoding runs at the resolution level the bitstream reader reports.
            invWT.setImgResLevel(breader.getImgRes());

            /* Always include image converter */
            ImgDataConverter converter = new ImgDataConverter(invWT, 0);
            /* Instantiate inverse component transformation */
            InvCompTransf invCompTransf = new InvCompTransf(converter, decS, bitsAllocateds, decoder_pl);

            InvCompTransf output = invCompTransf;
            if (output == null)
                output = invCompTransf;

            return PixelExtractor.extract(output);
        } catch (JpegException je) {
            throw je;
        } catch (IllegalArgumentException iae) {
            throw new JpegException(iae.getMessage());
        } catch (Error e) {
            if (e.getMessage() != null)
                throw new JpegException(e.getMessage());
            else
                throw new JpegException("an error has occured during decoding");
        } catch (RuntimeException e) {
            if (e.getMessage() != null)
                throw new JpegException("an uncaught runtime exception has occurred: " + e.getMessage());
            else
                throw new JpegException("an uncaught runtime exception has occurred");
        } catch (Throwable t) {
            throw new JpegException("an uncaught exception has occurred");
        }
    }

} // end class Jpeg2000Decoder
