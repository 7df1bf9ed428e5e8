package com.velsavia.apps.jim;

import com.velsavia.apps.rawconvert.OutputDataType;
import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.Platform;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.RecentImagesMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * A class to save the viewable image of an image display frame to file.
 * <ul>
 *    <li>If a file name is given, the image is written to that file in the directory
 * of the image's suggested file name, without any dialogs.
 *    <li>If no file name is given, the user is asked for an image format, a pixel data type
 * and a file.
 *    <li>If an action description is given, a line is appended to a log file in the
 * save directory.
 * </ul>
 *
 */

class ImageSaverWorker<Void,Integer> extends SwingWorker {
   private ImageDisplayFrame frame;    // the parent frame
   private ViewableImage image;
   /**
    * Set by the constructor and cleared once writing ends.
    */
   private File file = null;
   private final String actionDescription;  // if set, used for logging
   private Class<? extends WritableImage> imageClass = null; // class of saved objectImage
   private PixelDataType pixelDataType = null;  // pixel data type of saved objectImage, if any

   // any final messages
   private String successMessage = "";
   private String errorMessage = null;


   /**
    * Constructor.
    *
    * @param frame           frame to use as the parent in any dialog.
    * @param fileName        the file name to save the image to, if no dialog is desired. If NULL, the user will be prompted
    *                        for a file name and save details.
    * @param imageClass      the class of image to save when a file name is given.
    *                        If NULL, the preferred writable image class is used.
    * @param actionDescription if not NULL, a log file is used to record this action
    * @throws ImageSaveException if some inconsistency of parameters or problem with image occurs
    * @throws CancelledException if the user cancelled the file save
    */
   ImageSaverWorker(ImageDisplayFrame frame,
                    String fileName,
                    Class<? extends WritableImage> imageClass,
                    String actionDescription)
           throws ImageSaveException, CancelledException {
      // The constructor may show modal dialogs, so it belongs on the event dispatch thread, before
      // execute().
      this.frame = frame;
      this.image = frame.getViewableImage();
      this.actionDescription = actionDescription;

      if (this.image == null) {
         throw new ImageSaveException("cannot save: no image is loaded");
      }

      // first establish the directory where we will save the file - the same as the source file, if we know it
      String filePath = this.image.getSuggestedFileName();
      File fileDir = null;
      if (filePath != null)
         fileDir = new File(filePath).getParentFile();

      if (fileName != null) { // no dialog, so just use the specified directory
         this.file = new File(fileDir, fileName);
         // Prefers the writable form of the image's own class, falling back to the preferred image
         // class.
         if (imageClass == null) {
            this.imageClass = ImageUtils.getPreferredImageClass();
            if (WritableImage.class.isAssignableFrom(this.image.getImageClass()))
               this.imageClass = ImageUtils.getWritableImageClass(this.image.getImageClass());
         } else
            this.imageClass = imageClass;
         // In this path the pixel data type is never asked for; the presentation type is used.
         this.pixelDataType = this.image.getPresentationPixelDataType();
      } else {
         List<Class<? extends WritableImage>> writeableImageClasses = ImageUtils.getWritableImageClasses();
         // One extra slot so that "Cancel" is the last option.
         String[] writeableClasses = new String[writeableImageClasses.size() + 1];    // allow room for "Cancel"
         for (int i = 0; i < writeableImageClasses.size(); i++) {
            writeableClasses[i] = ImageUtils.getWritableImageCommonName(writeableImageClasses.get(i));
         }
         String cancel = "Cancel";
         writeableClasses[writeableClasses.length - 1] = cancel;
         JOptionPane imageFormatChooser = new JOptionPane("Choose an image format:",
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          JOptionPane.DEFAULT_OPTION,
                                                          (Icon) null,
                                                          writeableClasses,
                                                          writeableClasses[0]);
         JDialog dialog = imageFormatChooser.createDialog(this.frame, "Image format chooser");
         dialog.pack();
         dialog.setVisible(true);
         // Null when the dialog is closed without choosing.
         String chosenClassString = (String) imageFormatChooser.getValue();
         if (chosenClassString == null || chosenClassString.equals(cancel))
            throw new CancelledException("cancelled");
         // Matched by common name. If nothing matches, imageClass stays null, because the
         // imageClass argument is not used in this path.
         for (int i = 0; i < writeableImageClasses.size(); i++) {
            if (chosenClassString.equals(writeableClasses[i]))
               this.imageClass = writeableImageClasses.get(i);
         }

         if (this.imageClass == null) {
            throw new ImageSaveException("cannot save as a " + chosenClassString + " image");
         } else if (this.imageClass == DCMImage.class) {
            // pixel data types are irrelevant for DCM images
            this.pixelDataType = null;
         } else {
            // select a set of pixel data types for the desired class and presentation pixel data type
            List<PixelDataType> choosablePixelDataTypes = new LinkedList<PixelDataType>();
            // Keeps writable types whose colour-ness, or elements per pixel, match the
            // presentation type, without duplicates. An InvalidArgumentException means the output
            // type does not apply to this class, so it is skipped.
            for (OutputDataType outputDataType : OutputDataType.values()) {
               try {
                  PixelDataType writeablePDT = outputDataType.pixelDataTypeFor(this.imageClass);
                  if (((writeablePDT.isColourType() && this.image.getPresentationPixelDataType().isColourType()) ||
                          (writeablePDT.getArrayElementsPerPixel() ==
                                  this.image.getPresentationPixelDataType().getArrayElementsPerPixel())) &&
                          !choosablePixelDataTypes.contains(writeablePDT))
                     choosablePixelDataTypes.add(writeablePDT);
               } catch (InvalidArgumentException e) {
               } // ignore
            }
            PixelDataType[] pdtArray = choosablePixelDataTypes.toArray(new PixelDataType[choosablePixelDataTypes.size()]);
            // select an initial pixel data type to the default
            int defaultPixelDataTypeNumber = 0;
            // Preselects the presentation type if it is a candidate, otherwise the first entry.
            for (int i = 0; i < pdtArray.length; i++)
               if (pdtArray[i] == this.image.getPresentationPixelDataType())
                  defaultPixelDataTypeNumber = i;
            // With a single candidate it is taken without a dialog.
            if (pdtArray.length > 1) {
               this.pixelDataType = (PixelDataType) JOptionPane.showInputDialog(
                       this.frame,
                       "Choose a pixel data type:",
                       "Pixel Data Type chooser",
                       JOptionPane.QUESTION_MESSAGE,
                       (Icon) null,
                       pdtArray,
                       pdtArray[defaultPixelDataTypeNumber]);
               // showInputDialog returns null on Cancel or close.
               if (this.pixelDataType == null)
                  throw new CancelledException("cancelled");
            } else  // only one choice
               this.pixelDataType = pdtArray[0];
         }

         // The chooser starts from the suggested file path, which may be null.
         ImageFileChooser.SaveChooser chooser = new ImageFileChooser.SaveChooser(this.imageClass, filePath);
         int chooserResponse = chooser.showDialog(this.frame);
         if (chooserResponse == JFileChooser.APPROVE_OPTION) {
            this.file = chooser.getSelectedFile();
         } else {
            throw new CancelledException("cancelled");
         }
      }
   }

