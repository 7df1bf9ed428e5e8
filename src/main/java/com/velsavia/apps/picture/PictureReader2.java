/*
 * Reads pictures from bytes, streams or files by wrapping each input in a PictureSource, choosing
 * a decoder from the source's content or name, and decoding either one picture or every page. The
 * single-picture and all-pages entry points share selectDecoder and differ only in calling decode
 * or decodeAll.
 */
package com.velsavia.apps.picture;

import com.velsavia.apps.picture.io.source.ByteArrayInput;
import com.velsavia.apps.picture.io.source.FileSource;
import com.velsavia.apps.picture.io.source.PictureSource;
import com.velsavia.apps.picture.io.source.StreamSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class PictureReader2
{
    public static DecodedPicture readNamedBytes(String name, byte[] bytes) throws PictureException, IOException
    {
        // Supplying a name lets selectDecoder fall back on fromName when the content is not
        // recognised.
        PictureSource src = new ByteArrayInput(name, bytes);
        return readSource(src);
    }

    public static DecodedPicture readStream(InputStream in, String name) throws PictureException, IOException
    {
        PictureSource src = new StreamSource(in, name);
        return readSource(src);
    }

    public static DecodedPicture readBytes(byte[] bytes) throws PictureException, IOException
    {
        PictureSource src = new ByteArrayInput(bytes);
        return readSource(src);
    }

    public static DecodedPicture readFile(File file) throws PictureException, IOException
    {
        PictureSource src = new FileSource(file);
        return readSource(src);
    }

    private static DecodedPicture readSource(PictureSource src) throws PictureException, IOException
    {
        PictureDecoder rd = selectDecoder(src);
        return rd.decode(src);
    }

    private static final PictureDecoder selectDecoder(PictureSource src) throws PictureException
    {
        PictureFormat fmt = null;

        try
        {
            // Content sniffing wins: a JPEG file named x.tif is found as JPEG, createReader then
            // throws, and the name is never consulted.
            fmt = PictureFormat.fromSource(src);
        }
        catch (PictureException e)
        {
            String name = src.getName();
            // With no name the format stays null and the generic error below is thrown; an
            // unrecognised name makes fromName throw its own error instead.
            if (name != null)
            {
                fmt = PictureFormat.fromName(name);
            }
        }

        if (fmt != null)
        {
            return fmt.createReader();
        }

        throw new PictureException("can't read this format");
    }

    // ===== All-pages variants =====

    public static ArrayList<BufferedImage> readAllStream(InputStream in, String name) throws PictureException, IOException
    {
        PictureSource src = new StreamSource(in, name);
        return readAllSource(src);
    }

    public static ArrayList<BufferedImage> readAllBytes(byte[] bytes) throws PictureException, IOException
    {
        PictureSource src = new ByteArrayInput(bytes);
        return readAllSource(src);
    }

    public static ArrayList<BufferedImage> readAllFile(File file) throws PictureException, IOException
    {
        PictureSource src = new FileSource(file);
        return readAllSource(src);
    }

    /**
     * Uses the same decoder choice as readSource but asks for all pages as BufferedImages.
     */
    private static ArrayList<BufferedImage> readAllSource(PictureSource src) throws PictureException, IOException
    {
        PictureDecoder rd = selectDecoder(src);
        return rd.decodeAll(src);
    }
}
