package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.imageio.ImageIO;

/**
 * Decodes a JPEG image stored in a byte array.
 *
 */
public abstract class JpegDecoder {

    /**
     * Decode an encoded JPEG image.
     */
    public static Object decode (final byte[] data, // input byte array
                                 final int numberOfFrames,
                                 final int bitsAllocated,
                                 final DecodeOptions options)
            throws JpegException {

        // Only 1 to 16 bits per sample are handled.
        if (bitsAllocated < 1 || bitsAllocated > 16)
            throw new JpegException("cannot handle JPEG images with " + bitsAllocated + " bits per sample");

        // ImageIO is tried only for 8 bits or less. Any ParseException or IOException falls back
        // to the decoder below. An ImageIO result has one byte per pixel for a grey image, and
        // three RGB bytes per pixel otherwise.
        if (bitsAllocated <= 8) {
            // try using ImageIO first
            try {
                return decodeWithImageIo(data, numberOfFrames);
            }
            catch (ParseException | IOException pe) {
                // couldn't do that, so continue with our own decoder
            }
        }

        /*
        If numberOfFrames > 1, then concatenate the frames
         */
        final HuffmanTable[] dcTables = new HuffmanTable[4];   // Array of DC Huffman tables.
        // Tables persist across frames, so a table defined for one frame stays in use for later
        // frames until it is redefined.
        final HuffmanTable[] acTables = new HuffmanTable[4];   // Array of AC Huffman tables.
        final QuantTable[] quantTables = new QuantTable[4];    // Array of Quantization tables.
        int offset = 0;
        long nPixels = 0; // in all frames

        try {
            Object[] frames = new Object[numberOfFrames];
            for (int i = 0; i < numberOfFrames; i++) {

                // Each frame must start with SOI. A SOC marker hands all numberOfFrames frames,
                // from this offset on, to the JPEG 2000 decoder and returns its result.
                Marker2 marker = new Marker2(data, offset);
                if (marker.type == MarkerType.SOI) {
                    offset += marker.length; // skip SOI marker
                } else if (marker.type == MarkerType.SOC) {
                    // a JPEG2000 image, rather than JPEG baseline
                    return Jpeg2000Decoder.decodeJpeg2000(data, offset, numberOfFrames);
                } else
                    throw new JpegException("invalid marker (" + marker.toString() + ")");
                marker = new Marker2(data, offset);
                offset += marker.length; // points to start of frame or table

                // Every segment before SOS goes through SegmentSkipper, which is given the table
                // arrays so table segments can fill them.
                while (!marker.isStartOfScan()) {
                    // skip all key segments until we reach start of scan segment
                    offset += SegmentSkipper.skip(data, offset, marker, dcTables, acTables, quantTables);
                    marker = new Marker2(data, offset);
                    offset += marker.length; // points to start of next segment
                } // end while (!marker.isSOS)
                // read start of scan marker (SOS) and parse:
                Frame2 frame2 = new Frame2(data, offset, marker, dcTables, acTables, quantTables, options);
                // An odd offset moves past one padding byte, so the next frame starts at an even
                // offset.
                offset += frame2.length; // skip entropy-coded data
                if (offset % 2 != 0)
                    offset++;
                frames[i] = frame2.getData();
                // Counts array elements, so with several components this is samples rather than
                // pixels.
                if (frames[i] instanceof short[])
                    nPixels += (long) ((short[]) frames[i]).length;
                else if (frames[i] instanceof byte[])
                    nPixels += (long) ((byte[]) frames[i]).length;
            } // for all frames

            // copy the frames into one array
            if (nPixels > Integer.MAX_VALUE)
                throw new JpegException("this image contains more pixels than can be stored in a single array");
            // The first frame's array type decides the output type, and every frame must have that
            // type. numberOfFrames must be at least 1.
            if (frames[0] instanceof short[]) {
                short[] shortFrames = new short[(int) nPixels];
                int i2 = 0;
                for (int i = 0; i < numberOfFrames; i++) {
                    short[] shortFrame = (short[]) frames[i];
                    System.arraycopy(shortFrame, 0, shortFrames, i2, shortFrame.length);
                    i2 += shortFrame.length;
                }
                return shortFrames;
            } else {
                // byte frames
                byte[] byteFrames = new byte[(int) nPixels];
                int i2 = 0;
                for (int i = 0; i < numberOfFrames; i++) {
                    byte[] byteFrame = (byte[]) frames[i];
                    System.arraycopy(byteFrame, 0, byteFrames, i2, byteFrame.length);
                    i2 += byteFrame.length;
                }
                return byteFrames;
            }

        } catch (final ParseException e) {
            // Only the ParseException message is kept.
            throw new JpegException(e.getMessage());
        }
    } // decode()


    /**
     * Try to decode a JPEG image using ImageIO.
     *
     * @param data           the JPEG data.
     * @param numberOfFrames the number of frames in the JPEG data.
     * @return a byte[] array containing the pixel data.
     * @throws IOException    if the data cannot be decoded using ImageIO.
     * @throws ParseException if the data cannot be decoded using ImageIO.
     */
    private static Object decodeWithImageIo (final byte[] data,
                                             final int numberOfFrames)
            throws IOException, ParseException {
        int offset = 0;
        byte[] pixels = null;
        for (int frame = 0; frame < numberOfFrames; frame++) {

            // find the start of the JPEG image
            boolean imageStartFound = false;
            while (!imageStartFound) {
                // The search for 0xFF followed by the SOI code checks even offsets only. data
                // needs at least two bytes.
                if (data[offset] == (byte) 0xFF && data[offset + 1] == MarkerType.SOI.code)
                    imageStartFound = true;
                else {
                    offset += 2;
                    if (offset + 1 >= data.length)
                        throw new ParseException("start of JPEG image not found for frame " + (frame + 1), offset);
                }
            }

            // ImageIO reads one image from this offset and ignores what follows.
            try (InputStream bais = new ByteArrayInputStream(data, offset, data.length - offset)) {
                if (bais == null)
                    throw new IOException("not readable using ImageIO");
                BufferedImage image = ImageIO.read(bais);
                if (image == null)
                    throw new IOException("could not read frame " + (frame + 1));
                int width = image.getWidth();
                int height = image.getHeight();
                // An 8-bit grey frame gives its own samples, one byte per pixel; any other frame
                // gives three bytes per pixel through getRGB.
                int pixelSamples = (image.getType() == BufferedImage.TYPE_BYTE_GRAY) ? 1 : 3;
                if (pixels == null) {
                    // Sized from the first frame, so later frames must have the same width and
                    // height.
                    pixels = new byte[width * height * numberOfFrames * pixelSamples];
                }
                int pixelIndex = width * height * frame * pixelSamples;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (pixelSamples == 1) {
                            pixels[pixelIndex++] = (byte) image.getRaster().getSample(x, y, 0);
                            continue;
                        }
                        int colour = image.getRGB(x, y);
                        // getRGB packs alpha, red, green and blue into one int; alpha is dropped.
                        pixels[pixelIndex++] = (byte) (colour >> 16 & 0xFF);
                        pixels[pixelIndex++] = (byte) (colour >> 8 & 0xFF);
                        pixels[pixelIndex++] = (byte) (colour & 0xFF);
                    }
                }
                // Moves past this frame's SOI so the search for the next frame cannot match it
                // again.
                offset += 2; // to get over the start marker
            }
        }
        return pixels;
    }


} // end of public abstract class JpegDecoder
