/*
 * Opens each non-directory entry of the folder named by the first argument as a readable image and
 * closes it again. At the first entry that fails with an I/O or invalid-image error, it prints the
 * error and stack trace and exits with the unit-test failure status. Progress is shown on one
 * console line, which each message overwrites by backspacing. PASSED is printed once every entry
 * has opened.
 */
package com.velsavia.multisliceimage;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.IOException;

/**
 * Stress test for instantiating readable images.
 *
 * Reads in all files in a folder (excluding sub-folders).
 *
 */

class OpenStressTest
{

   public static void main(String args[])
   {
      String dirName = args[0];
      File folder = new File(dirName);
      String[] files = folder.list();

      System.out.println("Stress testing instantiation of images in " + dirName + ":");
      int padLength = 0;
      for (String fileName : files)
      {
         if (new File(folder, fileName).isDirectory())
            continue;
         // try opening the file as an image
         try (ReadableImage image = ImageUtils.getReadableImage(dirName + File.separator + fileName))
         {
            String s = "Opened " + image.getSuggestedFileName();
            // Padding each message to the longest one so far makes it fully cover the one before;
            // for example, after a 20-character message, a 15-character one gets 5 trailing
            // spaces.
            while (s.length() < padLength)
               s += " ";
            padLength = s.length();
            System.out.print(s);
            // Backspacing over the whole message puts the cursor back at the line start, so the
            // next message overwrites this one.
            for (int i = 0; i < s.length(); i++)
               System.out.print("\b");
         }
         catch (IOException ex)
         {
            System.out.println("Error: " + fileName + ": " + ex.getMessage());
            ex.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
         catch (InvalidImageException ex)
         {
            System.out.println("Error: " + fileName + ": " + ex.getMessage());
            ex.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }
      // Spaces and then backspaces over padLength blank out the last progress message before
      // PASSED is printed in its place.
      for (int i = 0; i < padLength; i++)
         System.out.print(" ");
      for (int i = 0; i < padLength; i++)
         System.out.print("\b");
      System.out.println("PASSED");
   } // main()


} // class OpenStressTest