   /**
    * Fire off the image writing process.
    */
   @Override
   public Void doInBackground() {
      try {
         // Runs off the event dispatch thread. The frame is passed on to the write.
         this.image.writeImage(this.imageClass, this.file.getAbsolutePath(), this.pixelDataType, this.frame);
         RecentImagesMenu.addImage(this.file.toString());
         if (this.actionDescription != null) {
            File logfile = new File(this.file.getParentFile(), "FastSaveLog.txt");
            // Must be checked before the stream is opened, because opening in append mode creates
            // the file.
            boolean appended = logfile.exists();  // check whether appending to existing file
            try (PrintStream logFileStream =
                         new PrintStream(new FileOutputStream(logfile, true))) {  // true to append
               if (!appended) { // first call - attempt to change permissions
                  try {
                     // Permissions are only set on a newly created log. Any failure, such as a
                     // file system without POSIX permissions, is ignored.
                     Files.setPosixFilePermissions(logfile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                  } catch (Exception e) {
                     // fail silently
                  }
               }
               // Appends one line per save to the log in the saved file's directory.
               logFileStream.println(
                       (new ActionHistoryItem("\"" + this.actionDescription + "\" saved as \"" + this.file.getName() + "\"" +
                               " format \"" + ImageUtils.getWritableImageCommonName(this.imageClass) + "\"")).toString());
            }
         }
         // Reached only if the write and the logging both succeed. A log IOException reports the
         // save as failed even though the image was written.
         this.successMessage = "image saved";
      } catch (IOException e) {
         this.errorMessage = "save failed: " + e.getMessage();
      } catch (InvalidImageException e) {
         this.errorMessage = "save failed: " + e.getMessage();
      } catch (CancelledException e) {
         // A cancel during writing is reported as a status, not as an error.
         this.successMessage = "save cancelled";
      } catch (OutOfMemoryError e) {
         // Caught before Throwable so the user gets a short message.
         this.errorMessage = "not enough memory";
      } catch (Throwable e) {
         ErrorConsole.report(e);
         this.errorMessage = e.toString();
      } finally {
         // Drops references so the worker does not keep the image alive after writing.
         this.image = null;
         this.file = null;
         this.imageClass = null;
         this.pixelDataType = null;
      }

      return null;
   }

   /**
    * Reports the outcome when the image writing process is finished, or
    * cancelled.
    */
   @Override
   public void done() {
      // Runs on the event dispatch thread after doInBackground. An error message takes precedence
      // over the success message.
      super.done();
      if (this.errorMessage != null) {
         this.frame.showStatus(errorMessage);
         this.frame.showError(errorMessage);
      } else {
         this.frame.showStatus(this.successMessage);
      }
   }

}
