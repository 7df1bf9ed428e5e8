package com.velsavia.util;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

/**
 * A panel with interfaces for loading input image file(s) and specifying
 * the number of contrasts (e.g. echo times, b-values, diffusion directions) the images contain.
 * <p>
 * The user can either specify a number of input images (one per echo time, b-value, or diffusion direction)
 * or a single multiple-image file.
 * Optionally, one image is allowed per slice location.
 */
public class MultiContrastSelectionPanel extends JPanel implements PreferencesSettable
{
  /**
   * The name of the preference which holds the number of contrasts.
   */
  public static final String N_CONTRASTS_PREFERENCE_NAME = "numberOfContrasts";

  /**
   * The default number of contrasts.
   */
  private static final int DEFAULT_N_CONTRASTS = 30;

  /**
   * The maximum number of contrasts.
   */
  public static final int MAX_N_CONTRASTS = 1000;

  /**
   * The object that will display messages and errors.
   */
  final MessageShower messageShower;

  /**
   * A description of the contrasts (e.g. "echo time" or "b-value").
   */
  private final String contrastDescription;

  /**
   * The input images.
   */
  ReadableImage[] inputImages = null;

  /**
   * The object used for synchronization
   */
  final Object cacheLock = new Object();

  /**
   * Radio button for multiple input images, one per contrast.
   */
  final JRadioButton multipleInputOnePerContrastButton;

  /**
   * Radio button for multiple input images, one per slice location.
   */
  final JRadioButton multipleInputOnePerSliceButton;

  /**
   * Radio button for a single input image.
   */
  final JRadioButton singleInputButton;

  /**
   * Panel with interfaces for selecting a single input image.
   */
  private final InputImageSelectionPanel inputImageSelectionPanel;

  /**
   * Panel with interfaces for selecting multiple input images.
   */
  final MultipleImageSelectionPanel multipleImageSelectionPanel = new MultipleImageSelectionPanel();

  /**
   * Panel with interfaces for specifying contiguous contrast acquisitions.
   */
  private final ContiguousPanel contiguousPanel;

  /**
   * Panel to hold the interfaces for setting up a single input image.
   */
  JPanel singleInputImageSetupPanel = new JPanel();

  /**
   * Spinner for number of images, for single input file.
   */
  private final JSpinner nContrastsSpinner;

  /**
   * The default number of contrasts.
   */
  final private int defaultNContrasts;

