package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedList;
import java.util.List;

/**
 * DICOM Character Set representation.
 */
public enum DicomCharacterSet
{
   /** The ISO IR 6 character set, decoded as UTF-8. */
   ISO_IR_6("ISO_IR 6", "UTF-8"),
   /** The ISO-8859-1 character set to support Latin-1 / Latin alphabet Nr. 1. */
   ISO_IR_100("ISO_IR 100", "ISO-8859-1"),
   /** The ISO-8859-2 character set to support Latin alphabet Nr. 2. */
   ISO_IR_101("ISO_IR 101", "ISO-8859-2"),
   /** The ISO-8859-3 character set to support Latin alphabet Nr. 3. */
   ISO_IR_109("ISO_IR 109", "ISO-8859-3"),
   /** The ISO-8859-4 character set to support Latin alphabet Nr. 4. */
   ISO_IR_110("ISO_IR 110", "ISO-8859-4"),
   /** The ISO-8859-5 character set to support the Cyrillic alphabet. */
   ISO_IR_144("ISO_IR 144", "ISO-8859-5"),
   /** The ISO-8859-6 character set to support the Arabic alphabet. */
   ISO_IR_127("ISO_IR 127", "ISO-8859-6"),
   /** The ISO-8859-7 character set to support the Greek alphabet. */
   ISO_IR_126("ISO_IR 126", "ISO-8859-7"),
   /** The ISO-8859-8 character set to support the Hebrew alphabet. */
   ISO_IR_138("ISO_IR 138", "ISO-8859-8"),
   /** The ISO-8859-9 character set to support Latin alphabet Nr. 5. */
   ISO_IR_148("ISO_IR 148", "ISO-8859-9"),
   /** The JIS X 0201 character set for the Japanese language. */
   ISO_IR_13("ISO_IR 13", "JIS_X0201"),
   /** The TIS-620 character set for the Thai language. */
   ISO_IR_166("ISO_IR 166", "TIS-620"),
   /** The ISO 2022 7 bit coded character set for English. */
   ISO_2022_IR_6("ISO 2022 IR 6", "UTF-8"),
   /** The ISO 2022 7 bit coded character set for Latin alphabet Nr. 1. */
   ISO_2022_IR_100("ISO 2022 IR 100", "ISO-8859-1"),
   /** The ISO 2022 7 bit coded character set for Latin alphabet Nr. 2. */
   ISO_2022_IR_101("ISO 2022 IR 101", "ISO-8859-2"),
   /** The ISO 2022 7 bit coded character set for Latin alphabet Nr. 3. */
   ISO_2022_IR_109("ISO 2022 IR 109", "ISO-8859-3"),
   /** The ISO 2022 7 bit coded character set for Latin alphabet Nr. 4. */
   ISO_2022_IR_110("ISO 2022 IR 110", "ISO-8859-4"),
   /** The ISO 2022 7 bit coded character set for the Cyrillic alphabet. */
   ISO_2022_IR_144("ISO 2022 IR 144", "ISO-8859-5"),
   /** The ISO 2022 7 bit coded character set for the Arabic alphabet. */
   ISO_2022_IR_127("ISO 2022 IR 127", "ISO-8859-6"),
   /** The ISO 2022 7 bit coded character set for the Greek alphabet. */
   ISO_2022_IR_126("ISO 2022 IR 126", "ISO-8859-7"),
   /** The ISO 2022 7 bit coded character set for the Hebrew alphabet. */
   ISO_2022_IR_138("ISO 2022 IR 138", "ISO-8859-8"),
   /** The ISO 2022 7 bit coded character set for Latin alphabet Nr. 5. */
   ISO_2022_IR_148("ISO 2022 IR 148", "ISO-8859-9"),
   /** The ISO 2022 7 bit coded character set for the Japanese language. */
   ISO_2022_IR_13("ISO 2022 IR 13", "JIS_X0201"),
   /** The ISO 2022 7 bit coded character set for the Thai language. */
   ISO_2022_IR_166("ISO 2022 IR 166", "TIS-620"),
   /** The ISO 2022 7 bit coded character set for multiple-byte Kanji characters. */
   ISO_2022_IR_87("ISO 2022 IR 87", "JIS0208"),
   /** Supplementary multiple-byte Kanji characters. */
   ISO_2022_IR_159("ISO 2022 IR 159", "JIS0212"),
   /** Supplementary multiple-byte Korean characters. */
   ISO_2022_IR_149("ISO 2022 IR 149", "cp949"),
   /** The Unicode (UTF-8) character set. */
   UTF_8("ISO_IR 192", "UTF-8"),
   /** The GB18030 character set for the Chinese language. */
   GB18030("GB18030", "GB18030");


   private final String description;
   private final Charset charset;

   /**
    * Name lookup failures leave charset null instead of throwing, since an exception here would
    * make the whole enum unusable. decode() then falls back to DEFAULT.
    */
   private DicomCharacterSet(String description, String charsetName)
   {
      this.description = description;

      Charset charset;
      try
      {
         charset = Charset.forName(charsetName);
      }
      catch (IllegalCharsetNameException charsetE)
      {
         charset = null;
      }
      catch (UnsupportedCharsetException charsetE)
      {
         charset = null;
      }
      this.charset = charset;
   }

