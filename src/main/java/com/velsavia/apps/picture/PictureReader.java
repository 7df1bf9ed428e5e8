package com.velsavia.apps.picture;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.Build;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.w3c.dom.NodeList;

/**
 * Support class for reading pictures. Reads pictures from file(s) and creates an
 * {@link WritableImage} from them.
 */
public class PictureReader
{
    /** Conversion factor between inches and mm. */
    private static final float MM_PER_INCH = 25.4F;

    /**
     * Method to create an image from the given picture file(s).
     *
     * @param files                The input files. If more than one input file is specified, their pictures are
     *                             stacked together as slices.
     * @param outputClass          The class of image to create.
     * @param pixelSize            The pixel size of the input data, in mm.
     * @param fieldOfViewSize      The field-of-view size, in mm.
     * @param sliceThickness       The slice thickness, in mm, or null if not specified.
     * @param modality             The image {@link Modality}, or null for no modality.
     * @param bodyPart             The {@link BodyPart}, or null for no body part.
     * @param laterality           The anatomic laterality.
     * @param patientName          The preferred name of the patient, or null for no name.
     * @param patientID            An identifier for the patient, or null for no identifier.
     * @param patientPosition      The patient position, or null for no position.
     * @param patientDoB           The patient's date-of-birth, or null for no date-of-birth.
     * @param studyID              An identifier for the study, or null for no identifier.
     * @param seriesNumber         A number identifying the series, or null for no series number.
     * @param imageOrientation     The orientation to use for the final image.
     * @param imageTitle           The title for the image, if it is a multi-slice image.
     * @param component            A Component passed on when creating a DICOM image, or null.
     * @param worker               a MonitorWorker so that the operation can be cancelled, or null if no such behaviour desired.
     *
     * @return an image ready for writing to disk.
     *
     * @throws InvalidImageException     if a picture was invalid.
     * @throws IOException               if there was a problem reading a picture file.
     * @throws InvalidArgumentException  if no picture was found, or the output image class is not supported.
     */
    public static WritableImage createImage(final File[] files,
                                    final Class<? extends WritableImage> outputClass,
                                    float[] pixelSize,
                                    final float[] fieldOfViewSize,
                                    final Float sliceThickness,
                                    final Modality modality,
                                    final BodyPart bodyPart,
                                    final Laterality laterality,
                                    final String patientName,
                                    final String patientID,
                                    final PatientPosition patientPosition,
                                    final Date patientDoB,
                                    final String studyID,
                                    final Integer seriesNumber,
                                    final MostLikePlane imageOrientation,
                                    final String imageTitle,
                                    final Component component,
                                    final MonitorWorker worker
                                  )
    {
        // Any throwable, checked or not, is rethrown unchanged by sneakyThrow, so callers still
        // receive the original InvalidImageException, IOException or InvalidArgumentException even
        // though this method declares none.
        try
        {
            WritableImage outputImage = null;

            // files must hold at least one entry, since the first file's stack becomes the one
            // every later file is appended to.
            ImageStack stack = PictureReader.readPicture(files[0], pixelSize, fieldOfViewSize);

            // Slice order is file order, then frame order within each file. Cancellation is
            // checked before each additional file is read.
            for (int i = 1; i < files.length; i++)
            {
                if (worker != null)
                    worker.checkCancelled();
                ImageStack nextStack = PictureReader.readPicture(files[i], pixelSize, fieldOfViewSize);
                // Fails if this file's pictures differ in width or height from those already
                // collected.
                stack.appendStack(nextStack);
            }

            // True only if every pixel of every picture in every file had equal red, green and
            // blue. One coloured pixel anywhere makes the whole output colour.
            boolean grayScale = stack.isGrayscale();

            final int numColumns = stack.getWidth();
            final int numRows = stack.getHeight();
            final int numImages = stack.getNumImages();

            // Checked before any output image is allocated, so an empty stack never produces a
            // zero-slice image.
            if (numImages < 1)
                throw new InvalidArgumentException("not a recognised picture format");

            if (outputClass == UNCImage.class)
            {
                // UNC dimensions are listed slowest-varying first (slices, rows, columns). A
                // single picture gives a 2-D image rather than a 3-D image with one slice.
                int nDims = 2;
                int dimension[] = new int[]{numRows, numColumns};
                if (numImages > 1)
                {
                    nDims = 3;
                    dimension = new int[]{numImages, numRows, numColumns};
                }

                if (grayScale)
                    outputImage = new UNCImage(UNCPixFormat.SHORT, nDims, dimension);
                else
                    outputImage = new UNCImage(UNCPixFormat.COLORPACKED, nDims, dimension);
            }
            else if (outputClass == NIFTIImage.class)
            {

                // Analyze-family dimensions are listed fastest-varying first: columns, rows,
                // slices, then a fourth dimension of 1. The short casts keep only the low 16 bits
                // of each size.
                if (grayScale)
                    outputImage = new NIFTIImage(ANZPixFormat.SHORT,
                                                 Short.valueOf((short)numColumns),
                                                 Short.valueOf((short)numRows),
                                                 Short.valueOf((short)numImages),
                                                 Short.valueOf((short)1));
                else
                    outputImage = new NIFTIImage(ANZPixFormat.RGB,
                                                 Short.valueOf((short)numColumns),
                                                 Short.valueOf((short)numRows),
                                                 Short.valueOf((short)numImages),
                                                 Short.valueOf((short)1));
            }
            else if (outputClass == NIFTI2Image.class)
            {
                // Same ordering as NIFTIImage, but with long sizes, so no narrowing takes place.
                if (grayScale)
                    outputImage = new NIFTI2Image(ANZPixFormat.SHORT,
                                                 Long.valueOf(numColumns),
                                                 Long.valueOf(numRows),
                                                 Long.valueOf(numImages),
                                                 Long.valueOf(1));
                else
                    outputImage = new NIFTI2Image(ANZPixFormat.RGB,
                                                 Long.valueOf(numColumns),
                                                 Long.valueOf(numRows),
                                                 Long.valueOf(numImages),
                                                 Long.valueOf(1));
            }
            else if (outputClass == Analyze75Image.class)
            {
                if (grayScale)
                    outputImage = new Analyze75Image(ANZPixFormat.SHORT,
                                                 Short.valueOf((short)numColumns),
                                                 Short.valueOf((short)numRows),
                                                 Short.valueOf((short)numImages),
                                                 Short.valueOf((short)1));
                else
                    outputImage = new Analyze75Image(ANZPixFormat.RGB,
                                                 Short.valueOf((short)numColumns),
                                                 Short.valueOf((short)numRows),
                                                 Short.valueOf((short)numImages),
                                                 Short.valueOf((short)1));
            }
            else if (outputClass == DCMImage.class)
            {
                // Grey data is stored as unsigned 16-bit values holding 0..255. Colour is stored
                // as interlaced RGB.
                if (grayScale)
                    outputImage = DCMImage.newInstance(numColumns,
                                                       numRows,
                                                       numImages,
                                                       1,
                                                       PixelDataType.USHORT,
                                                       modality,
                                                       bodyPart,
                                                       laterality,
                                                       patientName,
                                                       patientID,
                                                       patientPosition,
                                                       patientDoB,
                                                       studyID,
                                                       seriesNumber,
                                                       (com.velsavia.image.MostLikePlane)imageOrientation,
                                                       component);
                else
                    outputImage = DCMImage.newInstance(numColumns,
                                                       numRows,
                                                       numImages,
                                                       1,
                                                       PixelDataType.RGB_INTERLACED,
                                                       modality,
                                                       bodyPart,
                                                       laterality,
                                                       patientName,
                                                       patientID,
                                                       patientPosition,
                                                       patientDoB,
                                                       studyID,
                                                       seriesNumber,
                                                       (com.velsavia.image.MostLikePlane)imageOrientation,
                                                       component);
            }
            else
                throw new InvalidArgumentException("could not create a " + outputClass + " image");

            // This is the last cancellation point before metadata is set. The spacing set next
            // comes from the stack, which already chose between pixelSize and fieldOfViewSize or
            // took the picture's metadata.
            if (worker != null)
                worker.checkCancelled();

            // set pixel size
            outputImage.setPixelSpacing(new Float[] {stack.getPixelWidth(), stack.getPixelHeight(), sliceThickness});

            // set patient and study attributes
            if (modality != null)
                outputImage.setModality(modality);
            // Each attribute is set only when supplied, so a null argument leaves the image
            // class's own default in place.
            if (bodyPart != null)
                outputImage.setBodyPart(bodyPart);
            if (laterality != null)
                outputImage.setLaterality(laterality);
            if (patientName != null)
                outputImage.setPatientName(patientName);
            if (patientID != null)
                outputImage.setPatientID(patientID);
            if (patientPosition != null)
                outputImage.setPatientPosition(patientPosition);
            if (patientDoB != null)
                outputImage.setPatientDoB(patientDoB);
            if (studyID != null)
                outputImage.setStudyID(studyID);
            if (seriesNumber != null)
                outputImage.setSeriesNumber(seriesNumber);

            // The local pixelSize is recomputed here only for positioning; the caller's array is
            // not modified. Example: a 200 mm field of view over 400 columns gives 0.5 mm.
            if (pixelSize == null && fieldOfViewSize != null)
                pixelSize = new float[] {fieldOfViewSize[0] / numColumns, fieldOfViewSize[1] / numRows};
            else if (pixelSize == null && fieldOfViewSize == null)
                pixelSize = new float[] {stack.getPixelWidth(), stack.getPixelHeight()};

            // Each offset is −(n−1)/2 × spacing, which puts the volume centre at the patient
            // origin. Example: 256 columns at 0.5 mm gives −63.75 mm. The row offset on z is
            // positive instead, placing the first row at the top when rows step toward −z.
            if (imageOrientation != null)
            {
                Vector3f imgOrient[] = imageOrientation.getImageOrientationPatient();
                Point3f imgPos = null;
                // An unspecified slice thickness adds no offset along the slice axis.
                final float sliceStep = (sliceThickness != null) ? sliceThickness : 0.0f;
                // AXIAL and any other plane fall to the default branch, which uses the x, y, z
                // ordering.
                switch (imageOrientation)
                {
                    case SAGITTAL:
                        imgPos = new Point3f(-sliceStep * (numImages-1) / 2.0f,      // slice step is x
                                             -pixelSize[0] * (numColumns-1) / 2.0f,        // column step is y
                                             +pixelSize[1] * (numRows-1) / 2.0f);          // row step is z
                        break;
                    case CORONAL:
                        imgPos = new Point3f(-pixelSize[0] * (numColumns-1) / 2.0f,       // column step is x
                                             -sliceStep * (numImages-1) / 2.0f,      // slice step is y
                                             +pixelSize[1] * (numRows-1) / 2.0f);          // row step is z
                        break;
                    default:
                        imgPos = new Point3f(-pixelSize[0] * (numColumns-1) / 2.0f,       // column step is x
                                             -pixelSize[1] * (numRows-1) / 2.0f,          // row step is y
                                             -sliceStep * (numImages-1) / 2.0f);     // slice step is z
                        break;
                }

                // Position is only set together with orientation. If the plane gives no
                // orientation vectors, neither is written.
                if (imgOrient != null)
                    outputImage.setImageOrientationPositionPatient(imgOrient, imgPos,
                            false);
            }

            outputImage.appendAuditInfo("Vendor", "Example_Vendor_Company");
            outputImage.appendAuditInfo("Class that created this image", PictureReader.class.getName());
            outputImage.appendAuditInfo("Build version", Build.getVersion());
            // A single input is recorded as one path. Several inputs are joined with commas in
            // slice order.
            if (files.length == 1)
                outputImage.appendAuditInfo("Input file", files[0].getPath());
            else
            {
                StringBuilder input = new StringBuilder(files[0].getPath());
                for (int i = 1; i < files.length; i++)
                    input.append("," + files[i].getPath());
                outputImage.appendAuditInfo("Input files", input.toString());
            }

            // Only multi-slice outputs carry a title; other output classes ignore imageTitle.
            if (outputImage instanceof MultiSliceImage)
                ((MultiSliceImage)outputImage).setTitle(imageTitle);

            // One rows×columns buffer is refilled for every slice and passed to putSlice each
            // time, so nothing is kept from an earlier slice.
            final PixelDataType presentationDataType = outputImage.getPresentationPixelDataType();
            final Object outputTypedData = presentationDataType.getPixels(null, numRows * numColumns);

            // Extremes start inverted so the first pixel sets both. The range is taken across all
            // slices, not per slice.
            int absMin = Integer.MAX_VALUE, absMax = Integer.MIN_VALUE;
            for (int i = 0; i < numImages; i++)
            {
                if (worker != null)
                    worker.checkCancelled();

                BufferedImage image = stack.getImage(i);

                for (int y = 0; y < numRows; y++)
                {
                    for (int x = 0; x < numColumns; x++)
                    {
                        // getRGB returns packed sRGB, and Color(int) ignores the alpha byte, so
                        // transparency is dropped.
                        int colour = image.getRGB(x, y);
                        Color c = new Color(colour);
                        if (grayScale)
                        {
                            // An 8-bit grey picture's own sample is the grey level, 0..255 (getRGB
                            // would give it sRGB-converted); in any other grey picture red equals
                            // green and blue, so the red channel alone is the grey level.
                            int colourValue = (image.getType() == BufferedImage.TYPE_BYTE_GRAY) ?
                                    image.getRaster().getSample(x, y, 0) : c.getRed();
                            presentationDataType.setValue(outputTypedData,
                                                          y * numColumns + x,
                                                          colourValue);
                            if (colourValue < absMin)
                                absMin = colourValue;
                            if (colourValue > absMax)
                                absMax = colourValue;
                        }
                        else
                        {
                            // Pixels are stored row-major: index y × numColumns + x, matching the
                            // grey path.
                            presentationDataType.setColorValue(outputTypedData,
                                                               c,
                                                               y * numColumns + x);

                        }
                    }
                }
                outputImage.putSlice(outputTypedData, i);
            }
            // Colour output uses a fixed 0..255 range instead of the observed range.
            if (grayScale)
                outputImage.setMinMax(absMin, absMax);
            else
                outputImage.setMinMax(0, 255);

            return outputImage;
        }
        catch (Throwable t)
        {
            // checked exceptions propagate without being declared
            throw sneakyThrow(t);
        }
    } // createImage()


