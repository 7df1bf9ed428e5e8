package com.velsavia.apps.convert;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for choosing DICOM conversion options.
 * For use with ImagePreferencesDialog.
 */
public class DicomConvertPanel extends JPanel implements PreferencesSettable
{
  /**
   * Error messages are passed to owner. The preferences key is shared by the constructor and
   * savePreferences.
   */
  private final ImagePreferencesDialog owner;
  private final JCheckBox convertCheckBox; // whether to convert to a one-slice-per-file DICOM when saving

  final ImagePreferencesDialog parent;

  DicomConvertPanel(ImagePreferencesDialog parent, ImagePreferencesDialog owner, Preferences preferences)
  {
    super();

    this.convertCheckBox = new JCheckBox("Convert to one-file-per-slice DICOM images");
    this.parent = parent;
    this.owner = owner;

    // The key and the default of false must match savePreferences and setDefaults, or saved
    // settings would not round-trip.
    this.convertCheckBox.setSelected(preferences.getBoolean("oneSlicePerFileDICOM", false));
    this.convertCheckBox.setToolTipText("<html>If selected, when saving images to DICOM format on disk,<br>one DICOM disk file is created for every image slice.");

    // lay out the panel
    this.setBorder(new TitledBorder("Converting to DICOM"));
    this.setLayout(new GridBagLayout());

    // Column 0 with a RELATIVE row places each component below the previous one.
    GridBagConstrainer.constrain(this,
                                 this.convertCheckBox,
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // This empty filler takes all spare space (weights 1.0, 1.0), which keeps the checkbox at the
    // top left.
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 0, GridBagConstraints.RELATIVE,
                                 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                 1.0, 1.0,
                                 0, 0, 0, 0);

  } // constructor


  /** Default settings for this panel. */
  @Override
	public void setDefaults()
  {
    // This changes only the checkbox. Nothing is stored until savePreferences is called.
    this.convertCheckBox.setSelected(false);
  } // setDefaults()


  /** Saves the preferences set by this panel.
   * @param preferences the Preferences container for storing these preferences.
   */
  @Override
	public void savePreferences(final Preferences preferences)
  {
    preferences.putBoolean("oneSlicePerFileDICOM", this.convertCheckBox.isSelected());
  } // savePreferences()


  /**
   * Displays an error message to the user.
   */
  @Override
  public void showError(String message)
  {
    this.owner.showError(message);
  } // showError()

}
