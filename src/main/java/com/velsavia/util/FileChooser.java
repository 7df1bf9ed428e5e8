package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser based on javax.swing.JFileChooser.
 * <p>
 * This class provides JFileChooser subclasses for displaying a file chooser in the load or save context.
 * Text can be added to indicate the context e.g. "Load from Toolbox definition file".
 * A set of allowed file extensions can be passed to the constructors,
 * for example
 * <code>{".zdf", ".xdf"}</code>.
 */
public abstract class FileChooser extends JFileChooser
   {
   /**
    * A null array means no file-type restriction. When present, its first element is the extension
    * used for the default file name.
    */
   private final String [] extensions;

   /**
    * A FileChooser in the load context.
    * <p>
    * For example, <code>LoadChooser("Model Fitting")</code> will show a dialog with the title "Load from Model Fitting file".
    */
   public static class LoadChooser extends FileChooser
      {
      /**
       * Creates a file chooser in the load context, without a context-specific message,
       * without restricting the file types,
       * and without specifying the default file name.
       */
      public LoadChooser()
         {
         // user.dir is read each time a chooser is constructed, so the start directory follows the
         // current value of that property.
         this((String[])null, (String)null, (String)null, new java.io.File(System.getProperty("user.dir")));
         } // LoadChooser constructor


      /**
       * Creates a file chooser in the load context, with a context-specific message,
       * but without restricting the file types
       * and without specifying the default file name.
       * <p>
       * The message appears in the dialog title, e.g. "Load from RoiEdit(model) file".
       *
       * @param specificMessage message to be added to the dialog title.
       */
      public LoadChooser(final String specificMessage)
         {
         this((String [])null, specificMessage, (String)null, new java.io.File(System.getProperty("user.dir")));
         } // LoadChooser constructor


      /**
       * Creates a file chooser in the load context, with a context-specific message,
       * and restricting the displayed file types,
       * with a specific default file name,
       * and the default directory taken from the System property user.dir.
       * <p>
       * The message appears in the dialog title, e.g. "Load from RoiEdit(model) file".
       *
       * @param extensions          allowed file extensions.
       * @param specificMessage     message to be added to the dialog title and file filter description.
       * @param selectedFileName    default name of the file that will be selected.
       */
      public LoadChooser(final String [] extensions, final String specificMessage, final String selectedFileName)
         {
         this(extensions, specificMessage, selectedFileName, new java.io.File(System.getProperty("user.dir")));
         } // LoadChooser constructor


      /**
       * Creates a file chooser in the load context, with a context-specific message,
       * and restricting the displayed file types,
       * with a specific default file name,
       * and with a specific default directory.
       * <p>
       * The message appears in the dialog title, e.g. "Load from RoiEdit(model) file".
       *
       * @param extensions          allowed file extensions.
       * @param specificMessage     message to be added to the dialog title and file filter description.
       * @param selectedFileName    default name of the file that will be selected.
       * @param dir                 default directory for the file selector.
       */
      public LoadChooser(final String [] extensions, final String specificMessage, final String selectedFileName, final File dir)
         {
         // The title is set after the superclass constructor so it replaces the default. A null or
         // blank message gives "Load from file".
         super(extensions, specificMessage, selectedFileName, dir);
         // change the dialog title
         if (specificMessage != null && specificMessage.trim().length() > 0)
            this.setDialogTitle("Load from " + specificMessage + " file");
         else
            this.setDialogTitle("Load from file");
         // Replaces the default approve button text to match the load context.
         this.setApproveButtonText("Load");
         } // LoadChooser constructor

      } // LoadChooser class


   /**
    * A FileChooser in the save context.
    * <p>
    * For example, <code>SaveChooser("RoiEdit(regions)")</code> will show a dialog with the title "Save to RoiEdit(regions) file".
    */
   public static class SaveChooser extends FileChooser
      {
      /**
       * Creates a file chooser in the save context, with a context-specific message,
       * and restricting the displayed file types,
       * with a specific default file name,
       * and the default directory taken from the System property user.dir.
       * <p>
       * The message appears in the dialog title, e.g. "Save to RoiEdit(regions) file".
       *
       * @param extensions          allowed file extensions.
       * @param specificMessage     message to be added to the dialog title and file filter description.
       * @param selectedFileName    default name of the file that will be selected.
       */
      public SaveChooser(final String [] extensions, final String specificMessage, final String selectedFileName)
         {
         this(extensions, specificMessage, selectedFileName, new java.io.File(System.getProperty("user.dir")));
         } // SaveChooser constructor


      /**
       * Creates a file chooser in the save context, with a context-specific message,
       * without restricting the file types,
       * without specifying the default file name,
       * and the default directory taken from the System property user.dir.
       * <p>
       * The message appears in the dialog title, e.g. "Save to RoiEdit(regions) file".
       *
       * @param specificMessage     message to be added to the dialog title.
       */
      public SaveChooser(final String specificMessage)
         {
         this((String [])null, specificMessage, (String)null, new java.io.File(System.getProperty("user.dir")));
         } // SaveChooser constructor


      /**
       * Creates a file chooser in the save context, with a context-specific message,
       * and restricting the displayed file types,
       * with a specific default file name,
       * and with a specific default directory.
       * <p>
       * The message appears in the dialog title, e.g. "Save to RoiEdit(regions) file".
       *
       * @param extensions          allowed file extensions.
       * @param specificMessage     message to be added to the dialog title and file filter description.
       * @param selectedFileName    default name of the file that will be selected.
       * @param dir                 default directory for the file selector.
       */
      public SaveChooser(final String [] extensions, final String specificMessage, final String selectedFileName, final File dir)
         {
         super(extensions, specificMessage, selectedFileName, dir);
         // change the dialog title
         this.setDialogTitle("Save to " + specificMessage + " file");
         // Replaces the default approve button text to match the save context.
         this.setApproveButtonText("Save");
         } // SaveChooser constructor

      } // SaveChooser class



   /**
    * Creates a file chooser
    * with a context-specific message,
    * and restricting the displayed file types,
    * with a specific default file name,
    * and the default directory taken from the System property user.dir.
    *
    * @param extensions          allowed file extensions.
    * @param specificMessage     message to be used in the file filter description.
    * @param selectedFileName    default name of the file that will be selected.
    */
   FileChooser(final String [] extensions, final String specificMessage, final String selectedFileName)
      {
      // Package-private; only the nested Load and Save choosers construct instances.
      this(extensions, specificMessage, selectedFileName, new File(System.getProperty("user.dir")));
      }


   /**
    * Creates a file chooser
    * with a context-specific message,
    * and restricting the displayed file types,
    * with a specific default file name,
    * and with a specific default directory.
    *
    * @param extensions          allowed file extensions.
    * @param specificMessage     message to be used in the file filter description.
    * @param selectedFileName    default name of the file that will be selected.
    * @param dir                 default directory for the file selector.
    */
   FileChooser(final String [] extensions, final String specificMessage, final String selectedFileName, final File dir)
      {
      super(dir, new VelsaviaFileSystemView());
      // Must be assigned before setSelectedFile is called below, because setSelectedFile(String)
      // reads this field to add the extension.
      this.extensions = extensions;  // save the list of allowed extensions

      // Removes any previously added filters. When extensions are given, the filter built from
      // them becomes the current filter.
      this.resetChoosableFileFilters();
      if (extensions != null)
         this.setFileFilter(new FolderOrFileFilter(specificMessage, extensions));

      // setSelectedFile(String) appends extensions[0], so a non-null extensions array must have at
      // least one element. A null name leaves nothing selected.
      if (selectedFileName != null)
         this.setSelectedFile(selectedFileName);
      } // FileChooser constructor


   /**
    * Sets the selected file.
    * <p>
    * If a set of allowed extensions has been defined for the file chooser,
    * the first extension in <code>extensions</code> is added to the name with
    * {@link ImageName#addExtension}, and this becomes the selected file.
    * <p>
    * Otherwise, the name passed in <code>fileName</code> becomes the selected file as given.
    *
    * @param fileName a file name for the selected file, optionally with extension.
    */
   public void setSelectedFile(final String fileName)
      {
      // if we have a list of allowed extensions, then ensure the filename has one of them
      if (this.extensions != null)
         this.setSelectedFile(new File(ImageName.addExtension(fileName, this.extensions[0])));
      else
         this.setSelectedFile(new File(fileName));
      } // method setSelectedFile
   } // FileChooser
