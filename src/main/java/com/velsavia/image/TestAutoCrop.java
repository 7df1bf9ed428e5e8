/*
 * Loads every image named on the command line, auto-crops them together with ImageUtils.autoCrop,
 * and writes each result next to its input under a name with an "_autoCrop" suffix. An
 * InvalidImageException in the outer try, or an IOException while writing or closing, prints the
 * message and exits with the unit-test failure status; otherwise it asks for a manual check and
 * exits normally.
 */
package com.velsavia.image;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.io.IOException;

/**
 * Tests the autocrop methods of the {@link ImageUtils} class. Use with image file(s) as arguments.
 */
public class TestAutoCrop
{
    /**
     * Runs the test.
     *
     * @param argv the image files to crop.
     */
    public static void main(final String[] argv)
    {
        System.out.println("Testing " + ImageUtils.class.getSimpleName());
        final ReadableImage[] images = new ReadableImage[argv.length];
        try
        {
            for (int i = 0; i < argv.length; i++)
            {
                System.out.println(ImageUtils.class.getSimpleName() + ": autoCropping " + argv[i]);
                images[i] = ImageUtils.getReadableImage(argv[i]);
            }
            // All images go in one call, and cropped[i] is used as the result for images[i], so
            // the returned array follows argv order.
            final WritableImage[] cropped = ImageUtils.autoCrop(images);
            for (int i = 0; i < argv.length; i++)
            {
                final String outName = ImageName.addSuffix(argv[i], "_autoCrop");
                try
                {
                    cropped[i].write(outName);
                    // Images are closed only after a successful write; a failure exits without
                    // closing them.
                    images[i].close();
                    cropped[i].close();
                    System.out.println(ImageUtils.class.getSimpleName() + ": cropped image written to " + outName);
                }
                catch (IOException e)
                {
                    System.err.println(ImageUtils.class.getSimpleName() + ": FAILED: " + e.getMessage());
                    // The first write failure ends the run, so later files are never written.
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
            } // for

        } // try
        catch (InvalidImageException e)
        {
            System.err.println(ImageUtils.class.getSimpleName() + ": FAILED: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(ImageUtils.class.getSimpleName() + ": check the output.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main(String[])

} // class TestAutoCrop
