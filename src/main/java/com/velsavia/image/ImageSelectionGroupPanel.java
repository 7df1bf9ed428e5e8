package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel used for selection of a set of images from the filing system.
 * The set can contain a minimum of one (default) file selections and can be extended by adding an arbitrary number of
 * file selections up to a maximum number that can be set with setMaxNImages.
 * The class is typically used for GUIs which require one, maximum N files to be selected.
 * <p>
 * If the JPanel containing this panel is displayed as part of a GUI (i.e. in a JFrame or JDialog), it should
 * generally have an enclosing border.
 */
public class ImageSelectionGroupPanel extends JPanel
{

  /**
   * Minimum number of images allowed for a default ImageSelectionGroupPanel instance.
   */
  static final int DEFAULT_MIN_N_IMAGES = 1;

  /**
   * Maximum number of images allowed for a default ImageSelectionGroupPanel instance.
   */
  static final int DEFAULT_MAX_N_IMAGES = 4096;

  /**
   * The parent Container. Used for setting cursors.
   */
  protected MessageShower parent;


  /**
   * Minimum number of images allowed.
   */
  private int minNImages = DEFAULT_MIN_N_IMAGES;

  /**
   * Maximum number of images allowed.
   */
  private int maxNImages = DEFAULT_MAX_N_IMAGES;

  /**
   * A list of the individual image selection panels (file chooser and buttons).
   */
  private List<ImageSelectionGroupMemberPanel> panelList = new LinkedList<ImageSelectionGroupMemberPanel>();

  /**
   * The add image button.
   */
  private final JButton addImageButton = new JButton();

  /**
   * The current working directory for image file choosers.
   */
  private File currentWorkingDirectory = null;

  /**
   * The subclass of ReadableImage to use for filtering the file list.
   */
  private Class<? extends ReadableImage> imageClassToFilter = null;

  /**
   * An optional ComponentGenerator, used to generate user GUI components.
   */
  private final ComponentGenerator componentGenerator;

  /**
   * Weight for grid bag.
   */
  private final double weight;

  /**
   * List of file change commit listeners.
   */
  private final List<ChangeListener> fileChangeCommitListeners = new LinkedList<ChangeListener>();

  /**
   * List of file text-edit listeners.
   */
  private final List<ChangeListener> fileTextEditListeners = new LinkedList<ChangeListener>();

  /**
   * If true (default), show "$$" variables in user panels, otherwise don't. May need to be false for use in contexts
   * where "$$" variables are not appropriate.
   */
  private boolean showVariables = true;

