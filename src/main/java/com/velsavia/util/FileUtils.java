package com.velsavia.util;

import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Some useful utilities for dealing with files.
 * <p>
 * The method cleanFileName() replaces characters in the given name which are not allowed in file names,
 * optionally translating non-ASCII characters into the nearest equivalent first.
 * <p>
 * The addSuffix() method adds a suffix to a file name string.
 * <p>
 * Methods to deal with POSIX compliance are provided.
 */
public class FileUtils
{
   /** Dot. */
   private static final Character DOT = (char)46;

   /** Hyphen. */
   private static final Character HYPHEN = (char)45;

   /** Underscore. */
   private static final Character UNDERSCORE = (char)95;

   /** Up-arrow. */
   private static final Character UPARROW = (char)94;

   /** Slash. */
   private static final Character SLASH = (char)47;

   /** Back slash. */
   private static final Character BACKSLASH = (char)92;

   /** Colon. */
   private static final Character COLON = (char)58;

   /** Less-than. */
   private static final Character LESS_THAN = (char)60;

   /** Greater-than. */
   private static final Character GREATER_THAN = (char)62;

   /** Double quote. */
   private static final Character DOUBLE_QUOTE = (char)34;

   /** Single quote. */
   private static final Character SINGLE_QUOTE = (char)39;

   /** Pipe. */
   private static final Character PIPE = (char)124;

   /** Question mark. */
   private static final Character QUESTION_MARK = (char)63;

   /** Asterisk. */
   private static final Character ASTERISK = (char)42;

   /** Ampersand. */
   private static final Character AMPERSAND = (char)38;

   /** Left parenthesis. */
   private static final Character LEFT_PAR = (char)40;

   /** Right parenthesis. */
   private static final Character RIGHT_PAR = (char)41;

   /** Left bracket. */
   private static final Character LEFT_BRACK = (char)91;

   /** Right bracket. */
   private static final Character RIGHT_BRACK = (char)93;

   /** Name for preference for POSIX compliant. */
   private static final String POSIX_COMPLIANT_PREFERENCE_NAME = "posixCompliant";

   /**
    * Name for a system property key for POSIX-compliant standard.
    */
   public static final String POSIX_COMPLIANT_PROPERTY_KEY = "util.posix";

   /** Default POSIX compliant setting. */
   public static final boolean DEFAULT_POSIX_COMPLIANT = false;

   /**
    * Returns the preferred POSIX compliant setting.
    * @return true if POSIX compliance is preferred
    */
   public static boolean getPreferredPosixCompliant()
   {
      // A system property of "true" or "false", in any case, overrides the stored preference. Any
      // other value is ignored and the stored preference is used.
      final String t = System.getProperty(FileUtils.POSIX_COMPLIANT_PROPERTY_KEY); // may be null
      if (t != null)
      {
         if (t.equalsIgnoreCase(Boolean.TRUE.toString()))
            return true;
         else if (t.equalsIgnoreCase(Boolean.FALSE.toString()))
            return false;
      }

      // Reads the per-user node that savePreferredPosixCompliant writes, and gives false when
      // nothing is stored.
      return Preferences.userRoot().node("/com/velsavia/util").getBoolean(FileUtils.POSIX_COMPLIANT_PREFERENCE_NAME, DEFAULT_POSIX_COMPLIANT);
   }

   /**
    * Stores the user's preference for POSIX compliant.
    * @param compliant true if POSIX compliant standard is to be used
    */
   public static void savePreferredPosixCompliant(boolean compliant)
   {
      // Writes the same node and key that getPreferredPosixCompliant reads. When the system
      // property is set to true or false, it still takes precedence on reading.
      Preferences.userRoot().node("/com/velsavia/util").putBoolean(FileUtils.POSIX_COMPLIANT_PREFERENCE_NAME, compliant);
   }

