package com.velsavia.image;

import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.multisliceimage.Analyze.ANZHeader;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PictureWriterThread;
import com.velsavia.util.Twiddler;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Utilities for image and Writeable image classes.
 * <p>
 * This class contains static utility methods to use with image and WritableImage classes.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ImageUtils
{
    private static final String PREFERRED_CLASS_PREFERENCE_NAME = "preferredClass";

    /**
     * Upper bound for the montage size used to shrink slice cells in toBufferedImage.
     */
    private static final int MAX_IMAGE_WIDTH = 2048; // for exporting

    /**
     * Axes of the DICOM patient coordinate system: +x toward patient left, +y posterior, +z
     * superior. The plane rules below compare orientation vectors with these by the sign of a dot
     * product.
     */
    private static final Vector3f LEFT_VECTOR = new Vector3f(1.0f, 0.0f, 0.0f); // points to patient left
    private static final Vector3f POSTERIOR_VECTOR = new Vector3f(0.0f, 1.0f, 0.0f); // points to patient posterior
    private static final Vector3f SUPERIOR_VECTOR = new Vector3f(0.0f, 0.0f, 1.0f); // points to patient superior

    /**
     * The list of known writable image classes.
     */
    private static final List<Class<? extends WritableImage>> KNOWN_WRITABLE_CLASSES = new ArrayList<Class<? extends WritableImage>>();


    /**
     * The preferred class for images.
     */
    private static Class<? extends WritableImage> preferredClass;

    /**
     * The default image class, currently NIFTIImage.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Class<? extends WritableImage> DEFAULT_IMAGE_CLASS = NIFTIImage.class;

    /**
     * Builds the known class list with the preferred class first and the others in a fixed order
     * for each choice. getWritableImageClass(String) searches in this order, so the first
     * common-name match favours the preferred class. An unrecognised stored name makes
     * DEFAULT_IMAGE_CLASS preferred, with DCMImage first in the list.
     */
    static
    {
        // The same node that savePreferredImageClass writes to; the two paths must stay identical.
        Preferences preferences = Preferences.userRoot().node("com/velsavia/image");

        // Names are compared case-insensitively with fully qualified class names. The default is
        // the NIfTI class name, so with nothing stored the NIFTIImage branch runs.
        String preferredName = preferences.get(PREFERRED_CLASS_PREFERENCE_NAME, DEFAULT_IMAGE_CLASS.getName());
        if (preferredName.equalsIgnoreCase(UNCImage.class.getName()))
        {
            ImageUtils.preferredClass = UNCImage.class;
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
        }
        else if (preferredName.equalsIgnoreCase(Analyze75Image.class.getName()))
        {
            ImageUtils.preferredClass = Analyze75Image.class;
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else if (preferredName.equalsIgnoreCase(NIFTIImage.class.getName()))
        {
            ImageUtils.preferredClass = NIFTIImage.class;
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else if (preferredName.equalsIgnoreCase(NIFTI2Image.class.getName()))
        {
            ImageUtils.preferredClass = NIFTI2Image.class;
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else if (preferredName.equalsIgnoreCase(DCMImage.class.getName()))
        {
            ImageUtils.preferredClass = DCMImage.class;
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
        else
        {
            ImageUtils.preferredClass = DEFAULT_IMAGE_CLASS;
            KNOWN_WRITABLE_CLASSES.add(DCMImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTIImage.class);
            KNOWN_WRITABLE_CLASSES.add(NIFTI2Image.class);
            KNOWN_WRITABLE_CLASSES.add(Analyze75Image.class);
            KNOWN_WRITABLE_CLASSES.add(UNCImage.class);
        }
    }


    /**
     * Not instantiable from outside; the class is used through its static members.
     */
    private ImageUtils()
    {
    }


    /**
     * Returns the preferred image class to use.
     * This can be set with {@link #savePreferredImageClass(Class)}.
     *
     * @return the preferred image class.
     */
    @SuppressWarnings("WeakerAccess")
    public static Class<? extends WritableImage> getPreferredImageClass()
    {
        return preferredClass;
    }


    /**
     * Saves the preferred image class to use (on this operating system / account).
     *
     * @param preferredClass the image class to save as the preferred class to use by default.
     */
    @SuppressWarnings("WeakerAccess")
    public static void savePreferredImageClass(Class<? extends WritableImage> preferredClass)
    {
        Preferences preferences = Preferences.userRoot().node("com/velsavia/image");
        // A null class, or one not in the known list, is silently ignored: nothing is stored and
        // the current preference stays.
        if (preferredClass != null)
        {
            for (Class<? extends WritableImage> knownWritableClass : KNOWN_WRITABLE_CLASSES)
            {
                if (preferredClass.equals(knownWritableClass))
                {
                    // The key written here must equal PREFERRED_CLASS_PREFERENCE_NAME. The order
                    // of KNOWN_WRITABLE_CLASSES is set only when the class loads, so it follows
                    // the new preference only after the next start, while getPreferredImageClass
                    // changes at once.
                    preferences.put("preferredClass", preferredClass.getName());
                    ImageUtils.preferredClass = preferredClass;
                    return;
                }
            }
        }
        // not a known WritableImage class -- don't save it
    }


    /**
     * Returns the known writable image classes.
     *
     * @return a List of Class objects for the known WritableImage classes.
     */
    public static List<Class<? extends WritableImage>> getWritableImageClasses()
    {
        // Returns a fresh list so that callers cannot reorder or extend the shared one.
        List<Class<? extends WritableImage>> list = new ArrayList<Class<? extends WritableImage>>();
        for (Class<? extends WritableImage> knownWritableClass : KNOWN_WRITABLE_CLASSES)
            list.add(knownWritableClass);

        return list;
    }


    /**
     * Gets the common name for a writable image class.
     *
     * @param wi the writable image class.
     * @return the common name of the writable image class. This is returned by the <code>getCommonName</code>
     * method of that writable image class.
     */
    public static String getWritableImageCommonName(Class<? extends WritableImage> wi)
    {
        try
        {
            // Every known class must declare a public static no-argument getCommonName. Any
            // reflective failure becomes an InternalError rather than a checked exception.
            Method getCommonName = wi.getMethod("getCommonName"); // gets the method 'public static getCommonName'
            // A null target is how Method.invoke calls a static method.
            return (String) getCommonName.invoke(null); // null object for a static method
        }
        catch (NoSuchMethodException e)
        {
            throw new InternalError("could not getCommonName() for " +
                    wi.getName() + ": no such method");
        }
        catch (InvocationTargetException e)
        {
            throw new InternalError("couldn't getCommonName() for " +
                    wi.getName() + ": " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            throw new InternalError("couldn't getCommonName() for " +
                    wi.getName() + ": access violation");
        }
    }


    /**
     * Gets the WritableImage class of a specified object.
     *
     * @param obj the object from which to deduce the WritableImage class.
     * @return the WritableImage class of the object.
     * If the argument is already a WritableImage, returns its class.
     * If the argument is a DisplayableImage, returns the WritableImage class related to its imageClass.
     * Otherwise, returns the preferred image class.
     * @see #getPreferredImageClass()
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends WritableImage> getWritableImageClass(Object obj)
    {
        // A DisplayableImage is mapped through its image class only when that class is itself
        // writable; anything else, including null, yields the preferred class.
        if (obj instanceof WritableImage)
            return ((WritableImage) obj).getClass();
        else if (obj instanceof DisplayableImage && WritableImage.class.isAssignableFrom(((DisplayableImage) obj).getImageClass()))
            return getWritableImageClass(((DisplayableImage) obj).getImageClass());
        else
            return getPreferredImageClass();
    }


    /**
     * Gets the WritableImage class by searching on a WritableImage class or its common name.
     *
     * @param name either the full class name or the common name.
     * @return the WritableImage class of the corresponding class name or common name.
     */
    public static Class<? extends WritableImage> getWritableImageClass(String name) throws ClassNotFoundException
    {
        // check the common names
        for (Class<? extends WritableImage> c : getWritableImageClasses())
        {
            // Common names match case-insensitively and are tried before class names; the list
            // order decides which class wins a shared name.
            if (getWritableImageCommonName(c).equalsIgnoreCase(name))
                return c;
        }

        // if not found, check actual class names
        return getWritableImageClass(Class.forName(name));
    }


    /**
     * Checks the supplied class and attempts to return the corresponding WritableImage class.
     * If a WritableImage class is not known, or the supplied class is not assignable from a WritableImage class,
     * returns the preferred image class
     *
     * @param imageClass the class to check
     * @return the corresponding WritableImage class.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends WritableImage> getWritableImageClass(Class imageClass)
    {
        // ImportedImage has no writable class of its own here, so copies of it use the preferred
        // class.
        if (imageClass.equals(ImportedImage.class))
            return getPreferredImageClass();

        if (!WritableImage.class.isAssignableFrom(imageClass))
            return getPreferredImageClass();

        // The unchecked cast rests on the assignability test above.
        return (Class<? extends WritableImage>) imageClass;
    }


    /**
     * Gets a ReadableImage from the specified file.
     *
     * @param fileName the file name.
     * @return a ReadableImage.
     * @throws InvalidImageException if the file could not be read as an image.
     */
    @SuppressWarnings("WeakerAccess")
    public static ReadableImage getReadableImage(String fileName)
            throws InvalidImageException
    {
        // Opens with mode "r"; the format probes and their order are the same as for read/write.
        return getWritableImage(fileName, "r");
    }


    /**
     * Gets a WritableImage from the specified file.
     *
     * @param fileName the file name.
     * @return a WritableImage.
     * @throws InvalidImageException if the file could not be read as an image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage getWritableImage(String fileName)
            throws InvalidImageException
    {
        return getWritableImage(fileName, "rw");
    }


    /**
     * Gets a ReadableImage from the specified file.
     *
     * @param f the input image file.
     * @return a ReadableImage.
     */
    public static ReadableImage getReadableImage(File f) throws InvalidImageException
    {
        try
        {
            // The canonical path resolves relative names and symbolic links before the format
            // probes; a failure to resolve becomes InvalidImageException.
            return getWritableImage(f.getCanonicalPath(), "r"); // read
        }
        catch (IOException e)
        {
            throw new InvalidImageException(e.getMessage());
        }
    }


    /**
     * Gets a WritableImage from the specified file.
     * Tries UNC format first, then DICOM, then NIfTI (v2), then NIfTI (v1), then Analyze 7.5.
     *
     * @param f the image file.
     * @return a WritableImage.
     */
    public static WritableImage getWritableImage(File f) throws InvalidImageException
    {
        try
        {
            return getWritableImage(f.getCanonicalPath(), "rw"); // read/write
        }
        catch (IOException e)
        {
            throw new InvalidImageException(e.getMessage());
        }
    }


    /**
     * Gets a WritableImage from the specified file.
     *
     * @param fileName   the image file.
     * @param readWrites the method of opening the image - "r" for reading; "rw" for reading and writing.
     * @return the opened image, as a WritableImage. May be a subclass of WritableImage - e.g. UNCImage or Analyze75Image.
     * @throws InvalidImageException if the file is not a valid image.
     */
    @SneakyThrows
    private static WritableImage getWritableImage(String fileName, String readWrites) throws InvalidImageException
    {
        // Each format is tried in turn and the first reader that accepts the file wins, so
        // reordering these blocks changes which class a file opens as. Every failure is swallowed
        // to give the next format a chance; only when all fail is InvalidImageException thrown.
        // @SneakyThrows lets that checked exception out although the signature declares none.
        try
        {
            return UNCImage.newInstance(fileName, readWrites);
        }
        catch (FileNotFoundException fnfe)
        {
            // do nothing - try the next format
        }
        catch (IOException | InvalidImageException e)
        {
            // do nothing - try the next format
        }

        try
        {
            // DICOM reader failures arrive as IOException or FileMetaException.
            DCMImage dicomImage = DCMImage.getInstance(fileName, readWrites);
            // Records the path it was opened from as the suggested name for a later write.
            dicomImage.setSuggestedFileName(fileName);
            return dicomImage;
        }
        catch (IOException | FileMetaException ioe)
        {
            // do nothing
        }

        try
        {
            return new NIFTI2Image(fileName, readWrites);
        }
        catch (IOException | InvalidImageException e)
        {
            // do nothing
        }

        try
        {
            return new NIFTIImage(fileName, readWrites);
        }
        catch (IOException | InvalidImageException nie)
        {
            // try again without the extension
            try
            {
                // Retries with the extension removed, so a name given with a header or data
                // extension can still open as NIfTI.
                String strippedName = NIFTIImage.stripExtension(fileName);
                return new NIFTIImage(strippedName, readWrites);
            }
            catch (IOException | InvalidImageException nie2)
            {
                // do nothing
            }
        }

        // if we get this far, it's not NIFTI format - try Analyze format
        try
        {
            return new Analyze75Image(fileName, readWrites);
        }
        catch (IOException | InvalidImageException ioe)
        {
            // do nothing
        }

        try
        {
            // try again without the extension
            String strippedName = Analyze75Image.stripExtension(fileName);
            // A second Analyze attempt without the extension, for the same reason as the NIfTI
            // retry.
            return new Analyze75Image(strippedName, readWrites);
        }
        catch (IOException | InvalidImageException ioe)
        {
            // do nothing - out of other options
        }
        // Only the last path element is reported.
        throw new InvalidImageException(new File(fileName).getName() + ": not a recognised image format or no such image");
    }


    /**
     * Return a <code>WritableImage</code> which is a copy of the supplied <code>ReadableImage</code>.
     * The images have the same dimensions and size in voxels.
     * The new image is of the same class as the supplied image if that is writable, otherwise of the preferred
     * image class.
     * Title, scan parameters, patient details, pixel sizes, orientation and (if supported) intensity rescaling
     * and colour mapping are copied, as is any header info if both images implement <code>InfoStorer</code>.
     * The pixel values are copied over where possible.
     *
     * @param image the <code>ReadableImage</code> from which to take the image parameters.
     * @return a <code>WritableImage</code> which is a copy of the supplied <code>ReadableImage</code>.
     */
    public static WritableImage getWritableImage(ReadableImage image) throws InvalidImageException, IOException
    {
        return getWritableImage(image, image.getTotalNSlices());
    }


    /**
     * Return a <code>WritableImage</code> based on the supplied <code>ReadableImage</code>, with a
     * possibly different number of slices.
     * The new image is of the same class as the supplied image if that is writable, otherwise of the preferred
     * image class.
     *
     * @param image       the <code>ReadableImage</code> from which to take the image parameters.
     * @param nSlicePrime the new total number of slices in the image.
     *                    Normally <code>image.getTotalNSlices()</code>. If different, the new image is
     *                    2-dimensional when <code>nSlicePrime</code> is 1, and otherwise 3-dimensional with
     *                    <code>nSlicePrime</code> slices.
     * @return a <code>WritableImage</code> based on the supplied <code>ReadableImage</code>.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static WritableImage getWritableImage(ReadableImage image, int nSlicePrime) throws InvalidImageException, IOException
    {
        return getWritableImage(image, getWritableImageClass(image), nSlicePrime, image.getStoredPixelDataType());
    }

    /**
     * Return a <code>WritableImage</code> with the specified dimensions, based on the supplied
     * <code>ReadableImage</code>.
     * The new image is of the same class as the supplied image if that is writable, otherwise of the preferred
     * image class, and has the stored pixel data type of the supplied image.
     *
     * @param image     the <code>ReadableImage</code> from which to take the image parameters.
     * @param nDimPrime the new dimensionality of the image.
     * @param dimsPrime the new dimensions of the image.
     * @return a <code>WritableImage</code> based on the supplied <code>ReadableImage</code>.
     */
    public static WritableImage getWritableImage(ReadableImage image, int nDimPrime, int[] dimsPrime) throws InvalidImageException, IOException
    {
        return getWritableImage(image, getWritableImageClass(image), nDimPrime, dimsPrime, image.getStoredPixelDataType());
    }

    /**
     * Return a <code>WritableImage</code> of a specified pixel data type, filled with the values of a supplied <code>ReadableImage</code>.
     * The images have the same dimensions and size in voxels.
     * The new image is of the same class as the supplied image if that is writable, otherwise of the preferred
     * image class. Pixel values are coerced to the required pixel data type.
     *
     * @param image the <code>ReadableImage</code> from which to take the image parameters.
     * @param pdt   the pixel data type.
     * @return a <code>WritableImage</code> which is a copy of the supplied <code>ReadableImage</code>.
     */
    public static WritableImage getWritableImage(ReadableImage image, PixelDataType pdt) throws InvalidImageException, IOException
    {
        return getWritableImage(image, getWritableImageClass(image), image.getTotalNSlices(), pdt);
    }


    /**
     * Return a <code>WritableImage</code> of the specified class which is a copy of the supplied <code>ReadableImage</code>.
     * The images have the same dimensions and size in voxels.
     *
     * @param image the <code>ReadableImage</code> from which to take the image parameters.
     * @param wi    the <code>WritableImage</code> class of the copy.
     * @return a <code>WritableImage</code> which is a copy of the supplied <code>ReadableImage</code>.
     */
    public static WritableImage getWritableImage(ReadableImage image, Class<? extends WritableImage> wi) throws InvalidImageException, IOException
    {
        return getWritableImage(image, wi, image.getTotalNSlices(), image.getStoredPixelDataType());
    }


    /**
     * Return a <code>WritableImage</code> of the specified class based on the supplied <code>ReadableImage</code>.
     *
     * @param image       the <code>ReadableImage</code> from which to take the image parameters.
     * @param wi          the <code>WritableImage</code> class of the copy.
     * @param nSlicePrime the total number of slices in the new image. Normally <code>image.getTotalNSlices()</code>.
     *                    If different, the new image is 2-dimensional when <code>nSlicePrime</code> is 1, and
     *                    otherwise 3-dimensional with <code>nSlicePrime</code> slices.
     * @param pdt         the pixel data type.
     * @return a <code>WritableImage</code> based on the supplied <code>ReadableImage</code>.
     */
    public static WritableImage getWritableImage(ReadableImage image, Class<? extends WritableImage> wi, int nSlicePrime, PixelDataType pdt) throws InvalidImageException, IOException
    {
        // A class match with wi implies the source is already writable, and only then can getCopy
        // be used. Otherwise the full rebuild runs, even for an identical request.
        if (wi == image.getClass() && nSlicePrime == image.getTotalNSlices() && pdt == image.getStoredPixelDataType())
        {
            if (image instanceof WritableImage)
                return ((WritableImage) image).getCopy();
        }

        // Dimensions change only when the slice count differs, and a changed count discards any
        // frame dimension. Example: a 4-D image of 10 frames by 20 slices has 200 total slices;
        // asking for 1 gives a 2-D rows by columns image, asking for 50 gives a 3-D stack of 50
        // slices.
        int nSlices = image.getTotalNSlices();
        int nDim = image.getNDim();
        int[] dims = image.getDims();

        if (nSlices != nSlicePrime)
        {
            int nCols = image.getNCols();
            int nRows = image.getNRows();

            if (nSlicePrime == 1)
            {
                // single slice
                nDim = 2;
                dims = new int[]{nRows, nCols};
            }
            else
            {
                // stack of slices
                nDim = 3;
                dims = new int[]{nSlicePrime, nRows, nCols};
            }
        }
        return getWritableImage(image, wi, nDim, dims, pdt);
    }

    /**
     * Return a <code>WritableImage</code> of the specified class and dimensions based on the supplied
     * <code>ReadableImage</code>.
     * Title, scan parameters, patient details, pixel sizes, orientation and (if supported) intensity rescaling
     * and colour mapping are copied, as is any header info if both images implement <code>InfoStorer</code>.
     * If the number of rows and columns are unchanged, the pixel values are copied over.
     *
     * @param image     the <code>ReadableImage</code> from which to take the image parameters.
     * @param wi        the <code>WritableImage</code> class of the new image.
     * @param nDimPrime the new dimensionality of the image. Normally <code>image.getNDim()</code>.
     * @param dimsPrime the new dimensions of the image. Normally <code>image.getDims()</code>.
     * @param pdt       the pixel data type of the created image.
     * @return a <code>WritableImage</code> which is of the specified class, but has the same general
     * parameters as the supplied image.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public static WritableImage getWritableImage(ReadableImage image, Class<? extends WritableImage> wi,
                                                 int nDimPrime, int[] dimsPrime, PixelDataType pdt) throws InvalidImageException, IOException
    {
        // wi equal to the source class means the source is itself a WritableImage, which is why
        // the cast below holds. Only the first nDimPrime sizes are compared.
        if (wi == image.getClass() && nDimPrime == image.getNDim() && pdt == image.getStoredPixelDataType())
        {
            int[] dims = image.getDims();
            boolean sameDims = true;
            for (int d = 0; d < nDimPrime; d++)
            {
                if (dimsPrime[d] != dims[d])
                    sameDims = false;
            }
            if (sameDims)
            {
                // absolutely no change from supplied image class
                return ((WritableImage) image).getCopy();
            }
        }

        // dimsPrime runs slowest first, so the last entry is columns, then rows, slices and
        // frames. Example: {10, 20, 256, 192} gives 192 columns, 256 rows, 20 slices and 10
        // frames; any missing slice or frame count is 1.
        int nCols = dimsPrime[nDimPrime - 1];
        int nRows = dimsPrime[nDimPrime - 2];

        int nSlicesPrime = 1;
        if (nDimPrime > 2)
            nSlicesPrime = dimsPrime[nDimPrime - 3];

        int nFramesPrime = 1;
        if (nDimPrime > 3)
            nFramesPrime = dimsPrime[nDimPrime - 4];

        int nSlices = image.getTotalNSlices();

        WritableImage copy = null; // create the image here

        if (wi == UNCImage.class)
        {
            // UNC dimensions are slowest first. Below five dimensions, unit slice and frame counts
            // are dropped, so {1, 256, 256} becomes a 2-D 256 by 256 image. A frame count above
            // one always gives 4-D, even with a single slice.
            int[] dims = new int[10];
            int ndim;
            if (nDimPrime > 4)
            {
                ndim = nDimPrime;
                for (int d = 0; d < nDimPrime; d++)
                    dims[d] = dimsPrime[d];
            }
            else
            {
                if (nFramesPrime > 1)
                {
                    ndim = 4;
                    dims[0] = nFramesPrime;
                    dims[1] = nSlicesPrime;
                    dims[2] = nRows;
                    dims[3] = nCols;
                }
                else if (nSlicesPrime > 1)
                {
                    ndim = 3;
                    dims[0] = nSlicesPrime;
                    dims[1] = nRows;
                    dims[2] = nCols;
                }
                else
                {
                    ndim = 2;
                    dims[0] = nRows;
                    dims[1] = nCols;
                }
            }
            copy = new UNCImage(UNCPixFormat.getInstance(pdt), ndim, dims);
        }
        else if (wi == Analyze75Image.class || wi == NIFTIImage.class
                || wi == NIFTI2Image.class)
        {
            // up to 7 dimensions are supported here
            Short[] shortDims = new Short[nDimPrime];
            Long[] longDims = new Long[nDimPrime];

            // Analyze and NIfTI list dimensions fastest first, the reverse of dimsPrime: {20, 256,
            // 192} becomes columns 192, rows 256, slices 20. Analyze and NIfTI-1 take short sizes
            // and NIfTI-2 long ones, so both arrays are filled and the constructor below uses the
            // one it needs.
            shortDims[0] = (short) nCols;
            longDims[0] = (long) nCols;
            shortDims[1] = (short) nRows;
            longDims[1] = (long) nRows;
            if (nDimPrime > 2)
            {
                shortDims[2] = (short) nSlicesPrime;
                longDims[2] = (long) nSlicesPrime;

                if (nDimPrime > 3)
                {
                    shortDims[3] = (short) nFramesPrime;
                    longDims[3] = (long) nFramesPrime;

                    if (nDimPrime > 4)
                    {
                        shortDims[4] = (short) dimsPrime[nDimPrime - 5];
                        longDims[4] = (long) dimsPrime[nDimPrime - 5];

                        if (nDimPrime > 5)
                        {
                            shortDims[5] = (short) dimsPrime[nDimPrime - 6];
                            longDims[5] = (long) dimsPrime[nDimPrime - 6];

                            if (nDimPrime > 6)
                            {
                                shortDims[6] = (short) dimsPrime[nDimPrime - 7];
                                longDims[6] = (long) dimsPrime[nDimPrime - 7];

                                if (nDimPrime > 7)
                                {
                                    // too many dimensions
                                    throw new InvalidImageException("cannot create a " +
                                            nDimPrime + "-dimensional image in " +
                                            wi.getSimpleName() + " format");
                                }
                            }

                        }

                    }
                }
            }

            // get the ANZPixFormat corresponding to the requested PixelDataType
            ANZPixFormat pf = ANZPixFormat.getInstance(pdt);

            if (wi == Analyze75Image.class)
                copy = new Analyze75Image(pf, shortDims);
            else if (wi == NIFTIImage.class)
                copy = new NIFTIImage(pf, shortDims);
            else if (wi == NIFTI2Image.class)
                copy = new NIFTI2Image(pf, longDims);
        }
        else if (wi == DCMImage.class)
        {
            // DICOM images can only handle 4 dimensions
            if (nDimPrime > 4)
                throw new InvalidImageException("could not create a DICOM image with " + nDimPrime + " dimensions");
            try
            {
                copy = new DCMImage(image,
                        nCols,
                        nRows,
                        nSlicesPrime,
                        nFramesPrime,
                        pdt);
            }
            catch (CancelledException e)
            {
                // this should not happen, as the constructor is not generating a monitored thread
                assert false : "should not be cancellable: " + e.getMessage();
            }
        }
        else
        {
            // Any class outside the five known formats is rejected here.
            throw new InvalidImageException("cannot create a WritableImage of type " + wi.getSimpleName());
        }

        // get the stored pixel data type of the new image
        PixelDataType oldPDT = copy.getStoredPixelDataType();

        // copy the title
        copy.setTitle(image.getTitle());

        // copy the header info
        if (image instanceof InfoStorer && copy instanceof InfoStorer)
        {
            // A source without header info still gives the copy an empty InfoList rather than
            // null. Per-slice lists are copied for every source slice; indices the copy does not
            // have are skipped through IndexOutOfBoundsException.
            InfoList infoList = ((InfoStorer) image).getInfoList();
            if (infoList == null)
                infoList = new InfoList();
            ((InfoStorer) copy).setInfoList(infoList);
            for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++)
            {
                try
                {
                    infoList = ((InfoStorer) image).getSliceInfoList(sliceIndex);
                    if (infoList == null)
                        infoList = new InfoList();
                    ((InfoStorer) copy).setSliceInfoList(infoList, sliceIndex);
                }
                catch (IndexOutOfBoundsException e)
                {
                }
            }
        }

        // copy the scan date
        try
        {
            Date scanDate = image.getScanDate();
            if (scanDate != null)
                copy.setScanDate(scanDate);
        }
        catch (java.io.IOException ioe)
        {
        }

        // copy the pulse sequence
        String pulseSequence = image.getPulseSequence();
        if (pulseSequence != null)
            copy.setPulseSequence(pulseSequence);

        // copy the scanning sequence
        ScanningSequence scanningSequence = image.getScanningSequence();
        if (scanningSequence != null)
            copy.setScanningSequence(scanningSequence);

        // copy the sequence variant
        SequenceVariant sequenceVariant = image.getSequenceVariant();
        if (sequenceVariant != null)
            copy.setSequenceVariant(sequenceVariant);

        // copy the series description
        String seriesDescription = image.getSeriesDescription();
        if (seriesDescription != null)
            copy.setSeriesDescription(seriesDescription);

        // copy the scan TRs, TEs, TI, flip angle
        copy.setScanTR(image.getScanTR());
        copy.setScanTE(image.getScanTE());
        copy.setScanTI(image.getScanTI());
        copy.setFlipAngle(image.getFlipAngle());

        // copy per-slice or per-frame (if more than one frame) data.
        // Limit the count to what the source image has, in case it claims more slices than are present.
        int copyNSlices = copy.getNSlices();
        if (copyNSlices > image.getNSlices())
            copyNSlices = image.getNSlices();
        // With more than one frame the count switches to frames, and every value below is read and
        // written per frame instead of per slice. The loop repeats the same frame test each time
        // to pick the frame or slice accessors.
        if (copy.getNFrames() > 1)
        {
            copyNSlices = copy.getNFrames(); //!! doesn't cope with both more than one frame and more than one slice.
            if (copyNSlices > image.getNFrames())
                copyNSlices = image.getNFrames(); // ditto
        }
        // An index past the end of either image ends the whole per-slice copy; values already
        // copied stay in place.
        try
        {
            for (int sliceIndex = 0; sliceIndex < copyNSlices; sliceIndex++)
            {
                // Per-slice TE is set unconditionally. The diffusion and trigger values below are
                // set only when present, and an IOException for one of them skips just that value.
                copy.setScanTE(image.getScanTE(sliceIndex), sliceIndex);

                try
                {
                    Float value;
                    if (copy.getNFrames() > 1)
                        value = image.getFrameDWbValue(sliceIndex);
                    else
                        value = image.getSliceDWbValue(sliceIndex);
                    if (value != null)
                    {
                        if (copy.getNFrames() > 1)
                            copy.setFrameDWbValue(value, sliceIndex);
                        else
                            copy.setSliceDWbValue(value, sliceIndex);
                    }
                }
                catch (java.io.IOException ioe)
                {
                }

                try
                {
                    Vector3f vector3f;
                    if (copy.getNFrames() > 1)
                        vector3f = image.getFrameDWGradientVector(sliceIndex);
                    else
                        vector3f = image.getSliceDWGradientVector(sliceIndex);
                    if (vector3f != null)
                    {
                        if (copy.getNFrames() > 1)
                            copy.setFrameDWGradientVector(vector3f, sliceIndex);
                        else
                            copy.setSliceDWGradientVector(vector3f, sliceIndex);
                    }
                }
                catch (java.io.IOException ioe)
                {
                }

                try
                {
                    float[] floats;
                    if (copy.getNFrames() > 1)
                        floats = image.getFrameDWBMatrix(sliceIndex);
                    else
                        floats = image.getSliceDWBMatrix(sliceIndex);
                    if (floats != null)
                    {
                        if (copy.getNFrames() > 1)
                            copy.setFrameDWBMatrix(floats, sliceIndex);
                        else
                            copy.setSliceDWBMatrix(floats, sliceIndex);
                    }
                }
                catch (java.io.IOException ioe)
                {
                }

                try
                {
                    Float triggerDelay;
                    if (copy.getNFrames() > 1)
                        triggerDelay = image.getFrameTriggerDelayMS(sliceIndex);
                    else
                        triggerDelay = image.getSliceTriggerDelayMS(sliceIndex);
                    if (triggerDelay != null)
                    {
                        if (copy.getNFrames() > 1)
                            copy.setFrameTriggerDelayMS(triggerDelay, sliceIndex);
                        else
                            copy.setSliceTriggerDelayMS(triggerDelay, sliceIndex);
                    }
                }
                catch (java.io.IOException ioe)
                {
                }

            } // iterate over slices

        } // try
        catch (IndexOutOfBoundsException ioobe)
        {
            // just ignore it.
        }

        // copy the modality
        Modality modality = image.getModality();
        // Modality.OTHER is not copied, so the copy keeps whatever modality it was created with.
        if (modality != null && modality != Modality.OTHER)
            copy.setModality(modality);

        // copy the patient name
        String name = image.getPatientName();
        if (name != null)
            copy.setPatientName(name);

        // copy the patient ID
        String id = image.getPatientID();
        if (id != null)
            copy.setPatientID(id);

        // copy the patient DoB
        try
        {
            Date dob = image.getPatientDoB();
            if (dob != null)
                copy.setPatientDoB(dob);
        }
        catch (java.io.IOException ioe)
        {
        }

        // copy the patient sex
        PatientSex sex = image.getPatientSex();
        if (sex != null)
            copy.setPatientSex(sex);

        // copy patient position
        try
        {
            PatientPosition patientPosition = image.getPatientPosition();
            if (patientPosition != null)
                copy.setPatientPosition(patientPosition);
        }
        catch (java.io.IOException ioe)
        {
        }

        // copy the rescale units
        try
        {
            RescaleUnits rescaleUnits = image.getRescaleUnits();
            if (rescaleUnits != null)
                copy.setRescaleUnits(rescaleUnits);

        }
        catch (java.io.IOException ioe)
        {
        }

        // copy the pixel sizes, slice thickness, frame of reference etc. which might not be present
        Float pixelX = null;
        try
        {
            pixelX = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        Float pixelY = null;
        try
        {
            pixelY = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        Float pixelZ = null;
        try
        {
            pixelZ = image.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        Float pixelT = null;
        // Frame spacing is read only for a copy with several frames, and a negative time is
        // clamped to zero. Any spacing the source does not have stays null in the array passed
        // below.
        if (nFramesPrime > 1)
            try
            {
                pixelT = image.getTimeBetweenFrames();
                if (pixelT != null && pixelT < 0.0f)
                    pixelT = 0.0f;
            }
            catch (ParameterNotSetException e)
            {
            }

        // The spacing array is ordered x, y, z, time.
        copy.setSliceThickness(image.getSliceThickness());
        copy.setPixelSpacing(new Float[]{pixelX, pixelY, pixelZ, pixelT});
        copy.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

        Vector3f[] iop = image.getImageOrientationPatient();
        // Orientation and position are copied only together; a source position without orientation
        // vectors is not carried over.
        if (iop != null)
            copy.setImageOrientationPositionPatient(iop, image.getImagePositionPatient(), false);

        // copy the colour mapping
        try
        {
            ColourMapping cm = image.getNativeColourMapping();
            if (cm != null)
                copy.setNativeColourMapping(cm);
        }
        catch (InvalidColourMappingException e)
        {
        }

        // copy the intensity rescaling in the special case where the pixel data type hasn't changed
        if (copy.supportsIntensityRescaling())
        {
            // oldPDT is the copy's stored type. The source's scale and intercept are only valid
            // when both images store the same integer, non-colour, non-complex type. In every
            // other case the copy gets scale 1 and intercept 0, which leaves stored values
            // unchanged.
            if (oldPDT.isColourType() || oldPDT.isComplex() || oldPDT.isFloatingPointType() || oldPDT != image.getStoredPixelDataType())
                copy.setIntensityRescale(1.0f, 0.0f); // reset to the identity rescaling
            else
            {
                float[] intensityRescale = image.getIntensityRescale();
                copy.setIntensityRescale(intensityRescale[0], intensityRescale[1]);
            }
        }

        PixelDataType pixelDataType = image.getPresentationPixelDataType();
        PixelDataType copyPixelDataType = copy.getPresentationPixelDataType();

        // if the origin and final images have the same size, copy the slices over
        // otherwise there may be an index out of range at some point
        // Pixels are copied only when rows and columns are unchanged, and only for the first
        // min(copy.getTotalNSlices(), nSlices) slices, converted from the source's presentation type to
        // the copy's. An error reading or writing a slice (or running out of memory) is thrown to
        // the caller, so no copy is returned with part of its pixel data missing.
        if (image.getNCols() == nCols && image.getNRows() == nRows)
        {
            for (int sliceIndex = 0; sliceIndex < copy.getTotalNSlices() && sliceIndex < nSlices; sliceIndex++)
            {
                Object inputSlice = image.getSlice(sliceIndex);
                Object outputSlice = pixelDataType.coerce(inputSlice, copyPixelDataType, true);
                copy.putSlice(outputSlice, sliceIndex);
            }
        }

        return copy;
    }


    /**
     * Checks the supplied pixel indices for this image.
     *
     * @param image  the image.
     * @param iLocal the pixel indices, one per dimension.
     * @throws IllegalArgumentException if the iLocal array is of the wrong size.
     * @throws IllegalArgumentException if an index value is out of allowed range.
     */
    public static void checkIndices(ReadableImage image, int[] iLocal)
    {
        // Requires exactly one index per dimension, each within 0..dims[i]-1; for a 256-column
        // dimension, 255 is the largest index accepted.
        int nDim = image.getNDim();
        if (iLocal.length != nDim)
            throw new IllegalArgumentException("number of pixel indices (" + iLocal.length + ") is inappropriate for a " +
                    nDim + "-dimensional image");
        int[] dims = image.getDims();
        for (int i = 0; i < nDim; i++)
        {
            if (iLocal[i] < 0 || iLocal[i] >= dims[i])
                throw new IllegalArgumentException(
                        "invalid pixel index (" + iLocal[i] + ") for dimension " + i +
                                ": must be between 0 and " + (dims[i] - 1) + " inclusive");
        }
    }


    /**
     * Checks the supplied pairs of pixel indices for this image.
     *
     * @param image the image.
     * @param i     array of pairs of indices, one pair per dimension.
     * @throws IllegalArgumentException if an index pair is not of length 2.
     * @throws IllegalArgumentException if an index value is out of allowed range.
     */
    private static void checkIndices(ReadableImage image, int[][] i)
    {
        // separate ragged array into two arrays
        int[] i1 = new int[i.length];
        int[] i2 = new int[i.length];
        // Each dimension's low and high index are checked separately against the image size.
        // Nothing here requires low to be at most high, and the pair count must equal the image
        // dimensionality.
        for (int n = 0; n < i.length; n++)
        {
            if (i[n].length != 2)
                throw new IllegalArgumentException("pixel index " + n + " is not length 2");
            i1[n] = i[n][0];
            i2[n] = i[n][1];
        }
        checkIndices(image, i1);
        checkIndices(image, i2);
    }


    /**
     * Gets the total number of pixels in a multidimensional image,
     * given the number of dimensions and sizes in each dimension.
     *
     * @param n_dim number of dimensions.
     * @param dims  size in each dimension.
     * @return the total number of pixels.
     */
    public static int getNPixels(int n_dim, int[] dims)
    {
        // Accepts 1 to 9 dimensions. The product is formed in a long so that overflow is caught:
        // 2048 x 2048 x 1024 is 4,294,967,296, above Integer.MAX_VALUE, and throws instead of
        // wrapping.
        if (n_dim < 1 || n_dim >= 10)
            throw new IllegalArgumentException("illegal image dimensionality: " + n_dim);

        long n_pix = 1;
        for (int d = 0; d < n_dim; d++)
            n_pix *= dims[d];
        if (n_pix > Integer.MAX_VALUE)
            throw new IllegalArgumentException("image is too large (" + n_pix + " pixels )");
        return (int) n_pix;
    }


    /**
     * Checks if the supplied minimum and maximum integer values are compatible with the supplied pixel data type.
     *
     * @throws InvalidImageException if they are not compatible with the pixel data type.
     */
    public static void checkMinMax(int iMin, int iMax, PixelDataType pixelDataType) throws InvalidImageException
    // get the ranges of allowed min, max pixel values
    {
        // The min must never exceed the max, whatever the type. Any type not listed below is
        // rejected outright.
        if (iMin > iMax)
            throw new InvalidImageException("invalid min / values: " + iMin + "; " + iMax);
        else if (pixelDataType == PixelDataType.BINARY)
        {
            if (iMin < 0)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            if (iMax > 1)
                throw new InvalidImageException("invalid max value (" + iMax + ") for " + pixelDataType.toString() + " image");
        }
        else if (pixelDataType == PixelDataType.BYTE)
        {
            if (iMin < Byte.MIN_VALUE)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            if (iMax > Byte.MAX_VALUE)
                throw new InvalidImageException("invalid max value (" + iMax + ") for " + pixelDataType.toString() + " image");
        }
        else if (pixelDataType == PixelDataType.UBYTE
                || pixelDataType == PixelDataType.RGB_INTERLACED ||
                pixelDataType == PixelDataType.RGB_BY_PLANE || pixelDataType == PixelDataType.COLOURPACKED)
        {
            // Unsigned limits are written as signed-range offsets: Byte.MIN_VALUE - Byte.MIN_VALUE
            // is 0 and Byte.MAX_VALUE - Byte.MIN_VALUE is 255, so unsigned bytes and each colour
            // channel accept 0..255.
            if (iMin < Byte.MIN_VALUE - Byte.MIN_VALUE)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            if (iMax > Byte.MAX_VALUE - Byte.MIN_VALUE)
                throw new InvalidImageException("invalid max value (" + iMax + ") for " + pixelDataType.toString() + " image");
        }
        else if (pixelDataType == PixelDataType.SHORT)
        {
            if (iMin < Short.MIN_VALUE)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            if (iMax > Short.MAX_VALUE)
                throw new InvalidImageException("invalid max value (" + iMax + ") for " + pixelDataType.toString() + " image");
        }
        else if (pixelDataType == PixelDataType.USHORT)
        {
            // Likewise 0 and 32767 - (-32768) = 65535 for unsigned shorts.
            if (iMin < Short.MIN_VALUE - Short.MIN_VALUE)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            if (iMax > Short.MAX_VALUE - Short.MIN_VALUE)
                throw new InvalidImageException("invalid max value (" + iMax + ") for " + pixelDataType.toString() + " image");
        }
        else if (pixelDataType == PixelDataType.INT || pixelDataType == PixelDataType.LONG)
        // there aren't any allowed ranges for integer min, max
        {
        }
        else if (pixelDataType == PixelDataType.UINT)
        {
            // An int argument can never exceed the largest unsigned 32-bit value, so only the
            // lower bound of 0 needs checking.
            if (iMin < 0)
                throw new InvalidImageException("invalid min value (" + iMin + ") for " + pixelDataType.toString() + " image");
            // no upper limit is checked
        }
        else
            throw new InvalidImageException("can't set integer minmax values for " + pixelDataType.toString() + " image");

    }


    /**
     * Checks if the input file is an image file.
     *
     * @param imageFile the input image file.
     * @return true if it's not a directory and is accepted by the image file filter; false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isImage(File imageFile)
    {
        // Directories are excluded before the filter is consulted.
        return (!imageFile.isDirectory()) && ImageFileFilter.INSTANCE.accept(imageFile);
    }


    /**
     * Determines if an image already exists.
     *
     * @param fileName the image file name. This does not need to have the recognised extension.
     * @param wi       the image type.
     * @return true if the image file exists; false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean imageExists(String fileName, Class<? extends WritableImage> wi)
    {
        // Existence tests differ per format. A UNC image is one named file, Analyze and NIfTI use
        // their own name handling, and DICOM is judged by a .dcm extension alone, without looking
        // at the disk. Unknown classes report false.
        if (wi == UNCImage.class)
            return new File(fileName).exists();
        else if (wi == Analyze75Image.class)
            return Analyze75Image.imageExists(fileName);
        else if (wi == NIFTIImage.class || wi == NIFTI2Image.class)
            return NIFTIImage.imageExists(fileName);
        else if (wi == DCMImage.class)
            return fileName.toLowerCase().endsWith(".dcm");

        return false;
    }


    /**
     * Deletes an image.
     *
     * @param fileName the image file name. This does not need to have the recognised extension.
     * @param wi       the image type.
     * @return true if the image file existed and was successfully deleted; false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean deleteImage(String fileName, Class<? extends ReadableImage> wi)
    {
        boolean success = false;

        // An Analyze image is a header and data pair. The base name drops the extension and its
        // dot: for "scan.hdr.gz", 11 - 1 - 6 leaves "scan". A name with no recognised extension is
        // used as the base unchanged and treated as uncompressed.
        if (wi == Analyze75Image.class)
        {
            boolean zipped = false;

            // firstly get the base name, without the extension
            String baseName = fileName;
            String lowerCaseName = fileName.toLowerCase();
            if (lowerCaseName.endsWith(".hdr"))
                baseName = fileName.substring(0, fileName.length() - 1 - "hdr".length());
            else if (lowerCaseName.endsWith(".hdr.gz"))
            {
                baseName = fileName.substring(0, fileName.length() - 1 - "hdr.gz".length());
                zipped = true;
            }
            else if (lowerCaseName.endsWith(".img"))
                baseName = fileName.substring(0, fileName.length() - 1 - "img".length());
            else if (lowerCaseName.endsWith(".img.gz"))
            {
                baseName = fileName.substring(0, fileName.length() - 1 - "img.gz".length());
                zipped = true;
            }

            // try to delete the image file
            success = true; // assume it works unless it turns out otherwise
            // success starts true and is cleared only by a failed delete, so a pair where neither
            // file exists reports true.
            File imageFile;
            if (zipped)
                imageFile = new File(baseName + ".img.gz");
            else
                imageFile = new File(baseName + ".img");
            // If the lower-case data file is absent, the upper-case extension is tried instead.
            if (imageFile.exists())
                success &= imageFile.delete();
            else
            {
                File headerFile;
                if (zipped)
                    headerFile = new File(baseName + "." + ANZImage.COMPRESSED_UPPERCASE_EXTENSION);
                else
                    headerFile = new File(baseName + "." + ANZImage.UPPERCASE_EXTENSION);
                if (headerFile.exists())
                    success &= headerFile.delete();
            }

            // try to delete the header
            File headerFile;
            if (zipped)
                headerFile = new File(baseName + ".hdr.gz");
            else
                headerFile = new File(baseName + ".hdr");

            // The header is looked up the same way: lower-case extension first, then upper-case.
            if (headerFile.exists())
                success &= headerFile.delete();
            else
            {
                File imgFile;
                if (zipped)
                    imgFile = new File(baseName + "." + ANZHeader.COMPRESSED_UPPERCASE_EXTENSION);
                else
                    imgFile = new File(baseName + "." + ANZHeader.UPPERCASE_EXTENSION);
                if (imgFile.exists())
                    success &= imgFile.delete();
            }

            return success;
        }
        else if (wi == NIFTIImage.class || wi == NIFTI2Image.class)
        {
            String lowerCaseFileName = fileName.toLowerCase();
            // A single-file NIfTI name is deleted directly. Any other name, or a .nii name with no
            // file, falls through to the Analyze-style pair delete.
            if ((lowerCaseFileName.endsWith(".nii")) ||
                    (lowerCaseFileName.endsWith(".nii.gz")))
            {
                File niiFile = new File(fileName);
                if (niiFile.exists())
                    return niiFile.delete();
            }
            return ImageUtils.deleteImage(fileName, Analyze75Image.class);
        }
        else if (wi == DCMImage.class)
        {
            // DICOM files are deleted only when named with a .dcm extension; any other name gives
            // false.
            if (fileName.toLowerCase().endsWith(".dcm"))
            {
                File dcmFile = new File(fileName);
                if (dcmFile.exists())
                    return dcmFile.delete();
            }
        }
        else if (wi == UNCImage.class || wi == DCMImage.class)
        {
            // A UNC image is one file, and a file that does not exist counts as deleted.
            File imageFile = new File(fileName);
            if (imageFile.exists())
                return imageFile.delete();
            return true; // if it doesn't exist
        }

        // Reached for unknown classes and for DICOM names that fail the tests above.
        return false;
    }


    /**
     * Gets the patient position vector of the central pixel.
     *
     * @param image the image.
     * @return the image central pixel position in patient coordinates, or null if the image position is not known.
     * If the orientation is not known, the unmodified image position is returned.
     */
    public static Point3f getImageCentrePatient(ReadableImage image)
    {
        // Moves from the first voxel half the span along each axis: (n - 1) / 2 pixels times the
        // pixel size. Example: 256 columns of 0.9375 mm move 127.5 x 0.9375 = 119.53 mm along the
        // row vector. An unset pixel size leaves that axis vector unscaled, so each pixel then
        // counts as one vector length.
        Point3f pos = image.getImagePositionPatient();
        if (pos == null)
            return null;

        Vector3f[] so = image.getImageOrientationPatient();

        // Fewer than three vectors means no slice normal, so the first-voxel position is returned
        // as it stands.
        if (so == null || so.length < 3)
            return pos;

        Vector3f spacingVector = new Vector3f(so[0]);
        try
        {
            spacingVector.scale(image.getPixelXSize());
        }
        catch (ParameterNotSetException nse)
        {
        }
        spacingVector.scale((float) (image.getNCols() - 1) / 2.0f);
        pos.add(spacingVector);

        spacingVector = new Vector3f(so[1]);
        try
        {
            spacingVector.scale(image.getPixelYSize());
        }
        catch (ParameterNotSetException nse)
        {
        }
        spacingVector.scale((float) (image.getNRows() - 1) / 2.0f);
        pos.add(spacingVector);

        spacingVector = new Vector3f(so[2]);
        try
        {
            spacingVector.scale(image.getPixelZSize());
        }
        catch (ParameterNotSetException nse)
        {
        }
        spacingVector.scale((float) (image.getNSlices() - 1) / 2.0f);
        pos.add(spacingVector);

        return pos;
    }


    /**
     * Flips slice data according to the image orientation vectors, so that it is in radiological orientation.
     * The pixels will be modified in place.
     *
     * @param image the source image. Should have orientation set.
     * @param slice the slice data.
     */
    @SuppressWarnings("WeakerAccess")
    public static void reorientRadiological(ReadableImage image, Object slice)
    {
        try
        {
            // Flips are decided from the first two orientation vectors against (1,0,0), (0,1,0)
            // and (0,0,1). Axial: columns flip when the row direction runs toward -x, and rows
            // flip when the column direction runs toward -y. Coronal and sagittal: rows flip when
            // the column direction has a positive z component. An unknown plane or no orientation
            // leaves the slice untouched.
            MostLikePlane imageOrientation = image.getMostLikePlane();
            Vector3f[] so = image.getImageOrientationPatient();
            if (so != null)
            {
                Vector3f xDirCosine = so[0]; // x-axis direction cosine
                Vector3f yDirCosine = so[1]; // y-axis direction cosine
                Vector3f rightVector = new Vector3f(1.0f, 0.0f, 0.0f);
                Vector3f anteriorVector = new Vector3f(0.0f, 1.0f, 0.0f);
                Vector3f superiorVector = new Vector3f(0.0f, 0.0f, 1.0f);

                switch (imageOrientation)
                {
                    case AXIAL:
                        if (xDirCosine.dot(rightVector) < 0.0f)
                            image.getPresentationPixelDataType().flipY(slice, image.getNCols());

                        if (yDirCosine.dot(anteriorVector) < 0.0f)
                            image.getPresentationPixelDataType().flipX(slice, image.getNCols(), image.getNRows());
                        break;
                    case CORONAL:
                        if (xDirCosine.dot(rightVector) < 0.0f)
                            image.getPresentationPixelDataType().flipY(slice, image.getNCols());

                        if (yDirCosine.dot(superiorVector) > 0.0f)
                            image.getPresentationPixelDataType().flipX(slice, image.getNCols(), image.getNRows());
                        break;
                    case SAGITTAL:
                        if (xDirCosine.dot(anteriorVector) < 0.0f)
                            image.getPresentationPixelDataType().flipY(slice, image.getNCols());

                        if (yDirCosine.dot(superiorVector) > 0.0f)
                            image.getPresentationPixelDataType().flipX(slice, image.getNCols(), image.getNRows());
                        break;
                    default:
                }
            }
        }
        catch (InvalidImageException ife)
        {
        }
    }


    /**
     * Changes orientation vectors and position for a slice so that it is in radiological orientation.
     * The supplied vectors and position are modified in-place.
     *
     * @param iop   the image orientation vectors to be modified
     * @param pos   the patient position of the top-left voxel
     * @param nCols the number of columns in the slice of which the supplied orientation and position
     *              describes.
     * @param nRows the number of rows in the slice of which the supplied orientation and position
     *              describes.
     * @param xSize the pixel size along a row
     * @param ySize the pixel size along a column
     */
    @SuppressWarnings("WeakerAccess")
    public static void setOrientationPositionRadiological(Vector3f[] iop,
                                                          Point3f pos,
                                                          int nCols,
                                                          int nRows,
                                                          float xSize,
                                                          float ySize)
    {
        // These hold (1,0,0), (0,1,0) and (0,0,1), the same axes as LEFT_VECTOR, POSTERIOR_VECTOR
        // and SUPERIOR_VECTOR.
        Vector3f rightRightPatient = new Vector3f(1.0f, 0.0f, 0.0f); // direction for x-axis going right to left
        Vector3f AnteriorLeftPatient = new Vector3f(0.0f, 1.0f, 0.0f); // direction for y-axis going anterior to posterior
        Vector3f AnteriorLeftPatient2 = new Vector3f(0.0f, 0.0f, 1.0f); // direction for y-axis going inferior to superior

        // the movements of the first voxel if a direction is reversed
        Vector3f xMove = new Vector3f(iop[0]);
        // The moves are taken from the vectors before any sign change below. Reversing an axis
        // therefore moves the first voxel to the far end along the old direction: 256 columns of
        // 0.8 mm move it 255 x 0.8 = 204 mm. Computed after the sign change, the move would go the
        // other way.
        xMove.scale((nCols - 1) * xSize);
        Vector3f yMove = new Vector3f(iop[1]);
        yMove.scale((nRows - 1) * ySize);

        // The plane is judged from the vectors as supplied, before any of them is changed; the
        // sign rules match reorientRadiological, with the position moved to stay consistent.
        switch (MostLikePlane.getInstance(iop))
        {
            case AXIAL:
                if (iop[0].dot(rightRightPatient) < 0.0f)
                {
                    iop[0].scale(-1.0f);
                    pos.add(xMove);
                }

                if (iop[1].dot(AnteriorLeftPatient) < 0.0f)
                {
                    iop[1].scale(-1.0f);
                    pos.add(yMove);
                }

                break;
            case CORONAL:
                if (iop[0].dot(rightRightPatient) < 0.0f)
                {
                    iop[0].scale(-1.0f);
                    pos.add(xMove);
                }

                if (iop[1].dot(AnteriorLeftPatient2) > 0.0f)
                {
                    iop[1].scale(-1.0f);
                    pos.add(yMove);
                }
                break;
            case SAGITTAL:
                if (iop[0].dot(AnteriorLeftPatient) < 0.0f)
                {
                    iop[0].scale(-1.0f);
                    pos.add(xMove);
                }

                if (iop[1].dot(AnteriorLeftPatient2) > 0.0f)
                {
                    iop[1].scale(-1.0f);
                    pos.add(yMove);
                }
                break;
            default:
        }
    }


    /**
     * Checks if the slice normal points against the usual direction for the image's plane.
     *
     * @param image the source image. Should have orientation set.
     * @return true if the slice normal points inferiorly (axial), anteriorly (coronal) or to the right (sagittal);
     * false otherwise, or if there is no orientation information.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean getSlicesAreReversed(ReadableImage image)
    {
        // Only the slice normal is tested, against +z for axial, +y for coronal and +x for
        // sagittal; a negative dot product means reversed. An unknown plane falls through to
        // false.
        Vector3f[] iop = image.getImageOrientationPatient();
        if (iop != null && iop.length > 2)
        {
            Vector3f sagittalVector = new Vector3f(iop[2]); // the slice normal
            switch (MostLikePlane.getInstance(iop))
            {
                case AXIAL:
                    if (sagittalVector.dot(new Vector3f(0.0f, 0.0f, 1.0f)) < 0.0f)
                        return true; // going superior -> inferior
                    else
                        return false;
                case CORONAL:
                    if (sagittalVector.dot(new Vector3f(0.0f, 1.0f, 0.0f)) < 0.0f)
                        return true; // going posterior -> anterior
                    else
                        return false;
                case SAGITTAL:
                    if (sagittalVector.dot(new Vector3f(1.0f, 0.0f, 0.0f)) < 0.0f)
                        return true; // going left -> right
                    else
                        return false;

            }
        }

        // no orientation
        return false;
    }


    /**
     * If the slices in this image can be treated as equivalent to a 3d image,
     * sets the pixel spacing and slice orientation/position to reflect that.
     * <p>
     * This method will compare the patient positions and orientations of all the slices.
     * If they are parallel, the slice normal is set; if they are also equally spaced,
     * the pixel depth is set to the inter-slice distance.
     */
    @SneakyThrows
    @SuppressWarnings("WeakerAccess")
    public static void set3DBlockParameters(WritableImage image) throws InvalidImageException
    {
        // Fewer than two slices, or no position or orientation for the first slice, leave the
        // image unchanged. Slices without a position are skipped and do not move the reference
        // position.
        int nSlices = image.getNSlices();
        try
        {
            if (nSlices > 1)
            {
                // get the first slice position
                Point3f pos = image.getImagePositionPatient(0);
                Point3f lastPos = null;
                if (pos != null)
                    lastPos = new Point3f(pos);

                Point3f thisPos = null;
                Vector3f sliceDiff = null; // the difference vector between the first two slices
                Vector3f[] iop = image.getImageOrientationPatient(0);

                if (lastPos != null && iop != null)
                {
                    Vector3f lastX = iop[0];
                    Vector3f lastY = iop[1];

                    // now step through all the slices
                    Vector3f diffVector = new Vector3f(); // the difference vector between the latest two slices
                    boolean equalSpacing = true;
                    boolean equalOrientation = true;
                    for (int i = 1; i < nSlices; i++)
                    {
                        pos = image.getImagePositionPatient(i);
                        if (pos != null)
                        {
                            thisPos = new Point3f(pos);

                            if (sliceDiff == null)
                            {
                                sliceDiff = new Vector3f();
                                sliceDiff.sub(thisPos, lastPos);
                            }

                            // check for equal spacing
                            diffVector.sub(thisPos, lastPos);
                            // epsilonEquals compares each component separately against 0.2 in
                            // position units. Example: z positions 0, 5 and 10.1 give steps 5 and
                            // 5.1, still equal spacing; a step of 5.3 would not be.
                            if (!diffVector.epsilonEquals(sliceDiff, 0.2f))
                                equalSpacing = false;
                            lastPos = thisPos;

                            iop = image.getImageOrientationPatient(i);
                            if (iop != null)
                            {
                                Vector3f thisX = new Vector3f(iop[0]);
                                Vector3f thisY = new Vector3f(iop[1]);

                                // check the two orientation vectors are parallel
                                if (!lastX.epsilonEquals(thisX, 0.001f) || !lastY.epsilonEquals(thisY, 0.001f))
                                {
                                    // they're not approximately equal
                                    equalOrientation = false;
                                }
                                lastX = thisX;
                                lastY = thisY;
                            }
                        }
                    }

                    if (equalOrientation)
                    // all the slices have the same orientation
                    {
                        // The spacing set here is the last step measured, which holds for every
                        // step only because equal spacing was required. Example: slices at z = 0,
                        // 5 and 10 give a spacing of 5 and a normal of (0,0,1).
                        if (equalSpacing && diffVector.length() > 0.0f)
                            image.setPixelSpacing(new Float[]{image.getPixelXSize(),
                                    image.getPixelYSize(), diffVector.length()});

                        // The normal follows the last slice step; when the positions coincide it
                        // falls back to the cross product of the row and column vectors.
                        iop = image.getImageOrientationPatient(0);

                        // the slice normal is along the slice difference, or normal to the orientation vectors
                        if (diffVector.length() > 0.0f)
                            diffVector.normalize();
                        else if (iop != null)
                            diffVector.cross(iop[0], iop[1]);

                        pos = image.getImagePositionPatient(0);
                        if (pos != null)
                            lastPos = new Point3f(pos);
                        else
                            lastPos = null;
                        if (iop != null)
                            image.setImageOrientationPositionPatient(new Vector3f[]{iop[0], iop[1], diffVector},
                                    lastPos,
                                    false);
                    }
                }

            }
        }
        catch (ParameterNotSetException npe)
        {
            // Unset in-plane pixel sizes make the whole operation fail with an image error.
            throw new InvalidImageException(npe.getMessage());
        }
    }


    /**
     * Resamples an image to a specified number of samples, using the specified interpolation method.
     * Pixel sizes are also set to match.
     *
     * @param image         the input image.
     * @param samples       the number of samples required for each dimension.
     * @param iType         the interpolation method.
     * @param subSampleType the type of sub-sampling method to use.
     * @param status        the progress monitor worker.
     * @param verbose       if true, print progress information to standard output.
     * @throws InvalidArgumentException if the supplied number of samples in each dimension is inappropriate.
     */
    public static WritableImage reSample(ReadableImage image,
                                         int[] samples,
                                         InterpolationType iType,
                                         SubSampleType subSampleType,
                                         MonitorWorker status,
                                         boolean verbose)
            throws InvalidArgumentException, InvalidImageException
    {
        // samples is aligned with the image's last dimension, and extra leading entries can ask
        // for slices or frames the image lacks. Each factor is old size / new count: 256 columns
        // to 128 samples gives 2.0, which means half as many samples.
        int nDim = image.getNDim();
        int[] dims = image.getDims();
        if (samples.length < nDim)
            throw new InvalidArgumentException("the supplied number of dimensions (" +
                    samples.length + ") is not enough for resampling a " +
                    nDim + "-dimensional image");
        // create a double array ready to sub-sample the image
        double[] d = new double[samples.length];

        // set to no-resampling
        java.util.Arrays.fill(d, 1.0D);

        // set the 2D sample factors
        d[d.length - 1] = (double) dims[nDim - 1] / (double) samples[samples.length - 1];
        if (nDim > 1)
        {
            d[d.length - 2] = (double) dims[nDim - 2] / (double) samples[samples.length - 2];
            if (nDim > 2)
                // 3D image
                d[d.length - 3] = (double) dims[nDim - 3] / (double) samples[samples.length - 3];
            else
            // only a 2D image - only add slices if there is some slice thickness info
            {
                // For a 2-D image with a slice thickness, the factor 1 / samples builds a slice
                // dimension from a single slice: 4 requested slices give 0.25.
                if (samples.length > 2 && image.getSliceThickness() != null)
                    d[d.length - 3] = 1.0d / (double) samples[samples.length - 3];
            }
            if (nDim > 3)
                // time series
                d[d.length - 4] = (double) dims[nDim - 4] / (double) samples[samples.length - 4];
            else
            {
                if (samples.length > 3)
                {
                    // wants to make a time series
                    try
                    {
                        image.getTimeBetweenFrames();
                        // A frame dimension is likewise built only when a frame time is known;
                        // getTimeBetweenFrames is called here only for its exception.
                        d[d.length - 4] = 1.0d / (double) samples[samples.length - 4];
                    }
                    catch (ParameterNotSetException e)
                    {
                        // no frame time - leave the factor unchanged
                    }
                }
            }
        }

        // check the sample factors are all OK
        for (int i = 0; i < d.length; i++)
        {
            // A negative request gives a negative factor and is rejected here. i counts from the
            // start of the samples array.
            if (d[i] <= 0.0d)
                throw new InvalidArgumentException("invalid number of samples (" +
                        samples[i] + ") for dimension " + i);
        }

        // now resample the dimensions which have changed.
        return reSample(image, d, true, iType, subSampleType, status, verbose);
    }


    /**
     * Resamples an image so that it has fewer than a specified number of pixels, keeping the resampled
     * pixels roughly isotropic.
     * Images with fewer pixels than the limit are just copied.
     *
     * @param image         the image to resample.
     * @param nPixelsLimit  an image of this or more pixels will be resampled.
     * @param subSampleType the type of sub-sampling method to use.
     * @param threeD        if true, also resample in the slice direction; otherwise only in the x,y plane.
     * @param verbose       if true, print progress information to standard output.
     * @throws InvalidImageException if we can't work out how to resample the image.
     */
    public static WritableImage autoResample(ReadableImage image, int nPixelsLimit, SubSampleType subSampleType, boolean threeD, boolean verbose)
            throws InvalidImageException, IOException
    {
        // Worked example: 256 x 256 x 100 voxels of 1 x 1 x 2 mm, a limit of 1,000,000, threeD
        // set. The volume is 256 x 256 x 200 = 13,107,200 mm3, so the target voxel edge is the
        // cube root of 13.1072, about 2.358 mm. Columns and rows become floor(256 / 2.358) = 108
        // and slices floor(200 / 2.358) = 84, which is 979,776 voxels.
        int nDim = image.getNDim();
        if (nDim > 4)
            throw new InvalidImageException("cannot auto-resample a " + nDim + "-dimensional image");
        int[] dims = image.getDims();
        int[] newDims = new int[nDim];
        for (int i = 0; i < nDim; i++)
            newDims[i] = dims[i];

        // Images below the limit are copied, not resampled; an image with exactly the limit is
        // resampled.
        if (getNPixels(nDim, newDims) < nPixelsLimit)
        {
            // no need to do this
            return getWritableImage(image);
        }

        // image length scales
        float dx = 1.0f, dy = 1.0f, dz = 1.0f;
        try
        {
            dx = image.getPixelXSize();
        }
        catch (ParameterNotSetException nse)
        {
        }
        try
        {
            dy = image.getPixelYSize();
        }
        catch (ParameterNotSetException nse)
        {
        }
        try
        {
            dz = image.getPixelZSize();
            // A non-positive slice spacing is treated as 1 so that the volume and the target size
            // below stay meaningful.
            if (dz <= 0.0f)
                dz = 1.0f; // invalid slice spacing
        }
        catch (ParameterNotSetException nse)
        {
        }

        int nTimes = 1;
        // Dimensions above the slices are never resampled here, so the limit is shared out per
        // volume: 10 frames and a limit of 1,000,000 allow 100,000 voxels in each volume.
        for (int i = 0; i < nDim - 3; i++)
            nTimes *= newDims[i];
        int allowedPixels = nPixelsLimit / nTimes;
        float allowedVolume = dx * newDims[nDim - 1];
        if (nDim > 1)
        {
            allowedVolume *= dy * newDims[nDim - 2];
            if (nDim > 2 && threeD)
                allowedVolume *= dz * newDims[nDim - 3];
        }

        // work out how much to scale
        int nSlices = 1;
        if (nDim > 2)
            nSlices = dims[nDim - 3];
        float scaledPixelSize;
        // Without threeD only the slice plane shrinks, so each slice gets allowedPixels / nSlices
        // voxels (integer division) over its area. Example: 256 x 256 at 1 mm with 100 slices and
        // a limit of 1,000,000 allows 10,000 per slice, an edge of sqrt(65536 / 10000) = 2.56 mm,
        // and 100 x 100 pixels per slice.
        if (nDim > 2 && threeD)
            scaledPixelSize = (float) Math.pow((allowedVolume / allowedPixels), 1.0f / 3.0f);
        else
            scaledPixelSize = (float) Math.pow((allowedVolume / (allowedPixels / nSlices)), 1.0f / 2.0f);

        // An axis is reduced only when its pixels are finer than the target size; coarser axes
        // keep their size, so the result can still exceed the limit. Every axis keeps at least one
        // sample.
        if (dx < scaledPixelSize)
        {
            newDims[nDim - 1] = (int) Math.floor(newDims[nDim - 1] * dx / scaledPixelSize);
            if (newDims[nDim - 1] <= 0)
                newDims[nDim - 1] = 1;
        }
        if (nDim > 1)
        {
            if (dy < scaledPixelSize)
            {
                newDims[nDim - 2] = (int) Math.floor(newDims[nDim - 2] * dy / scaledPixelSize);
                if (newDims[nDim - 2] <= 0)
                {
                    newDims[nDim - 2] = 1;
                }
            }
            if (nDim > 2 && threeD)
            {
                if (dz < scaledPixelSize)
                {
                    newDims[nDim - 3] = (int) Math.floor(newDims[nDim - 3] * dz / scaledPixelSize);
                    if (newDims[nDim - 3] <= 0)
                    {
                        newDims[nDim - 3] = 1;
                    }
                }
            }
        }

        try
        {
            return reSample(image, newDims, InterpolationType.LINEAR, subSampleType, null, verbose);
        }
        catch (InvalidArgumentException iae)
        {
            // The new sizes were derived from the image itself, so a rejection here is treated as
            // an internal error.
            throw new InternalError(iae.getMessage());
        }
    }


    /**
     * Resample an image to a specified pixel size.
     * Dimensions whose current pixel size is unknown are not resampled.
     * Resampling is done using the specified interpolation method.
     *
     * @param image         the input image.
     * @param pixelSizes    the pixel sizes to resample to.
     * @param iType         the interpolation method.
     * @param subSampleType the type of sub-sampling method to use.
     * @param status        the progress monitor worker, if any.
     * @param verbose       if true, print progress information to standard output.
     * @throws InvalidArgumentException if the supplied pixel sizes are invalid.
     * @throws InvalidImageException if the image could not be resampled.
     */
    @SneakyThrows
    @SuppressWarnings("WeakerAccess")
    public static WritableImage reSample(ReadableImage image,
                                         float[] pixelSizes,
                                         InterpolationType iType,
                                         SubSampleType subSampleType,
                                         MonitorWorker status,
                                         boolean verbose)
            throws InvalidImageException
    {
        // Each factor is requested size / current size: going from 0.5 mm to 1 mm pixels gives
        // 2.0, halving the sample count. A dimension whose current size is unknown or not positive
        // keeps factor 1 and is left alone. exactRatio is false, so the factor is used as it is and
        // not rounded to a whole sample count.
        int nDim = image.getNDim();
        if (pixelSizes.length < nDim)
            throw new InvalidArgumentException("the supplied number of pixel sizes (" +
                    pixelSizes.length + ") is not enough for resampling a " +
                    nDim + "-dimensional image");

        // are the pixel sizes OK?
        int nSamplesLength = pixelSizes.length;
        // Errors report the dimension counted from the end of the array, with 1 being the columns.
        for (int i = 0; i < nSamplesLength; i++)
            if (pixelSizes[i] <= 0.0f)
                throw new InvalidArgumentException("invalid pixel size (" +
                        pixelSizes[i] + ") for dimension " + (nSamplesLength - i));

        // create a double array ready to sub-sample the image
        double[] d = new double[pixelSizes.length];

        // set to no-resampling
        for (int i = 0; i < pixelSizes.length; i++)
            d[i] = 1.0;

        // set the 2D sample factors
        if (nSamplesLength > 0)
        {
            try
            {
                float pixelSize = image.getPixelXSize();
                if (pixelSize > 0)
                    d[nSamplesLength - 1] = pixelSizes[nSamplesLength - 1] / pixelSize;
            }
            catch (ParameterNotSetException e)
            {
            }
        }
        if (nSamplesLength > 1)
        {
            try
            {
                float pixelSize = image.getPixelYSize();
                if (pixelSize > 0)
                    d[nSamplesLength - 2] = pixelSizes[nSamplesLength - 2] / pixelSize;
            }
            catch (ParameterNotSetException e)
            {
            }
        }
        if (nSamplesLength > 2)
        {
            try
            {
                float pixelSize = image.getPixelZSize();
                if (pixelSize > 0)
                    d[nSamplesLength - 3] = pixelSizes[nSamplesLength - 3] / pixelSize;
            }
            catch (ParameterNotSetException e)
            {
                // Without a z pixel size the slice thickness is used instead, if it is positive.
                Float pixelSizeF = image.getSliceThickness();
                if (pixelSizeF != null && pixelSizeF > 0.0f)
                    d[nSamplesLength - 3] = pixelSizes[nSamplesLength - 3] / pixelSizeF;
            }
        }
        if (nSamplesLength > 3)
        {
            try
            {
                float pixelSize = image.getTimeBetweenFrames();
                if (pixelSize > 0.0f)
                    d[nSamplesLength - 4] = pixelSizes[nSamplesLength - 4] / pixelSize;
            }
            catch (ParameterNotSetException e)
            {
            }
        }

        // now sub-sample
        return reSample(image, d, false, iType, subSampleType, status, verbose);
    }

    /**
     * Resamples an image using the specified sub-sampling factors.
     * Only the last four dimensions are resampled, one dimension at a time.
     *
     * @param image         the input image.
     * @param samples       the factors to sub-sample by - <code>(dims_o / dims_s)</code>, for example.
     *                      The array indices correspond to the image dimension indices.
     * @param exactRatio    if true, each factor is recalculated to give a whole number of samples.
     * @param iType         the interpolation method to use.
     * @param subSampleType the type of sub-sampling method to use.
     * @param status        the progress monitor worker, if any.
     * @param verbose       if true, print progress information for each dimension to standard output.
     */
    @SneakyThrows
    private static WritableImage reSample(ReadableImage image,
                                          double[] samples,
                                          boolean exactRatio,
                                          InterpolationType iType,
                                          SubSampleType subSampleType,
                                          MonitorWorker status,
                                          boolean verbose) throws InvalidImageException
    {
        // Resamples at most the last four dimensions, one at a time from the columns upward, each
        // pass reading the image produced by the previous pass. nDim tracks the input dimension
        // that matches array index i and is decremented whether or not that dimension is
        // resampled. Once it goes negative, the pass builds a dimension the input did not have.
        WritableImage resampledImage = null;

        int nSamplesMinusOne = samples.length - 1;
        try
        {
            float fdSquared = (float) 1.0;
            int nDim = image.getNDim() - 1;
            for (int i = samples.length - 1; i >= 0; i--)
            {
                // only the last four dimensions can be resampled
                if (i < samples.length - 4)
                    break;

                // no resampling needed for this dimension
                if (samples[i] == 1.0)
                {
                    nDim--;
                    continue;
                }

                if (verbose)
                {
                    System.out.print("Resampling dimension " + i + ": ");
                }

                // sinc interpolation in-plane, linear interpolation for the other dimensions
                InterpolationType it = iType;
                if (iType == InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE)
                {
                    // In-plane means the last two entries of samples; they use sinc, earlier
                    // entries use linear. With two or fewer entries every pass is sinc.
                    if (nSamplesMinusOne > 1 && i < nSamplesMinusOne - 1)
                    {
                        it = InterpolationType.LINEAR;
                    }
                    else
                        it = InterpolationType.SINC;
                }
                resampledImage = reSample1D(resampledImage == null ? image : resampledImage,
                        nDim,
                        i,
                        samples[i],
                        exactRatio,
                        it,
                        subSampleType,
                        status,
                        verbose);

                nDim--;
            } // iterate over dimensions

            // When every factor is exactly 1, a plain copy is returned, still marked as resampled
            // in its title.
            if (resampledImage == null)
            // no sampling to do on this image
            {
                resampledImage = getWritableImage(image);
                resampledImage.appendToTitle("(resampled)");
            }

            return resampledImage;
        }
        catch (java.lang.OutOfMemoryError oome)
        {
            // Running out of memory in any pass becomes a checked image error; an IOException
            // becomes an InternalError.
            throw new InvalidImageException("not enough memory to resample");
        }
        catch (java.io.IOException ioe)
        {
            throw new InternalError(ioe.getMessage());
        }
    }


    /**
     * Resample one dimension of an image using the specified subsampling factor.
     *
     * @param image         the input image.
     * @param nonZeroDims   the index of the dimension to resample in the input image.
     * @param dim           the index of the dimension to resample in the resampled image.
     * @param factor        the factor to sub-sample by - <code>(dimSize / nSamples)</code>, for example.
     * @param exactRatio    if true, the factor is recalculated to give a whole number of samples.
     * @param iType         the interpolation method to use.
     * @param subSampleType the type of sub-sampling method to use.
     * @param status        the progress monitor worker, if any.
     * @param verbose       if true, print progress information to standard output.
     */
    @SneakyThrows
    private static WritableImage reSample1D(ReadableImage image,
                                            int nonZeroDims,
                                            int dim,
                                            double factor,
                                            boolean exactRatio,
                                            InterpolationType iType,
                                            SubSampleType subSampleType,
                                            MonitorWorker status,
                                            boolean verbose)
    {
        PixelDataType pdt = image.getStoredPixelDataType();

        // The output gains a leading dimension when the output index differs from the input index.
        // Sizes are copied aligned at the last dimension, so columns stay columns and rows stay
        // rows.
        int imageNDim = image.getNDim();
        int resampleNDim; // the dimensionality of the local (re-sampled) image
        if (dim == nonZeroDims)
            resampleNDim = imageNDim;
        else
            resampleNDim = imageNDim + 1; // the resampled image has an extra dimension

        // local (re-sampled) image dimensions
        int[] localDims = new int[resampleNDim];
        int[] originalDims = image.getDims();

        // copy origin image's dimensions to local image dimensions, aligned at the last dimension
        for (int d = 0; d < imageNDim; d++)
            localDims[resampleNDim - d - 1] = originalDims[imageNDim - d - 1];

        // get the new number of samples
        int subSamples;
        // The new sample count is the old size over the factor, rounded: 100 samples at factor 3.0
        // give 33. With no input dimension (nonZeroDims below zero) there is one old sample, so a
        // factor of 0.25 gives 4.
        if (nonZeroDims >= 0)
        {
            subSamples = (int) Math.round((double) originalDims[nonZeroDims] / factor);
        }
        else
            subSamples = (int) Math.round(1.0d / factor);

        // now recalibrate the factor
        if (exactRatio)
        {
            // With exactRatio the factor is recomputed from the rounded count, 100 / 33 = 3.0303, so
            // the output covers exactly the input extent.
            if (nonZeroDims >= 0)
                factor = (double) originalDims[nonZeroDims] / (double) subSamples;
            else
                factor = 1.0d / subSamples;
        }

        localDims[dim] = subSamples;

        // drop the leading dimension if it has been resampled to a single sample (a 2-D image keeps its one row)
        if (nonZeroDims == 0 && subSamples == 1 && imageNDim > 2)
        {
            // Example: a 10-frame 4-D image resampled to a single frame becomes 3-D.
            resampleNDim--;
            localDims = Arrays.copyOfRange(localDims, 1, localDims.length);
        }

        WritableImage localImage = getWritableImage(image, resampleNDim, localDims);

        // default pixel sizes, if not found
        float sx = 1.0f;
        // Unknown pixel sizes default to 1 and a negative frame time is clamped to 0, so a spacing
        // can always be written back.
        float sy = 1.0f;
        float sz = 1.0f;
        Float st = 1.0f;
        try
        {
            sx = image.getPixelXSize();
        }
        catch (ParameterNotSetException nse)
        {
        }
        try
        {
            sy = image.getPixelYSize();
        }
        catch (ParameterNotSetException nse)
        {
        }
        try
        {
            sz = image.getPixelZSize();
        }
        catch (ParameterNotSetException nse)
        {
        }
        try
        {
            st = image.getTimeBetweenFrames();
            if (st < 0.0f)
                st = 0.0f;
        }
        catch (ParameterNotSetException nse)
        {
        }

        // copy over any InfoLists that we know about from the original image
        if (image instanceof InfoStorer && localImage instanceof InfoStorer)
        {
            InfoList header = ((InfoStorer) image).getInfoList();
            ((InfoStorer) localImage).setInfoList(header);

            // only copy per-slice, etc, lists here if the dimensions haven't been changed
            if (resampleNDim == imageNDim)
            {
                // Per-element header lists are copied only for the first four dimensions and only
                // where that dimension's size is unchanged, since element indices would no longer
                // line up otherwise.
                for (int d = 0; d < resampleNDim; d++)
                {
                    if (d >= 4)
                        break;

                    if (originalDims[d] != localDims[d])
                        continue; // the new local image doesn't have the same per-element headers!
                    for (int e = 0; e < originalDims[d]; e++)
                    {
                        try
                        {
                            header = ((InfoStorer) image).getInfoList(d, e);
                            ((InfoStorer) localImage).setInfoList(header, d, e);
                        }
                        catch (IndexOutOfBoundsException nse)
                        {
                        }
                    }
                }
            }
        }

        // create arrays of indices to loop around the image
        int[] idx = new int[imageNDim];
        // idx and idy are the first and last indices of a block read with getPix. Every dimension
        // is fixed at one index except the one being resampled, which spans its whole length, so
        // each read returns one line of samples.
        int[] idy = new int[imageNDim];
        int[] idxLocal = new int[resampleNDim];
        int[] idyLocal = new int[resampleNDim];

        Object pixels = null;       // the original image pixels
        Object pixelsLocal = null;  // the resampled image pixels

        Twiddler twiddler = null;
        if (verbose)
        {
            twiddler = new Twiddler();
        }
        try
        {
            // set the start and end pixels for lines to sub-sample
            if (nonZeroDims >= 0)
            {
                idx[nonZeroDims] = 0;
                idy[nonZeroDims] = originalDims[nonZeroDims] - 1;
            }
            else
            {
                idx[0] = 0;
                idy[0] = originalDims[0] - 1;
            }
            idxLocal[dim] = 0;
            idyLocal[dim] = subSamples - 1;

            PixelDataType lpdt = image.getPresentationPixelDataType();

            // copy the intensity rescaling from the original image
            try
            {
                float[] intensityRescale = image.getIntensityRescale();
                if (intensityRescale != null && localImage.supportsIntensityRescaling())
                {
                    localImage.setIntensityRescale(intensityRescale[0], intensityRescale[1]);
                }
            }
            catch (IOException ioe)
            {
                // do nothing
            }
            catch (InvalidImageException ioe)
            {
                // do nothing
            }

            // copy the iPP and orientation
            Point3f iPP = image.getImagePositionPatient();
            Vector3f[] iOP = image.getImageOrientationPatient();

            // resample the dimensions
            if (nonZeroDims == imageNDim - 1)
            // first (x) dimension
            {
                // One line per row of every slice and frame: a 20 x 256 x 256 image gives 20 x 256
                // = 5120 lines.
                int new_dim = 1;
                for (int i = 0; i < imageNDim - 1; i++)
                {
                    new_dim *= originalDims[i];
                    idx[i] = 0;
                    idy[i] = 0;
                }

                for (int i = 0; i < resampleNDim - 1; i++)
                {
                    idxLocal[i] = 0;
                    idyLocal[i] = 0;
                }

                if (status != null)
                    status.setAction("Resampling rows",
                            0,
                            new_dim - 1);

                for (int i = 0; i < new_dim; i++)
                {
                    // Progress and cancellation are checked only every 100 lines to keep their
                    // cost low.
                    if (i % 100 == 0)
                    {
                        if (verbose)
                            twiddler.twiddle();
                        if (status != null)
                            status.checkCancelled(Integer.valueOf(i));
                    }

                    pixels = image.getPix(pixels, idx, idy);
                    pixelsLocal = lpdt.resample(factor, pixels, pixelsLocal, iType, subSampleType, exactRatio);
                    localImage.putPix(pixelsLocal, idxLocal, idyLocal);

                    idx[imageNDim - 2]++;
                    idy[imageNDim - 2]++;
                    idxLocal[resampleNDim - 2]++;
                    idyLocal[resampleNDim - 2]++;

                    // Odometer step: a dimension that runs past its size resets to 0 and carries
                    // into the next slower one. The end index follows the start in every fixed
                    // dimension, so each read stays one line long.
                    for (int j = imageNDim - 2; j > 0; j--)
                    {
                        if (idx[j] >= originalDims[j])
                        {
                            idx[j] = 0;
                            idx[j - 1]++;
                            idxLocal[j] = 0;
                            idxLocal[j - 1]++;
                            idy[j - 1] = idx[j - 1];
                            idyLocal[j - 1] = idx[j - 1];
                        }
                        idy[j] = idx[j];
                        idyLocal[j] = idxLocal[j];
                    }
                    idy[imageNDim - 2] = idx[imageNDim - 2];
                }
                // Only the resampled axis gets a new spacing: factor 2 on 0.5 mm pixels gives 1
                // mm.
                localImage.setPixelSpacing(new Float[]{(float) (factor * sx), sy, sz, st});
                if (iPP != null && iOP != null)
                {
                    Vector3f v = new Vector3f(iOP[0]);
                    // The first voxel centre moves along the axis by (factor - 1) x size / 2. Two
                    // 0.5 mm pixels merged into one 1 mm pixel put its centre 0.25 mm further
                    // along.
                    v.scale((float) ((factor - 1.0f) * sx) / 2.0f);
                    iPP.add(v);
                }
            }
            else if (nonZeroDims == imageNDim - 2)
            // second (y) dimension
            {
                // One line per column of every slice: 256 columns x 20 slices = 5120 lines for a
                // 20 x 256 x 256 image.
                int new_dim = originalDims[imageNDim - 1];
                idxLocal[resampleNDim - 1] = 0;
                idyLocal[resampleNDim - 1] = 0;
                idx[imageNDim - 1] = 0;
                idy[imageNDim - 1] = 0;
                for (int i = 0; i < imageNDim - 2; i++)
                {
                    new_dim *= originalDims[i];
                    idx[i] = 0;
                    idy[i] = 0;
                }

                for (int i = 0; i < resampleNDim - 2; i++)
                {
                    idxLocal[i] = 0;
                    idyLocal[i] = 0;
                }

                if (status != null)
                    status.setAction("Resampling columns",
                            0,
                            new_dim - 1);

                for (int i = 0; i < new_dim; i++)
                {
                    if (i % 100 == 0)
                    {
                        if (verbose)
                            twiddler.twiddle();
                        if (status != null)
                            status.checkCancelled(Integer.valueOf(i));
                    }

                    pixels = image.getPix(pixels, idx, idy);
                    pixelsLocal = lpdt.resample(factor, pixels, pixelsLocal, iType, subSampleType, exactRatio);
                    localImage.putPix(pixelsLocal, idxLocal, idyLocal);

                    idx[imageNDim - 1]++;
                    idxLocal[resampleNDim - 1]++;
                    if (idx[imageNDim - 1] >= originalDims[imageNDim - 1])
                    {
                        idx[imageNDim - 1] = 0;
                        idxLocal[resampleNDim - 1] = 0;
                        if (imageNDim > 2)
                        {
                            idx[imageNDim - 3]++;
                            idxLocal[resampleNDim - 3]++;
                            idy[imageNDim - 3] = idx[imageNDim - 3];
                            idyLocal[resampleNDim - 3] = idxLocal[resampleNDim - 3];
                        }
                    }
                    idy[imageNDim - 1] = idx[imageNDim - 1];
                    idyLocal[resampleNDim - 1] = idx[resampleNDim - 1];

                    for (int j = imageNDim - 3; j > 0; j--)
                    {
                        if (idx[j] >= originalDims[j])
                        {
                            idx[j] = 0;
                            idx[j - 1]++;
                            idxLocal[j] = 0;
                            idxLocal[j - 1]++;
                            idy[j - 1] = idx[j - 1];
                            idyLocal[j - 1] = idxLocal[j - 1];
                        }
                        idy[j] = idx[j];
                        idyLocal[j] = idxLocal[j];
                    }
                }

                localImage.setPixelSpacing(new Float[]{sx, (float) (factor * sy), sz, st});
                if (iPP != null && iOP != null)
                {
                    Vector3f v = new Vector3f(iOP[1]);
                    v.scale((float) ((factor - 1.0f) * sy) / 2.0f);
                    iPP.add(v);
                }
            }
            else if (nonZeroDims == imageNDim - 3)
            // third (z) dimension
            {
                // One line per in-plane pixel of every frame: 256 x 256 = 65,536 lines for a
                // single-frame volume.
                int new_dim = originalDims[imageNDim - 1] * originalDims[imageNDim - 2];
                idxLocal[resampleNDim - 1] = 0;
                idxLocal[resampleNDim - 2] = 0;
                idyLocal[resampleNDim - 1] = 0;
                idx[imageNDim - 1] = 0;
                idx[imageNDim - 2] = 0;
                idy[imageNDim - 1] = 0;
                for (int i = 0; i < imageNDim - 3; i++)
                {
                    new_dim *= originalDims[i];
                    idx[i] = 0;
                    idy[i] = 0;
                }

                for (int i = 0; i < resampleNDim - 3; i++)
                {
                    idxLocal[i] = 0;
                    idyLocal[i] = 0;
                }

                if (status != null)
                    status.setAction("Resampling 1-d samples",
                            0,
                            new_dim - 1);

                for (int i = 0; i < new_dim; i++)
                {
                    if (i % 100 == 0)
                    {
                        if (verbose)
                            twiddler.twiddle();
                        if (status != null)
                            status.checkCancelled(Integer.valueOf(i));
                    }

                    pixels = image.getPix(pixels, idx, idy);
                    pixelsLocal = lpdt.resample(factor, pixels, pixelsLocal, iType, subSampleType, exactRatio);
                    localImage.putPix(pixelsLocal, idxLocal, idyLocal);

                    idx[imageNDim - 1]++;
                    idxLocal[resampleNDim - 1]++;
                    if (idx[imageNDim - 1] >= originalDims[imageNDim - 1])
                    {
                        idx[imageNDim - 1] = 0;
                        idxLocal[resampleNDim - 1] = 0;
                        idx[imageNDim - 2]++;
                        idxLocal[resampleNDim - 2]++;
                    }
                    if (idx[imageNDim - 2] >= originalDims[imageNDim - 2])
                    {
                        idx[imageNDim - 2] = 0;
                        idxLocal[resampleNDim - 2] = 0;
                        if (imageNDim > 3)
                        {
                            idx[imageNDim - 4]++;
                            idxLocal[resampleNDim - 4]++;
                            idy[imageNDim - 4] = idx[imageNDim - 4];
                            idyLocal[imageNDim - 4] = idxLocal[imageNDim - 4];
                        }
                    }
                    idy[imageNDim - 1] = idx[imageNDim - 1];
                    idyLocal[resampleNDim - 1] = idxLocal[resampleNDim - 1];
                    idy[imageNDim - 2] = idx[imageNDim - 2];
                    idyLocal[resampleNDim - 2] = idxLocal[resampleNDim - 2];

                    for (int j = imageNDim - 4; j > 0; j--)
                    {
                        if (idx[j] >= originalDims[j])
                        {
                            idx[j] = 0;
                            idx[j - 1]++;
                            idxLocal[j] = 0;
                            idxLocal[j - 1]++;
                            idy[j - 1] = idx[j - 1];
                            idyLocal[j - 1] = idxLocal[j - 1];
                        }
                        idy[j] = idx[j];
                        idyLocal[j] = idxLocal[j];
                    }
                }
                // The slice thickness no longer matches the new slice spacing, so it is cleared.
                localImage.setSliceThickness((Float) null);
                localImage.setPixelSpacing(new Float[]{sx, sy, (float) (factor * sz), st});
                if (iPP != null && iOP != null)
                {
                    Vector3f v = new Vector3f(iOP[2]);
                    v.scale((float) ((factor - 1.0f) * sz) / 2.0f);
                    iPP.add(v);
                }
            }
            else if (nonZeroDims == imageNDim - 4)
            // fourth (time series) dimension
            {
                // One line per voxel of a volume, each line running through the frames.
                int new_dim = originalDims[imageNDim - 1] * originalDims[imageNDim - 2] * originalDims[imageNDim - 3];
                idxLocal[resampleNDim - 1] = 0;
                idxLocal[resampleNDim - 2] = 0;
                idxLocal[resampleNDim - 3] = 0;
                idyLocal[resampleNDim - 1] = 0;
                idx[imageNDim - 1] = 0;
                idx[imageNDim - 2] = 0;
                idx[imageNDim - 3] = 0;
                idy[imageNDim - 1] = 0;
                for (int i = 0; i < imageNDim - 4; i++)
                {
                    new_dim *= originalDims[i];
                    idx[i] = 0;
                    idy[i] = 0;
                }

                for (int i = 0; i < resampleNDim - 4; i++)
                {
                    idxLocal[i] = 0;
                    idyLocal[i] = 0;
                }

                if (status != null)
                    status.setAction("Resampling time series",
                            0,
                            new_dim - 1);

                for (int i = 0; i < new_dim; i++)
                {
                    if (i % 100 == 0)
                    {
                        if (verbose)
                            twiddler.twiddle();
                        if (status != null)
                            status.checkCancelled(Integer.valueOf(i));
                    }
                    pixels = image.getPix(pixels, idx, idy);
                    pixelsLocal = lpdt.resample(factor, pixels, pixelsLocal, iType, subSampleType, exactRatio);
                    localImage.putPix(pixelsLocal, idxLocal, idyLocal);

                    idx[imageNDim - 1]++;
                    idxLocal[resampleNDim - 1]++;
                    if (idx[imageNDim - 1] >= originalDims[imageNDim - 1])
                    {
                        idx[imageNDim - 1] = 0;
                        idxLocal[resampleNDim - 1] = 0;
                        idx[imageNDim - 2]++;
                        idxLocal[resampleNDim - 2]++;
                    }
                    if (idx[imageNDim - 2] >= originalDims[imageNDim - 2])
                    {
                        idx[imageNDim - 2] = 0;
                        idxLocal[resampleNDim - 2] = 0;
                        idx[imageNDim - 3]++;
                        idxLocal[resampleNDim - 3]++;
                    }
                    if (idx[imageNDim - 3] >= originalDims[imageNDim - 3])
                    {
                        idx[imageNDim - 3] = 0;
                        idxLocal[resampleNDim - 3] = 0;
                        if (imageNDim > 4)
                        {
                            idx[imageNDim - 5]++;
                            idy[imageNDim - 5] = idx[imageNDim - 5];
                        }
                        if (resampleNDim > 4)
                        {
                            idxLocal[resampleNDim - 5]++;
                            idyLocal[resampleNDim - 5] = idxLocal[resampleNDim - 5];
                        }
                    }
                    idy[imageNDim - 1] = idx[imageNDim - 1];
                    idyLocal[resampleNDim - 1] = idx[resampleNDim - 1];
                    idy[imageNDim - 2] = idx[imageNDim - 2];
                    idyLocal[resampleNDim - 2] = idxLocal[resampleNDim - 2];
                    idy[imageNDim - 3] = idx[imageNDim - 3];
                    idyLocal[resampleNDim - 3] = idxLocal[resampleNDim - 3];

                    for (int j = imageNDim - 5; j > 0; j--)
                    {
                        if (idx[j] >= originalDims[j])
                        {
                            idx[j] = 0;
                            idx[j - 1]++;
                            idxLocal[j] = 0;
                            idxLocal[j - 1]++;
                            idy[j - 1] = idx[j - 1];
                            idyLocal[j - 1] = idxLocal[j - 1];
                        }
                        idy[j] = idx[j];
                        idyLocal[j] = idx[j];
                    }
                }
                // Resampling in time changes only the frame spacing; the position is not moved.
                localImage.setPixelSpacing(new Float[]{sx, sy, sz, (float) (st * factor)});
            }
            else
                throw new InvalidArgumentException("can't resample dimension " +
                        nonZeroDims + " of a " + imageNDim + "-dimensional image");

            // set the image position
            localImage.setImageOrientationPositionPatient(image.getImageOrientationPatient(),
                    iPP, true);
        }
        finally
        {
            if (twiddler != null)
            {
                twiddler.done();
            }
        }

        return localImage;
    }


    /**
     * Rotates a stack of slices in the imaging plane.
     * The slice dimension is left unchanged.
     *
     * @param image       the input image to rotate.
     * @param orientation the rotation to perform.
     * @param status      the progress monitor worker.
     * @param verbose     if true, print progress information to standard output.
     * @return the input image rotated in the imaging plane.
     */
    @SneakyThrows
    public static WritableImage rotate(ReadableImage image,
                                       RotationAngle orientation,
                                       MonitorWorker status,
                                       boolean verbose)
    {
        // Rotation works slice by slice in the plane of the last two dimensions; higher dimensions
        // pass through unchanged.
        int imageNDim = image.getNDim();
        int[] originalDims = image.getDims();

        // make sure the dimensions are appropriate
        if (imageNDim < 2)
            throw new InvalidImageException("can't rotate a " + imageNDim + "-dimensional image");

        // rotated image dimensions
        int[] localDims = new int[imageNDim];

        // copy origin image's dimensions to local image dimensions
        for (int d = 0; d < imageNDim; d++)
            localDims[d] = originalDims[d];

        // get preliminary vital data about dimensions and pixel sizes
        int nCols = image.getNCols();
        int nRows = image.getNRows();
        int nSlices = image.getTotalNSlices();
        float sx = 1.0f; // default pixel sizes, if not found
        float sy = 1.0f;
        float sz = 1.0f;
        try
        {
            sx = image.getPixelXSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Rotate: WARNING: cannot determine pixel width; assuming 1.0 mm");
        }
        try
        {
            sy = image.getPixelYSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Rotate: WARNING: cannot determine pixel height; assuming 1.0 mm");
        }
        try
        {
            sz = image.getPixelZSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Rotate: WARNING: cannot determine pixel depth; assuming 1.0 mm");
        }
        float localSx = sx;
        float localSy = sy;


        if (orientation == RotationAngle.PLUS_90
                || orientation == RotationAngle.MINUS_90) // rotate 90 degrees clockwise or anticlockwise
        {
            // need to swap the rows and columns, and their pixel sizes
            localDims[imageNDim - 1] = originalDims[imageNDim - 2];
            // Example: 256 columns by 192 rows rotated by 90 degrees give 192 columns by 256 rows,
            // with the x and y pixel sizes exchanged.
            localDims[imageNDim - 2] = originalDims[imageNDim - 1];
            localSx = sy;
            localSy = sx;
        }

        WritableImage rotatedImage = getWritableImage(image, imageNDim, localDims);

        rotatedImage.appendToTitle("(rotated)");

        // copy over any InfoLists that we know about from the original image
        if (image instanceof InfoStorer && rotatedImage instanceof InfoStorer)
        {
            InfoList header = ((InfoStorer) image).getInfoList();
            ((InfoStorer) rotatedImage).setInfoList(header);

            for (int j = 0; j < (imageNDim > 2 ? localDims[imageNDim - 3] : 1); j++)
                ((InfoStorer) rotatedImage).setSliceInfoList(new InfoList(), j);
        }

        rotatedImage.setPixelSpacing(new Float[]{localSx, localSy, sz});

        PixelDataType pdt = image.getPresentationPixelDataType();

        // work out the new orientation vectors if the original has them
        Vector3f[] iop = image.getImageOrientationPatient();
        if (iop != null)
        {
            MostLikePlane imageOrientation = MostLikePlane.getInstance(iop);
            Vector3f[] newIop = new Vector3f[3];
            // The slice normal is kept; the in-plane vectors are swapped and negated to follow the
            // rotation.
            newIop[2] = new Vector3f(iop[2]);
            switch (orientation)
            {
                case PLUS_90:
                    newIop[0] = new Vector3f(iop[1]); // the screen x vector is now the original screen y vector
                    newIop[1] = new Vector3f(iop[0]);
                    newIop[1].scale(-1.0f);
                    break;
                case PLUS_180:
                    newIop[0] = new Vector3f(iop[0]);
                    newIop[0].scale(-1.0f);
                    newIop[1] = new Vector3f(iop[1]);
                    newIop[1].scale(-1.0f);
                    break;
                case MINUS_90:
                    newIop[0] = new Vector3f(iop[1]);
                    newIop[1] = new Vector3f(iop[0]);
                    newIop[0].scale(-1.0f);
                    break;
                default:
                    throw new InvalidArgumentException("unimplemented rotation: " + orientation);
            }

            // make the vectors conform to the standard orientation for the plane
            switch (imageOrientation)
            {
                // After the rotation the vectors are sign-adjusted to the usual directions for the
                // plane, with the plane judged from the vectors before rotation.
                case AXIAL:
                    if (newIop[0].dot(LEFT_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(POSTERIOR_VECTOR) < 0.0f)
                        newIop[1].scale(-1.0f);

                    break;
                case CORONAL:
                    if (newIop[0].dot(LEFT_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(SUPERIOR_VECTOR) > 0.0f)
                        newIop[1].scale(-1.0f);
                    break;
                case SAGITTAL:
                    if (newIop[0].dot(POSTERIOR_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(SUPERIOR_VECTOR) > 0.0f)
                        newIop[1].scale(-1.0f);
                    break;
                default:
            }

            // move the position to the slice centre, then back to the new first voxel
            Point3f iPP = image.getImagePositionPatient();
            if (iPP != null)
            {
                // Rotation is about the slice centre: step to it with the old axes and sizes, then
                // back with the new ones. Example: 256 x 192 at 1 mm reaches the centre at +127.5
                // along x and +95.5 along y, and returns by 95.5 along the new x and 127.5 along
                // the new y.
                Point3f pos = new Point3f(iPP);
                Vector3f xMove = new Vector3f(iop[0]);
                xMove.scale(sx * (nCols - 1) / 2.0f);
                pos.add(xMove);

                Vector3f yMove = new Vector3f(iop[1]);
                yMove.scale(sy * (nRows - 1) / 2.0f);
                pos.add(yMove);

                xMove = new Vector3f(newIop[0]);
                xMove.scale(localSx * (localDims[imageNDim - 1] - 1) / 2.0f);
                pos.sub(xMove);
                yMove = new Vector3f(newIop[1]);
                yMove.scale(localSy * (localDims[imageNDim - 2] - 1) / 2.0f);
                pos.sub(yMove);
                rotatedImage.setImageOrientationPositionPatient(newIop, pos, false);
                rotatedImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());
                rotatedImage.getImageOrientationPatient();
            }
        } // got orientation vectors

        Twiddler twiddler = null;
        if (verbose)
        {
            System.out.print("Rotating: ");
            twiddler = new Twiddler();
        }

        if (status != null)
            status.setAction("Rotating image",
                    0,
                    nSlices - 1);

        try
        {
            Object slice = null;

            // loop around the slices, rotating each one
            for (int i = 0; i < nSlices; i++)
            {
                slice = image.getSlice(slice, i);
                // The pixel rotation is given the column and row counts of the source, not of the
                // rotated image.
                pdt.rotate(slice, orientation, nCols, nRows);
                rotatedImage.putSlice(slice, i);

                if (status != null)
                    status.checkCancelled(Integer.valueOf(i));
                if (twiddler != null)
                    twiddler.twiddle();
            } // iterate over slices
        }
        finally
        {
            if (twiddler != null)
            {
                twiddler.done();
            }
        }

        return rotatedImage;
    }


    /**
     * Flips the slices of an image, and/or reverses the slice order.
     *
     * @param image       the input image to flip.
     * @param flipColumns if true, flip columns (horizontally).
     * @param flipRows    if true, flip rows (vertically).
     * @param flipSlices  if true, flip slices (reverse the slices).
     * @param status      the progress monitor worker.
     * @param verbose     if true, print progress information to standard output.
     * @return the flipped image.
     * @throws InvalidImageException if the image is not at least 2-dimensional
     * @throws IOException           if an error occurred reading from the original image.
     */
    public static WritableImage flip(ReadableImage image,
                                     boolean flipColumns,
                                     boolean flipRows,
                                     boolean flipSlices,
                                     MonitorWorker status,
                                     boolean verbose)
            throws InvalidImageException,
            IOException
    {
        // make sure the dimensions are appropriate
        int imageNDim = image.getNDim();

        int[] originalDims = image.getDims();
        if (imageNDim < 2)
            throw new InvalidImageException("can't flip a " + imageNDim + "-dimensional image");

        int nCols = image.getNCols();
        int nRows = image.getNRows();
        int nSlices = image.getTotalNSlices();

        // create a local image which is the same class as the original, if possible
        Class<? extends WritableImage> wi = getPreferredImageClass();
        // Keeping the source class lets getWritableImage take its getCopy path, so the copy
        // already holds every slice and the slice reversal below works even when no in-plane flip
        // is asked for.
        if (image instanceof WritableImage)
            wi = ((WritableImage) image).getClass();

        WritableImage flippedImage = getWritableImage(image, wi);

        flippedImage.appendToTitle("(flipped)");

        PixelDataType pdt = image.getPresentationPixelDataType();

        Twiddler twiddler = null;
        if (verbose)
        {
            System.out.print("Flipping: ");
            twiddler = new Twiddler();
        }

        if (status != null)
            status.setAction("Flipping image",
                    0,
                    nSlices - 1);

        try
        {
            Object pixels = null; // the original image slice

            if (flipColumns || flipRows)
                for (int sliceNo = 0; sliceNo < nSlices; sliceNo++)
                {
                    pixels = image.getSlice(pixels, sliceNo);

                    if (flipColumns) // flip horizontally?
                        pdt.flipY(pixels, nCols);

                    if (flipRows) // flip vertically?
                        pdt.flipX(pixels, nCols, nRows);

                    flippedImage.putSlice(pixels, sliceNo);
                    if (status != null)
                        status.checkCancelled(Integer.valueOf(sliceNo));
                    if (twiddler != null)
                        twiddler.twiddle();
                }

            if (flipSlices) // flip the slices?
            {
                Object pixels2 = null;  // a second image slice

                // Reversal runs over all slices, not per volume. Pairs are swapped from the ends
                // inward: with 5 slices, 0 and 4, then 1 and 3, are exchanged and slice 2 stays
                // put.
                for (int i = 0; i < nSlices / 2; i++)
                {
                    // Both slices are read before either is written, so neither is overwritten
                    // before it is moved.
                    pixels = flippedImage.getSlice(pixels, i);
                    pixels2 = flippedImage.getSlice(pixels2, nSlices - 1 - i);
                    flippedImage.putSlice(pixels, nSlices - 1 - i);
                    flippedImage.putSlice(pixels2, i);

                    if (status != null)
                        status.checkCancelled(Integer.valueOf(i));
                    if (twiddler != null)
                        twiddler.twiddle();
                }
            }

        }
        finally
        {
            if (twiddler != null)
            {
                twiddler.done();
            }
        }

        return flippedImage;
    }


    /**
     * Reorients an image into a particular plane (axial <-> coronal <-> sagittal).
     * Sets the pixel sizes and the orientation and position of the new image.
     *
     * @param image           the input image.
     * @param newOrientation  the orientation plane to reformat into. Must be one of AXIAL, CORONAL or SAGITTAL.
     * @param origOrientation the orientation of the original image. If null, the image's most like plane is used.
     * @param reversed        true if the slices of the original image should be taken in reverse order.
     *                        If null, this is determined from the image orientation.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @return the reformatted image.
     * @throws InvalidImageException if the image or planes were ill defined, for example, the image is not at least 3-dimensional.
     */
    @SneakyThrows
    public static WritableImage reorient(ReadableImage image,
                                         MostLikePlane newOrientation,
                                         MostLikePlane origOrientation,
                                         Boolean reversed,
                                         MonitorWorker status,
                                         boolean verbose) throws InvalidImageException
    {
        // make sure the target orientation is valid
        if (newOrientation != MostLikePlane.AXIAL &&
                newOrientation != MostLikePlane.CORONAL &&
                newOrientation != MostLikePlane.SAGITTAL)
            throw new InvalidImageException("can't reorient to " + newOrientation + " plane");

        // get the current orientation of the image
        if (origOrientation == null)
        {
            // Both the supplied and the detected plane must be axial, coronal or sagittal.
            origOrientation = image.getMostLikePlane();
            if (origOrientation == MostLikePlane.UNKNOWN)
            {
                throw new InvalidImageException("can't determine orientation of the image");
            }
        }

        // find out the row, column and slice normal vectors
        Vector3f[] iop = image.getImageOrientationPatient();

        if (iop == null)
        {
            // Without stored orientation, default vectors are assumed from the plane alone; only
            // the three standard planes have defaults.
            iop = new Vector3f[3];
            switch (origOrientation)
            {
                case AXIAL:
                    iop[0] = new Vector3f(+1.0f, 0.0f, 0.0f);
                    iop[1] = new Vector3f(+0.0f, 1.0f, 0.0f);
                    iop[2] = new Vector3f(+0.0f, 0.0f, +1.0f);
                    break;
                case CORONAL:
                    iop[0] = new Vector3f(+1.0f, 0.0f, 0.0f);
                    iop[1] = new Vector3f(+0.0f, 0.0f, -1.0f);
                    iop[2] = new Vector3f(+0.0f, 1.0f, 0.0f);
                    break;
                case SAGITTAL:
                    iop[0] = new Vector3f(+0.0f, 1.0f, 0.0f);
                    iop[1] = new Vector3f(+0.0f, 0.0f, -1.0f);
                    iop[2] = new Vector3f(+1.0f, 0.0f, 0.0f);
                    break;
                default:
                    throw new InvalidImageException("can't set orientation for image with " + origOrientation + " orientation");
            }
        }

        // Slice order defaults to what the orientation implies. A request for the image's own
        // plane then returns a plain copy before the dimensionality check below, so even a 2-D
        // image is accepted in that case.
        if (reversed == null)
            reversed = getSlicesAreReversed(image);

        // if the current orientation is the same as the new one, copy the image and return
        if (newOrientation == origOrientation)
            return getWritableImage(image);

        int imageNDim = image.getNDim();

        int[] originalDims = image.getDims();
        if (imageNDim < 3)
            throw new InvalidImageException("can't reorient a " + imageNDim + "-dimensional image");

        // reformatted image dimensions
        int[] localDims = new int[imageNDim];

        // copy origin image's dimensions to local image dimensions
        for (int d = 0; d < imageNDim; d++)
            localDims[d] = originalDims[d];

        // get preliminary vital data about dimensions and pixel sizes
        int nCols = image.getNCols();
        int nRows = image.getNRows();
        int nSlices = image.getNSlices();
        // nTimes counts volumes: 200 total slices of 40 each give 5.
        int nTimes = image.getTotalNSlices() / nSlices;
        float sx = 1.0f; // default pixel sizes, if not found
        float sy = 1.0f;
        float sz = 1.0f;
        try
        {
            sx = image.getPixelXSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Reorient: WARNING: cannot determine pixel width; assuming 1.0 mm");
        }
        try
        {
            sy = image.getPixelYSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Reorient: WARNING: cannot determine pixel height; assuming 1.0 mm");
        }
        try
        {
            sz = image.getPixelZSize();
        }
        catch (ParameterNotSetException nse)
        {
            if (verbose)
                System.out.println("Reorient: WARNING: cannot determine pixel depth; assuming 1.0 mm");
        }
        float newSx = sx;
        float newSy = sy;
        float newSz = sz;

        // get the dimensions of the local image
        switch (origOrientation)
        {
            // Sizes and spacings are permuted per pair of planes, counting from the last
            // dimension. Example, axial to coronal: 256 columns x 256 rows x 40 slices of 3 mm
            // become 256 columns x 40 rows x 256 slices, and the row spacing becomes 3 mm.
            case AXIAL:
                if (newOrientation == MostLikePlane.CORONAL)
                {
                    localDims[imageNDim - 3] = originalDims[imageNDim - 2];
                    newSz = sy;
                    localDims[imageNDim - 2] = originalDims[imageNDim - 3];
                    newSy = sz;
                }
                else if (newOrientation == MostLikePlane.SAGITTAL)
                {
                    localDims[imageNDim - 3] = originalDims[imageNDim - 1];
                    newSz = sx;
                    localDims[imageNDim - 1] = originalDims[imageNDim - 2];
                    newSx = sy;
                    localDims[imageNDim - 2] = originalDims[imageNDim - 3];
                    newSy = sz;
                }
                break;

            case CORONAL:
                if (newOrientation == MostLikePlane.AXIAL)
                {
                    localDims[imageNDim - 3] = originalDims[imageNDim - 2];
                    newSz = sy;
                    localDims[imageNDim - 2] = originalDims[imageNDim - 3];
                    newSy = sz;
                }
                else if (newOrientation == MostLikePlane.SAGITTAL)
                {
                    localDims[imageNDim - 3] = originalDims[imageNDim - 1];
                    newSz = sx;
                    localDims[imageNDim - 1] = originalDims[imageNDim - 3];
                    newSx = sz;
                }
                break;

            case SAGITTAL:
                if (newOrientation == MostLikePlane.AXIAL)
                {
                    localDims[imageNDim - 2] = originalDims[imageNDim - 1];
                    newSy = sx;
                    localDims[imageNDim - 3] = originalDims[imageNDim - 2];
                    newSz = sy;
                    localDims[imageNDim - 1] = originalDims[imageNDim - 3];
                    newSx = sz;
                }
                else if (newOrientation == MostLikePlane.CORONAL)
                {
                    localDims[imageNDim - 3] = originalDims[imageNDim - 1];
                    newSz = sx;
                    localDims[imageNDim - 1] = originalDims[imageNDim - 3];
                    newSx = sz;
                }
                break;

            default:
                throw new InvalidImageException("can't reorient images with orientation " + origOrientation);
        }
        try
        {
            WritableImage reformattedImage = getWritableImage(image, imageNDim, localDims);

            reformattedImage.appendToTitle("(reoriented)");

            // copy over any InfoLists that we know about from the original image
            if (image instanceof InfoStorer && reformattedImage instanceof InfoStorer)
            {
                InfoList header = ((InfoStorer) image).getInfoList();
                ((InfoStorer) reformattedImage).setInfoList(header);

                for (int j = 0; j < localDims[imageNDim - 3]; j++)
                    ((InfoStorer) reformattedImage).setSliceInfoList(new InfoList(), j);
            }
            // The old slice thickness does not describe the new slice direction, so it is cleared.
            reformattedImage.setSliceThickness((Float) null);
            reformattedImage.setPixelSpacing(new Float[]{newSx, newSy, newSz});

            // rotate the iop array according to the new planes
            Vector3f[] newIop = new Vector3f[3];
            // Vectors are given their new roles here and sign-adjusted below; the pixel mapping
            // further down reads these adjusted vectors.
            switch (origOrientation)
            {
                case AXIAL:
                    if (newOrientation == MostLikePlane.SAGITTAL)
                    {
                        newIop[2] = new Vector3f(iop[0]);
                        newIop[0] = new Vector3f(iop[1]);
                        newIop[1] = new Vector3f(iop[2]);
                        newIop[1].scale(-1.0f);
                    }
                    else if (newOrientation == MostLikePlane.CORONAL)
                    {
                        newIop[0] = new Vector3f(iop[0]);
                        newIop[2] = new Vector3f(iop[1]);
                        newIop[1] = new Vector3f(iop[2]);
                        newIop[1].scale(-1.0f);
                    }
                    break;
                case CORONAL:
                    if (newOrientation == MostLikePlane.AXIAL)
                    {
                        newIop[0] = new Vector3f(iop[0]);
                        newIop[2] = new Vector3f(iop[1]);
                        newIop[1] = new Vector3f(iop[2]);
                    }
                    else if (newOrientation == MostLikePlane.SAGITTAL)
                    {
                        newIop[2] = new Vector3f(iop[0]);
                        newIop[1] = new Vector3f(iop[1]);
                        newIop[0] = new Vector3f(iop[2]);
                    }
                    break;
                case SAGITTAL:
                    if (newOrientation == MostLikePlane.AXIAL)
                    {
                        newIop[1] = new Vector3f(iop[0]);
                        newIop[2] = new Vector3f(iop[1]);
                        newIop[0] = new Vector3f(iop[2]);
                    }
                    else if (newOrientation == MostLikePlane.CORONAL)
                    {
                        newIop[2] = new Vector3f(iop[0]);
                        newIop[1] = new Vector3f(iop[1]);
                        newIop[0] = new Vector3f(iop[2]);
                    }
                    break;
                default:
                    throw new InvalidImageException("can't reorient " + origOrientation + " orientation images");
            }

            // make newIop conform to the standard orientation for the new plane
            switch (newOrientation)
            {
                case AXIAL:
                    if (newIop[0].dot(LEFT_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(POSTERIOR_VECTOR) < 0.0f)
                        newIop[1].scale(-1.0f);

                    if (newIop[2].dot(SUPERIOR_VECTOR) < 0.0f)
                        newIop[2].scale(-1.0f);
                    break;
                case CORONAL:
                    if (newIop[0].dot(LEFT_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(SUPERIOR_VECTOR) > 0.0f)
                        newIop[1].scale(-1.0f);

                    if (newIop[2].dot(POSTERIOR_VECTOR) < 0.0f)
                        newIop[2].scale(-1.0f);
                    break;
                case SAGITTAL:
                    if (newIop[0].dot(POSTERIOR_VECTOR) < 0.0f)
                        newIop[0].scale(-1.0f);

                    if (newIop[1].dot(SUPERIOR_VECTOR) > 0.0f)
                        newIop[1].scale(-1.0f);

                    if (newIop[2].dot(LEFT_VECTOR) < 0.0f)
                        newIop[2].scale(-1.0f);
                    break;
                default:
            }

            // move the position to the volume centre, then back to the new first voxel
            Point3f iPP = image.getImagePositionPatient();
            if (iPP == null)
                // assume that the volume centre is at the origin
            {
                // Without a stored position the volume centre is placed at the origin: 256 columns
                // of 1 mm put the first voxel at x = -127.5.
                iPP = new Point3f(-sx * (nCols - 1) / 2.0f,
                        -sy * (nRows - 1) / 2.0f,
                        -sz * (nSlices - 1) / 2.0f);
            }
            // The volume centre is the same before and after. Stepping out to it along the old
            // axes and back along the new ones gives the new first voxel.
            Point3f pos = new Point3f(iPP);
            Vector3f xMove = new Vector3f(iop[0]);
            xMove.scale(sx * (nCols - 1) / 2.0f);
            pos.add(xMove);
            Vector3f yMove = new Vector3f(iop[1]);
            yMove.scale(sy * (nRows - 1) / 2.0f);
            pos.add(yMove);
            Vector3f zMove = new Vector3f(iop[2]);
            zMove.scale(sz * (nSlices - 1) / 2.0f);
            pos.add(zMove);

            xMove = new Vector3f(newIop[0]);
            xMove.scale(newSx * (localDims[imageNDim - 1] - 1) / 2.0f);
            pos.sub(xMove);
            yMove = new Vector3f(newIop[1]);
            yMove.scale(newSy * (localDims[imageNDim - 2] - 1) / 2.0f);
            pos.sub(yMove);
            zMove = new Vector3f(newIop[2]);
            zMove.scale(newSz * (localDims[imageNDim - 3] - 1) / 2.0f);
            pos.sub(zMove);

            reformattedImage.setImageOrientationPositionPatient(newIop, pos, false);
            reformattedImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());
            // Reads back what the image stored and uses identity axes if it stored none, so the
            // vectors below are never null.
            newIop = reformattedImage.getImageOrientationPatient();
            if (newIop == null)
                newIop = new Vector3f[]{
                        new Vector3f(+1.0f, 0.0f, 0.0f),
                        new Vector3f(+0.0f, 1.0f, 0.0f),
                        new Vector3f(+0.0f, 0.0f, 1.0f)};

            Twiddler twiddler = null;
            if (verbose)
            {
                System.out.print("Reorienting: ");
                twiddler = new Twiddler();
            }

            if (status != null)
                status.setAction("Reorienting image",
                        0,
                        nSlices * nTimes - 1);

            Object origSlice = null;
            int[] idx = new int[imageNDim];
            int[] idy = new int[imageNDim];

            int i, j;

            // set the indices to (0, 0, 0) or (time, 0, 0)
            for (i = 0; i < imageNDim; i++)
            {
                // Every block read starts at 0. The last three dimensions span their full new size
                // and earlier ones are fixed. The loop below narrows one or two of the last three
                // per slice and per row, so the one still spanning receives each source row as a
                // line.
                idx[i] = 0;
                if (i > imageNDim - 4) // span the last 3 dimensions
                    idy[i] = localDims[i] - 1;
                else
                    idy[i] = idx[i];
            }

            PixelDataType pdt = image.getPresentationPixelDataType();

            // the new orientation vectors
            Vector3f upVector = new Vector3f(newIop[0]); // the row orientation vector
            Vector3f rightVector = new Vector3f(newIop[1]); // the column orientation vector
            Vector3f outVector = new Vector3f(newIop[2]); // the slice normal

            try
            {
                // buffer for one row of the original slice
                Object reformattedBuff = pdt.getPixels(null, nCols);

                // should each row be flipped before it is stored?
                boolean verticalFlip = false;
                // Decided once for the whole image: whether every row must be reversed so that its
                // direction matches the sign of the new axis.
                switch (origOrientation)
                {
                    case AXIAL:
                        if (newOrientation == MostLikePlane.CORONAL)
                        {
                            if (upVector.dot(LEFT_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        else if (newOrientation == MostLikePlane.SAGITTAL)
                        {
                            if (newIop[2].dot(LEFT_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        break;
                    case CORONAL:
                        if (newOrientation == MostLikePlane.AXIAL)
                        {
                            if (upVector.dot(LEFT_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        else if (newOrientation == MostLikePlane.SAGITTAL)
                        {
                            if (newIop[2].dot(LEFT_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        break;
                    case SAGITTAL:
                        if (newOrientation == MostLikePlane.AXIAL)
                        {
                            if (rightVector.dot(POSTERIOR_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        else if (newOrientation == MostLikePlane.CORONAL)
                        {
                            if (newIop[2].dot(POSTERIOR_VECTOR) < 0.0f)
                                verticalFlip = true;
                        }
                        break;
                    default:
                }

                // loop around the slices, mapping pixels over correctly
                for (j = 0; j < nTimes; j++)
                {
                    for (i = 0; i < nSlices; i++)
                    {
                        // With reversed slices, volume j is read from its last slice backwards.
                        if (reversed)
                            origSlice = image.getSlice(origSlice,
                                    (j * nSlices) + (nSlices - i - 1));
                        else
                            origSlice = image.getSlice(origSlice,
                                    (j * nSlices) + i);

                        // set the index in the new image that corresponds to this slice
                        switch (origOrientation)
                        {
                            case AXIAL:
                                if (rightVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                    idy[imageNDim - 2] = idx[imageNDim - 2] = i;
                                else
                                    idy[imageNDim - 2] = idx[imageNDim - 2] = nSlices - i - 1;
                                break;
                            case CORONAL:
                                if (newOrientation == MostLikePlane.AXIAL)
                                {
                                    if (rightVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        idy[imageNDim - 2] = idx[imageNDim - 2] = i;
                                    else
                                        idy[imageNDim - 2] = idx[imageNDim - 2] = nSlices - i - 1;
                                }
                                else if (newOrientation == MostLikePlane.SAGITTAL)
                                {
                                    if (upVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                        idy[imageNDim - 1] = idx[imageNDim - 1] = i;
                                    else
                                        idy[imageNDim - 1] = idx[imageNDim - 1] = nSlices - i - 1;
                                }
                                break;
                            case SAGITTAL:
                                if (upVector.dot(LEFT_VECTOR) > 0.0f)
                                    idy[imageNDim - 1] = idx[imageNDim - 1] = i;
                                else
                                    idy[imageNDim - 1] = idx[imageNDim - 1] = nSlices - i - 1;
                                break;
                            default:
                                assert (false) : "invalid new orientation: " + newOrientation;
                        }

                        // copy the pixels row by row
                        for (int row = 0; row < nRows; row++)
                        {
                            // The row starts at row x nCols within the slice.
                            pdt.copyPixels(origSlice, row * nCols, reformattedBuff);

                            // set the index in the new image that corresponds to this row
                            if (origOrientation == MostLikePlane.AXIAL)
                            {
                                if (newOrientation == MostLikePlane.CORONAL)
                                {
                                    if (outVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                    {
                                        idy[imageNDim - 3] = idx[imageNDim - 3] = row;
                                    }
                                    else
                                    {
                                        idy[imageNDim - 3] = idx[imageNDim - 3] = nRows - row - 1;
                                    }
                                }
                                else if (newOrientation == MostLikePlane.SAGITTAL)
                                {
                                    if (upVector.dot(POSTERIOR_VECTOR) > 0.0f)
                                    {
                                        idy[imageNDim - 1] = idx[imageNDim - 1] = row;
                                    }
                                    else
                                    {
                                        idy[imageNDim - 1] =
                                                idx[imageNDim - 1] = nRows - row - 1;
                                    }
                                }
                            }
                            else
                            {
                                if (origOrientation != MostLikePlane.CORONAL &&
                                        origOrientation != MostLikePlane.SAGITTAL)
                                    throw new InvalidImageException("can't reorient " + origOrientation + " images");

                                if (newOrientation == MostLikePlane.AXIAL)
                                {
                                    if (outVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                    {
                                        idy[imageNDim - 3] =
                                                idx[imageNDim - 3] = nRows - row - 1;
                                    }
                                    else
                                    {
                                        idy[imageNDim - 3] = idx[imageNDim - 3] = row;
                                    }
                                }
                                else if (newOrientation == MostLikePlane.CORONAL ||
                                        newOrientation == MostLikePlane.SAGITTAL)
                                {
                                    if (rightVector.dot(SUPERIOR_VECTOR) > 0.0f)
                                    {
                                        idy[imageNDim - 2] =
                                                idx[imageNDim - 2] = nRows - row - 1;
                                    }
                                    else
                                    {
                                        idy[imageNDim - 2] = idx[imageNDim - 2] = row;
                                    }
                                }
                            }

                            // flipY with the column count reverses the one-row buffer.
                            if (verticalFlip)
                                pdt.flipY(reformattedBuff, originalDims[imageNDim - 1]);
                            reformattedImage.putPix(reformattedBuff, idx, idy);
                        }
                        if (status != null)
                            status.checkCancelled(Integer.valueOf(j * nSlices + i));
                        if (twiddler != null)
                            twiddler.twiddle();
                    } // iterate over slices

                    // After each volume the frame index advances and carries into any higher
                    // dimension.
                    if (imageNDim > 3)
                    {
                        // move on to the next time point
                        idx[imageNDim - 4]++;
                        idy[imageNDim - 4] = idx[imageNDim - 4];
                        for (int d = imageNDim - 4; d > 0; d--)
                        {
                            if (idx[d] >= originalDims[d])
                            {
                                idx[d] = 0;
                                idy[d] = 0;
                                idx[d - 1]++;
                                idy[d - 1] = idx[d - 1];
                            }
                        }
                    }
                } // iterate over times
            }
            finally
            {
                if (twiddler != null)
                {
                    twiddler.done();
                }
            }

            return reformattedImage;
        }
        catch (java.io.IOException ioe)
        {
            throw new InternalError(ioe.getMessage());
        }
    }


    /**
     * Reverses the order of the slices in each volume of an image.
     * This is an in-place operation - the supplied image is modified.
     *
     * @param image   the image to reverse the slices of. Must be at least 2-dimensional.
     * @param status  the progress monitor worker.
     * @param verbose if true, print progress information to standard output.
     * @throws InvalidImageException if the image is not at least 2-dimensional.
     */
    public static void reverseSlices(WritableImage image,
                                     MonitorWorker status,
                                     boolean verbose)
            throws InvalidImageException
    {
        int nDim = image.getNDim();
        if (nDim < 2)
            throw new InvalidImageException("can't reverse slices in a " + nDim +
                    "-dimensional image");

        // Reverses within each volume, never across volumes: 40 total slices of 20 each reverse
        // 0..19 and 20..39 separately. The image is changed in place, and every read and write
        // step can be cancelled.
        int nSliceTotal = image.getTotalNSlices();
        int nSlices = image.getNSlices();
        int nSeries = nSliceTotal / nSlices;
        if (status != null)
            status.setAction("Reversing slices",
                    0,
                    nSlices * nSeries * 4);

        // transfer the pixels
        Twiddler twiddler = null;
        if (verbose)
        {
            System.out.print("Reversing slices: ");
            twiddler = new Twiddler();
        }

        int statusNum = 0;
        for (int seriesNo = 0; seriesNo < nSeries; seriesNo++)
        {
            int minIndex = seriesNo * nSlices;
            int maxIndex = (seriesNo + 1) * nSlices - 1;
            // reverse the pixels
            for (int i = 0; i < nSlices / 2; i++)
            {
                // Both slices are read before either is written, so nothing is lost in the swap.
                Object pix = image.getSlice(minIndex + i);

                if (status != null)
                    status.checkCancelled(Integer.valueOf(statusNum));
                if (twiddler != null)
                    twiddler.twiddle();
                statusNum++;

                Object reversePix = image.getSlice(maxIndex - i);

                if (status != null)
                    status.checkCancelled(Integer.valueOf(statusNum));
                if (twiddler != null)
                    twiddler.twiddle();
                statusNum++;

                // now swap over
                image.putSlice(pix, maxIndex - i);

                if (status != null)
                    status.checkCancelled(Integer.valueOf(statusNum));
                if (twiddler != null)
                    twiddler.twiddle();
                statusNum++;

                image.putSlice(reversePix, minIndex + i);

                if (status != null)
                    status.checkCancelled(Integer.valueOf(statusNum));
                if (twiddler != null)
                    twiddler.twiddle();
                statusNum++;
            }
        }
        if (twiddler != null)
            twiddler.done();
    }

    /**
     * Crops an image to the specified (inclusive) pixel indices.
     *
     * @param image       the input image to crop.
     * @param cropIndices the crop indices for each dimension of this image. Each array element has two
     *                    entries (low_index, high_index).
     * @param status      the progress monitor worker.
     * @param verbose     if true, print progress information to standard output.
     * @return the cropped image.
     * @throws InvalidArgumentException if the crop indices are not valid for the image.
     */
    @SneakyThrows
    public static WritableImage crop(ReadableImage image,
                                     int[][] cropIndices,
                                     MonitorWorker status,
                                     boolean verbose)
            throws InvalidArgumentException
    {
        // Requires exactly one pair per dimension with both indices inside the image, or throws
        // IllegalArgumentException before anything else runs.
        checkIndices(image, cropIndices);

        int imageNDim = image.getNDim();
        int[] originalDims = image.getDims();

        if (cropIndices.length < imageNDim)
            throw new InvalidImageException("the number of supplied crop indices (" +
                    cropIndices.length + ") is not enough for cropping a " +
                    imageNDim + "-dimensional image");

        // check the cropIndices
        for (int i = 0; i < image.getNDim(); i++)
        {
            if (cropIndices[i] == null)
                throw new InvalidArgumentException("invalid null crop index for dimension " + i);
            if (cropIndices[i].length != 2)
                throw new InvalidArgumentException("invalid low:high crop indices for dimension " + i);
            if (cropIndices[i][0] < 0)
                throw new InvalidArgumentException("invalid low crop index (" + cropIndices[i][0] +
                        ") for dimension " + i);
            if (cropIndices[i][1] >= originalDims[i])
                throw new InvalidArgumentException("invalid high crop index (" + cropIndices[i][1] +
                        ") for dimension " + i);
            if (cropIndices[i][1] - cropIndices[i][0] < 0)
                throw new InvalidArgumentException("invalid crop indices (" +
                        cropIndices[i][0] + ":" + cropIndices[i][1] +
                        ") for dimension " + i);
        }

        // set the local image dimensions
        int[] localDims = new int[imageNDim];

        // Crop limits are inclusive: 10..137 keeps 128 samples.
        for (int i = 0; i < imageNDim; i++)
            localDims[i] = cropIndices[i][1] - cropIndices[i][0] + 1;

        try
        {
            WritableImage croppedImage = getWritableImage(image, imageNDim, localDims);
            croppedImage.appendToTitle("(cropped)");

            int croppedNDim = croppedImage.getNDim();
            int[] croppedDims = croppedImage.getDims();

            // copy over any header info which was read in from the original image
            if (image instanceof InfoStorer && croppedImage instanceof InfoStorer)
            {
                InfoList header = ((InfoStorer) image).getInfoList();
                ((InfoStorer) croppedImage).setInfoList(header);
                for (int i = 0; i < croppedNDim; i++)
                {
                    // Element j of the cropped image takes the header of element j + low index of
                    // the source.
                    for (int j = 0; j < croppedDims[i]; j++)
                    {
                        try
                        {
                            header = ((InfoStorer) image).getInfoList(i, j + cropIndices[i][0]);
                            ((InfoStorer) croppedImage).setInfoList(header, i, j);
                        }
                        catch (IndexOutOfBoundsException nse)
                        {
                        }
                    }
                } // iterate over dimensions
            }

            // set the positions of the slices
            if (imageNDim > 1)
            {
                // Pixel sizes are required here; a size that is not set fails the crop.
                float sx, sy, sz = 0.0f;
                try
                {
                    sx = image.getPixelXSize();
                    sy = image.getPixelYSize();
                    if (imageNDim > 2)
                        sz = image.getPixelZSize();
                }
                catch (ParameterNotSetException nse)
                {
                    throw new InvalidImageException(nse.getMessage());
                }
                Point3f iPP = null;
                Vector3f[] iOP = null;

                Vector3f v;
                iOP = image.getImageOrientationPatient(); // get the orientation vectors
                if (iOP != null)
                {
                    v = new Vector3f();
                    // The first voxel moves by the low crop index times the pixel size along each
                    // axis: a low column of 10 with 0.5 mm pixels moves it 5 mm along the row
                    // vector.
                    iOP[0].scale(sx * cropIndices[imageNDim - 1][0]);
                    v.add(iOP[0]);
                    iOP[1].scale(sy * cropIndices[imageNDim - 2][0]);
                    v.add(iOP[1]);
                    if (imageNDim > 2)
                    {
                        iOP[2].scale(sz * cropIndices[imageNDim - 3][0]);
                        v.add(iOP[2]);
                    }
                    // get the original origin ipp coordinates
                    iPP = image.getImagePositionPatient();
                    if (iPP != null)
                    {
                        // move the origin to the start of the cropped region
                        iPP.add(v);
                        croppedImage.setImageOrientationPositionPatient(
                                image.getImageOrientationPatient(),
                                iPP, true);
                    }
                }

                // Each kept slice takes the position of its own source slice, shifted in-plane the
                // same way.
                if (imageNDim > 2)
                {
                    // set the per-slice positions
                    for (int i = 0; i < cropIndices[imageNDim - 3][1] -
                            cropIndices[imageNDim - 3][0] + 1; i++)
                    {
                        iOP = image.getImageOrientationPatient(i + cropIndices[imageNDim - 3][0]);
                        if (iOP == null)
                            continue;
                        v = new Vector3f();
                        iOP[0].scale(sx * cropIndices[imageNDim - 1][0]);
                        v.add(iOP[0]);
                        iOP[1].scale(sy * cropIndices[imageNDim - 2][0]);
                        v.add(iOP[1]);
                        iPP = image.getImagePositionPatient(i + cropIndices[imageNDim - 3][0]);
                        if (iPP != null)
                        {
                            // move the origin to the start of the cropped region
                            iPP.add(v);
                            croppedImage.setImagePositionPatient(iPP, i);
                        }
                    }
                }
            } // dealt with positions


            // reverse the crop boundaries in the slice plane where the orientation is reversed
            MostLikePlane orientation = image.getMostLikePlane();
            // This swap writes into the caller's cropIndices array, and it runs after the
            // positions above are set, so only the pixel read below sees the swapped limits.
            // Example: 10..99 over 256 columns becomes 156..245.
            Vector3f[] iop = image.getImageOrientationPatient();
            if (iop != null)
            {
                iop[0].normalize();
                iop[1].normalize();
                Vector3f left = new Vector3f(1.0f, 0.0f, 0.0f);
                Vector3f backward = new Vector3f(0.0f, 1.0f, 0.0f);
                Vector3f foot = new Vector3f(0.0f, 0.0f, 1.0f);
                switch (orientation)
                {
                    case AXIAL:
                        if (iop[0].dot(left) < 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 1][1];
                            cropIndices[imageNDim - 1][1] = image.getNCols() - 1 - cropIndices[imageNDim - 1][0];
                            cropIndices[imageNDim - 1][0] = image.getNCols() - 1 - temp;
                        }
                        if (iop[1].dot(backward) < 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 2][1];
                            cropIndices[imageNDim - 2][1] = image.getNRows() - 1 - cropIndices[imageNDim - 2][0];
                            cropIndices[imageNDim - 2][0] = image.getNRows() - 1 - temp;
                        }
                        break;
                    case CORONAL:
                        if (iop[0].dot(left) < 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 1][1];
                            cropIndices[imageNDim - 1][1] = image.getNCols() - 1 - cropIndices[imageNDim - 1][0];
                            cropIndices[imageNDim - 1][0] = image.getNCols() - 1 - temp;
                        }
                        if (iop[1].dot(foot) > 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 2][1];
                            cropIndices[imageNDim - 2][1] = image.getNRows() - 1 - cropIndices[imageNDim - 2][0];
                            cropIndices[imageNDim - 2][0] = image.getNRows() - 1 - temp;
                        }
                        break;
                    case SAGITTAL:
                        if (iop[0].dot(backward) < 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 1][1];
                            cropIndices[imageNDim - 1][1] = image.getNCols() - 1 - cropIndices[imageNDim - 1][0];
                            cropIndices[imageNDim - 1][0] = image.getNCols() - 1 - temp;
                        }
                        if (iop[1].dot(foot) > 0.0f)
                        {
                            int temp = cropIndices[imageNDim - 2][1];
                            cropIndices[imageNDim - 2][1] = image.getNRows() - 1 - cropIndices[imageNDim - 2][0];
                            cropIndices[imageNDim - 2][0] = image.getNRows() - 1 - temp;
                        }
                        break;
                    default:
                }
            }


            int[] loopIndexes = new int[imageNDim];
            int[] limitIndexes = new int[imageNDim];
            int[] newIndex = new int[croppedNDim];
            int[] newLimit = new int[croppedNDim];

            // set where to read and write the images
            for (int i = 1; i < imageNDim; i++)
            {
                // Dimension 0 is stepped one index at a time in the loop below; every other
                // dimension is read as a whole range.
                loopIndexes[i] = cropIndices[i][0];
                limitIndexes[i] = cropIndices[i][1];
            }

            for (int i = 1; i < croppedNDim; i++)
            {
                newIndex[i] = 0;
                newLimit[i] = croppedDims[i] - 1;
            }

            // copy the pixels

            Twiddler twiddler = null;
            if (verbose)
            {
                System.out.print("Cropping: ");
                twiddler = new Twiddler();
            }

            if (status != null)
                status.setAction("Cropping image",
                        0,
                        cropIndices[0][1] - cropIndices[0][0] + 1);

            int statusNum = 0;
            int dim = 0; // the dimension to step through

            Object data = null;

            PixelDataType pdt = image.getPresentationPixelDataType();

            int croppedMin = Integer.MAX_VALUE;
            int croppedMax = Integer.MIN_VALUE;
            float[] fa = null;

            try
            {
                for (int i = cropIndices[dim][0]; i <= cropIndices[dim][1]; i++)
                {
                    loopIndexes[dim] = i;
                    limitIndexes[dim] = i;

                    // If the cropped image has fewer dimensions, dimension 0 was dropped and each
                    // read fills the whole cropped range. Otherwise statusNum is the destination
                    // index along dimension 0.
                    if (croppedNDim < imageNDim)
                    {
                        newIndex[0] = 0;
                        newLimit[0] = croppedDims[0] - 1;
                    }
                    else
                    {
                        newIndex[0] = statusNum;
                        newLimit[0] = statusNum;
                    }

                    if (twiddler != null)
                        twiddler.twiddle();
                    data = image.getPix(loopIndexes, limitIndexes);

                    // Min and max are gathered over the copied data and rounded outward to
                    // integers; a failure to set them is ignored.
                    double[] minMax = Histogram.getMinMax(data, pdt, ComplexMode.MAGNITUDE);

                    if (minMax[0] < croppedMin)
                        croppedMin = (int) Math.floor(minMax[0]);
                    if (minMax[1] > croppedMax)
                        croppedMax = (int) Math.ceil(minMax[1]);

                    croppedImage.putPix(data, newIndex, newLimit);

                    if (status != null)
                        status.checkCancelled(Integer.valueOf(i - cropIndices[dim][0]));

                    statusNum++;
                }
            }
            finally
            {
                if (twiddler != null)
                {
                    twiddler.done();
                }
            }

            // copy the minmax
            try
            {
                if (croppedImage != null)
                    croppedImage.setMinMax(croppedMin, croppedMax);
            }
            catch (InvalidImageException iie)
            {
                // do nothing
            }

            return croppedImage;
        }
        catch (java.io.IOException ioe)
        {
            throw new InternalError(ioe.getMessage());
        }
    }


    /**
     * Automatically crops an image down to the region of voxels above an automatically chosen threshold
     * (or non-zero voxels if no threshold can be found).
     *
     * @param image the input image to crop.
     * @return the autocropped image.
     */
    public static WritableImage autoCrop(ReadableImage image)
            throws InvalidImageException
    {
        try
        {
            return autoCrop(image, (Double) null, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops an image down to the region of voxels above a specified threshold.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCrop(ReadableImage image,
                                         Double intensityThresh)
            throws InvalidImageException
    {
        try
        {
            return autoCrop(image, intensityThresh, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops an image down to the region of voxels above an automatically chosen threshold
     * (or non-zero voxels if no threshold can be found).
     *
     * @param image   the input image to crop.
     * @param status  the progress monitor worker.
     * @param verbose if true, print progress information to standard output.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCrop(ReadableImage image,
                                         MonitorWorker status,
                                         boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, (Double) null, status, verbose);
    }


    /**
     * Automatically crops an image down to the region of voxels above a specified threshold.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCrop(ReadableImage image,
                                         Double intensityThresh,
                                         MonitorWorker status,
                                         boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, intensityThresh, status, verbose, false);
    }

    /**
     * Automatically crops an image down to the region of voxels above a specified threshold.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @param slicesOnly      if true, don't crop in the slice plane.
     * @return the autocropped image.
     */
    private static WritableImage autoCrop(ReadableImage image,
                                          Double intensityThresh,
                                          MonitorWorker status,
                                          boolean verbose,
                                          boolean slicesOnly)
            throws InvalidImageException
    {
        int[][] cropDims =
                getCropDims(image, intensityThresh, status, verbose, slicesOnly);

        // now crop the image
        try
        {
            return crop(image, cropDims, status, verbose);
        }
        catch (InvalidArgumentException iae)
        {
            throw new InternalError(iae.getMessage(), iae);
        }
    }


    /**
     * Gets the cropping dimensions for an image.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop. If null, an Otsu threshold is used
     *                        for non-negative images, otherwise non-zero voxels are kept.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @param slicesOnly      if true, don't crop in the slice plane.
     * @return the (low, high) crop indices for each dimension.
     * @throws InvalidImageException if the image could not be read.
     */
    private static int[][] getCropDims(ReadableImage image,
                                       Double intensityThresh,
                                       MonitorWorker status,
                                       boolean verbose,
                                       boolean slicesOnly)
            throws InvalidImageException
    {
        // Finds, per dimension, the first and last positions holding a voxel that passes the
        // threshold. Dimensions above the slice plane are scanned one position at a time from each
        // end; the slice plane takes the union over all slices.
        PixelDataType pdt = image.getPresentationPixelDataType();

        if (intensityThresh == null)
        {
            // try to get an intensity threshold
            Histogram histogram = new Histogram(image.getPix(), pdt, ComplexMode.MAGNITUDE);
            // Otsu's threshold is used only when no voxel is negative. Otherwise intensityThresh
            // stays null and any non-zero voxel counts.
            if (histogram.getHistoMin() >= 0.0D)
            {
                intensityThresh = histogram.otsuThreshold();
            }
        }

        int nDim = image.getNDim();
        int[] dims = image.getDims();

        // initialise the crop dimensions
        int[][] cropDims = new int[nDim][2];
        int[] currentPixel = new int[nDim];
        int[] maxPixel = new int[nDim];

        for (int i = 0; i < nDim; i++)
        {
            cropDims[i][0] = 0; // initialise crop dims to have no effect
            cropDims[i][1] = dims[i] - 1;
            currentPixel[i] = 0;
            maxPixel[i] = dims[i] - 1;
        }

        boolean slicePadding;
        // find the empty leading and trailing positions in each of the dimensions above the slice plane
        for (int i = 0; i < nDim - 2; i++)
        {
            // Each earlier dimension is already narrowed in currentPixel and maxPixel, so later
            // dimensions are scanned only inside that range.
            currentPixel[i] = cropDims[i][0]; // start at the crop point
            maxPixel[i] = currentPixel[i];
            slicePadding = true;

            while (slicePadding && currentPixel[i] < cropDims[i][1])
            {
                if (status != null)
                    status.checkCancelled();

                float[] floats = pdt.getPixelsAsFloat(image.getPix(currentPixel, maxPixel));
                for (float aFloat : floats)
                {
                    // if there's a high enough (threshold) pixel, the slice is not padding
                    if ((intensityThresh != null && aFloat >= intensityThresh)
                            || (intensityThresh == null && aFloat != 0.0))
                    {
                        slicePadding = false;
                        break;
                    }
                }

                if (slicePadding)
                {
                    // move on if it was all padding
                    currentPixel[i]++;
                    maxPixel[i]++;
                }
            }
            // the first non-padding position
            cropDims[i][0] = currentPixel[i];
            // now work back from the end
            currentPixel[i] = maxPixel[i] = cropDims[i][1];
            // Now from the high end: both limits of this dimension are set to the same index and
            // moved down together.
            slicePadding = true;

            while (slicePadding && cropDims[i][1] > cropDims[i][0])
            {
                float[] floats = pdt.getPixelsAsFloat(image.getPix(currentPixel, maxPixel));

                for (float aFloat : floats)
                {
                    // if there's a high enough (threshold) pixel, the slice is not padding
                    if ((intensityThresh != null && aFloat >= intensityThresh)
                            || (intensityThresh == null && aFloat != 0.0))
                    {
                        slicePadding = false;
                        break;
                    }
                }

                if (slicePadding)
                {
                    // move back if it was all padding
                    currentPixel[i]--;
                    maxPixel[i]--;
                }
            }
            // the last non-padding position
            cropDims[i][1] = maxPixel[i];
            currentPixel[i] = cropDims[i][0];
        }

        if (!slicesOnly)
        {
            // do the slice plane crop box (x and y)
            int nCols = image.getNCols();
            int nRows = image.getNRows();
            int slices = image.getTotalNSlices();
            // Limits start reversed, low at the far end and high at 0, so each slice can only
            // widen them and the result covers every slice.
            cropDims[nDim - 2][0] = dims[nDim - 2] - 1; // start with reversed limits
            cropDims[nDim - 2][1] = 0;
            cropDims[nDim - 1][0] = dims[nDim - 1] - 1;
            cropDims[nDim - 1][1] = 0;
            for (int i = 0; i < slices; i++)
            {
                if (status != null)
                    status.checkCancelled();

                float[] slice = pdt.getPixelsAsFloat(image.getSlice(i));
                int pixel = 0;

                // find the first row with a non-padding pixel
                for (int j = 0; j < cropDims[nDim - 2][0]; j++)
                {
                    for (int k = 0; k < nCols; k++)
                    {
                        if ((intensityThresh != null && slice[pixel] >= intensityThresh)
                                || (intensityThresh == null && slice[pixel] != 0.0f))
                        {
                            cropDims[nDim - 2][0] = j;
                            break;
                        }
                        pixel++;
                    }
                }

                // find the last row with a non-padding pixel
                int reversePixel = nCols * nRows - 1;
                // Rows already inside the found range are not scanned again, because the loop
                // stops at the current limit.
                for (int j = dims[nDim - 2] - 1; j > cropDims[nDim - 2][1]; j--)
                {
                    for (int k = 0; k < nCols; k++)
                    {
                        if ((intensityThresh != null && slice[reversePixel] >= intensityThresh)
                                || (intensityThresh == null && slice[reversePixel] != 0.0f))
                        {
                            cropDims[nDim - 2][1] = j;
                            break;
                        }
                        reversePixel--;
                    }
                }

                // find the first column with a non-padding pixel
                for (int j = 0; j < cropDims[nDim - 1][0]; j++)
                {
                    for (int k = 0; k < nRows; k++)
                    {
                        // Columns are scanned down the rows, at pixel index k x nCols + j.
                        pixel = k * nCols + j;
                        if ((intensityThresh != null && slice[pixel] >= intensityThresh)
                                || (intensityThresh == null && slice[pixel] != 0.0f))
                        {
                            cropDims[nDim - 1][0] = j;
                            break;
                        }
                    }
                }

                // find the last column with a non-padding pixel
                for (int j = dims[nDim - 1] - 1; j > cropDims[nDim - 1][1]; j--)
                {
                    for (int k = 0; k < nRows; k++)
                    {
                        pixel = k * nCols + j;
                        if ((intensityThresh != null && slice[pixel] >= intensityThresh)
                                || (intensityThresh == null && slice[pixel] != 0.0f))
                        {
                            cropDims[nDim - 1][1] = j;
                            break;
                        }
                    }
                }
            }
        }
        return cropDims;
    }


    /**
     * Automatically crops unused slices of an image, using an automatically chosen threshold
     * (or non-zero voxels if no threshold can be found). The slice plane is not cropped.
     *
     * @param image the input image to crop.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCropSlices(ReadableImage image)
            throws InvalidImageException
    {
        try
        {
            return autoCropSlices(image, (Double) null, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops slices of an image with no voxels above a specified threshold.
     * The slice plane is not cropped.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCropSlices(ReadableImage image,
                                               Double intensityThresh)
            throws InvalidImageException
    {
        try
        {
            return autoCropSlices(image, intensityThresh, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops unused slices of an image, using an automatically chosen threshold
     * (or non-zero voxels if no threshold can be found). The slice plane is not cropped.
     * The worker and verbose arguments are not used.
     *
     * @param image   the input image to crop.
     * @param status  the progress monitor worker.
     * @param verbose if true, print progress information to standard output.
     * @return the autocropped image.
     */
    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public static WritableImage autoCropSlices(ReadableImage image,
                                               MonitorWorker status,
                                               boolean verbose)
            throws InvalidImageException
    {
        return autoCropSlices(image, (Double) null, (MonitorWorker) null, false);
    }


    /**
     * Automatically crops slices of an image with no voxels above a specified threshold.
     * The slice plane is not cropped.
     *
     * @param image           the input image to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @return the autocropped image.
     */
    @SuppressWarnings("WeakerAccess")
    public static WritableImage autoCropSlices(ReadableImage image,
                                               Double intensityThresh,
                                               MonitorWorker status,
                                               boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(image, intensityThresh, status, verbose, true);
    }


    /**
     * Automatically crops a set of images to a common region.
     * The cropping dimensions are determined individually for each image, then the smallest crop region
     * common to all images is used.
     *
     * @param images the input images to crop.
     * @return an array (matching the input array length) of the autocropped images.
     * These are new images - the originals are not altered (modified) in any way.
     * @throws InvalidImageException If the images are not all of the same dimension.
     */
    public static WritableImage[] autoCrop(ReadableImage[] images)
            throws InvalidImageException
    {
        try
        {
            return autoCrop(images, (Double) null, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops a set of images to a common region of voxels above a specified threshold.
     *
     * @param images          the input images to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @return an array (matching the input array length) of the autocropped images.
     * These are new images - the originals are not altered (modified) in any way.
     * @throws InvalidImageException if the images are not all of the same dimension.
     */
    public static WritableImage[] autoCrop(ReadableImage[] images,
                                           Double intensityThresh)
            throws InvalidImageException
    {
        try
        {
            return autoCrop(images, intensityThresh, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // this should not happen, as no worker has been supplied
            throw new InternalError(e.getMessage(), e);
        }
    }


    /**
     * Automatically crops a set of images to a common region.
     *
     * @param images  the input images to crop.
     * @param status  the progress monitor worker.
     * @param verbose if true, print progress information to standard output.
     * @return an array (matching the input array length) of the autocropped images.
     * These are new images - the originals are not altered (modified) in any way.
     * @throws InvalidImageException if the images are not all of the same dimension.
     */
    public static WritableImage[] autoCrop(ReadableImage[] images,
                                           MonitorWorker status,
                                           boolean verbose)
            throws InvalidImageException
    {
        return autoCrop(images, (Double) null, status, verbose);
    }


    /**
     * Automatically crops a set of images to a common region of voxels above a specified threshold.
     *
     * @param images          the input images to crop.
     * @param intensityThresh the intensity threshold below which to crop.
     * @param status          the progress monitor worker.
     * @param verbose         if true, print progress information to standard output.
     * @return the autocropped images.
     * @throws InvalidImageException if the images are not all of the same dimension.
     */
    @SuppressWarnings("unused")
    public static WritableImage[] autoCrop(ReadableImage[] images,
                                           Double intensityThresh,
                                           MonitorWorker status,
                                           boolean verbose)
            throws InvalidImageException
    {
        // Every image must have the same dimensionality and sizes as the first; an empty array
        // fails at images[0].
        int nDim = images[0].getNDim();
        int[] dims = images[0].getDims();

        // initialise the crop dimensions
        int[][] cropDims = new int[nDim][2];
        for (int i = 0; i < nDim; i++)
        {
            cropDims[i][0] = 0; // initialise crop dims to have no effect
            cropDims[i][1] = dims[i] - 1;
        }

        // check that the images' dimensions are consistent
        for (int i = 0; i < images.length; i++)
        {
            if (images[i].getNDim() != nDim)
                throw new InvalidImageException("image " + (i + 1) + " has different dimensionality (" +
                        images[i].getNDim() + ") compared to the first image (" + nDim + ")");
            int[] imDims = images[i].getDims();
            for (int j = 0; j < nDim; j++)
            {
                if (imDims[j] != dims[j])
                    throw new InvalidImageException("image " + (i + 1) + " has different dimensions (" +
                            imDims[j] + ") compared to the first image (" +
                            dims[j] + ") for dimension " + (j + 1));
            }

            int[][] oneCropDims = null;
            oneCropDims = getCropDims(images[i],
                    intensityThresh,
                    status,
                    verbose,
                    false);

            // modify the cropping dimensions - shorten them if necessary
            for (int j = 0; j < nDim; j++)
            {
                // Each image can only narrow the shared box: limits 10..200 and 20..220 crop all
                // the images to 20..200.
                cropDims[j][0] = Math.max(cropDims[j][0], oneCropDims[j][0]);
                cropDims[j][1] = Math.min(cropDims[j][1], oneCropDims[j][1]);
            }
        }

        // now crop the images
        WritableImage[] croppedImages = new WritableImage[images.length];
        for (int i = 0; i < images.length; i++)
        {
            try
            {
                // Each crop call gets its own copy of cropDims.
                int[][] imageCropDims = new int[nDim][];
                for (int j = 0; j < nDim; j++)
                    imageCropDims[j] = cropDims[j].clone();
                croppedImages[i] = crop(images[i], imageCropDims, status, verbose);
            }
            catch (InvalidArgumentException iae)
            {
                // should never get this exception
                throw new InternalError(iae.getMessage(), iae);
            }
        }

        return croppedImages;
    }


    /**
     * Pad the edges of an image to make it a new required size, keeping the image in the middle of the padded image.
     * Dimensions are never reduced in size.
     *
     * @param image   the input image.
     * @param samples the number of samples required for each dimension.
     * @param status  the progress monitor worker.
     * @param verbose if true, print progress information to standard output.
     */
    @SneakyThrows
    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static WritableImage pad(ReadableImage image,
                                    int[] samples,
                                    MonitorWorker status,
                                    boolean verbose) throws InvalidImageException
    {
        int nDim = image.getNDim();

        // get the number of leading samples that are 1 (in front of the image dimensions)
        int nLeadingSamples = 0;
        // Only extra leading entries equal to 1 are dropped, and only up to the first entry that
        // is not 1: {1, 1, 64, 300, 256} for a 3-D image becomes {64, 300, 256}.
        for (int i = 0; i < samples.length - nDim; i++)
        {
            if (samples[i] == 1)
                nLeadingSamples++;
            else
                break;
        }
        // remove the leading dimensions from samples
        if (nLeadingSamples > 0)
            samples = Arrays.copyOfRange(samples, nLeadingSamples, samples.length);

        int newNDim = Math.max(nDim, samples.length);
        int[] dims = image.getDims();

        // the padded dimensions
        int[] samplesLocal = new int[newNDim];
        int offset = samplesLocal.length - nDim;
        // Entries are aligned at the last dimension. New leading dimensions take the requested
        // size and existing ones never shrink. Example: dims {40, 256, 256} with samples {64, 300,
        // 200} give {64, 300, 256}.
        for (int i = 0; i < samplesLocal.length; i++)
        {
            if (i < offset)
                samplesLocal[i] = samples[i];                  // new dimension
            else if (samples[i] < dims[i - offset])
                samplesLocal[i] = dims[i - offset];            // keep the current dimension (not allowed to shrink)
            else
                samplesLocal[i] = samples[i];                  // padded dimension
        }

        try
        {
            WritableImage localImage = getWritableImage(image, newNDim, samplesLocal);
            PixelDataType pdt = image.getPresentationPixelDataType();
            PixelDataType localPdt = localImage.getPresentationPixelDataType();

            // fill with zeros
            if (nDim > 1)
            {
                // Every slice is written with the same fresh buffer before the source data goes
                // in, so the padding voxels are set explicitly.
                int nSlices = localImage.getTotalNSlices();
                Object zerosSlice = localPdt.getPixels(null, localImage.getNCols() * localImage.getNRows());
                for (int i = 0; i < nSlices; i++)
                    localImage.putSlice(zerosSlice, i);
            }
            else
            {
                // 1D array - create a zero array of the right length
                Object o = localPdt.getPixels(null, samplesLocal[0]);
                localImage.putPix(o, false);
            }

            localImage.appendToTitle("(padded)");

            // copy relevant data
            if (image instanceof InfoStorer && localImage instanceof InfoStorer)
            {
                // transfer the information list
                InfoList header = ((InfoStorer) image).getInfoList();
                ((InfoStorer) localImage).setInfoList(header);

                // transfer header for each dimension at element index - taking account of dimension offset from padding
                for (int d = 0; d < nDim; d++)
                {
                    // Header lists move by half the padding in each dimension, rounded down: 256
                    // rows padded to 300 shift by 22.
                    int locDim = (samplesLocal[d + offset] - dims[d]) / 2;
                    for (int e = 0; e < dims[d]; e++)
                    {
                        try
                        {
                            header = ((InfoStorer) image).getInfoList(d, e);
                            ((InfoStorer) localImage).setInfoList(header, d, e + locDim);
                        }
                        catch (IndexOutOfBoundsException nse)
                        {
                        }
                    }
                }
            }

            if (newNDim > 1)
            {
                float sx, sy, sz = 0.0f;
                try
                {
                    sx = image.getPixelXSize();
                    sy = image.getPixelYSize();
                    if (nDim > 2)
                        sz = image.getPixelZSize();
                }
                catch (ParameterNotSetException nse)
                {
                    throw new InvalidImageException(nse.getMessage());
                }
                Point3f iPP = null;
                Vector3f[] iOP = null;

                Vector3f v;
                iOP = image.getImageOrientationPatient(); // get the orientation vectors
                if (iOP != null)
                {
                    v = new Vector3f();
                    // The first voxel moves back by half the padding along each axis: 44 extra
                    // rows of 1 mm move it 22 mm against the column vector.
                    iOP[0].scale(-sx * ((samplesLocal[newNDim - 1] - dims[nDim - 1]) / 2.0f));
                    v.add(iOP[0]);
                    iOP[1].scale(-sy * ((samplesLocal[newNDim - 2] - dims[nDim - 2]) / 2.0f));
                    v.add(iOP[1]);
                    if (nDim > 2)
                    {
                        iOP[2].scale(-1.0f * sz * ((samplesLocal[newNDim - 3] - dims[nDim - 3]) / 2.0f));
                        v.add(iOP[2]);
                    }
                    // get the original origin ipp coordinates
                    iPP = image.getImagePositionPatient();
                    if (iPP != null)
                    {
                        // move the origin to the start of the padded region
                        iPP.add(v);
                        // set the new origin ipp
                        localImage.setImageOrientationPositionPatient(
                                image.getImageOrientationPatient(),
                                iPP, true);
                    }
                }

                if (nDim > 2)
                {
                    // set the per-slice positions
                    int offset1 = (samplesLocal[newNDim - 3] - dims[nDim - 3]) / 2;
                    for (int i = 0; i < dims[nDim - 3]; i++)
                    {
                        iOP = image.getImageOrientationPatient(i);
                        if (iOP == null)
                            continue;

                        v = new Vector3f();
                        iOP[0].scale(-sx * ((samplesLocal[newNDim - 1] - dims[nDim - 1]) / 2.0f));
                        v.add(iOP[0]);
                        iOP[1].scale(-sy * ((samplesLocal[newNDim - 2] - dims[nDim - 2]) / 2.0f));
                        v.add(iOP[1]);
                        iPP = image.getImagePositionPatient(i);
                        if (iPP != null)
                        {
                            // move the origin to the start of the padded region
                            iPP.add(v);
                            try
                            {
                                localImage.setImagePositionPatient(iPP, i + offset1);
                            }
                            catch (java.io.IOException ioe)
                            {
                                // won't happen
                            }
                        }
                    }
                }
            } // dealt with positions


            int[] loopIndexes = new int[nDim];
            int[] limitIndexes = new int[nDim];
            int[] newIndex = new int[newNDim];
            int[] newLimit = new int[newNDim];

            // put the image in the middle of any new dimensions
            for (int i = 0; i < offset; i++)
            {
                // In new leading dimensions the image goes at the middle index: a new dimension of
                // 5 puts it at index 2.
                newIndex[i] = newLimit[i] = samplesLocal[i] / 2;
            }

            // and in the middle of the padded dimensions
            for (int i = 1; i < nDim; i++)
            {
                loopIndexes[i] = 0;
                limitIndexes[i] = dims[i] - 1;
                // In existing dimensions the image starts at half the padding: 256 rows inside 300
                // run from row 22 to row 277.
                newIndex[i + offset] = (int) ((samplesLocal[i + offset] - dims[i]) / 2.0f);
                newLimit[i + offset] = newIndex[i + offset] + dims[i] - 1;
            }

            // copy the pixels

            Twiddler twiddler = null;
            if (verbose)
            {
                System.out.print("Padding: ");
                twiddler = new Twiddler();
            }

            if (status != null)
                status.setAction("Padding image",
                        0,
                        dims[0]);

            int statusNum = 0;
            int dim = 0; // the dimension to step through

            Object data = null;

            int minIntensity = Integer.MAX_VALUE;
            int maxIntensity = Integer.MIN_VALUE;
            float[] fa = null;

            try
            {
                // statusNum is also the destination index along dimension 0, starting at that
                // dimension's padding offset: 40 slices padded to 64 start at slice 12.
                statusNum = (int) ((samplesLocal[offset] - dims[0]) / 2.0f);

                for (int i = 0; i < dims[0]; i++)
                {
                    loopIndexes[dim] = i;
                    limitIndexes[dim] = i;

                    newIndex[offset] = statusNum;
                    newLimit[offset] = statusNum;


                    if (twiddler != null)
                        twiddler.twiddle();

                    data = image.getPix(loopIndexes, limitIndexes);
                    double[] minMax = Histogram.getMinMax(data, pdt, ComplexMode.MAGNITUDE);

                    if (minMax[0] < minIntensity)
                        minIntensity = (int) Math.floor(minMax[0]);
                    if (minMax[1] > maxIntensity)
                        maxIntensity = (int) Math.ceil(minMax[1]);

                    localImage.putPix(data, newIndex, newLimit);

                    if (status != null)
                        status.checkCancelled(Integer.valueOf(i));

                    statusNum++;
                }
            }
            finally
            {
                if (twiddler != null)
                {
                    twiddler.done();
                }
            }

            try
            {
                localImage.setMinMax(minIntensity, maxIntensity);
            }
            catch (InvalidImageException iie)
            {
                // do nothing
            }

            return localImage;
        }
        catch (java.io.IOException ioe)
        {
            throw new InternalError(ioe.getMessage());
        }
    }


    /**
     * Export this image to a file in a standard picture format.
     * All slices are laid out in a montage, with <code>nFrames</code> slices in each row.
     *
     * @param image         the image to export.
     * @param pictureFormat picture format, supported by standard Java classes.
     * @param fileName      output picture file name.
     * @param cm            the colour mapping to use in the output file.
     *                      If null is specified, <code>ColourMapping.MONOCHROME2</code> is used.
     * @param minGrey       the intensity that maps to the lowest colour.
     * @param maxGrey       the intensity that maps to the highest colour.
     * @param complexMode   the handling method for complex data in the image.
     * @param nFrames       the number of slices in each row of the montage.
     * @throws IOException if there was a problem interpreting the supplied picture format,
     *                     or if the file could not be opened for writing or written to.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    @SuppressWarnings("WeakerAccess")
    public static void export(ReadableImage image,
                              String pictureFormat,
                              String fileName,
                              ColourMapping cm,
                              double minGrey,
                              double maxGrey,
                              ComplexMode complexMode,
                              int nFrames)
            throws IOException, InvalidImageException
    {
        File f = new File(fileName);
        String canonicalPath;
        try
        {
            // The canonical path is resolved only so that a malformed name fails with the picture
            // format in the message before the file is opened; the value is not used afterwards.
            canonicalPath = f.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IOException("invalid " + pictureFormat + " file name: " + e.getMessage());
        }

        // try-with-resources closes the file even if writing fails.
        try (FileImageOutputStream fis = new FileImageOutputStream(f))
        {
            export(image, pictureFormat, fis, cm, minGrey, maxGrey, complexMode, nFrames);
        }
    }


    /**
     * Export this image in a standard picture format, returning the picture as an input stream.
     * All slices are laid out in a montage, with <code>nFrames</code> slices in each row.
     *
     * @param image         the image to export.
     * @param pictureFormat picture format, supported by standard Java classes.
     * @param cm            the colour mapping to use.
     *                      If null is specified, <code>ColourMapping.MONOCHROME2</code> is used.
     * @param minGrey       the intensity that maps to the lowest colour.
     * @param maxGrey       the intensity that maps to the highest colour.
     * @param complexMode   the handling method for complex data in the image.
     * @param nFrames       the number of slices in each row of the montage.
     * @return a ByteArrayInputStream for an image in a standard picture format.
     * @throws IOException if there was a problem writing the picture.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    @SuppressWarnings("WeakerAccess")
    public InputStream export(ReadableImage image,
                              String pictureFormat,
                              ColourMapping cm,
                              double minGrey,
                              double maxGrey,
                              ComplexMode complexMode,
                              int nFrames)
            throws IOException, InvalidImageException
    {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
            MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(baos);
            export(image, pictureFormat, mcios, cm, minGrey, maxGrey, complexMode, nFrames);
            // Closing the cache stream flushes its buffered bytes into baos, so it must come
            // before toByteArray.
            mcios.close();
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }


    /**
     * Export this image in a standard picture format to an image output stream.
     * All slices are laid out in a montage, with <code>nFrames</code> slices in each row.
     *
     * @param image         the image to export.
     * @param pictureFormat picture format, supported by standard Java classes.
     * @param ios           the image output stream to write to.
     * @param cm            the colour mapping to use.
     *                      If null is specified, <code>ColourMapping.MONOCHROME2</code> is used.
     * @param minIntensity  the intensity that maps to the lowest colour.
     * @param maxIntensity  the intensity that maps to the highest colour.
     * @param complexMode   the handling method for complex data in the image.
     * @param nFrames       the number of slices in each row of the montage.
     * @throws IOException if there was a problem writing the picture, or the writing was interrupted.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    @SuppressWarnings("WeakerAccess")
    public static void export(ReadableImage image,
                              String pictureFormat,
                              ImageOutputStream ios,
                              ColourMapping cm,
                              double minIntensity,
                              double maxIntensity,
                              ComplexMode complexMode,
                              int nFrames)
            throws IOException, InvalidImageException
    {
        BufferedImage bufImage = toBufferedImage(image, cm, minIntensity, maxIntensity, complexMode, nFrames);

        PictureWriterThread writer = new PictureWriterThread(pictureFormat, bufImage, ios);
        // The picture is encoded on a separate low-priority thread while this call blocks in join
        // until it ends; an interrupt while waiting becomes an IOException.
        writer.setPriority(Thread.MIN_PRIORITY);
        writer.start(); // start the writing thread

        // wait for the writer to finish
        try
        {
            writer.join();
        }
        catch (InterruptedException ie) // if interrupted
        {
            throw new IOException("interrupted: " + ie.getMessage());
        }
    }


    /**
     * Generate a buffered image with a montage of the slices of an image.
     * The slices are laid out with <code>nFrames</code> slices in each row, scaled for the pixel aspect ratio.
     *
     * @param image        the image to export.
     * @param cm           the colour mapping to use.
     *                     If null is specified, <code>ColourMapping.MONOCHROME2</code> is used.
     * @param minIntensity the intensity that maps to the lowest colour.
     * @param maxIntensity the intensity that maps to the highest colour.
     * @param complexMode  the handling method for complex data in the image.
     * @param nFrames      the number of slices in each row of the montage.
     * @return the buffered image representing the image mapped according to supplied parameters.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    @SuppressWarnings("WeakerAccess")
    public static BufferedImage toBufferedImage(ReadableImage image,
                                                ColourMapping cm,
                                                double minIntensity,
                                                double maxIntensity,
                                                ComplexMode complexMode,
                                                int nFrames)
            throws InvalidImageException
    {
        int sliceNo;

        int nCols = image.getNCols();
        int nRows = image.getNRows();
        // The montage has nSlices / nFrames rows, rounded up: 40 slices at 8 per row give 5 rows,
        // 41 give 6.
        int nSlices = image.getTotalNSlices();

        // the number of rows of slices in the montage
        int nVRows = (int) Math.ceil((float) nSlices / (float) nFrames);

        float sx = 1.0f;
        float sy = 1.0f;
        try
        {
            sx = image.getPixelXSize();
            // A negative pixel size is used by its magnitude and zero is replaced by 1; only the
            // aspect ratio matters here.
            if (sx < 0.0f)
                sx *= -1.0f;
            if (sx == 0.0f)
                sx = 1.0f;
        }
        catch (ParameterNotSetException pnse)
        {
        }
        try
        {
            sy = image.getPixelYSize();
            if (sy < 0.0f)
                sy *= -1.0f;
            if (sy == 0.0f)
                sy = 1.0f;
        }
        catch (ParameterNotSetException pnse)
        {
        }
        // Each slice cell is halved in width until the cell width times the number of slices per row
        // is at most MAX_IMAGE_WIDTH. Example: 512 columns and 8 slices per row give 4096, so the
        // cell drops to 256 wide and the montage is 2048 wide. Cell height
        // keeps the pixel aspect: 256 rows of 2 mm under 512 columns of 1 mm, drawn 256 wide,
        // gives 256 x 256 x 2 / 512 / 1 = 256.
        int vWidth = nCols;
        while ((vWidth * nFrames) > MAX_IMAGE_WIDTH)
            vWidth /= 2;
        // the height of each slice, allowing for the pixel aspect ratio
        int vHeight = Math.round(nRows * vWidth * sy / nCols / sx);

        // create an image of the montage
        BufferedImage montageImage = new BufferedImage(vWidth * nFrames,
                vHeight * nVRows,
                BufferedImage.TYPE_INT_RGB);

        if (cm == null)
            cm = ColourMapping.MONOCHROME2;

        BufferedImage vImage = null; // the image of one slice
        final PixelDataType pdt = image.getPresentationPixelDataType(); // the pdt of the retrieved slice
        // Colour types are rendered straight to RGB; all other types go through the mapping's
        // 8-bit indexed colour model.
        switch (pdt)
        {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                vImage = new BufferedImage(
                        nCols,
                        nRows,
                        BufferedImage.TYPE_INT_RGB);
                break;
            default:
                vImage = new BufferedImage(
                        nCols,
                        nRows,
                        BufferedImage.TYPE_BYTE_INDEXED,
                        cm.cm);
        }
        // The background takes colour-map entry 0, so empty montage cells match the lowest colour.
        final Graphics g = montageImage.createGraphics();
        // fill with background colour
        g.setColor(cm.getColour((short) 0));
        g.fillRect(0, 0, vWidth * nFrames, vHeight * nVRows);

        int[] singleBandIntData;
        byte[] singleBandByteData;
        Object slice;
        int vx = 0;
        int vy = 0;
        for (sliceNo = 0; sliceNo < nSlices; sliceNo++)
        {
            slice = image.getSlice(sliceNo);

            switch (pdt)
            {
                // Colour slices arrive as byte arrays, and the intensity window is cast to short
                // for the lookup.
                case RGB_INTERLACED:
                    // get the underlying pixel buffer of the buffered image
                    singleBandIntData = ((DataBufferInt) vImage.getRaster().getDataBuffer()).getData();

                    // colour lookup
                    ColourMapping.colourLookupRGBInterlaced(nCols,
                            nRows,
                            (byte[]) slice,
                            0,
                            singleBandIntData,
                            (short) minIntensity,
                            (short) maxIntensity,
                            false,
                            (BitSet) null,
                            false,
                            (byte) 255,
                            false);
                    break;
                case RGB_BY_PLANE:
                    // get the underlying pixel buffer of the buffered image
                    singleBandIntData = ((DataBufferInt) vImage.getRaster().getDataBuffer()).getData();

                    // colour lookup
                    ColourMapping.colourLookupRGBByPlane(nCols,
                            nRows,
                            (byte[]) slice,
                            0,
                            singleBandIntData,
                            (short) minIntensity,
                            (short) maxIntensity,
                            false,
                            (BitSet) null,
                            false,
                            (byte) 255,
                            false);
                    break;
                case COLOURPACKED:
                    // get the underlying pixel buffer of the buffered image
                    singleBandIntData = ((DataBufferInt) vImage.getRaster().getDataBuffer()).getData();

                    // colour lookup
                    ColourMapping.colourLookupColourPacked(nCols,
                            nRows,
                            (byte[]) slice,
                            0,
                            singleBandIntData,
                            (short) minIntensity,
                            (short) maxIntensity,
                            false,
                            (BitSet) null,
                            false,
                            (byte) 255,
                            false);
                    break;
                default:
                    // get the underlying pixel buffer of the buffered image
                    singleBandByteData = ((DataBufferByte) vImage.getRaster().getDataBuffer()).getData();

                    // colour lookup
                    cm.colourLookup(nCols,
                            nRows,
                            slice,
                            0,
                            pdt,
                            singleBandByteData,
                            minIntensity,
                            maxIntensity,
                            false,
                            (BitSet) null,
                            false,
                            complexMode);
            }


            // Each slice is scaled from nCols x nRows to the cell size and placed left to right,
            // wrapping after nFrames cells.
            g.drawImage(vImage,
                    vx, vy,
                    vWidth, vHeight, null);
            vx += vWidth;
            if (vx >= vWidth * nFrames)
            {
                // end of line - move down to the next row
                vx = 0;
                vy += vHeight;
            }
        } // iterate over slices

        return montageImage;
    }


    /**
     * Closes images, ignoring close failures: used where an earlier failure is the one reported,
     * or where the images are only being tidied up.
     *
     * @param images the images, with null for those not opened; may itself be null.
     */
    public static void closeImages(final ReadableImage... images)
    {
        if (images != null)
            for (ReadableImage image : images)
                if (image != null)
                    try
                    {
                        image.close();
                    }
                    catch (InvalidImageException | IOException ignored)
                    {
                    }
    } // closeImages()

    /**
     * Test method.
     * Auto-crops each image, saving the cropped version with the suffix "_autoCrop".
     *
     * @param args the image file names.
     */
    public static void main(String[] args)
    {
        // Stops at the first file that fails, exiting with the unit-test failure status; each
        // cropped image is written beside its source with the suffix _autoCrop.
        System.out.println("Testing " + ImageUtils.class.getSimpleName());
        for (String fileName : args)
        {
            try
            {
                System.out.println(ImageUtils.class.getSimpleName() + ": autoCropping " + fileName);
                ReadableImage image = ImageUtils.getReadableImage(fileName);
                WritableImage croppedImage = ImageUtils.autoCrop(image);
                String croppedImageFileName = ImageName.addSuffix(fileName, "_autoCrop");
                croppedImage.write(croppedImageFileName);
                image.close();
                croppedImage.close();
                System.out.println(ImageUtils.class.getSimpleName() + ": cropped image written to " + croppedImageFileName);
            }
            catch (InvalidImageException | IOException e)
            {
                System.err.println(ImageUtils.class.getSimpleName() + ": FAILED: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }

        System.out.println(ImageUtils.class.getSimpleName() + ": check the output.");
        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
