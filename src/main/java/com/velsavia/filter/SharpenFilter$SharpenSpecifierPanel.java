/*
 * Builds a Swing panel for choosing a 2-D or 3-D sharpen filter and its kernel size, and then
 * produces the filter from those choices. The constructor restores the 2-D or 3-D choice from a
 * user preferences node named by the caller. It puts the radio buttons in column 0 and the kernel
 * size combo box to their right. getFilter reads the widgets, calls the matching SharpenFilter
 * factory and stores the 3-D choice back in the same node. The kernel size is never stored, so
 * each new panel starts at the combo box's first item, 3.
 */
package com.velsavia.filter;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** The panel for specifying a Sharpen Filter. */
public class SharpenFilter$SharpenSpecifierPanel extends SpatialFilter.SpecifierPanel
{
    /** Key name for the preferences node. */
    private final static String THREE_D_PREFERENCE_NAME = "sharpen3D";
    
    /** Default 3D setting. */
    private final static boolean DEFAULT_THREE_D = false;
    
    /** The radio button for specifying a 2D filter. */
    private final JRadioButton twoDButton = new JRadioButton("2-D filter");
    
    /** The radio button for specifying a 3D filter. */
    private final JRadioButton threeDButton = new JRadioButton("3-D filter");
    
    /** The sizes of the filter to choose from. */
    private final JComboBox<Integer> kernelSizeComboBox =
        new JComboBox<Integer>(new Integer[]{3, 5, 7, 9, 11, 13, 15});
    
    /** The preferences key name to use. */
    private final String preferencesNodeName;
    
    /**
     * Make the specifier panel.
     *
     * @param preferencesNodeName the preferences key name to use when getting preferences.
     */
    SharpenFilter$SharpenSpecifierPanel(final String preferencesNodeName)
    {
        super();
        this.kernelSizeComboBox.setToolTipText("Select the filter kernel size");
        this.setLayout(new GridBagLayout());
        this.preferencesNodeName = preferencesNodeName;
        // A missing key falls back to false, so a fresh node selects the 2-D button.
        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);

        // add the radio buttons to a button group
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.twoDButton);
        buttonGroup.add(this.threeDButton);
        this.twoDButton.setToolTipText("Select a 2-D Sharpen filter");
        this.threeDButton.setToolTipText("Select a 3-D Sharpen filter");

        // doClick runs after both buttons are grouped, so selecting one clears the other.
        if (prefs.getBoolean(THREE_D_PREFERENCE_NAME,
                             DEFAULT_THREE_D))
            this.threeDButton.doClick();
        else
            this.twoDButton.doClick();

        // now add components to this JPanel
        GridBagConstrainer.constrain(this, this.twoDButton,
                                     0, 0, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0, 0, 10, 0, 5);
        GridBagConstrainer.constrain(this, this.threeDButton, 0, 1, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0, 0, 10, 0, 5);
        // An empty panel in row 2 takes the vertical weight and keeps both radio buttons at the
        // top of column 0.
        GridBagConstrainer.constrain(this, new JPanel(), 0, 2, 1, 1,
                                     GridBagConstraints.VERTICAL,
                                     GridBagConstraints.WEST, 0.0, 1.0,
                                     0, 10, 0, 5);
        GridBagConstrainer.constrain(this, new JLabel("Kernel size: "), 1,
                                     0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, kernelSizeComboBox, 2, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 0);
        // This filler spans columns 1 and 2 across rows 1 to 3 and soaks up the space below the
        // kernel size row.
        GridBagConstrainer.constrain(this, new JPanel(), 1, 1, 2, 3,
                                     GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                     1.0, 1.0, 0, 0, 0, 0);
        // The column 3 filler takes the extra width, so the controls stay grouped at the left.
        GridBagConstrainer.constrain(this, new JPanel(), 3, 0, 1, 3,
                                     GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                     1.0, 1.0, 0, 0, 0, 0);

    } // constructor

    @Override
    public SpatialFilter getFilter(final ReadableImage image)
    {
        SharpenFilter theFilter;
        // The combo box holds only Integer items, so the cast always succeeds. Choosing 7 gives a
        // kernel size of 7.
        int kernelSize = (Integer)kernelSizeComboBox.getSelectedItem();

        // When the 3-D button is selected, new3DInstance still returns a 2-D filter if the image
        // has only one slice.
        if (this.twoDButton.isSelected())
            theFilter = SharpenFilter.new2DInstance(image, kernelSize);
        else
            theFilter = SharpenFilter.new3DInstance(image, kernelSize);

        // Only the 3-D choice is written back, and it is saved after the filter has been built.
        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
        prefs.putBoolean(THREE_D_PREFERENCE_NAME,
                         this.threeDButton.isSelected());

        return theFilter;
    }
}