   /**
    * Cleans up the given file name, replacing non-complying characters with equivalents.
    * The clean file name will not have any unallowed characters.
    * @param fileName the file name to be cleaned up (usually including the directory path).
    * @return the cleaned up file name.
    */
   public static String cleanFileName(String fileName)
   {
      // A null name throws NullPointerException here. Trimming first means toPosix sees the first
      // non-blank character as index 0 when applying its hyphen rule.
      String str = fileName.trim();

      // translate if POSIX compliant file names required
      if (FileUtils.getPreferredPosixCompliant())
         str = toPosix(str);

      // now loop through the characters
      final int length = str.length();
      final StringBuilder strBuffer = new StringBuilder(length);
      char next;
      // Counts consecutive replaceable characters so that a whole run becomes one underscore. For
      // example, "a  (b)" gives "a_b_", and an existing "__" shrinks to "_".
      int unallowedRunLength = 0;
      for (int index = 0; index < length; index++)
      {
         next = str.charAt(index);
         Character C = next;
         if (Character.isLetterOrDigit(next)
             || C.compareTo(DOT) == 0)
         {
            strBuffer.append(C);
            unallowedRunLength = 0;
         }
         else
         {
            // Underscore is in this set, so underscores produced by toPosix merge with
            // neighbouring replaced characters. Slash, back slash and colon are here too, so
            // "dir/file" becomes "dir_file" and the result is a single name.
            if (Character.isWhitespace(next) ||
                C.compareTo(UPARROW) == 0 ||
                C.compareTo(UNDERSCORE) == 0 ||
                C.compareTo(COLON) == 0 ||
                C.compareTo(SLASH) == 0 ||
                C.compareTo(BACKSLASH) == 0 ||
                C.compareTo(LESS_THAN) == 0 ||
                C.compareTo(GREATER_THAN) == 0 ||
                C.compareTo(DOUBLE_QUOTE) == 0 ||
                C.compareTo(SINGLE_QUOTE) == 0 ||
                C.compareTo(PIPE) == 0 ||
                C.compareTo(QUESTION_MARK) == 0 ||
                C.compareTo(ASTERISK) == 0 ||
                C.compareTo(LEFT_PAR) == 0 ||
                C.compareTo(RIGHT_PAR) == 0 ||
                C.compareTo(LEFT_BRACK) == 0 ||
                C.compareTo(RIGHT_BRACK) == 0 ||
                C.compareTo(AMPERSAND) == 0)
            {
               if (unallowedRunLength == 0)
                  // convert to an underscore
                  strBuffer.append("_"); // append a single character to replace the run of unallowed
               // characters
               unallowedRunLength++;
            }
            else
            {
               // Characters in neither set, such as the hyphen or comma, are kept as they are and
               // end the current run.
               strBuffer.append(C);
               unallowedRunLength = 0;
            }
         }
      }
      return strBuffer.toString();
   }

   /**
    * Inputs a file name and adds a suffix to it.
    * @param fileName the file name.
    * @param suffix the suffix.
    * @return the file name with suffix added.
    */
   public static String addSuffix(String fileName, String suffix)
   {
      // A null name is treated as empty, so the result is just the suffix.
      if (fileName == null)
         fileName = "";

      String fName = fileName;
      String ext = "";
      final int pos = fName.lastIndexOf(".");
      // Testing pos > 0 rather than >= 0 means a leading dot is not taken as an extension, so
      // ".log" with "_x" gives ".log_x". Only the last dot counts: "scan.nii" with "_mask" gives
      // "scan_mask.nii", and "a.tar.gz" with "_x" gives "a.tar_x.gz".
      if (pos > 0)
      {
         ext = fName.substring(pos);
         fName = fName.substring(0, pos);
      }

      return fName + suffix + ext;
   }