    /**
     * Reads an image stack from a picture file.
     * If neither the pixel size nor the field-of-view size is specified, the pixel size is taken from the
     * picture's metadata, where available.
     *
     * @param file           A picture file.
     * @param pixelSize      The pixel size of the input data, in mm (if known, or null).
     * @param fieldOfViewSize The field-of-view size, in mm (if known, or null).
     *
     * @return an {@link ImageStack} of all the images in the picture file.
     *
     * @throws InvalidImageException if the pixel size cannot be determined and must be specified.
     * @throws IOException if there was an I/O error when reading the file.
     */
    public static ImageStack readPicture(final File file,
                                         float[] pixelSize,
                                         final float[] fieldOfViewSize)
            throws InvalidImageException, IOException
    {
        // first try the default Java readers
        try (final FileImageInputStream fs = new FileImageInputStream(file))
        {
            // The reader is chosen by file content, and only the first matching reader is tried.
            // Any IOException raised in this block, including this one, falls through to the
            // alternate readers below.
            final Iterator<?> imageReaders = ImageIO.getImageReaders(fs);
            if (!imageReaders.hasNext())
                throw new IOException("cannot be read using ImageIO");
            final ImageReader reader = (ImageReader)imageReaders.next();
            reader.setInput(fs);
            // Passing true lets the reader scan the whole file if needed to count frames.
            final int numImages = reader.getNumImages(true);

            // get the metadata
            if (pixelSize == null && fieldOfViewSize == null)
            {
                // Pixel size comes from the first frame's metadata only. The standard
                // format-neutral tree gives HorizontalPixelSize and VerticalPixelSize in mm per
                // pixel.
                final IIOMetadata imageMetadata = reader.getImageMetadata(0);
                final String nativeFormatName = "javax_imageio_1.0";
                final IIOMetadataNode node = (IIOMetadataNode)imageMetadata.getAsTree(nativeFormatName);
                final IIOMetadataNode dims = (IIOMetadataNode)node.getElementsByTagName("Dimension").item(0);
                final Float pixelWidth = getMetadataFloat(dims, "HorizontalPixelSize");
                final Float pixelHeight = getMetadataFloat(dims, "VerticalPixelSize");
                if (pixelWidth != null && pixelHeight != null)
                    pixelSize = new float[]{pixelWidth, pixelHeight};
            }

            ImageStack stack = null;
            // A format name that PictureFormat does not recognise becomes an IOException, which
            // also sends the file to the alternate readers.
            final String readerName = reader.getFormatName();
            try
            {
                PictureFormat format = PictureFormat.fromName(readerName);

                // The first frame creates the stack and checks the sizes; later frames must match
                // its width and height.
                for (int i = 0; i < numImages; i++)
                {
                    BufferedImage image = reader.read(i);
                    if (i == 0)
                        stack = new ImageStack(image, pixelSize, fieldOfViewSize, format);
                    else
                        stack.addImage(image);
                }

                return stack;
            }
            catch (PictureException e)
            {
                throw new IOException("cannot read using ImageIO");
            }
        }
        catch (IOException e)
        {
            // try our alternate readers
            try
            {
                // Only these formats get a second attempt. Anything else fails with the message
                // below.
                PictureFormat format = PictureFormat.fromFile(file);
                if (format == PictureFormat.TIFF || format == PictureFormat.PNM ||
                    format == PictureFormat.PBM || format == PictureFormat.PGM || format == PictureFormat.PPM)
                {
                    // try our alternative pure Java reader
                    try
                    {
                        try (final FileInputStream fs = new FileInputStream(file))
                        {
                            // The file is opened twice: once here for the pixel data of every
                            // frame, and once through readFile for resolution and format.
                            final ArrayList<BufferedImage> images = PictureReader2.readAllStream(fs, file.toString());
                            final DecodedPicture decodedPicture = PictureReader2.readFile(file);
                            // get the metadata
                            if (pixelSize == null && fieldOfViewSize == null)
                            {
                                int dpiX = decodedPicture.getHorizontalDpi();
                                int dpiY = decodedPicture.getVerticalDpi();
                                // Conversion is 25.4 / dpi mm. Example: 300 dpi gives about 0.0847
                                // mm. A missing resolution (0 or less) leaves pixelSize null, so
                                // ImageStack fails unless a field of view was supplied.
                                if (dpiX > 0 && dpiY > 0)
                                    pixelSize = new float[]{1.0f / (dpiX / MM_PER_INCH), 1.0f / (dpiY / MM_PER_INCH)};
                            }

                            ImageStack stack = null;
                            for (int i = 0; i < images.size(); i++)
                            {
                                BufferedImage image = images.get(i);
                                if (i == 0)
                                {
                                    PictureFormat imageFormat = decodedPicture.getFormat();
                                    stack = new ImageStack(image, pixelSize, fieldOfViewSize, imageFormat);
                                }
                                else
                                    stack.addImage(image);
                            }

                            return stack;
                        }
                    }
                    catch (PictureException pe)
                    {
                        // Decoder format errors are reported as IOException carrying the decoder's
                        // message.
                        throw new IOException(pe.getMessage());
                    }
                }
                else
                    // not a format handled by the alternative reader
                    throw new IOException("cannot read this type of picture");
            }
            catch (PictureException pe)
            {
                throw new IOException(pe.getMessage());
            }
        }
    } // readPicture()

