package com.velsavia.apps.cest;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.TextFileIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel that allows selection of parameters required for Lorentzian line fitting.
 */
class LorentzianPanel extends AnalysisPanel
                      implements PreferencesSettable
{
  /**
   * A file selection panel for the Lorentzian specification file.
   */
  private final FileSelectionPanel specFilePanel;

  /**
   * A checkbox to set whether Lorentzian line-widths should be included as fit variables, or not.
   */
  private final JCheckBox noLineWidthCheckBox = new JCheckBox("Do not include Lorentzian line-width as a fit variable");

  /**
   * Image chooser panel for the S0 image.
   */
  private final InputImageSelectionPanel s0ImagePanel;

  /**
   * Image chooser panel for the B0 field map image.
   */
  private final InputImageSelectionPanel b0MapPanel;

  /**
   * Constructs from a Lorentzian-specification file panel.
   * @param tool        the CestAnalysisFrame to which this panel is attached.
   * @param panelName   the name of this panel.
   */
  LorentzianPanel(final CestAnalysisFrame tool,
                  final String panelName)
  {
    super(tool, panelName);

    this.setBorder(new TitledBorder("Lorentzian line fitting"));

    // create file specification panel
    specFilePanel = new FileSelectionPanel(
      tool,
      new String[]{"txt"},
      TextFileIcon.INSTANCE,
      "Multi-Lorentzian specification file",
      "contains the details of the Lorentzians to fit to the Z-spectrum",
      true
    );
    specFilePanel.setBorder(new TitledBorder("Lorentzian line specification file"));
    // Restores the file name stored by saveSpecFileName. A blank or whitespace-only stored value
    // leaves the panel unset rather than pointing it at a file with an empty name.
    String specFileName = preferences.get("lorentzianSpecFile", "");
    if (specFileName.trim().isEmpty())
      specFilePanel.setFile((File)null);
    else
      specFilePanel.setFile(new File(specFileName));

    // checkbox for turning off line-width fitting, or not
    this.noLineWidthCheckBox.setSelected(preferences.getBoolean("noLineWidthFitting", false));
    this.noLineWidthCheckBox.setToolTipText(
      "<html>" +
        "Select to fix the Lorentzian line-widths to those in the specification file,<br>" +
        "rather than including them as fit variables."
    );
    // The spec file chooser and the line-width checkbox share a sub-panel, so they stay together
    // as one group above the two image panels.
    JPanel specFilePanel2 = new JPanel(new GridBagLayout());
    GridBagConstrainer.constrain(specFilePanel2,
      specFilePanel,
      GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
      1.0, 0.0,
      0, 0, 0, 0);
    GridBagConstrainer.constrain(specFilePanel2,
      this.noLineWidthCheckBox,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
      1.0, 0.0,
      0, 0, 0, 0);

    // panel for the S0 image
    this.s0ImagePanel = new InputImageSelectionPanel(tool, true);
    this.s0ImagePanel.setBorder(new TitledBorder("S0 image"));

    // panel for the B0-field map
    this.b0MapPanel = new InputImageSelectionPanel(tool, true);
    this.b0MapPanel.setBorder(new TitledBorder("B0 map"));

    // now put the components together
    this.setLayout(new GridBagLayout());
    // Each component goes in column 0 on a new row and stretches horizontally, so the groups stack
    // from top to bottom.
    GridBagConstrainer.constrain(this,
      specFilePanel2,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
      1.0, 0.0,
      0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
      this.s0ImagePanel,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
      1.0, 0.0,
      0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
      this.b0MapPanel,
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
      1.0, 0.0,
      0, 0, 0, 0);
    // This empty filler is the only component with vertical weight (1.0, BOTH). It takes all spare
    // height, so the real components stay packed at the top instead of being centred.
    GridBagConstrainer.constrain(this,
      new JPanel(),
      0, GridBagConstraints.RELATIVE, 1, 1,
      GridBagConstraints.BOTH, GridBagConstraints.WEST,
      1.0, 1.0,
      0, 0, 0, 0);
  } // constructor

  /**
   * Create an LorentzianFitter, based on the data specified in this panel.
   * @return                the LorentzianFitter.
   * @param inputImages     the input images.
   * @param nSlices         the number of spatial slices.
   * @param freqOffsets     the sample frequency offsets, in ppm.
   * @param contiguous      false if the Z-spectra are stored with contiguous frequency offsets for each slice, true if
   *                        contiguous for each frequency offset.
   * @param threshold       the noise threshold.
   * @param maskData        a mask image, set if a mask image was provided on the command line,
   *                        or read in from the tool frame.
   * @param maskROIFile     a ROI to apply to the mask image, or null if no ROI is to be applied.
   *
   * @throws InvalidImageException if one or both of the image panels cannot be read.
   * @throws UnsetImageException if one or both of the images are not set.
   * @throws InvalidArgumentException if the Lorentzian specification file cannot be read.
   */
  public LorentzianFitter createFitter(final ReadableImage[] inputImages,
                                       final int nSlices,
                                       final float[] freqOffsets,
                                       final boolean contiguous,
                                       final Double threshold,
                                       final com.velsavia.apps.mask.MaskBitSet maskData,
                                       final File maskROIFile)
    throws InvalidImageException,
           UnsetImageException,
           InvalidArgumentException
  {
    // The inputs are fetched in the order S0, then B0, then spec. The first failure aborts, so an
    // unset S0 image is reported before any problem with the B0 map or the specification file.
    ReadableImage s0Image = this.getS0Image();
    ReadableImage b0MapImage = this.getB0Image();
    LorentzianSpec spec = this.getLorentzianSpec();
    return new LorentzianFitter(inputImages,
                                nSlices,
                                freqOffsets,
                                contiguous,
                                threshold,
                                maskData,
                                maskROIFile,
                                spec,
                                s0Image,
                                b0MapImage,
                                false);
  } // createFitter()

  /**
   * Gets the lorentzian specification, as specified in this panel.
   * @return the specified Lorentzians.
   * @throws InvalidArgumentException if the Lorentzian specification file cannot be read.
   */
  LorentzianSpec getLorentzianSpec()
    throws InvalidArgumentException
  {
    // Every failure is converted to InvalidArgumentException, so callers handle a single type. An
    // unset file gives a prompt to set it rather than a read error.
    try
      {
        return LorentzianSpec.fromFile(specFilePanel.getFile(), this.noLineWidthCheckBox.isSelected());
      }
    catch (UnsetFileException ufe)
      {
        throw new InvalidArgumentException("set the Lorentzian specification file");
      }
    catch (IOException ioe)
      {
        throw new InvalidArgumentException("could not read the Lorentzian specification: " + ioe.getMessage());
      }
    catch (ParseException pe)
      {
        throw new InvalidArgumentException("could not read the Lorentzian specification: " + pe.getMessage());
      }
  } // getLorentzianSpec()

  /**
   * Gets the S0 image panel.
   * @return the ReadableImage specified in the s0ImagePanel.
   * @throws InvalidImageException if the S0 image cannot be read, or is invalid.
   * @throws UnsetImageException if the S0 image is not set.
   */
  ReadableImage getS0Image()
    throws InvalidImageException,
           UnsetImageException
  {
    // The exception is re-thrown with a message naming the S0 image, so the user can tell which of
    // the two image panels failed. The invalid-image case keeps the original exception as its
    // cause.
    try
      {
        return this.s0ImagePanel.getReadableImage();
      }
    catch (UnsetImageException uie)
      {
        throw new UnsetImageException("set the S0 image");
      }
    catch (InvalidImageException iie)
      {
        throw new InvalidImageException("the S0 image is invalid: " + iie.getMessage(), iie);
      }
  } // getS0Image()

  /**
   * Gets the B0-field map image panel.
   * @return the ReadableImage specified in the b0MapPanel.
   * @throws InvalidImageException if the B0-field map cannot be read, or is invalid.
   * @throws UnsetImageException if the B0-field map image is not set.
   */
  ReadableImage getB0Image()
    throws InvalidImageException,
           UnsetImageException
  {
    // The exception is re-thrown with a message naming the B0 map, so its errors are not confused
    // with those of the S0 panel. The invalid-image case keeps the original cause.
    try
      {
        return this.b0MapPanel.getReadableImage();
      }
    catch (UnsetImageException uie)
      {
        throw new UnsetImageException("set the B0-map image");
      }
    catch (InvalidImageException iie)
      {
        throw new InvalidImageException("the B0-map image is invalid: " + iie.getMessage(), iie);
      }
  } // getB0Image()

  /**
   * Only the checkbox is reset. The spec file and image selections are left as they are.
   */
  @Override
  public void setDefaults()
  {
    this.noLineWidthCheckBox.setSelected(false);
  } // setDefaults()

  /**
   * Save the current panel values to preferences.
   * @param prefs the preferences to save to.
   */
  @Override
  public void savePreferences(final Preferences prefs)
  {
    // Uses the same key the constructor reads, so the checkbox state is restored next time.
    prefs.putBoolean("noLineWidthFitting", this.noLineWidthCheckBox.isSelected());
    this.saveSpecFileName(prefs);
  } // savePreferences()

  /**
   * Create lineshape fitting client.
   * @see AnalysisPanel#createAnalysis(ReadableImage[], int, float[], boolean, Double, MaskBitSet, File)
   * @param inputImages the input images.
   * @param nSlices the number of spatial slices.
   * @param freqOffsets the sample frequency offsets, in ppm.
   * @param contiguous true if images have contiguous frequency offsets for each spatial slice, false if contiguous spatial for each
   *                   frequency offset.
   * @param threshold   the threshold for the analysis.
   * @param maskData    a mask image.
   * @param maskROIFile the file containing an ROI specification.
   * @throws InvalidImageException if one of the input images is unreadable.
   * @throws UnsetImageException if an input image has not been set.
   * @throws InvalidArgumentException if there is an invalid argument.
   * @see com.velsavia.apps.mask.MaskBitSet
   */
  @Override
  public AsymmetryAnalysis createAnalysis(final ReadableImage[] inputImages,
                                          final int nSlices,
                                          final float[] freqOffsets,
                                          final boolean contiguous,
                                          final Double threshold,
                                          final com.velsavia.apps.mask.MaskBitSet maskData,
                                          final File maskROIFile)
    throws InvalidImageException,
           UnsetImageException,
           InvalidArgumentException
  {
    // The fitter is returned as the AsymmetryAnalysis, so this panel adds no other behaviour.
    return this.createFitter(inputImages,
                             nSlices,
                             freqOffsets,
                             contiguous,
                             threshold,
                             maskData,
                             maskROIFile);
  } // createAnalysis()

  /**
   * Saves the Lorentzian specification file name to preferences, if a valid file is specified.
   * @param preferences preferences for this application.
   */
  private void saveSpecFileName(final Preferences preferences)
  {
    // The file is fully parsed before its name is stored, so only a specification that currently
    // parses is remembered. An unset file clears the stored name. Any other failure, such as an
    // unreadable file or a bad format, leaves the previously stored name untouched.
    try
      {
        File specificationFile = specFilePanel.getFile();
        LorentzianSpec.fromFile(specificationFile, this.noLineWidthCheckBox.isSelected());
        preferences.put("lorentzianSpecFile", specificationFile.toString());
      }
    catch (UnsetFileException ufe)
      {
        preferences.put("lorentzianSpecFile", "");
      }
    catch (Throwable t)
      {
        // do nothing
      }
  } // saveSpecFileName()

} // class LorentzianPanel