   /**
    * Translates the given String to a POSIX-compliant file name.
    * @param fileName file name to be translated.
    * @return the translated file name.
    */
   private static String toPosix(final String fileName)
   {
      StringBuilder sb = new StringBuilder();

      for (int index = 0; index < fileName.length(); index++)
      {
         char c = fileName.charAt(index);

         // Only the first character is changed. Hyphens anywhere else are kept by the check below.
         if (index == 0 &&
               c == FileUtils.HYPHEN)
            c = FileUtils.UNDERSCORE; // avoid initial hyphen

         boolean replaced = false;
         // Linear search where the first matching entry wins. A replacement may be more than one
         // character, so the result can be longer than the input.
         for (FileUtils.CharacterTranslation translation : FileUtils.TRANSLATION_TABLE)
         {
            if (c == translation.character)
            {
               sb.append(translation.translation);
               replaced = true;
               break;
            }
         }
         if (!replaced)
         {
            // Letters and digits from any script are kept, not only ASCII ones. Anything else not
            // found in the table becomes one underscore per character, and cleanFileName later
            // merges those underscores into one.
            if (Character.isLetterOrDigit(c) ||
                  c == FileUtils.DOT ||
                  c == FileUtils.UNDERSCORE ||
                  c == FileUtils.HYPHEN)
               sb.append(c);
            else
               sb.append("_");
         }
      }

      return sb.toString();
   }

   /**
    * Inner class to regard our decisions to translate from non-ASCII to ASCII characters.
    */
   private static class CharacterTranslation
   {
      /** Source character. */
      final char character;

      /** Replacement text. */
      final String translation;

      /** Standard constructor. */
      CharacterTranslation(final char character,
                           final String translation)
      {
         this.character = character;
         this.translation = translation;
      }
   }

