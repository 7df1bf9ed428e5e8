package com.velsavia.image;

import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.MessageShower;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A panel for editing the filename for an image to be input to an algorithm, and/or showing the details of the image.
 */
public class InputImageSelectionPanel extends ImageSelectionPanel implements CanLoadImage
  {

  /**
   * The imported image, if the user has selected it, rather than an image on disk.
   */
  private ReadableImage importedImage = null;

  /**
   * A panel to show the details of the imported image.
   */
  private final ScanDetailsPanel importedImageDetailsPanel;

  /**
   * Semaphore flag that is true when a load is in progress.
   */
  private AtomicBoolean loadInProgress = new AtomicBoolean();

  /**
   * Indicator of whether or not the panel is one-line.
   */
  final boolean oneLine;

  /**
   * Creates a new InputImageSelectionPanel.
   *
   * @param messageShower a MessageShower to use to display feedback if errors occur.
   */
  public InputImageSelectionPanel(final MessageShower messageShower)
    {
    // Delegates with no starting directory, no chooser filter class and the multi-line layout.
    this(messageShower, (File)null, (Class<? extends ReadableImage>)null, false);
    }

  /**
   * Creates a new InputImageSelectionPanel.
   *
   * @param messageShower a MessageShower to use to display feedback if errors occur.
   * @param oneLine       if true, the panel is organised on one-line.
   */
  public InputImageSelectionPanel(final MessageShower messageShower,
                                  final boolean oneLine)
    {
    this(messageShower, (File)null, (Class<? extends ReadableImage>)null, oneLine);
    }

  /**
   * Creates a new InputImageSelectionPanel.
   *
   * @param messageShower          a MessageShower to use to display feedback if errors occur.
   * @param defaultWorkingDirectory the directory to use as the user's starting browsing point if browsing for an
   *                               image file, or null.
   * @param imageClass             the class of images used to filter the browse chooser, or null.
   * @param oneLine                if true, the panel is organised on one-line.
   */
  public InputImageSelectionPanel(final MessageShower messageShower,
                                  final File defaultWorkingDirectory,
                                  final Class<? extends ReadableImage> imageClass,
                                  final boolean oneLine)
    {
    super(messageShower,
          defaultWorkingDirectory,
          imageClass,
          oneLine);

    this.oneLine = oneLine;

    // add a scan details panel to show the details of any imported image that the user has selected
    this.importedImageDetailsPanel = new ScanDetailsPanel(oneLine);
    this.importedImageDetailsPanel.setToolTipText("Shows the details of the imported image");
    // The details panel shares this panel's grid layout with the file selection panel. Only one of
    // the two is shown at a time: loadImage shows the details panel for an imported image, and
    // setFile, setFileText and unloadImage show the file selection panel again.
    GridBagConstrainer.constrain(this,
                                 this.importedImageDetailsPanel,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    this.importedImageDetailsPanel.setVisible(false); // not visible by default

    // add the recent images popup listener to the scan details panel too
    ImageSelectionPanel$RecentImagesPopupListener popupListener = new ImageSelectionPanel$RecentImagesPopupListener(this);
    // The same listener is attached here so the recent-images popup still works while the details
    // panel stands in for the file selection panel.
    this.importedImageDetailsPanel.addMouseListener(popupListener);

    // enable drag and drop
    this.setupDropTargets();
    }

  /**
   * Shows a file chooser in response to the browsing button.
   *
   * @param parent the parent Component. Usually the browse button.
   */
  @Override
  void showFileChooser(final JButton parent)
    {
    // The button's previous state is saved so the finally block restores it rather than forcing it
    // on. Disabling it stops a second chooser being opened while this one is showing.
    final boolean parentEnabled = parent.isEnabled();
    parent.setEnabled(false);
    final Window window = this.getParentWindow();

    try
      {
      // The wait cursor is reset in the finally block even if building the chooser or showing the
      // dialog throws.
      window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // The chooser is created on first use and then reused. The rescan makes files created since
      // it was last shown appear in the list.
      if (this.imageChooser == null) // make one
        this.imageChooser = new ImageFileChooser.LoadChooser(this.currentWorkingDirectory, this.imageClassToFilter);
      else // custom image file chooser already exists: rescan current directory
        this.imageChooser.rescanCurrentDirectory();

      if (this.imageChooser.showDialog(parent) == JFileChooser.APPROVE_OPTION)
        {
        // The previously imported image is closed before the file selection replaces it. Close
        // failures are ignored because the image is discarded either way.
        if (this.importedImage != null)
          {
          // close the existing imported image
          try
            {
            this.importedImage.close();
            }
          catch (InvalidImageException ignored)
            {
            }
          catch (IOException ignored)
            {
            }
          this.importedImage = null;
          }
        this.setFile(this.imageChooser.getSelectedFile());
        // go back to showing the regular panel
        this.importedImageDetailsPanel.setVisible(false);
        this.fileSelectionPanel.setVisible(true);
        }
      }
    finally
      {
      window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      parent.setEnabled(parentEnabled);
      }
    } // end showFileChooser()

  /**
   * Get the preferred size of the panel.
   *
   * @return the preferred size.
   */
  @Override
  public Dimension getPreferredSize()
    {
    // The size is computed once and cached. Both child panels get the larger width and the larger
    // height of the two, so swapping which one is visible does not change the layout. For example,
    // 400x30 and 350x60 both become 400x60.
    if (this.initialSize == null)
      {
      final Dimension fileSelectionPanelSize = this.fileSelectionPanel.getPreferredSize();
      final Dimension imageDetailsPanelSize = this.importedImageDetailsPanel.getPreferredSize();

      int initialHeight = (int)fileSelectionPanelSize.getHeight();
      int initialWidth = (int)fileSelectionPanelSize.getWidth();

      if (imageDetailsPanelSize.getWidth() > initialWidth)
        initialWidth = (int)imageDetailsPanelSize.getWidth();

      if (imageDetailsPanelSize.getHeight() > initialHeight)
        initialHeight = (int)imageDetailsPanelSize.getHeight();

      this.fileSelectionPanel.setPreferredSize(new Dimension(initialWidth,
                                                             initialHeight));
      this.importedImageDetailsPanel.setPreferredSize(new Dimension(initialWidth,
                                                                    initialHeight));

      final Dimension superSize = super.getPreferredSize();
      // A zero width or height is not cached, so the computation runs again on the next call.
      if (superSize.getWidth() != 0.0 && superSize.getHeight() != 0.0)
        this.initialSize = superSize;
      }

    return this.initialSize;
    }

  /**
   * Sets the file.
   */
  @Override
  public void setFile(File file)
    {
    // Clearing the imported image makes getReadableImage and getImageName fall back to the file.
    this.importedImage = null;
    super.setFile(file);
    // The details panel is still null if this is called from the superclass constructor, because
    // this class assigns it only after super() returns.
    if (this.importedImageDetailsPanel != null)
      this.importedImageDetailsPanel.setVisible(false);
    this.fileSelectionPanel.setVisible(true);
    }

  /**
   * Sets the file text field.
   */
  @Override
  public void setFileText(String fileName)
    {
    this.importedImage = null;
    super.setFileText(fileName);
    if (this.importedImageDetailsPanel != null)
      this.importedImageDetailsPanel.setVisible(false);
    this.fileSelectionPanel.setVisible(true);
    }

  /**
   * Gets the ReadableImage selected by this panel.
   *
   * @return the ReadableImage selected by this panel.
   * @throws InvalidImageException if the file does not exist or is not a valid image file.
   * @throws UnsetImageException   if no image file has been set up.
   */
  public ReadableImage getReadableImage()
           throws InvalidImageException, UnsetImageException
    {
    // An imported image takes precedence over whatever file name is in the text field.
    if (this.importedImage != null)
      return this.importedImage;

    // set the initial working directory
    File imageFile = this.getFile(); // throws UnsetImageException if no file entered
    // This sets the process-wide user.dir property to the image's directory, but only when both
    // the file and its parent exist.
    if (imageFile.exists() && imageFile.getParentFile() != null && imageFile.getParentFile().exists())
      System.setProperty("user.dir", imageFile.getParentFile().getAbsolutePath());

    return ImageUtils.getReadableImage(imageFile);
    }

  /**
   * Gets the suggested image name for this panel.
   *
   * @return the image name.
   */
  @Override
  public String getImageName() throws UnsetImageException
    {
    if (this.importedImage != null)
      return this.importedImage.getSuggestedFileName();

    return super.getImageName();
    }

  /**
   * Sets whether the file name text field is editable or not.
   *
   * @param editable If true, the text field wil be editable, otherwise not.
   */
  public void setEditable(boolean editable)
    {
    this.fileTextField.setEditable(editable);
    // The folder text field is not always present.
    if (this.folderTextField != null)
      this.folderTextField.setEditable(editable);
    }

  // Implementation of CanLoadImage methods

  /**
   * Loads the supplied image, if this is possible.
   *
   * @param image   the image to load.
   * @param worker  the worker that will be invoking this method (may be null).
   * @return true if the image was loaded, false if the image could not be loaded.
   */
  @Override
  public synchronized boolean loadImage(final ReadableImage image,
                                        final ImageLoaderWorker worker)
    {
    // The flag is set before any work and cleared in the finally block, so it covers the whole
    // load, including a failed one.
    this.loadInProgress.set(true);
    this.messageShower.busyCursors();

    try
      {
      // For an image on disk this assignment is undone by setFile below, which nulls
      // importedImage. The image is then reopened from its file name when needed.
      this.importedImage = image;

      if (image instanceof ImportedImage)
        {
        // set the details panel (which also sets the dimensions panel of the imported image)
        this.importedImageDetailsPanel.setScanDetails(image);
        // For an imported image, its details replace the file name field.
        this.importedImageDetailsPanel.setVisible(true);
        this.fileSelectionPanel.setVisible(false); // so as not to confuse the user
        // make a copy of the image since we won't be able to load it later otherwise
        this.importedImage = image.getCopy();
        }
      else // an image on disk: remember the name
        this.setFile(new File(image.getSuggestedFileName()));

      return true;
      }
    // that all failed, so...
    catch (IOException e)
      {
      this.messageShower.showError("could not load imported image: " + e.getMessage());
      return false;
      }
    finally
      {
      this.messageShower.readyCursors();
      this.loadInProgress.set(false);
      }
    }

  /**
   * Should be called after an image has loaded.
   */
  @Override
  public synchronized void doPostLoad()
    {
    // do nothing
    }

  /**
   * Unloads the currently loaded image.
   *
   * @return true if the image was unloaded, false if the image could not be unloaded.
   */
  @Override
  public synchronized boolean unloadImage()
    {
    // Unloading never fails. It drops the reference and restores the file selection view.
    this.importedImage = null;
    this.importedImageDetailsPanel.setVisible(false);
    this.fileSelectionPanel.setVisible(true);
    return true;
    }

  /**
   * Returns whether a load is in progress.
   *
   * @return true if a load is in progress, false otherwise.
   */
  @Override
  public boolean isLoadInProgress()
    {
    return this.loadInProgress.get();
    }

  /**
   * Enables or disables all the child components of this component.
   *
   * @param enabled If true then the components are enabled, else they are disabled.
   */
  @Override
  public void setEnabled(boolean enabled)
    {
    super.setEnabled(enabled);
    // The details panel is added by this class, so it is enabled or disabled here along with the
    // components handled by super.
    this.importedImageDetailsPanel.setEnabled(enabled);
    } // end setEnabled()

  /**
   * Sets up the file text field to be a drop target.
   */
  private void setupDropTargets()
    {
    // This runs later on the event dispatch thread, after construction has finished.
    SwingUtilities.invokeLater(new Runnable()
      {
      @Override
      public void run()
        {
        // set up the fileTextField as a drop target
        new DropTarget(InputImageSelectionPanel.this.fileTextField,
                       new TextFieldDropTargetListener(InputImageSelectionPanel.this.fileTextField)
                       {
                       @Override
                       protected void droppedFileAction(final File file)
                         {
                         // A drop that yields no file leaves the current selection unchanged.
                         if (file != null)
                           InputImageSelectionPanel.this.setFile(file);
                         }

                       @Override
                       protected void droppedImageAction(final ImportedImage image)
                         {
                         // A null worker is accepted by loadImage.
                         InputImageSelectionPanel.this.loadImage(image, null);
                         }
                       });
        }
      });
    }

  } // end InputImageSelectionPanel class