   /**
    * Creates an array of DicomCharacterSet objects from a DicomElement.
    * If the element is null or has no values, null is returned.
    *
    * @param element the DicomElement to convert to a DicomCharacterSet array.
    *
    * @return a DicomCharacterSet array representing the recognised values of the supplied element.
    */
   static DicomCharacterSet[] fromElement(DicomElement element)
   {
      if (element != null)
      {
         // The cast fixes the parameter type of the null argument.
         String[] strings = element.getStringValues((DicomCharacterSet[])null);
         if (strings != null && strings.length > 0)
         {
            List<DicomCharacterSet> charSetList = new LinkedList<DicomCharacterSet>();
            for (String string : strings)
            {
               // Matching against the description ignores case, so "iso_ir 100" gives ISO_IR_100.
               // Empty values and unrecognised values are dropped without error.
               if (string.length() > 0)
               {
                  for (DicomCharacterSet charSet : DicomCharacterSet.values())
                  {
                     if (charSet.description.equalsIgnoreCase(string))
                     {
                        charSetList.add(charSet);
                        break;
                     }
                  }
               }
            }
            // If the element has values but none are recognised, this is an empty array, not null.
            return charSetList.toArray(new DicomCharacterSet[0]);
         }
      }

      // This is null only when the element is null or has no values.
      return (DicomCharacterSet[])null;
   }


   /**
    * Gets the Java charset associated with this DICOM charset.
    */
   Charset getCharset()
   {
      // May be null when the JVM does not support the mapped charset name.
      return this.charset;
   }

   /**
    * Gets a descriptive string for this character set.
    */
   public String getDescription()
   {
      return this.description;
   }

   /**
    * The default DICOM character set, to be used if no other is explicitly specified.
    */
   public static final DicomCharacterSet DEFAULT = ISO_IR_6;

   /**
    * Match the given JVM default character set with one of the
    * character sets supported for DICOM decoding.
    *
    * @return a DicomCharacterSet representing the current JVM default character set.
    *
    * @throws UnsupportedCharsetException if the JVM default does not map to any supported DICOM
    * character sets.
    */
   public static DicomCharacterSet fromDefaultCharset()
        throws UnsupportedCharsetException
   {
      // Several constants share a Java charset, and the first in declaration order wins. A UTF-8
      // default gives ISO_IR_6, never ISO_2022_IR_6 or UTF_8.
      Charset defaultCharset = Charset.defaultCharset();
      for (DicomCharacterSet charSet : DicomCharacterSet.values())
         if (defaultCharset.equals(charSet.charset))
            return charSet;
      throw new UnsupportedCharsetException("character set " + defaultCharset.displayName() +
         " is not supported by DICOM");
   }

   /**
    * Decode a byte array representing a DICOM string into a Java
    * string using this character set. If this character set is not supported
    * by the JVM, the {@link #DEFAULT} character set will be used.
    *
    * @return a Java string representing the given bytes, without trailing nulls.
    * This is empty if the given bytes are null or contain only nulls.
    */
   public String decode(byte[] bytes)
   {
      String s = "";
      if (bytes != null)
      {
         int end = bytes.length;
         // Only trailing zero bytes are removed; spaces are kept. For example {0x41, 0x42, 0, 0}
         // gives end=2 and "AB", and all zeros gives "".
         while (end > 0)
         {
            if (bytes[end - 1] == 0)
               --end; // remove trailing nulls
            else
               break;
         }
         if (end > 0)
         {
            // The DEFAULT charset is UTF-8, which every JVM supports, so the fallback always has a
            // charset.
            if (this.charset == null)
               s = new String(bytes, 0, end, DicomCharacterSet.DEFAULT.charset);
            else
               s = new String(bytes, 0, end, this.charset);
         }
      }
      return s;
   } // decode()


   /**
    * Returns a String representation of this object.
    */
   public String toString()
   {
      return this.description;
   }


   /**
    * Used to test this class. Exits with a normal status if the test passed,
    * and with a unit test failure status otherwise.
    *
    * @param argv command line arguments (ignored).
    */
   public static void selfTest(String argv[])
   {
      // System.exit ends the JVM, so this never returns to its caller.
      System.out.println("Testing " + DicomCharacterSet.class.getSimpleName());
      System.out.println("Listing DICOM charsets and their Java equivalents:");
      for (DicomCharacterSet dcmCharset : DicomCharacterSet.values())
      {
         // The first unsupported charset ends the test, and later constants are not listed.
         if (dcmCharset.charset != null)
         {
            System.out.print("DCMCharset " + dcmCharset.description + " -> " + dcmCharset.charset.name() + " (Aliases: ");
            for (String alias : dcmCharset.charset.aliases())
               System.out.print(alias + " ");
            System.out.println(")");
         }
         else
         {
            System.err.println("DICOM Charset " + dcmCharset.description + " -> unsupported");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }

      // test passed
      System.out.println(com.velsavia.dicom.DicomCharacterSet.class.getSimpleName() +
          " *** PASSED ***");
      System.exit(ExitStatus.NORMAL.getStatus());
   } // selfTest()

} // class DicomCharacterSet
