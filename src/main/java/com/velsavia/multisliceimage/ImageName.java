package com.velsavia.multisliceimage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static functions to help manipulate image names, which could include 'file:' URL's as well as plain named.
 *
 */
public abstract class ImageName
{
   /**
    * File separator.
    */
   private final static String FILE_SEPARATOR = System.getProperty("file.separator");

   // private constructor to prevent instances from being created
   private ImageName(){}

   /**
    * Add the specified extension to the given image file name.
    * <p>
    * The extension is added to the end of the given name, after removing any existing extension.
    *
    * @param file        the name of the file.
    * @param extension   the extension, without a leading '.', e.g. "img".
    * @return  the new image name with added extension.
    */
   public static String addExtension(File file, String extension)
   {
      // The path string may itself be a "file:" URL, which the String overload handles.
      return addExtension(file.toString(), extension);
   } // addExtension()


   /**
    * Add the specified extension to the given image file name.
    * <p>
    *
    * @param fileName    the name of the file.
    * @param extension   the extension, without a leading '.', e.g. "img".
    * @return  the new image name with added extension.
    */
   public static String addExtension(String fileName, String extension)
   {
      // A null name is treated as empty. "" is not a valid URL, so it takes the plain-name branch.
      if (fileName == null)
         fileName = "";

      try
      {
         // Only strings with a known protocol parse. Plain paths throw MalformedURLException and
         // are handled in the catch block.
         URL url = new URL(fileName);
         // A file URL is reduced to its path with "%20" decoded to a space; other escapes are left
         // as they are. The result is a plain path, not a URL.
         if (url.getProtocol().equalsIgnoreCase("file"))
            return addExtension(url.getFile().replaceAll("%20", " "), extension);
         else
            return addExtension(new File(System.getProperty("user.dir")), extension);
      }
      catch (MalformedURLException ex)
      {
         // Any known extension is stripped first. For example, "brain.nii.gz" with "img" gives
         // "brain.img".
         String uncompressedFileName = ImageName.removeExtension(fileName);
         // The leading '.' on the extension is optional. A null or empty extension only strips the
         // old one.
         if (extension != null && extension.length() > 0)
            if (!extension.startsWith("."))
               return uncompressedFileName + "." + extension;
            else
               return uncompressedFileName + extension;
         else
            return uncompressedFileName;
      }
   } // addExtension()

   /**
    * Add the specified suffix to the given (non-URL) image file name.
    * <p>
    * The suffix is added to the end of the given name, before any extension, which is kept the same.
    *
    * @param file        the name of the file.
    * @param suffix      the suffix.
    * @return  the new image name with added suffix.
    */
   public static String addSuffix(File file, String suffix)
   {
      return addSuffix(file.toString(), suffix);
   } // addSuffix()


   /**
    * Add the specified suffix to the given image file name.
    * <p>
    * The suffix is added to the end of the given name, before any extension, which is kept the same.
    *
    * @param fileName    the name of the file.
    * @param suffix      the suffix.
    * @return  the new image name with added suffix.
    */
   public static String addSuffix(String fileName, String suffix)
   {
      if (fileName == null)
         fileName = "";

      try
      {
         URL url = new URL(fileName);
         if (url.getProtocol().equalsIgnoreCase("file"))
            return addSuffix(url.getFile().replaceAll("%20", " "), suffix);
         else
            return addSuffix(new File(System.getProperty("user.dir")), suffix);
      }
      catch (MalformedURLException ex)
      {
         if (suffix == null)
            suffix = "";

         // Only the known image extensions are kept after the suffix, with their case preserved.
         // For example, "t1.HDR" with "_b" gives "t1_b.HDR", but "a.png" with "_x" gives
         // "a.png_x".
         String extension = getExtension(fileName);
         if (extension != null && extension.length() > 0)
         {
            fileName = removeExtension(fileName);
            return fileName + suffix + "." + extension;
         }
         else
            return fileName + suffix;
      }
   } // addSuffix()

   /**
    * Add the specified prefix to the given image file name.
    * <p>
    * The prefix is added to the beginning of the given name, in the last path component.
    *
    * @param file        the name of the file.
    * @param prefix      the prefix.
    * @return  the new image name with added prefix.
    */
   public static String addPrefix(File file, String prefix)
   {
      return addPrefix(file.toString(), prefix);
   } // addPrefix()


   /**
    * Add the specified prefix to the given image file name.
    * <p>
    * The prefix is added to the beginning of the given name, in the last path component of a path.
    *
    * @param fileName    the name of the file.
    * @param prefix      the prefix.
    * @return  the new image name with added prefix.
    */
   public static String addPrefix(String fileName, String prefix)
   {
      if (fileName == null)
         fileName = "";
      if (prefix == null)
         prefix = "";

      try
      {
         URL url = new URL(fileName);
         if (url.getProtocol().equalsIgnoreCase("file"))
            return addPrefix(url.getFile().replaceAll("%20", " "), prefix);
         else
            return addPrefix(new File(System.getProperty("user.dir")), prefix);
      }
      catch (MalformedURLException ex)
      {
         // The prefix goes into the last path component only. For example, "/d/scan.nii" with "m_"
         // gives "/d/m_scan.nii" when the separator is "/".
         int indexOfLastSeparator = fileName.lastIndexOf(ImageName.FILE_SEPARATOR);
         if (indexOfLastSeparator < 0)
            return prefix + fileName;
         else
         if (indexOfLastSeparator < fileName.length())
            return fileName.substring(0, indexOfLastSeparator + 1) + prefix + fileName.substring(indexOfLastSeparator + 1);
         else
            return fileName.substring(0, indexOfLastSeparator + 1) + prefix;
      }
   } // addPrefix()

