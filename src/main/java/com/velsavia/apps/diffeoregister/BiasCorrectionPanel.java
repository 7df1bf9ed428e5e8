package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel to select the parameters to do with bias correction.
 */
class BiasCorrectionPanel extends JPanel implements PreferencesSettable
{
    /**
     * Preferences key for whether to perform bias correction.
     */
    private final static String biasCorrectKey = "biasCorrect";
    /**
     * Default for whether to perform bias correction.
     */
    private final static boolean defaultBiasCorrect = false;

    /**
     * A reference to the owning frame.
     */
    private final ImageRegistrationFrame owner;

    /**
     * Checkbox that may be selected if we're to perform bias correction on the registered image.
     */
    private final JCheckBox biasCorrectCheckBox;


    /**
     * Constructor.
     *
     * @param owner the owner of this panel.
     * @param prefs the preferences to read defaults from.
     */
    public BiasCorrectionPanel( final ImageRegistrationFrame owner,
                                final Preferences prefs )
    {
        this.owner = owner;

        this.biasCorrectCheckBox = new JCheckBox( "Perform bias correction" );
        // The initial state comes from the "biasCorrect" preference and is off if it is unset.
        this.biasCorrectCheckBox.setSelected( prefs.getBoolean( biasCorrectKey,
                                                                defaultBiasCorrect ) );
        this.biasCorrectCheckBox.setToolTipText( "<html>Select to perform bias (R.F. non-uniformity) correction<br>" +
                                                     "of the registered image." );

        this.setBorder( new TitledBorder( "Bias correction" ) );
        this.setLayout( new GridBagLayout() );
        // The check box takes no extra width. The filler panel in column 1, with weight 1.0, takes
        // the spare width and keeps the box at the left.
        GridBagConstrainer.constrain( this,
                                      this.biasCorrectCheckBox,
                                      0, 0, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0, 0.0, // weight x, y
                                      0, 0, 0, 10 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      new JPanel(),
                                      1, 0, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets
    }


    /**
     * Checks whether bias correction is to be be performed.
     *
     * @return true if the bias correction check box is selected.
     */
    boolean isBiasCorrectSelected()
    {
        return this.biasCorrectCheckBox.isSelected();
    }


    /**
     * Enable or disable this panel.
     *
     * @param enabled if true, the panel will be enabled, if false, it will be disabled.
     */
    @Override
    public void setEnabled( final boolean enabled )
    {
        super.setEnabled( enabled );

        this.biasCorrectCheckBox.setEnabled( enabled );
    }


    /**
     * Save the preferences for this component.
     */
    @Override
    public void savePreferences( final Preferences p )
    {
        // This is the same key the constructor reads, so the setting is restored next time.
        p.putBoolean( BiasCorrectionPanel.biasCorrectKey,
                      this.biasCorrectCheckBox.isSelected() );
    }


    /**
     * Set the panel to default settings.
     */
    @Override
    public void setDefaults()
    {
        // The default is only stored once savePreferences is called.
        this.biasCorrectCheckBox.setSelected( defaultBiasCorrect );
    }


    /**
     * Display an error message to the user.
     */
    @Override
    public void showError( final String message )
    {
        this.owner.showError( message );
    }
}
