package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Abstract superclass of the Velsavia file chooser.
 * <p>
 * The chooser uses a {@link VelsaviaFileSystemView} and, if extensions are given, a file filter that
 * shows folders and files with those extensions.
 * </p>
 */
public abstract class FileChooser extends JFileChooser
{
  /**
   * The extensions of the files that can be chosen, or null for no filter.
   */
  private final String[] extensions;

  /**
   * Creates a file chooser that starts in the current working directory. See
   * {@link #FileChooser(String[], String, String, File)} to change the starting location.
   *
   * @param extensions       String array listing the extensions that can be chosen for the type of file.
   * @param typeDescription  The displayed description of the file type being choosen.
   * @param initialFileName  the name of the file to choose by default, or null for no default.
   */
  FileChooser(final String[] extensions, final String typeDescription, final String initialFileName)
  {
    // Starts in the JVM's current working directory, given by "user.dir".
    this(extensions, typeDescription, initialFileName, new File(System.getProperty("user.dir")));
  } // FileChooser constructor

  /**
   * Creates a file chooser that starts in the given directory.
   *
   * @param extensions       String array listing the extensions that can be chosen for the type of file.
   * @param typeDescription  The displayed description of the file type being choosen.
   * @param initialFileName  the name of the file to choose by default, or null for no default.
   * @param initialDirectory the directory to start in when the file dialog starts.
   */
  FileChooser(final String[] extensions, final String typeDescription, final String initialFileName,
              final File initialDirectory)
  {
    // The file system view must be given to the superclass constructor, so it is passed here.
    super(initialDirectory, new VelsaviaFileSystemView());
    this.extensions = extensions;
    // Leaves only the accept-all filter before the extension filter is added.
    this.resetChoosableFileFilters();

    // Null extensions mean no type filter is added, as when choosing folders.
    if (extensions != null) // no extensions in case of folder choose
      this.setFileFilter(new FolderOrFileFilter(typeDescription, extensions));

    // set the initial selected file, if one has been specified
    if (initialFileName != null)
      this.setSelectedFile(initialFileName);
  } // FileChooser constructor

  /**
   * Sets the selected file using the name of the file.
   * The only difference between this method and a plain JFileChooser's setSelectedFile() method
   * is that it automatically appends the first of the extensions passed to the constructor
   * (if they were passed) as well.
   * If no extensions were passed to the constructor, then it simply
   * calls the setSelectedFile(File) method without an extension.
   *
   * @param name the selected file name.
   */
  public void setSelectedFile(final String name)
  {
    // Only the first extension is appended. A non-null array must have at least one entry. The
    // field is assigned in the constructor before this is first called.
    if (this.extensions != null)
      setSelectedFile(new File(ImageName.addExtension(name, this.extensions[0])));
    else
      setSelectedFile(new File(name));
  } // setSelectedFile()

} // FileChooser