   /**
    * Remove a prefix from the given image file name.
    * <p>
    * An exception is thrown if the file does not have the prefix specified.
    *
    * @param fileName    the name of the file.
    * @param prefix      the prefix.
    * @return  the new image name with the prefix removed.
    * @throws IllegalArgumentException if the file does not have the specified prefix.
    */
   public static String removePrefix(String fileName, String prefix)
   throws IllegalArgumentException
   {
      if (fileName == null)
         fileName = "";
      if (prefix == null)
         prefix = "";

      try
      {
         // A file URL is reduced to a plain path. Any other URL is rejected with
         // IllegalArgumentException.
         URL url = new URL(fileName);
         if (url.getProtocol().equalsIgnoreCase("file"))
            return removePrefix(url.getFile().replaceAll("%20", " "), prefix);
         else
            throw new IllegalArgumentException("file with prefix " + prefix + " not found");
      }
      catch (MalformedURLException ex)
      {
         // Without a separator, a name lacking the prefix is returned unchanged rather than
         // rejected.
         int indexOfLastSeparator = fileName.lastIndexOf(ImageName.FILE_SEPARATOR);
         if (indexOfLastSeparator < 0)
         {
            if (fileName.startsWith(prefix))
               return fileName.substring(prefix.length());
            else
               return fileName;
         }
         else
            if (fileName.startsWith(prefix, indexOfLastSeparator + 1))
               return fileName.substring(0, indexOfLastSeparator + 1) + fileName.substring(indexOfLastSeparator + 1 + prefix.length());
            else
               throw new IllegalArgumentException("file with prefix " + prefix + " not found");
      }
   } // removePrefix()

   /**
    * Find the final component of the path of the file.
    * <p>
    * This strips out "file:", URL file encodings and any leading directories.
    *
    * @param fileName the name of the file.
    * @return the final component of the given name.
    */
   public static String getLastPathComponent(String fileName)
   {
      if (fileName == null)
         return "";

      try
      {
         // Non-file URLs are returned whole, not split.
         URL url = new URL(fileName);
         if (url.getProtocol().equalsIgnoreCase("file"))
            return getLastPathComponent(url.getFile().replaceAll("%20", " "));
         else
            return fileName;
      }
      catch (MalformedURLException ex)
      {
         // For example, "/d/x.img" gives "x.img", and a name ending in the separator gives "".
         int indexOfLastSeparator = fileName.lastIndexOf(ImageName.FILE_SEPARATOR);
         if (indexOfLastSeparator < 0)
            return fileName;
         else
         if (indexOfLastSeparator < fileName.length())
            return fileName.substring(indexOfLastSeparator + 1);
         else
            return "";
      }
   } // getLastPathComponent()


   /**
    * Removes the extension, if any, from a file name.
    *
    * @param fileName   the name of the file.
    * @return the file name without any extension, if any.
    */
   public static String removeExtension(String fileName)
   {
      // A null name is returned as null.
      if (fileName != null)
      {
         String extension = getExtension(fileName);
         if (extension != null && extension.length() > 0)
         {
            // For example, "a.IMG" gives the extension "IMG", then "a.", then "a" after the dot is
            // trimmed.
            fileName = fileName.substring(0, fileName.length() - extension.length());
            if (fileName.endsWith("."))
               fileName = fileName.substring(0, fileName.length() - 1);
         }
      }
      return fileName;
   } // removeExtension()


   /**
    * Gets the extension of the given file.
    *
    * @param fileName the file name to find the extension from.
    * @return the extension of the file name, without the leading &quot;.&quot;, or an empty string if it had no extension.
    */
   private static String getExtension(String fileName)
   {
      // Only the listed image extensions are recognised. Anything else yields "". Matching ignores
      // case, but the returned text keeps the case the user typed and has no leading dot.
      String extension = "";
      if (fileName != null)
      {
         String s = fileName.toLowerCase();

         if (s.endsWith(".hdr"))
            extension = fileName.substring(fileName.length() - "hdr".length()); // keep the case the user entered
         else
         if (s.endsWith(".hdr.gz"))
            extension = fileName.substring(fileName.length() - "hdr.gz".length()); // keep the case the user entered
         else
         if (s.endsWith(".img"))
            extension = fileName.substring(fileName.length() - "img".length()); // keep the case the user entered
         else
         if (s.endsWith(".img.gz"))
            extension = fileName.substring(fileName.length() - "img.gz".length()); // keep the case the user entered
         else
         if (s.endsWith(".nii"))
            extension = fileName.substring(fileName.length() - "nii".length()); // keep the case the user entered
         else
         if (s.endsWith(".nii.gz"))
            extension = fileName.substring(fileName.length() - "nii.gz".length()); // keep the case the user entered
         else
         if (s.endsWith(".dcm"))
            extension = fileName.substring(fileName.length() - "dcm".length()); // keep the case the user entered
      }
      return extension;
   } // getExtension()

} // class ImageName
