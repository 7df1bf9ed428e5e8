package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.CostFunctionPanel;
import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel to select the affine registration parameters.
 */
class AffineRegistrationPanel extends JPanel implements PreferencesSettable
{
    /**
     * Affine registration chosen key.
     */
    private static final String registrationPrefKey = "affineRegistration";

    /**
     * The key for performing an affine registration before a diffeomorphic one.
     */
    private static final String affineRegistrationPrefKey = registrationPrefKey;

    /**
     * The key for applying a pre-computed affine transform.
     */
    private static final String applyAffinePrefKey = "applyAffine";

    /**
     * Default for performing an affine registration before a diffeomorphic one.
     */
    private static final boolean defaultPerformAffine = true;

    /**
     * Default cost function to use for affine registration.
     */
    private static final CostFunction defaultCostFunction = CostFunction.MUTUAL_INFO;

    /**
     * Default for applying a previously computed affine transform.
     */
    private static final boolean defaultApplyAffine = false;

    /**
     * A reference to the owning frame.
     */
    final ImageRegistrationFrame parent;

    /**
     * Check box that may be selected if affine registration is to be performed before non-rigid registration.
     */
    final JCheckBox performAffineCheckBox = new JCheckBox( "Perform affine pre-registration" );

    /**
     * Panel that may be used to select the cost function to be used for affine registration.
     */
    final CostFunctionPanel costFunctionPanel;

    /**
     * Check box that may be selected if an existing affine transform is to be applied.
     */
    final JCheckBox applyAffineCheckBox = new JCheckBox( "Apply affine transform" );

    /**
     * File selection panel for the affine transformation file.
     */
    final FileSelectionPanel transformFileSelector;