   /** List of translations. */
   private static final CharacterTranslation[] TRANSLATION_TABLE =
   {
      new CharacterTranslation((char)163, "L"), // Latin-1 pound symbol
      new CharacterTranslation((char)169, "C"), // Latin-1 copyright symbol
      new CharacterTranslation((char)191, "_"), // Latin-1 inverted question mark symbol
      new CharacterTranslation((char)192, "A"), // Latin-1
      new CharacterTranslation((char)193, "A"), // Latin-1
      new CharacterTranslation((char)194, "A"), // Latin-1
      new CharacterTranslation((char)195, "A"), // Latin-1
      new CharacterTranslation((char)196, "A"), // Latin-1
      new CharacterTranslation((char)197, "A"), // Latin-1
      new CharacterTranslation((char)198, "AE"), // Latin-1
      new CharacterTranslation((char)199, "C"), // Latin-1
      new CharacterTranslation((char)200, "E"), // Latin-1
      new CharacterTranslation((char)201, "E"), // Latin-1
      new CharacterTranslation((char)202, "E"), // Latin-1
      new CharacterTranslation((char)203, "E"), // Latin-1
      new CharacterTranslation((char)204, "I"), // Latin-1
      new CharacterTranslation((char)205, "I"), // Latin-1
      new CharacterTranslation((char)206, "I"), // Latin-1
      new CharacterTranslation((char)207, "I"), // Latin-1
      new CharacterTranslation((char)208, "D"), // Latin-1
      new CharacterTranslation((char)209, "N"), // Latin-1
      new CharacterTranslation((char)210, "O"), // Latin-1
      new CharacterTranslation((char)211, "O"), // Latin-1
      new CharacterTranslation((char)212, "O"), // Latin-1
      new CharacterTranslation((char)213, "O"), // Latin-1
      new CharacterTranslation((char)214, "O"), // Latin-1
      new CharacterTranslation((char)216, "O"), // Latin-1
      new CharacterTranslation((char)217, "U"), // Latin-1
      new CharacterTranslation((char)218, "U"), // Latin-1
      new CharacterTranslation((char)219, "U"), // Latin-1
      new CharacterTranslation((char)220, "U"), // Latin-1
      new CharacterTranslation((char)221, "Y"), // Latin-1
      new CharacterTranslation((char)223, "s"), // Latin-1
      new CharacterTranslation((char)224, "a"), // Latin-1
      new CharacterTranslation((char)225, "a"), // Latin-1
      new CharacterTranslation((char)226, "a"), // Latin-1
      new CharacterTranslation((char)227, "a"), // Latin-1
      new CharacterTranslation((char)228, "a"), // Latin-1
      new CharacterTranslation((char)229, "a"), // Latin-1
      new CharacterTranslation((char)229, "a"), // Latin-1
      new CharacterTranslation((char)230, "ae"), // Latin-1
      new CharacterTranslation((char)231, "c"), // Latin-1
      new CharacterTranslation((char)232, "e"), // Latin-1
      new CharacterTranslation((char)233, "e"), // Latin-1
      new CharacterTranslation((char)234, "e"), // Latin-1
      new CharacterTranslation((char)235, "e"), // Latin-1
      new CharacterTranslation((char)236, "i"), // Latin-1
      new CharacterTranslation((char)237, "i"), // Latin-1
      new CharacterTranslation((char)238, "i"), // Latin-1
      new CharacterTranslation((char)239, "i"), // Latin-1
      new CharacterTranslation((char)241, "n"), // Latin-1
      new CharacterTranslation((char)242, "o"), // Latin-1
      new CharacterTranslation((char)243, "o"), // Latin-1
      new CharacterTranslation((char)244, "o"), // Latin-1
      new CharacterTranslation((char)245, "o"), // Latin-1
      new CharacterTranslation((char)246, "o"), // Latin-1
      new CharacterTranslation((char)248, "o"), // Latin-1
      new CharacterTranslation((char)249, "u"), // Latin-1
      new CharacterTranslation((char)250, "u"), // Latin-1
      new CharacterTranslation((char)251, "u"), // Latin-1
      new CharacterTranslation((char)252, "u"), // Latin-1
      new CharacterTranslation((char)253, "y"), // Latin-1
      new CharacterTranslation((char)255, "y"), // Latin-1
      new CharacterTranslation((char)256, "A"), // Latin Extended-A
      new CharacterTranslation((char)257, "a"), // Latin Extended-A
      new CharacterTranslation((char)258, "A"), // Latin Extended-A
      new CharacterTranslation((char)259, "a"), // Latin Extended-A
      new CharacterTranslation((char)260, "A"), // Latin Extended-A
      new CharacterTranslation((char)261, "a"), // Latin Extended-A
      new CharacterTranslation((char)262, "C"), // Latin Extended-A
      new CharacterTranslation((char)263, "c"), // Latin Extended-A
      new CharacterTranslation((char)264, "C"), // Latin Extended-A
      new CharacterTranslation((char)265, "c"), // Latin Extended-A
      new CharacterTranslation((char)266, "C"), // Latin Extended-A
      new CharacterTranslation((char)267, "c"), // Latin Extended-A
      new CharacterTranslation((char)268, "C"), // Latin Extended-A
      new CharacterTranslation((char)269, "c"), // Latin Extended-A
      new CharacterTranslation((char)270, "D"), // Latin Extended-A
      new CharacterTranslation((char)271, "d"), // Latin Extended-A
      new CharacterTranslation((char)272, "D"), // Latin Extended-A
      new CharacterTranslation((char)273, "d"), // Latin Extended-A
      new CharacterTranslation((char)274, "E"), // Latin Extended-A
      new CharacterTranslation((char)275, "e"), // Latin Extended-A
      new CharacterTranslation((char)276, "E"), // Latin Extended-A
      new CharacterTranslation((char)277, "e"), // Latin Extended-A
      new CharacterTranslation((char)278, "E"), // Latin Extended-A
      new CharacterTranslation((char)279, "e"), // Latin Extended-A
      new CharacterTranslation((char)280, "E"), // Latin Extended-A
      new CharacterTranslation((char)281, "e"), // Latin Extended-A
      new CharacterTranslation((char)282, "E"), // Latin Extended-A
      new CharacterTranslation((char)283, "e"), // Latin Extended-A
      new CharacterTranslation((char)284, "G"), // Latin Extended-A
      new CharacterTranslation((char)285, "g"), // Latin Extended-A
      new CharacterTranslation((char)286, "G"), // Latin Extended-A
      new CharacterTranslation((char)287, "g"), // Latin Extended-A
      new CharacterTranslation((char)288, "G"), // Latin Extended-A
      new CharacterTranslation((char)289, "g"), // Latin Extended-A
      new CharacterTranslation((char)290, "G"), // Latin Extended-A
      new CharacterTranslation((char)291, "g"), // Latin Extended-A
      new CharacterTranslation((char)292, "H"), // Latin Extended-A
      new CharacterTranslation((char)293, "h"), // Latin Extended-A
      new CharacterTranslation((char)294, "H"), // Latin Extended-A
      new CharacterTranslation((char)295, "h"), // Latin Extended-A
      new CharacterTranslation((char)296, "I"), // Latin Extended-A
      new CharacterTranslation((char)297, "i"), // Latin Extended-A
      new CharacterTranslation((char)298, "I"), // Latin Extended-A
      new CharacterTranslation((char)299, "i"), // Latin Extended-A
      new CharacterTranslation((char)300, "I"), // Latin Extended-A
      new CharacterTranslation((char)301, "i"), // Latin Extended-A
      new CharacterTranslation((char)302, "I"), // Latin Extended-A
      new CharacterTranslation((char)303, "i"), // Latin Extended-A
      new CharacterTranslation((char)304, "I"), // Latin Extended-A
      new CharacterTranslation((char)305, "i"), // Latin Extended-A
      new CharacterTranslation((char)306, "IJ"), // Latin Extended-A
      new CharacterTranslation((char)307, "ij"), // Latin Extended-A
      new CharacterTranslation((char)308, "J"), // Latin Extended-A
      new CharacterTranslation((char)309, "j"), // Latin Extended-A
      new CharacterTranslation((char)310, "K"), // Latin Extended-A
      new CharacterTranslation((char)311, "k"), // Latin Extended-A
      new CharacterTranslation((char)312, "k"), // Latin Extended-A
      new CharacterTranslation((char)313, "L"), // Latin Extended-A
      new CharacterTranslation((char)314, "l"), // Latin Extended-A
      new CharacterTranslation((char)315, "L"), // Latin Extended-A
      new CharacterTranslation((char)316, "l"), // Latin Extended-A
      new CharacterTranslation((char)317, "L"), // Latin Extended-A
      new CharacterTranslation((char)318, "l"), // Latin Extended-A
      new CharacterTranslation((char)319, "L"), // Latin Extended-A
      new CharacterTranslation((char)320, "l"), // Latin Extended-A
      new CharacterTranslation((char)321, "L"), // Latin Extended-A
      new CharacterTranslation((char)322, "l"), // Latin Extended-A
      new CharacterTranslation((char)323, "N"), // Latin Extended-A
      new CharacterTranslation((char)324, "n"), // Latin Extended-A
      new CharacterTranslation((char)325, "N"), // Latin Extended-A
      new CharacterTranslation((char)326, "n"), // Latin Extended-A
      new CharacterTranslation((char)327, "N"), // Latin Extended-A
      new CharacterTranslation((char)328, "n"), // Latin Extended-A
      new CharacterTranslation((char)329, "N"), // Latin Extended-A
      new CharacterTranslation((char)330, "n"), // Latin Extended-A
      new CharacterTranslation((char)331, "N"), // Latin Extended-A
      new CharacterTranslation((char)332, "O"), // Latin Extended-A
      new CharacterTranslation((char)333, "o"), // Latin Extended-A
      new CharacterTranslation((char)334, "O"), // Latin Extended-A
      new CharacterTranslation((char)335, "o"), // Latin Extended-A
      new CharacterTranslation((char)336, "O"), // Latin Extended-A
      new CharacterTranslation((char)337, "o"), // Latin Extended-A
      new CharacterTranslation((char)338, "OE"), // Latin Extended-A
      new CharacterTranslation((char)339, "oe"), // Latin Extended-A
      new CharacterTranslation((char)340, "R"), // Latin Extended-A
      new CharacterTranslation((char)341, "r"), // Latin Extended-A
      new CharacterTranslation((char)342, "R"), // Latin Extended-A
      new CharacterTranslation((char)343, "r"), // Latin Extended-A
      new CharacterTranslation((char)344, "R"), // Latin Extended-A
      new CharacterTranslation((char)345, "r"), // Latin Extended-A
      new CharacterTranslation((char)346, "S"), // Latin Extended-A
      new CharacterTranslation((char)347, "s"), // Latin Extended-A
      new CharacterTranslation((char)348, "S"), // Latin Extended-A
      new CharacterTranslation((char)349, "s"), // Latin Extended-A
      new CharacterTranslation((char)350, "S"), // Latin Extended-A
      new CharacterTranslation((char)351, "s"), // Latin Extended-A
      new CharacterTranslation((char)352, "S"), // Latin Extended-A
      new CharacterTranslation((char)353, "s"), // Latin Extended-A
      new CharacterTranslation((char)354, "T"), // Latin Extended-A
      new CharacterTranslation((char)355, "t"), // Latin Extended-A
      new CharacterTranslation((char)356, "T"), // Latin Extended-A
      new CharacterTranslation((char)357, "t"), // Latin Extended-A
      new CharacterTranslation((char)358, "T"), // Latin Extended-A
      new CharacterTranslation((char)359, "t"), // Latin Extended-A
      new CharacterTranslation((char)360, "U"), // Latin Extended-A
      new CharacterTranslation((char)361, "u"), // Latin Extended-A
      new CharacterTranslation((char)362, "U"), // Latin Extended-A
      new CharacterTranslation((char)363, "u"), // Latin Extended-A
      new CharacterTranslation((char)364, "U"), // Latin Extended-A
      new CharacterTranslation((char)365, "u"), // Latin Extended-A
      new CharacterTranslation((char)366, "U"), // Latin Extended-A
      new CharacterTranslation((char)367, "u"), // Latin Extended-A
      new CharacterTranslation((char)368, "U"), // Latin Extended-A
      new CharacterTranslation((char)369, "u"), // Latin Extended-A
      new CharacterTranslation((char)370, "U"), // Latin Extended-A
      new CharacterTranslation((char)371, "u"), // Latin Extended-A
      new CharacterTranslation((char)372, "W"), // Latin Extended-A
      new CharacterTranslation((char)373, "w"), // Latin Extended-A
      new CharacterTranslation((char)374, "Y"), // Latin Extended-A
      new CharacterTranslation((char)375, "y"), // Latin Extended-A
      new CharacterTranslation((char)376, "Y"), // Latin Extended-A
      new CharacterTranslation((char)377, "Z"), // Latin Extended-A
      new CharacterTranslation((char)378, "z"), // Latin Extended-A
      new CharacterTranslation((char)379, "Z"), // Latin Extended-A
      new CharacterTranslation((char)380, "z"), // Latin Extended-A
      new CharacterTranslation((char)381, "Z"), // Latin Extended-A
      new CharacterTranslation((char)382, "z"), // Latin Extended-A
      new CharacterTranslation((char)383, "s"), // Latin Extended-A
      new CharacterTranslation((char)8364, "E") // euro
   };

