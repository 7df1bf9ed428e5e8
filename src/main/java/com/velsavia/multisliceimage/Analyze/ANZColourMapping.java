package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.Platform;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.nio.file.Files;

/**
 * Provides static methods for reading and writing Analyze colour map (.lkup) files.
 */
public abstract class ANZColourMapping
{
   /**
    * The expected lower case extension of lookup files.
    */
   public static final String LOWERCASEEXTENSION = "lkup";

   /**
    * The expected upper case extension of lookup files.
    */
   public static final String UPPERCASEEXTENSION = "lkup".toUpperCase();

   /**
    * The number of entries in a lookup file.
    */
   public static final short NENTRIES = 256;

   /**
    * Reads a colour mapping from a file with .lkup or .LKUP extension.
    *
    * @param inputFileName the name of the lookup file. If no extension is given, then defaults to .lkup extension
    *
    * @return a reference to the read ColourMapping
    *
    * @throws FileNotFoundException if the lookup file is not found.
    * @throws IOException           if the lookup file cannot be read.
    * @throws ANZException          if the lookup file contains an invalid colour table.
    */
   public static ColourMapping getColourMapping(String inputFileName)
           throws ANZException, IOException
   {
      // see if it ends with .lkup or .LKUP
      String name;
      // Only exact ".lkup" or ".LKUP" counts as an extension. A mixed-case ending such as ".Lkup"
      // gets ".lkup" appended.
      if (inputFileName.endsWith(".lkup") || inputFileName.endsWith("." + UPPERCASEEXTENSION))
      {
         name = inputFileName;
      }
      else
      {
         name = inputFileName + ".lkup";
      }

      File inputFile;
      try
      {
         inputFile = new File(name);
         if (!inputFile.exists())
            throw new FileNotFoundException();
      }
      catch (FileNotFoundException e)
      {
         // This is reached only when name does not exist. It retries with ".LKUP" appended to the
         // name as given, and the error message reports the first name tried.
         inputFile = new File(inputFileName + "." + UPPERCASEEXTENSION);
         if (!inputFile.exists())
            throw new FileNotFoundException("Analyze colour lookup " + name + " not found");
      }

      ColourMapping retVal;
      try (FileInputStream fis = new FileInputStream(inputFile);
           BufferedReader br = new BufferedReader(new InputStreamReader(fis)))
      {
         StreamTokenizer st = new StreamTokenizer(br);
         try
         {
            byte[] redBytes = new byte[NENTRIES];
            byte[] greenBytes = new byte[NENTRIES];
            byte[] blueBytes = new byte[NENTRIES];
            // The file must supply 256 red, green, blue triples in that order, separated by any
            // whitespace. Tokens after the 768th value are never read.
            for (int i = 0; i < NENTRIES; i++)
            {
               for (int c = 0; c < 3; c++)
               {
                  int value;
                  int tt = st.nextToken();
                  if (tt == StreamTokenizer.TT_EOF)
                  {
                     throw new IOException("premature end of lookup");
                  }
                  else if (tt == StreamTokenizer.TT_NUMBER)
                  {
                     // The cast drops any fraction before the range check. For example, 255.9 is
                     // accepted as 255 and -0.5 becomes 0.
                     value = (int)(st.nval);
                     if (value < 0 || value > 255)
                        throw new ANZException("invalid colour map entry: " + value);

                     switch (c)
                     {
                        case 0:
                           // Values from 128 to 255 are stored as negative bytes; for example, 200
                           // becomes -56. Readers must mask with 0xff to recover them.
                           redBytes[i] = (byte)(value & 0xff);
                           break;
                        case 1:
                           greenBytes[i] = (byte)(value & 0xff);
                           break;
                        case 2:
                           blueBytes[i] = (byte)(value & 0xff);
                           break;
                        default:
                           throw new InternalError("invalid colour table index in ANZColourMapping() <init>: " + c);
                     } // switch
                  }
                  else
                  {
                     throw new IOException("couldn't parse colour entry value: " + st.toString());
                  }
               } // for
            } // for

            try
            {
               retVal = ColourMapping.getInstance(redBytes, greenBytes, blueBytes);
            }
            catch (InvalidColourMappingException e)
            {
               throw new ANZException(e.getMessage());
            }
         }
         catch (IOException e)
         {
            // Any I/O or token failure is re-thrown with this prefix. Only the message is kept,
            // not the cause.
            throw new IOException("error reading Analyze Lookup: " + e.getMessage());
         }
      }

      return retVal;
   } // getColourMapping() method


   /**
    * Writes a ColourMapping to a Analyze .lkup file.
    *
    * @param colourMapping the ColourMapping.
    * @param fileName      the output file name. If it does not include a file extension, one will be added automatically.
    *
    * @throws IOException if there is an error writing the file.
    */
   public static void writeToFile(ColourMapping colourMapping, String fileName)
           throws IOException
   {
      String outputFileName = ImageName.addExtension(fileName, LOWERCASEEXTENSION);
      File outputFile = new File(outputFileName);
      // check for invalid file name
      try
      {
         // The path is resolved only to reject a name the platform cannot handle before the file
         // is created.
         outputFile.getCanonicalPath();
      }
      catch (IOException e)
      {
         throw new IOException("invalid colour mapping file name: " + e.getMessage());
      }

      try (PrintStream stream = new PrintStream(new FileOutputStream(outputFile)))
      {
         // write the slots
         int nSlots = colourMapping.getNSlots();
         Color color;
         // Exactly 256 entries are always written. Slots past the mapping's count are padded with
         // black, and slots beyond 256 are dropped.
         for (short i = 0; i < NENTRIES; i++)
         {
            if (i < nSlots)
               color = colourMapping.getColour(i);
            else
               color = Color.black;

            // All entries go on one line with a trailing space. This matches the
            // whitespace-tolerant tokenizer used when reading.
            stream.print(color.getRed() + " " + color.getGreen() + " " + color.getBlue() + " ");
         } // for
      }

      // set the file permissions
      try
      {
         Files.setPosixFilePermissions(outputFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
      }
      catch (Exception ignored)
      {
         // ignore -- permissions may not be supported on this file system
      }

   } // writeToFile() method


} // abstract class ANZColourMapping