    /**
     * Constructor.
     *
     * @param parent the parent frame.
     * @param prefs  preferences.
     */
    AffineRegistrationPanel( final ImageRegistrationFrame parent,
                             final Preferences prefs )
    {
        this.parent = parent;

        this.costFunctionPanel = new CostFunctionPanel( parent, prefs, false );
        this.costFunctionPanel.setBorder( new TitledBorder( "Affine pre-reg cost function" ) );

        this.performAffineCheckBox.setToolTipText( "<html>Select to perform an affine registration before<br>" +
                                                       "the diffeomorphic registration." );

        this.applyAffineCheckBox.setToolTipText( "<html>Select to apply a previously computed affine registration." );

        this.transformFileSelector =
            new FileSelectionPanel( parent,  // parent
                                    new String[] { "rtp" },
                                    (ImageIcon)null, // icon
                                    "affine transform", // label
                                    "contains the affine transform", // tool tip
                                    true );

        // set initial states
        this.performAffineCheckBox.setSelected( prefs.getBoolean( registrationPrefKey,
                                                                  defaultPerformAffine ) );

        // The two options are mutually exclusive. If both were stored, performing the affine
        // registration wins and applying one is cleared.
        this.applyAffineCheckBox.setSelected( prefs.getBoolean( applyAffinePrefKey,
                                                                defaultApplyAffine ) );
        if ( this.performAffineCheckBox.isSelected() && this.applyAffineCheckBox.isSelected() )
            this.applyAffineCheckBox.setSelected( false );

        // configure the panel
        this.setBorder( new TitledBorder( "Affine pre-registration" ) );
        // The layout is four rows in one column: perform box, cost function panel, apply box,
        // transform file selector.
        this.setLayout( new GridBagLayout() );
        GridBagConstrainer.constrain( this,
                                      this.performAffineCheckBox,
                                      0, 0, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL, // fill
                                      GridBagConstraints.WEST, // anchor
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      this.costFunctionPanel,
                                      0, 1, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL, // fill
                                      GridBagConstraints.WEST, // anchor
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      this.applyAffineCheckBox,
                                      0, 2, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL, // fill
                                      GridBagConstraints.WEST, // anchor
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      this.transformFileSelector,
                                      0, 3, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL, // fill
                                      GridBagConstraints.WEST, // anchor
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        // set initial visibility
        this.costFunctionPanel.setVisible( this.performAffineCheckBox.isSelected() );

        // Visibility follows the restored selections here. After that, the listener keeps it in
        // step.
        this.transformFileSelector.setVisible( this.applyAffineCheckBox.isSelected() );

        // add the listener to the two check boxes
        final AffineCheckBoxListener listener = new AffineCheckBoxListener( this );
        // One listener serves both boxes so that selecting either one can clear the other.
        this.performAffineCheckBox.addActionListener( listener );
        this.applyAffineCheckBox.addActionListener( listener );
    }


    /**
     * Is the apply affine check box selected?
     * @return True if the apply affine check box is selected,
     * and false otherwise.
     */
    boolean isApplyAffineSelected()
    {
        return this.applyAffineCheckBox.isSelected();
    }


    /**
     * Get the cost function currently set by this panel.
     *
     * @return the cost function, or null if affine pre-registration is not selected.
     */
    CostFunction getCostFunction()
    {
        // The cost function is returned only when the affine pre-registration box is selected,
        // whatever the cost panel holds.
        if ( this.performAffineCheckBox.isSelected() )
            return this.costFunctionPanel.getCostFunction();
        else
            return null;
    }


    /**
     * Get the affine transform defined by this panel.
     *
     * @return an affine transform or null if none is set.
     * @throws InvalidArgumentException if the previously computed affine transform could not be correctly read.
     */
    AffineTransform3D loadAffineTransform()
        throws InvalidArgumentException
    {
        // The transform file is read again on every call. Null is returned when applying a
        // transform is not selected.
        if ( this.applyAffineCheckBox.isSelected() )
        {
                try
                {
                    final File transformFile =
                        this.transformFileSelector.getFile();

                    // Failures while opening, parsing or closing the stream are caught by the
                    // catches just below and reported as "could not read transform". The outer
                    // catches see only what getFile() throws.
                    try ( final java.io.FileInputStream fis = new FileInputStream( transformFile ) )
                    {
                        final AffineTransform3DParser parser =
                            new AffineTransform3DParser( fis );
                        return parser.getAffineTransform();
                    }
                    catch ( java.text.ParseException e )
                    {
                        throw new InvalidArgumentException( "could not read transform: " +
                                                                e.getMessage() );
                    }
                    catch ( IOException e )
                    {
                        throw new InvalidArgumentException( "could not read transform: " +
                                                                e.getMessage() );
                    }
                }
                catch ( java.io.FileNotFoundException ex )
                {
                    throw new InvalidArgumentException( "affine transform file not found" );
                }
                catch ( java.io.IOException ex )
                {
                    throw new InvalidArgumentException( "could not read affine transform file: "
                                                            + ex.getMessage() );
                }
                catch ( UnsetFileException e )
                {
                    throw new InvalidArgumentException( "affine transform file is not set" );
                }
        }
        else
            return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( final boolean enabled )
    {
        super.setEnabled( enabled );
        this.performAffineCheckBox.setEnabled( enabled );
        this.applyAffineCheckBox.setEnabled( enabled );
        this.costFunctionPanel.setEnabled( enabled );
        this.transformFileSelector.setEnabled( enabled );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void savePreferences( final Preferences p )
    {
        // This is the same key the constructor reads, so the choice is restored next time. The
        // cost function panel stores its own settings.
        p.putBoolean( registrationPrefKey, this.performAffineCheckBox.isSelected() );
        p.putBoolean( applyAffinePrefKey, this.applyAffineCheckBox.isSelected() );
        this.costFunctionPanel.savePreferences( p );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaults()
    {
        // The defaults are consistent with the exclusivity rule: perform selected, apply cleared.
        this.performAffineCheckBox.setSelected( defaultPerformAffine );
        this.applyAffineCheckBox.setSelected( defaultApplyAffine );
        this.costFunctionPanel.setVisible( this.performAffineCheckBox.isSelected() );
        this.transformFileSelector.setVisible( this.applyAffineCheckBox.isSelected() );
        this.costFunctionPanel.setDefaults();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void showError( final String message )
    {
        this.parent.showError( message );
    }

}
