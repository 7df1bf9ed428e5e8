package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.IOException;

/**
 * A class to dump DICOM files to the console.
 *
 */
public class DicomFileDumper
{
   private DicomFileDumper()
   {
   } // private constructor

   /**
    * Dumps one or more DICOM files listed on the command line: helper function.
    * @param args      the files to dump.
    */
   public static void dumpFiles(String[] args)
   {
      // Each argument may be a file or a directory, and directories are walked recursively.
      for (String arg : args)
         dumpFile(new File(arg));
   } // dumpFiles()

   /**
    * Dumps a single DICOM file, or all files below a directory: helper function.
    * @param file      the file to dump.
    */
   private final static void dumpFile(File file)
   {
      if (file.isDirectory())
      {
         File[] files = file.listFiles();
         if (files == null)
         {
            System.err.println("Directory " + file + ": failed: cannot be listed");
            return;
         }
         for (File file1 : files)
            dumpFile(file1);
      }
      else
      {
         try
         {
            // The name is printed first so a failure message follows it on the same line.
            System.out.print("Image " + file + ": ");
            DCMImage dcmImage = DCMImage.getInstance(file, Boolean.FALSE, "r");
            System.out.println(dcmImage.toString());
         }
         catch (IOException e)
         {
            // The first failing file ends the JVM with IO_ERROR, and later files are not dumped.
            System.err.println(" failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.IO_ERROR.getStatus());
         }
         catch (FileMetaException e)
         {
            System.err.println(" failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.IO_ERROR.getStatus());
         }
      }
   } // dumpFile()
} // DicomFileDumper