   /**
    * Returns an array of Strings representing the common path components
    * of the given files. The array contains the leading components that
    * all the paths share, which may be none.
    * @param fileNames the file names.
    * @return the array of Strings describing the common components of the
    * paths of the given files.
    */
   public static String[] commonPathComponents(final String[] fileNames)
   {
      // fileNames must hold at least one name. With an empty array, the first append reads
      // components[0] and throws ArrayIndexOutOfBoundsException. A single name returns all of its
      // own components.
      if (fileNames.length == 1)
         return toPathComponents(fileNames[0]);
      final String[][] components = new String[fileNames.length][];
      for (int index = 0; index < fileNames.length; index++)
      {
         components[index] = toPathComponents(fileNames[index]);
      }

      List<String> commonComponents = new LinkedList<String>();
      // No bound is needed here. Every path has finitely many components, so the inner loop always
      // returns.
      for (int j = 0; ; j++)
      {
         // Row 0 is the reference. When i is 0 the row is compared with itself, which still
         // catches running past its end.
         for (int i = 0; i < components.length; i++)
         {
            if (j >= components[i].length)
               /*
               This is as it should be. There is no common path component, since
               one or more strings have run out of components, so return the
               common components collected so far.
                */
               return commonComponents.toArray(new String[0]);

            // The comparison is exact and case-sensitive. For example, "/a/b/c" and "/a/b/d" give
            // ["a", "b"].
            if (components[i][j].equals(components[0][j]))
               continue;

            /*
            This is as it should be. There is no common path component, since
            the components at this level differ, so return the
            common components collected so far.
             */
            return commonComponents.toArray(new String[0]);
         }

         /*
         All the components at this level are common, so append to the
         outputted Strings array.
         */
         commonComponents.add(components[0][j]);
      }

   }