  /*-------------------------------------------------------------------------*
   *              GridBag layout constraints for the panel
   *-------------------------------------------------------------------------*/
  static int    gridX = 0;
  /**
   * These statics are read only once, by the static block below. Changing them after class
   * initialisation does not alter the constraints. RELATIVE for gridy stacks each added row below
   * the previous one.
   */
  static int    gridY = GridBagConstraints.RELATIVE;
  static int    gridWidth = 1;
  static int    gridHeight = 1;
  static double weightX = 1.0;
  static double weightY = 1.0;
  static int    anchor = GridBagConstraints.WEST;
  static int    fill = GridBagConstraints.BOTH;
  /**
   * One constraints object is shared by every row. GridBagLayout keeps its own copy per component,
   * so sharing is harmless as long as it is never mutated.
   */
  private static final GridBagConstraints constraints;
  static
  {
    constraints = new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, weightX, weightY,
                                         anchor, fill, ComponentUtils.NULL_INSETS, 0, 0);
  }


  /**
   * Creates new panel for an image selection file chooser.
   *
   * @param parent The parent container for this panel.
   */
  public ImageSelectionGroupPanel(final MessageShower parent)
  {
    this(parent, DEFAULT_MIN_N_IMAGES, (ComponentGenerator)null, 1.0);
  }


  /**
   * Creates new panel for an image selection file chooser.
   * The interior components are created according to the given ComponentGenerator.
   *
   * @param parent             The parent container for this panel.
   * @param minNImages         The minimum number of images required.
   * @param componentGenerator the ComponentGenerator to use to generate the user variable list of components.
   * @param weight             the grid bag weight parameter for the components in this panel.
   */
  public ImageSelectionGroupPanel(final MessageShower parent,
                                  final int minNImages,
                                  final ComponentGenerator componentGenerator,
                                  final double weight)
  {
    super();
    // The button bar is laid out first, so it stays above every image row added later.
    // initComponents must not read parent, componentGenerator or weight, which are still unset
    // here.
    this.initComponents();

    // These fields must be assigned before the loop below, because add() reads componentGenerator,
    // weight and parent. A minNImages of zero or less creates no rows.
    this.minNImages = minNImages;
    this.parent = parent;
    this.componentGenerator = componentGenerator;
    this.weight = weight;

    // create the minimum number of images
    while (this.panelList.size() < minNImages)
      this.add();
  }


  /**
   * Returns the user component in the ImageSelectionGroupMemberPanel for the specified image index.
   * This is the component (if one was created) from the component generator for the specified image
   * index. Acquiring this allows users to acquire such details as the currently selected variables.
   *
   * @param index the index of the member image in question.
   * @return the user component for the specified image index.
   */
  public Component getUserComponent(final int index)
  {
    // The index is zero-based, unlike the one-based index passed to ComponentGenerator. The result
    // is null for a row built without a generator.
    return this.panelList.get(index).getUserComponent();
  }


  /**
   * Returns an array of the user components in this instance's ImageSelectionGroupMemberPanels.
   * The array is ordered.
   *
   * @return An array of components.
   */
  public Component[] getUserComponents()
  {
    // Entries are in row order and are null for rows that have no user component.
    final Component[] components = new Component[this.getNImages()];
    int i = 0;
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
    {
      components[i++] = panel.getUserComponent();
    }
    return components;
  }


  /**
   * Allows external users to add a ChangeListener to this panel, which will fire when a file is selected as input
   * (either through typed text edit or through the file chooser).
   *
   * @param listener the ChangeListener to add.
   */
  public void addFileChangeCommitListener(final ChangeListener listener)
  {
    // The listener is kept so that rows created later by add() also receive it. Registering the
    // same listener twice attaches it twice.
    this.fileChangeCommitListeners.add(listener);
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
    {
      panel.addFileChangeCommitListener(listener);
    }
  }


  /**
   * Allows external users to remove a ChangeListener added by addFileChangeCommitListener.
   *
   * @param listener the ChangeListener to remove.
   */
  public void removeFileChangeCommitListener(final ChangeListener listener)
  {
    // List.remove drops only the first matching registration.
    this.fileChangeCommitListeners.remove(listener);
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
    {
      panel.removeFileChangeCommitListener(listener);
    }
  }


  /**
   * Allows external users to add a ChangeListener to this panel, which will fire when text is edited in the filename
   * text field of the file chooser.
   *
   * @param listener the ChangeListener to add.
   */
  public void addFileTextEditListener(final ChangeListener listener)
  {
    this.fileTextEditListeners.add(listener);
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
    {
      panel.addFileTextEditListener(listener);
    }
  }


  /**
   * Allows external users to remove a ChangeListener added by addFileTextEditListener.
   *
   * @param listener the ChangeListener to remove.
   */
  public void removeFileTextEditListener(final ChangeListener listener)
  {
    this.fileTextEditListeners.remove(listener);
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
    {
      panel.removeFileTextEditListener(listener);
    }
  }


  // ------------------- GUI components -------------------------

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents()
  {
    JPanel leftJPanel = new JPanel();
    setLayout(new GridBagLayout());

    setBorder(new TitledBorder("Input images"));
    JPanel buttonsJPanel = new JPanel();
    buttonsJPanel.setLayout(new GridBagLayout());

    addImageButton.setToolTipText("Add another image to the set");
    addImageButton.setText("Add Image");
    addImageButton.setMargin(ComponentUtils.NULL_INSETS);
    addImageButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        addImageButtonActionPerformed(evt);
      }
    });


    GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    buttonsJPanel.add(addImageButton, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    buttonsJPanel.add(leftJPanel, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    add(buttonsJPanel, gridBagConstraints);

  }

  /**
   * Adds a new panel for another selection from the filing system.
   *
   * @param evt the ActionEvent to handle
   */
  final void addImageButtonActionPerformed(ActionEvent evt)
  {
    try
    {
      // The cursors are restored in the finally block even if add() throws.
      if (this.parent != null)
        this.parent.busyCursors();
      this.add();
    } finally
    {
      if (this.parent != null)
        this.parent.readyCursors();
    }
  }


  /**
   * Adds a panel for another image selection from the filing system.
   */
  public void add()
  {
    Component component = null;
    if (this.componentGenerator != null)
      component = this.componentGenerator.getComponent(this.getNImages() + 1);
    final ImageSelectionGroupMemberPanel panel = new ImageSelectionGroupMemberPanel(this,
                                                                                    this.currentWorkingDirectory,
                                                                                    this.imageClassToFilter,
                                                                                    component,
                                                                                    this.weight);

    for (ChangeListener listener : this.fileChangeCommitListeners)
    {
      panel.addFileChangeCommitListener(listener);
    }
    for (ChangeListener listener : this.fileTextEditListeners)
    {
      panel.addFileTextEditListener(listener);
    }
    // panelList order matches the on-screen order, because every row is appended at the bottom.
    this.panelList.add(panel);
    this.add(panel, constraints);

    // enable remove buttons appropriately
    int nImages = this.getNImages();
    // Remove is offered on every row only while the count exceeds the minimum. With a minimum of
    // 1, adding a second row enables remove on both.
    for (ImageSelectionGroupMemberPanel ap : this.panelList)
      ap.setEnableRemove(nImages > this.minNImages);

    // Only the button honours the maximum. Programmatic calls to add() or setNImages() are not
    // limited by it.
    this.addImageButton.setEnabled(this.getNImages() < this.maxNImages);

    // re-pack this panel
    if (parent != null && parent instanceof JFrame)
      ((JFrame)parent).pack();
  }


  /**
   * Removes a (row) ImageSelectionPanel from the container.
   *
   * @param panel The ImageSelectionPanel to remove.
   */
  void removePanel(final ImageSelectionGroupMemberPanel panel)
  {
    this.remove(panel);
    this.panelList.remove(panel);

    // The check is made after removal. With a minimum of 1, going from 2 rows to 1 disables
    // remove. Removal never re-enables the buttons, since the count only falls.
    if (this.getNImages() <= this.minNImages)
    {
      // disable remove buttons
      for (ImageSelectionGroupMemberPanel ap : this.panelList)
        ap.setEnableRemove(false);
    }

    if (parent != null && parent instanceof JFrame)
      ((JFrame)parent).pack();

    // deal with ChangeListeners
    for (ChangeListener listener : this.fileChangeCommitListeners)
    {
      // The source is this group panel, because the removed row no longer exists. Both listener
      // lists fire once per removal, so shrinking by several rows fires several times.
      listener.stateChanged(new ChangeEvent(this));
    }
    for (ChangeListener listener : this.fileTextEditListeners)
    {
      listener.stateChanged(new ChangeEvent(this));
    }

    // re-enable the "add" button
    this.addImageButton.setEnabled(this.getNImages() < this.maxNImages);
  }


  /**
   * Sets the maximum number of images for this panel to choose from.
   *
   * @param maxNImages The maximum allowed number of images.
   */
  public void setMaxNImages(int maxNImages)
  {
    // The add button's enabled state is recomputed only on the next add or remove.
    this.maxNImages = maxNImages;
  }


  /**
   * Gets the number of currently selected images.
   *
   * @return The number of currently selected images in this panel.
   */
  public int getNImages()
  {
    return panelList.size();
  }


  /**
   * Gets the specified image (which must have been selected).
   *
   * @param index the index of the image to get.
   * @return ReadableImage.
   * @throws InvalidImageException if an image could not be read.
   * @throws UnsetImageException   if no image is currently set.
   */
  public ReadableImage getReadableImage(int index)
          throws InvalidImageException, UnsetImageException
  {
    // The explicit test gives an IndexOutOfBoundsException naming the index, for negative indexes
    // as well as indexes that are too large.
    if (index < this.getNImages() && index >= 0)
      return this.panelList.get(index).getReadableImage();
    else
      throw new IndexOutOfBoundsException("invalid image index: " + index);
  }


  /**
   * Clears all selected images.
   */
  public void clearAllImages()
  {
    // Only the selections are cleared. The rows stay, so getNImages() is unchanged.
    for (int i = 0; i < this.panelList.size(); i++)
    {
      final ImageSelectionGroupMemberPanel amp = this.panelList.get(i);
      amp.setFile(null);
    }
  }


  /**
   * Sets the current working directory for the file choosers in this panel.
   *
   * @param currentWorkingDirectory the current working directory for the file choosers.
   */
  void setWorkingDirectory(File currentWorkingDirectory)
  {
    // A path that is not an existing directory, including a missing path, is replaced by its
    // parent. For example, /data/scan.img becomes /data. getParentFile() can yield null here.
    if (currentWorkingDirectory != null)
    {
      if (currentWorkingDirectory.isDirectory())
        this.currentWorkingDirectory = currentWorkingDirectory;
      else
        this.currentWorkingDirectory = currentWorkingDirectory.getParentFile();
    }
    else
      this.currentWorkingDirectory = null;

    // The directory is pushed to existing rows. Rows made later receive the stored value through
    // add().
    for (ImageSelectionGroupMemberPanel panel : this.panelList)
      panel.setWorkingDirectory(this.currentWorkingDirectory, false);
  }


  /**
   * Gets the file for the panel's current working directory for file selection.
   *
   * @return the file for the current working directory.
   */
  public File getWorkingDirectory()
  {
    return this.currentWorkingDirectory;
  }


  /**
   * Sets the subclass of ReadableImage to use for filtering the file set.
   *
   * @param imageClassToFilter The subclass of ReadableImage to use for filtering, or null for no filtering.
   */
  public void setImageFilterClass(Class<? extends ReadableImage> imageClassToFilter)
  {
    // The class is stored for rows made later and also pushed to the existing rows.
    this.imageClassToFilter = imageClassToFilter;

    for (ImageSelectionGroupMemberPanel panel : this.panelList)
      panel.setImageFilterClass(this.imageClassToFilter, false);

  }


  /**
   * Gets the subclass of ReadableImage to use for filtering the filing system file set.
   *
   * @return the subclass of ReadableImage to use for filtering, or null for no filtering.
   */
  public Class<? extends ReadableImage> getImageFilterClass()
  {
    return this.imageClassToFilter;
  }

  /**
   * Changes the number of images in this panel, either by adding new ones or deleting existing ones.
   *
   * @param newNImages the new number of images.
   */
  public void setNImages(final int newNImages)
  {
    // add images as necessary
    while (this.getNImages() < newNImages)
    {
      // Growth uses add(), so rows get listeners, generator components and button states exactly
      // as a button press would.
      this.add();
    }

    // delete images as necessary
    while (this.getNImages() > newNImages)
    {
      // Rows are removed from the end, so earlier rows keep their selections. removePanel does not
      // check minNImages, so setNImages(0) removes every row.
      this.removePanel(this.panelList.get(this.getNImages() - 1));
    }
  }


  /**
   * Interface for user to specify a user component for this panel.
   */
  public interface ComponentGenerator
  {
    /**
     * Gets the component for the specified image index (indexes start at 1).
     *
     * @param index The image index, which starts at 1 (not 0).
     * @return the specified user component.
     */
    public Component getComponent(int index);
  }

}