    /**
     * A utility method to recover metadata float values from a node.
     * @param dimensionsNode The parent node.
     * @param childName The name of the child node to extract.
     * @return the float value, or null if the node was not found.
     */
    static private Float getMetadataFloat(final IIOMetadataNode dimensionsNode, final String childName)
    {
        // Only the first element with this name is used, searching at any depth under the node.
        final NodeList nodeList = dimensionsNode.getElementsByTagName(childName);
        final IIOMetadataNode node = (nodeList.getLength() > 0) ? (IIOMetadataNode)nodeList.item(0) : null;
        if (node == null)
            return null;
        final String value = node.getAttribute("value");
        // The standard metadata tree stores numbers as text in the "value" attribute. Non-numeric
        // text throws NumberFormatException.
        return Float.parseFloat(value);
    } // getMetadataFloat


    /**
     * Gets picture information for a picture file.
     *
     * @param file An input file.
     *
     * @return a {@link PictureInfo} object containing picture information.
     */
    static PictureInfo readPictureInfo(final File file)
    {
        // A 1×1 mm size means ImageStack never rejects the picture for lacking a size. Only
        // dimensions, frame count, colour and format are wanted here.
        float[] dummyPixelSize = {1, 1};

        try
        {
            ImageStack stack = PictureReader.readPicture(file, dummyPixelSize, null);
            return new PictureInfo(stack);
        }
        catch (IOException | InvalidImageException e)
        {
            // An unreadable file yields an info object with no stack instead of an exception.
            return new PictureInfo(null);
        }
    } // readPictureInfo()

    /**
     * The cast to T is erased, so the original throwable is thrown as-is. T is inferred as an
     * unchecked type at the call site, so no throws clause is needed there. The return type only
     * lets callers write "throw sneakyThrow(t)"; this method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T)thrown;
    } // sneakyThrow()

} // PictureReader class