   /**
    * Returns an array of Strings representing the components of the given file name.
    * @param fileName the file name; it is converted to absolute form.
    * @return the array of Strings describing the components of the file name.
    */
   public static String[] toPathComponents(final String fileName)
   {
      List<String> components = new LinkedList<String>();

      Path path = Paths.get(fileName);
      // Relative names are resolved against the current working directory. The path is not
      // normalized, so "." and ".." remain as components.
      path = path.toAbsolutePath();

      // do the root
      Path pathRoot = path.getRoot();
      if (pathRoot != null)
      {
         String rt = pathRoot.toString();

         // only take the alphabetic part of the root
         final StringBuilder rootBuilder = new StringBuilder();
         // Only the letters of the root are kept, so "/" yields nothing and a drive root such as
         // "C:\" yields "C".
         for (int index = 0; index < rt.length(); index++)
         {
            final char ch = rt.charAt(index);
            if (Character.isAlphabetic(ch))
               rootBuilder.append(rt.charAt(index));
         }
         // An empty root adds no component, so "/home/testuser/path1" gives ["home", "testuser",
         // "path1"].
         if (rootBuilder.toString().trim().length() > 0)
            components.add(rootBuilder.toString());
      }

      // do the rest : unroll the Path
      final int count = path.getNameCount();
      for (int i = 0; i < count; i++)
      {
         // getName excludes the root, so the root appears at most once and always first.
         components.add(path.getName(i).toString());
      }

      // return them all
      return components.toArray(new String[0]);
   }

   /**
    * Main program.
    */
   public static void main(String[] args)
   {
      // Prints the translation table, then splits the sample paths and finds the common part of
      // the two "C:" paths.
      for (CharacterTranslation translation : TRANSLATION_TABLE)
         System.out.println(translation.character + " -> " + translation.translation);

      try
      {
         final String[] testPaths =
         {
            "/home/testuser/path1", "C:\\home\\testuser\\path1", "C:\\home\\testuser\\path2", "D:\\home\\testuser\\path3"
         };

         for (String testPath : testPaths)
         {
            final String[] components = toPathComponents(testPath);
            System.out.print("Path " + testPath + " -> components ");
            for (String component : components)
               System.out.print("\"" + component + "\" ");
            System.out.println();
         }

         final String[] commonComponents = commonPathComponents(new String[]{testPaths[1], testPaths[2]});
         System.out.print("Common components of " + testPaths[1] + " and " + testPaths[2] + " are: ");
         for (String component : commonComponents)
            System.out.print("\"" + component + "\" ");
         System.out.println();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Any exception is printed and ends the program with the unit-test failure status.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   }
}
