package com.velsavia.util;

import com.velsavia.image.ColourMapping;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * A dialog which allows a user to select one of a number of colour maps.
 *
 */
public class ColourScaleSelectionDialog
{
  /**
   * Not instantiable; only showDialog is used.
   */
  private ColourScaleSelectionDialog()
  {
  }

  /**
   * Get a standard grayscale colour mapping option, or choose a new one.
   *
   * @param parent         The parent component for the dialog.
   * @param startingChoice The starting choice.
   * @return chosen colour mapping, or <code>null</code> for native colour scale.
   * @throws CancelledException if the user cancelled the dialog.
   */
  public static ColourMapping showDialog(Component parent, ColourMapping startingChoice)
          throws CancelledException
  {
    // One extra slot at index 0 holds the native option, so options has colourMappings.size() + 1
    // entries.
    List<ColourMapping> colourMappings = ColourMapping.getAllColourMappings();
    // create a series of JRadioButtonMenuItems to select from
    JRadioButtonMenuItem[] options = new JRadioButtonMenuItem[colourMappings.size() + 1];

    // start building the dialog box
    ButtonGroup optionsGroup = new ButtonGroup();
    JPanel optionPanel = new JPanel();
    optionPanel.setLayout(new GridBagLayout());

    int nOptions = 0;
    // add the option for the native colour scale
    options[nOptions] = new JRadioButtonMenuItem("Native colour scale");
    optionsGroup.add(options[nOptions]);
    // Row y is nOptions, so each option takes its own row in list order.
    GridBagConstrainer.constrain(optionPanel,
            options[nOptions],
            0, nOptions,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
    if (startingChoice == null)
      options[nOptions].setSelected(true);
    nOptions++;

    // add all the other colour scales
    for (ColourMapping colourMapping : colourMappings)
    {
      options[nOptions] = new JRadioButtonMenuItem(colourMapping.toString());
      options[nOptions].setIcon(colourMapping);
      optionsGroup.add(options[nOptions]);
      GridBagConstrainer.constrain(optionPanel,
              options[nOptions],
              0, nOptions,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      // Matched by identity. A startingChoice not in the list leaves no option selected, and OK
      // then returns null.
      if (colourMapping == startingChoice)
        options[nOptions].setSelected(true);
      nOptions++;
    }

    // add filler at the bottom
    GridBagConstrainer.constrain(optionPanel,
            new JPanel(),
            0, nOptions,
            1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.WEST,
            1.0, 1.0,
            0, 0, 0, 0);

    // Closing the window gives a value other than OK_OPTION, so it is treated as a cancel.
    int userOption = JOptionPane.showConfirmDialog(parent, optionPanel,
            "Colour Mapping Selection",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);

    if (userOption == JOptionPane.OK_OPTION)
    {
      // look at the options, see which one has been selected
      for (JRadioButtonMenuItem option : options)
        if (option.isSelected())
        {
          try
          {
            // Maps the label text back to a mapping. A label that getKnownInstance rejects with
            // InvalidArgumentException is skipped, and if none is accepted the native scale (null)
            // is returned.
            return ColourMapping.getKnownInstance(option.getText());
          }
          catch (InvalidArgumentException iae)
          {
            // not a known colour mapping; keep looking
          }
        }
      return null;
    }
    else
      throw new CancelledException("colour mapping selection cancelled");
  }

}
