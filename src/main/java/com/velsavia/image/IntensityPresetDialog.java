/*
 * Collects a name, level and width for a new intensity preset in an application-modal dialog. The
 * constructor builds the labelled text fields and an Add/Cancel row, then packs the dialog and
 * centres it on its owner. The caller then calls setVisible(true), which blocks until a button
 * listener hides the dialog. The Add listener calls setPreset(), which validates the text and
 * stores the new preset, while Cancel clears it. Afterwards getPreset() returns either the new
 * preset or null, and the preset field is the state these classes share.
 */
package com.velsavia.image;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog box for entering the parameters for an intensity preset.
 *
 */
final class IntensityPresetDialog extends JDialog
{
    /**
     * The preset name field.
     */
    private final JTextField nameField = new JTextField(10);
    
    /**
     * The preset level field.
     */
    private final JTextField levelField = new JTextField(8);
    
    /**
     * The preset width field.
     */
    private final JTextField widthField = new JTextField(8);
    
    /**
     * The owning window.
     */
    final Window owner;
    

    /**
     * The preset.
     */
    IntensityPreset preset = null;
    
    /**
     * Constructor for this dialog.
     * @param owner the owning component.
     */
    public IntensityPresetDialog(final Component owner) 
    {
        // modal dialog box
        super(FrameUtils.getContainingWindow(owner), "Intensity Preset", Dialog.ModalityType.APPLICATION_MODAL);
        // The containing window is kept so the Add listener can parent its error message to it and
        // the dialog can be centred on it.
        this.owner = FrameUtils.getContainingWindow(owner);
        
        // setup the text fields
        this.nameField.setToolTipText("Enter the name of the intensity preset");
        this.levelField.setToolTipText("The preset level");
        this.widthField.setToolTipText("The preset width");
        
        // create the add/cancel panel
        JPanel addCancelPanel = new JPanel();
        // The two buttons sit in a single row between empty panels, which act as spacers around
        // and between them.
        addCancelPanel.setLayout(new GridBagLayout());		
        
        // create the buttons
        JButton add = new JButton("Add");
        add.setToolTipText("Click to add this intensity preset");
        // Add does not close the dialog itself; its listener hides the dialog only after
        // setPreset() succeeds.
        add.addActionListener(new IntensityPresetDialog$AddActionListener(this));
        add.setMargin(ComponentUtils.NULL_INSETS);
        
        JButton cancel = new JButton("Cancel");
        cancel.setToolTipText("Click to cancel");
        // Cancel hides the dialog with preset cleared, which addUserPreset reports as a
        // CancelledException.
        cancel.addActionListener(new IntensityPresetDialog$CancelActionListener(this));
        cancel.setMargin(ComponentUtils.NULL_INSETS);
        
        // build the add/cancel panel
        GridBagConstrainer.constrain(addCancelPanel,
                new JPanel(),
                0, 0,
                1, 1,
                1, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0,
                0, 0);        
        GridBagConstrainer.constrain(addCancelPanel,
                add,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                5, 0,
                5, 0);
        GridBagConstrainer.constrain(addCancelPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                1, GridBagConstraints.CENTER,
                0.2, 0.2,
                0, 0,
                0, 0);         
        GridBagConstrainer.constrain(addCancelPanel,
                cancel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                5, 0,
                5, 0);               
        GridBagConstrainer.constrain(addCancelPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                1, GridBagConstraints.EAST,
                1.0, 1.0,
                0, 0,
                0, 0); 
        
        // get the dialog content pane
        Container contentPane = this.getContentPane();
        // Rows 0 to 2 each hold a label and its text field, and the button panel spans the whole
        // of row 3.
        contentPane.setLayout(new GridBagLayout());
        
        // Labels are anchored east so each sits right next to its field.
        GridBagConstrainer.constrain(contentPane,
                new JLabel("Preset name"),
                0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 10,
                0, 5);
        GridBagConstrainer.constrain(contentPane,
                nameField,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                5, 0,
                5, 0);
        
        GridBagConstrainer.constrain(contentPane,
                new JLabel("Level"),
                0, 1,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 10,
                0, 5);
        GridBagConstrainer.constrain(contentPane,
                levelField,
                GridBagConstraints.RELATIVE, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                5, 0,
                5, 0);	        		
        
        GridBagConstrainer.constrain(contentPane,
                new JLabel("Width"),
                0, 2,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 5,
                0, 5);
        GridBagConstrainer.constrain(contentPane,
                widthField,
                GridBagConstraints.RELATIVE, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                5, 0,
                5, 5); 
        
        // add the add/cancel panel
        GridBagConstrainer.constrain(contentPane,
                addCancelPanel,
                0, 3,
                GridBagConstraints.REMAINDER, 1,												 
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                5, 0,
                5, 0);
        
        // Packing sizes the dialog to its laid-out contents before it is centred on the owner
        // window.
        this.pack();
        
        // centre on owner		
        FrameUtils.centreComponent(this, this.owner);
    }
    
    /**
     * Sets the preset from the values entered in the dialog.
     * @throws InvalidArgumentException if the entered values are not valid.
     */
    final void setPreset()
        throws InvalidArgumentException
    {
        // grab the text from the text fields
        this.preset = null;
        
        // Because preset was cleared just above, any exception thrown below leaves getPreset()
        // returning null rather than a preset from an earlier attempt.
        String name = this.nameField.getText().trim();
        
        int level;
        try
        {
            // Surrounding spaces are ignored, so " 40 " gives 40, while "40.5" or an empty field
            // throws NumberFormatException, which is rethrown as InvalidArgumentException quoting
            // the untrimmed text.
            level = Integer.parseInt(this.levelField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid level " + this.levelField.getText() +
                    ": must be an integer value");
        }

        int width;
        try
        {
            // Width is parsed and reported the same way as level.
            width = Integer.parseInt(this.widthField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid width " + this.widthField.getText() +
                    ": must be an integer value");
        }
        
        // Names must be unique across built-in and user presets, ignoring case, so "bone" fails
        // because of the built-in "Bone". The check runs only after both numbers parse, so a
        // number error is reported first.
        for (IntensityPreset preset : IntensityPreset.getAllPresets())
        {
            if (preset.name.equalsIgnoreCase(name))
                throw new InvalidArgumentException("intensity preset name " + name + " is already in use");
        }
        
        // The constructor rejects a name containing ':', the separator used when presets are saved
        // to preferences, and preset is set only if it succeeds.
        this.preset = new IntensityPreset(name, level, width);
    }
    
    /**
     * Gets the new intensity preset.
     * @return the new intensity preset.
     */
    IntensityPreset getPreset()
    {
       // Null until setPreset() succeeds, and null again after Cancel or a failed Add.
       return this.preset;
    }
    
}
