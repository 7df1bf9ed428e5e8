/*
 * Maps pictures to formats, first by their two leading bytes and otherwise by substrings of a
 * name, and hands back a decoder for the formats that have one. fromFile and fromSource open a
 * stream and delegate to fromStream, turning read failures into PictureException.
 */
package com.velsavia.apps.picture;

import com.velsavia.apps.picture.io.source.PictureSource;
import com.velsavia.apps.picture.pnm.PnmDecoder;
import com.velsavia.apps.picture.tiff.TiffDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Identifies picture formats and creates decoders for them.
 */
public enum PictureFormat
{
    JPEG("JPEG Picture", new String[] {"jpg", "jpeg"}),
    GIF("GIF Picture", new String[] {"gif"}),
    TIFF("TIFF Picture", new String[] {"tif", "tiff"}),
    BMP("Windows Bitmap", new String[] {"bmp"}),
    PNG("PNG Picture", new String[] {"png"}),
    PSD("Photoshop Picture", new String[] {"psd"}),
    PNM("Portable Anymap", new String[] {"pnm"}),
    PBM("Portable Bitmap", new String[] {"pbm"}),
    PGM("Portable Graymap", new String[] {"pgm"}),
    PPM("Portable Pixmap", new String[] {"ppm"}),
    ;

    private final String description;
    private final String[] extensions;

    PictureFormat(String description, String[] extensions)
    {
        this.description = description;
        this.extensions = extensions;
    }

    public static PictureFormat fromFile(File file) throws PictureException
    {
        // The try-with-resources closes the stream; an open failure such as a missing file becomes
        // PictureException, while fromStream's own PictureException passes through unchanged.
        try (FileInputStream in = new FileInputStream(file))
        {
            return fromStream(in);
        }
        catch (IOException e)
        {
            throw new PictureException(file.toString() + ": not a recognised picture");
        }
    }

    public static PictureFormat fromSource(PictureSource src) throws PictureException
    {
        try
        {
            // Only the stream's first two bytes are inspected, and the stream is not closed here.
            return fromStream(src.getInputStream(0));
        }
        catch (IOException e)
        {
            String name = src.getName();
            throw (name != null)
                ? new PictureException(name + " is not a recognised picture")
                : new PictureException("not a recognised picture");
        }
    }

    public static PictureFormat fromStream(InputStream in) throws PictureException
    {
        try
        {
            // read returns -1 at end of stream, so fewer than two bytes means no format; the two
            // bytes are consumed, not pushed back.
            int a = in.read();
            int b = in.read();
            if (a < 0 || b < 0)
                throw new PictureException("not a recognised picture");

            a &= 0xFF;
            b &= 0xFF;

            // Checks run in order against unsigned byte values; there is no signature case for
            // PNM, which only fromName can return.
            if (a == 'G' && b == 'I') return GIF;
            else if (a == 0x89 && b == 'P') return PNG;
            else if (a == 0xFF && b == 0xD8) return JPEG;
            else if (a == 'B' && b == 'M') return BMP;
            else if (a == 'M' && b == 'M' || a == 'I' && b == 'I') return TIFF;
            else if (a == '8' && b == 'B') return PSD;
            else if (a == 'P' && b == '1' || a == 'P' && b == '4') return PBM;
            else if (a == 'P' && b == '2' || a == 'P' && b == '5') return PGM;
            else if (a == 'P' && b == '3' || a == 'P' && b == '6') return PPM;
        }
        catch (IOException e)
        {
            // fall through to the unknown-format result below
        }

        // A read failure or an unmatched pair, such as a text file starting "He", ends here.
        throw new PictureException("not a recognised picture");
    }

    public static PictureFormat fromName(String name) throws PictureException
    {
        // Matching is a case-insensitive substring search anywhere in the name, and the first hit
        // wins: "tiffany.png" becomes TIFFANY.PNG, which contains TIF and so gives TIFF before PNG
        // is tried.
        String upper = name.toUpperCase();
        if (upper.indexOf("JPEG") >= 0 || upper.indexOf("JPG") >= 0) return JPEG;
        if (upper.indexOf("GIF") >= 0) return GIF;
        if (upper.indexOf("TIF") >= 0) return TIFF;
        if (upper.indexOf("BMP") >= 0) return BMP;
        if (upper.indexOf("PNG") >= 0) return PNG;
        if (upper.indexOf("PSD") >= 0) return PSD;
        if (upper.indexOf("PBM") >= 0) return PBM;
        if (upper.indexOf("PGM") >= 0) return PGM;
        if (upper.indexOf("PPM") >= 0) return PPM;
        // PNM is checked last, so a name containing both PBM and PNM gives PBM.
        if (upper.indexOf("PNM") >= 0) return PNM;
        throw new PictureException("not a recognised picture");
    }

    public String getDescription() { return description; }

    /**
     * Returns a decoder for this format.
     */
    public PictureDecoder createReader() throws PictureException
    {
        // Only TIFF and the four anymap formats get decoders; any other format, even one
        // fromStream recognised, throws, e.g. JPEG gives "cannot read JPEG Picture pictures".
        switch (this)
        {
            case TIFF:
                return new TiffDecoder();
            case PBM:
            case PGM:
            case PPM:
            case PNM:
                return new PnmDecoder();
            default:
                throw new PictureException("cannot read " + description + " pictures");
        }
    }
}