  /**
   * Constructor.
   *
   * @param messageShower          an object that may be used to display messages.
   *                               If it is an instance of javax.swing.JFrame, it is used as the
   *                               parent window of the multiple image selection panel.
   * @param contrastDescription    a description of the contrasts (e.g. "echo time" or "b-value").
   * @param defaultNContrasts      the default number of contrasts.
   * @param preferencesNodePath    the preferences node path to use to save and restore preferences.
   */
  public MultiContrastSelectionPanel(final MessageShower messageShower,
                                     final String contrastDescription,
                                     final int defaultNContrasts,
                                     final String preferencesNodePath)
  {
    // The listener that is registered below and fired by doClick reads messageShower,
    // singleInputImageSetupPanel, multipleImageSelectionPanel and changeListeners. The field
    // initialisers have run by this point, and messageShower is set next, so all of these exist
    // before the first click.
    super();

    this.messageShower = messageShower;
    this.defaultNContrasts = defaultNContrasts;

    this.inputImageSelectionPanel = new InputImageSelectionPanel(messageShower);

    // set up components state
    Preferences preferences = Preferences.userRoot().node(preferencesNodePath);
    MultiContrastInputConfigurationType preferredInputConfigurationType = MultiContrastInputConfigurationType.getPreferredInputConfigurationType(preferences);
    // The stored or default count must lie within 1..MAX_N_CONTRASTS, because SpinnerNumberModel
    // throws IllegalArgumentException when the initial value is outside its min/max.
    int nContrasts = preferences.getInt(N_CONTRASTS_PREFERENCE_NAME, defaultNContrasts);

    // initialize components
    SingleMultipleActionListener singleMultipleActionListener = new SingleMultipleActionListener(this);

    this.multipleInputOnePerContrastButton = new JRadioButton(MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_CONTRAST.getLabel(contrastDescription));
    this.multipleInputOnePerContrastButton.setToolTipText("Select if you have multiple input images (one per " + contrastDescription + ")");
    this.multipleInputOnePerContrastButton.addActionListener(singleMultipleActionListener);
    this.multipleInputOnePerContrastButton.setMargin(ComponentUtils.NULL_INSETS);
    this.multipleInputOnePerSliceButton = new JRadioButton(MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_SLICE.getLabel(contrastDescription));
    this.multipleInputOnePerSliceButton.setToolTipText("Select if you have multiple input images (one per slice location)");
    this.multipleInputOnePerSliceButton.addActionListener(singleMultipleActionListener);
    this.multipleInputOnePerSliceButton.setMargin(ComponentUtils.NULL_INSETS);
    this.singleInputButton = new JRadioButton(MultiContrastInputConfigurationType.SINGLE_INPUT_IMAGE.getLabel(contrastDescription));
    this.singleInputButton.addActionListener(singleMultipleActionListener);
    this.singleInputButton.setToolTipText("Select if you have a single input image (all " + contrastDescription + "s and slices)");
    this.singleInputButton.setMargin(ComponentUtils.NULL_INSETS);
    ButtonGroup bg = new ButtonGroup(); // ensure only one is selected
    bg.add(this.multipleInputOnePerContrastButton);
    bg.add(this.multipleInputOnePerSliceButton);
    bg.add(this.singleInputButton);
    if (messageShower instanceof JFrame)
      this.multipleImageSelectionPanel.setParentWindow((JFrame)messageShower);

    // set defaults
    this.multipleInputOnePerContrastButton.doClick();
    // A null preference leaves the one-per-contrast baseline in place.
    if (preferredInputConfigurationType != null)
    {
      if (preferredInputConfigurationType == MultiContrastInputConfigurationType.SINGLE_INPUT_IMAGE)
        this.singleInputButton.doClick();
      else if (preferredInputConfigurationType == MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_SLICE)
        this.multipleInputOnePerSliceButton.doClick();
      else if (preferredInputConfigurationType == MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_CONTRAST)
        this.multipleInputOnePerContrastButton.doClick();
    }

    // Spinner for number of images, for single input file:
    this.nContrastsSpinner = new JSpinner(new SpinnerNumberModel(nContrasts, // initial value
                                                                 1, // min
                                                                 MAX_N_CONTRASTS, // max
                                                                 1)); // step

    // set up the layout
    this.setLayout(new GridBagLayout());
    this.setBorder(new TitledBorder("Input configuration"));
    // The three radio buttons are stacked in column 0; RELATIVE puts each one on the row after the
    // previous component.
    GridBagConstrainer.constrain(this,
                                 this.multipleInputOnePerContrastButton,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.NORTHWEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.multipleInputOnePerSliceButton,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.NORTHWEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.singleInputButton,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.NORTHWEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

    // set up the single input panel layout.
    this.singleInputImageSetupPanel.setLayout(new GridBagLayout());
    this.singleInputImageSetupPanel.setBorder(new TitledBorder("Single input image configuration"));
    this.nContrastsSpinner.setToolTipText("Select the number of " + contrastDescription + "s in the image");
    JPanel nContrastsPanel = new JPanel(); // panel to hold the nContrasts components
    nContrastsPanel.setLayout(new GridBagLayout());
    // The 4-pixel right inset separates the label from the spinner.
    GridBagConstrainer.constrain(nContrastsPanel,
                                 new JLabel("Number of " + contrastDescription + "s in image:"),
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 4);
    // The spinner has weightx 1.0 and the filler after it has 2.0, so the spinner takes one third
    // of any spare width and the filler takes two thirds.
    GridBagConstrainer.constrain(nContrastsPanel,
                                 this.nContrastsSpinner,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // add a filler component to make sure that the above components are always packed to the left:
    GridBagConstrainer.constrain(nContrastsPanel,
                                 new JPanel(),
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 2.0, 0.0,
                                 0, 0, 0, 0);
    // end of setting up nContrasts panel
    this.contiguousPanel = new ContiguousPanel(contrastDescription,
                                               this,
                                               preferences);

    // set layout of single input panel
    GridBagConstrainer.constrain(this.singleInputImageSetupPanel,
                                 this.contiguousPanel,
                                 0, 0,
                                 3, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    // These stack below the contiguity panel, which spans 3 columns: file selection, then the
    // contrast count.
    GridBagConstrainer.constrain(this.singleInputImageSetupPanel,
                                 this.inputImageSelectionPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add the components, set up layout
    GridBagConstrainer.constrain(this.singleInputImageSetupPanel,
                                 nContrastsPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    this.multipleImageSelectionPanel.setTitle("Input images:");
    // Both the multiple-image panel and the single-image setup panel are always added. The
    // radio-button listener keeps exactly one of them visible. Only the multiple panel has weighty
    // 1.0, so it takes any spare height.
    GridBagConstrainer.constrain(this,
                                 this.multipleImageSelectionPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.singleInputImageSetupPanel,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add the listeners to the image selection components
    ImageChangedListener imageChangedListener = new ImageChangedListener(this);
    // Any change to a file, an image list, the count or the contiguity discards the cached images
    // and is forwarded to this panel's change listeners.
    this.inputImageSelectionPanel.addFileChangeCommitListener(imageChangedListener);
    this.multipleImageSelectionPanel.addChangeListener(imageChangedListener);
    this.nContrastsSpinner.addChangeListener(imageChangedListener);
    ImageItemListener imageItemListener = new ImageItemListener(this);
    this.contiguousPanel.addItemListener(imageItemListener);
    // This field is still null throughout the rest of the constructor; code above uses the
    // parameter.
    this.contrastDescription = contrastDescription;
  } // end constructor

  /**
   * Gets the input images.
   * Uses either the {@code inputImageSelectionPanel} or {@code multipleImageSelectionPanel}
   * as appropriate.
   * Checks that the input images are valid.
   * Sets the cursor to a busy cursor while the images are loading.
   *
   * @return the input images.
   *
   * @param clearCache Force a reload of the images.
   *
   * @throws InvalidArgumentException if the input images are invalid or could not be found.
   */
  public ReadableImage[] getInputImages(final boolean clearCache)
          throws InvalidArgumentException
  {
    // The lock is shared with the three listeners, which null inputImages when the user changes a
    // selection. Holding it stops a half-built cache from being returned.
    synchronized (this.cacheLock)
    {
      if (clearCache)
      {
        this.inputImages = null;
      }

      if (this.inputImages != null)
      {
        // have already got input images - check they are OK
        for (ReadableImage image : this.inputImages)
        {
          // A cached array is reused only if every image is still open; otherwise the whole set is
          // reloaded.
          if (image == null || !image.isOpen())
          {
            this.inputImages = null;
            // The lock is reentrant, and with clearCache true the second call goes straight to the
            // load branch, so the recursion is at most one level deep.
            return getInputImages(true);
          }
        }
      } else
      {
        // readyCursors in the finally block restores the cursor even when loading or checking
        // throws.
        this.messageShower.busyCursors();

        try
        {
          if (this.singleInputButton.isSelected())
          {
            try
            {
              // Single-file mode always yields an array of length 1 holding the multi-contrast
              // image.
              this.inputImages = new ReadableImage[]{this.inputImageSelectionPanel.getReadableImage()};
            } catch (UnsetImageException ue)
            {
              throw new InvalidArgumentException("the input image is not set");
            } catch (InvalidImageException ie)
            {
              throw new InvalidArgumentException("invalid input image: " + ie.getMessage());
            }

          } else // multiple input images selected
          {
            // An empty selection is reported on the status line as well as thrown.
            if (this.multipleImageSelectionPanel.getNImages() < 1)
            {
              this.messageShower.showStatus("the input images have not been selected");
              throw new InvalidArgumentException("no input images selected");
            }

            try
            {
              this.inputImages = this.multipleImageSelectionPanel.getReadableImages();
            } catch (IOException ioe)
            {
              throw new InvalidArgumentException("could not read input image: " + ioe.getMessage());
            } catch (InvalidImageException ie)
            {
              throw new InvalidArgumentException("invalid input image: " + ie.getMessage());
            }
          }

          // Every loaded set, single or multiple, must pass the size consistency check before it
          // is returned.
          checkInputImages(this.inputImages);

        } finally
        {
          this.messageShower.readyCursors();
        }

      }

      return this.inputImages;
    }

  } // end getInputImages(boolean)

  /**
   * Checks the consistency of the input images.
   * Checks that they are all the same size.
   *
   * @param inputImages the input images.
   *
   * @throws InvalidArgumentException if the input images are not all the same size.
   */
  private static void checkInputImages(ReadableImage[] inputImages)
          throws InvalidArgumentException
  {
    // A null array is not handled here; an empty one is rejected.
    final int nInputImages = inputImages.length;

    if (nInputImages < 1)
      throw new InvalidArgumentException("no input images");

    // check they are all the same dimension & size
    int nDim = inputImages[0].getNDim();
    int[] inputDims = inputImages[0].getDims();
    int[] testDims;
    for (int i = 1; i < nInputImages; i++)
    {
      // Each image is compared with image 0, not with its neighbour. Single-slice images with
      // equal rows and columns pass without a full dims comparison.
      if (inputImages[i].getTotalNSlices() == 1 &&
              inputImages[0].getTotalNSlices() == 1 &&
              inputImages[i].getNRows() == inputImages[0].getNRows() &&
              inputImages[i].getNCols() == inputImages[0].getNCols())
      {
        /* This is a 2D image, and all the images have the
           same number of rows and columns.

           The odd-looking if statement containing this
           condition allows for the case of multiple
           2D input images which have different slice
           thicknesses. These images are still OK.
        */
      }	else {

        // check dimensionality agrees
        if (inputImages[i].getNDim() != nDim)
          throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  dimensionality (" + inputImages[i].getNDim() + ") is different from first image (" + nDim + ")");

        // check dimension sizes agree
        testDims = inputImages[i].getDims();
        // Indices in the message are 1-based. For example, if the first image's dims are {4, 64,
        // 64} and image 2's are {4, 64, 32}, the message reports image 2, dimension 3, 32 against
        // 64.
        for (int j = 0; j < nDim; j++)
        {
          if (testDims[j] != inputDims[j])
            throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  dimension " + (j + 1) + " (" +
                                               testDims[j] + ") is different from first " +
                                               "image (" + inputDims[j] + ")");
        }
      }
    }
  } // end checkInputImages

  /**
   * Gets the number of contrasts (e.g. echo times, b-values, diffusion directions) the input images contain.
   *
   * @return the number of contrasts.
   * @throws InvalidArgumentException if the input image configuration chosen by the user is not valid.
   */
  public int getNContrasts()
          throws InvalidArgumentException
  {
    // Null tells the calculation that the count comes from the images rather than from the
    // spinner; it stays null in multiple-file modes.
    Integer nContrastsOfSingleFile = null;
    synchronized (this.cacheLock)
    {
      if (this.singleInputButton.isSelected())
      {
        nContrastsOfSingleFile = (Integer) this.nContrastsSpinner.getValue();

        try
        {
          // This is a probe load. In single-file mode a missing or invalid image is not an error
          // here, and the spinner value is returned instead. In multiple-file modes, load failures
          // propagate from the call below.
          this.getInputImages(false);

        } catch (InvalidArgumentException iae)
        {
          /* if image is not set, we get an exception; ignore it but return nContrastsOfSingleFile */
          return nContrastsOfSingleFile;
        }
      }

      // In single-file mode this second call returns the array cached by the probe above.
      return MultiContrastAnalysisFrame.getNContrasts(this.getInputImages(false),
                                                      nContrastsOfSingleFile,
                                                      this.getContiguousContrasts(),
                                                      this.contrastDescription);
    }

  } // end getNContrasts()

  /**
   * Sets the number of contrasts (e.g. echo times, b-values, diffusion directions).
   *
   * @param nContrasts the number of contrasts.
   */
  public void setNContrasts(final int nContrasts)
  {
    this.nContrastsSpinner.setValue(nContrasts);
  }

  /**
   * Whether the contrasts, if more than one, are contiguous in the images.
   *
   * @return {@code true} if the contrasts are contiguous,
   * e.g. echo 1,2,3, slice 1; echo 1,2,3, slice 2 ...
   * Returns {@code false} otherwise, i.e. they are noncontiguous,
   * e.g. echo 1 for slice 1,2,3 ... echo 2 for slice 1,2,3 ...
   */
  public boolean getContiguousContrasts()
  {
    // In multiple-file modes, one file per slice means each file holds all contrasts of one slice,
    // so contrasts are contiguous. One file per contrast gives false.
    if (this.singleInputButton.isSelected())
      return this.contiguousPanel.getContiguousContrasts();
    else
      return this.multipleInputOnePerSliceButton.isSelected();

  } // end getContiguousContrasts()

  /**
   * Gets the number of slice locations the input images contain.
   *
   * @return the number of slice locations.
   * @throws InvalidArgumentException if the input image configuration chosen by the user is not valid.
   */
  public int getNSliceLocations()
          throws InvalidArgumentException
  {
    Integer nContrastsOfSingleFile = null;

    // Unlike getNContrasts, a missing single input image throws here instead of falling back to
    // the spinner.
    if (this.singleInputButton.isSelected())
      nContrastsOfSingleFile = (Integer) this.nContrastsSpinner.getValue();

    return MultiContrastAnalysisFrame.getNSliceLocations(this.getInputImages(false),
                                                         nContrastsOfSingleFile,
                                                         this.getContiguousContrasts(),
                                                         this.contrastDescription);
  } // end getNSliceLocations()

  /**
   * Is the input image configuration a single (multiple contrast) input image file?
   *
   * @return {@code true} if the input image configuration is a single multiple contrast file with all slice locations.
   *
   * @see #getInputImages(boolean)
   */
  public boolean isSingleInputImage()
  {
    return this.singleInputButton.isSelected();
  } // end isSingleInputImage()

  /**
   * Sets the input image configuration for this panel.
   * Both arguments can be set to {@code null} to ignore them.
   *
   * @param singleInput Whether a single (multiple contrast) input file is given, rather than one per contrast.
   * @param contiguous If {@code singleInput} is {@code true}, whether the contrasts are contiguous
   * in the input. If {@code singleInput} is {@code false}, whether an input image is provided
   * for each slice position.
   */
  public void setInputImageConfiguration(Boolean singleInput, Boolean contiguous)
  {
    // Null singleInput keeps the current mode, so contiguous then chooses between the two
    // multiple-file buttons when not in single mode. False singleInput with null contiguous ends
    // up selecting one file per contrast. True singleInput with null contiguous leaves the
    // contiguity panel unchanged. Both null changes nothing.
    if (singleInput == null)
      singleInput = this.singleInputButton.isSelected();
    else if (singleInput)
      this.singleInputButton.doClick();
    else if (contiguous == null)
      contiguous = false; // set a default for contiguous on the assumption an image for each contrast is going to be set

    if (contiguous != null)
    {
      if (singleInput)
        this.contiguousPanel.setConfiguration(contiguous);
      else if (contiguous)
        this.multipleInputOnePerSliceButton.doClick();
      else
        this.multipleInputOnePerContrastButton.doClick();
    }

  } // end setInputImageConfiguration()

  /**
   * Set the components to their default states.
   */
  @Override
  public void setDefaults()
  {
    // The radio-button selection is left as it is. Setting the spinner fires its change listener,
    // which clears the cached images.
    this.nContrastsSpinner.setValue(this.defaultNContrasts);
    this.contiguousPanel.setDefaults();

  } // end setDefaults()

  /**
   * Save the state of the components to the given Preferences node.
   *
   * @param preferences the {@link Preferences} node to which the preferences will be saved.
   */
  @Override
  public void savePreferences(final Preferences preferences)
  {
    // The input mode is always saved.
    if (this.singleInputButton.isSelected())
      MultiContrastInputConfigurationType.savePreferences(MultiContrastInputConfigurationType.SINGLE_INPUT_IMAGE, preferences);
    else if (this.multipleInputOnePerContrastButton.isSelected())
      MultiContrastInputConfigurationType.savePreferences(MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_CONTRAST, preferences);
    else if (this.multipleInputOnePerSliceButton.isSelected())
      MultiContrastInputConfigurationType.savePreferences(MultiContrastInputConfigurationType.MULTIPLE_INPUT_ONE_PER_SLICE, preferences);
    // The count and contiguity are saved only in single-file mode, so a save in a multiple-file
    // mode leaves the stored values from an earlier single-file save unchanged.
    if (this.singleInputButton.isSelected())
    {
      preferences.putInt(N_CONTRASTS_PREFERENCE_NAME, (Integer) this.nContrastsSpinner.getValue());
      this.contiguousPanel.savePreferences(preferences);
    }

  } // end savePreferences()

  /**
   * Clears the input files.
   */
  public void clearFiles()
  {
    // The cast picks the File overload for the null argument.
    this.inputImageSelectionPanel.setFile((File)null);
    this.multipleImageSelectionPanel.clearFiles();
  } // end clearFiles()

  /**
   * Show an error.
   *
   * @param error the error to show.
   */
  @Override
  public void showError(String error)
  {
    messageShower.showError(error);
  }

  /**
   * The list of change listeners that wish to listen to events on this object.
   */
  final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

  /**
   * Add a change listener.
   * <p>
   * Called when any selections on this panel changes.
   *
   * @param listener the listener to add.
   */
  public void addChangeListener(final ChangeListener listener)
  {
    // Duplicates are not checked; a listener added twice is notified twice, and each remove drops
    // one occurrence.
    this.changeListeners.add(listener);

  } // end addChangeListener()

  /**
   * Remove a change listener.
   *
   * @param listener the listener to remove.
   */
  public void removeChangeListener(final ChangeListener listener)
  {
    this.changeListeners.remove(listener);

  } // end removeChangeListener()


} // end class MultiContrastSelectionPanel
