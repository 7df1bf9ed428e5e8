package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel to accept deformation parameters.
 */
public class DeformationPanel extends JPanel implements PreferencesSettable
{
    /**
     * A reference to the owning frame.
     */
    private final ImageRegistrationFrame owner;

    /**
     * Check box that may be selected if a pre-calculated deformation is to be applied.
     */
    final JCheckBox applyDeformationCheckBox = new JCheckBox( "Apply a pre-calculated deformation" );

    /**
     * Panel that contains the pre-calculated deforming vector fields.
     */
    final InputImageSelectionPanel deformationImageSelector;

    /**
     * Check box that may be selected if an existing deformation is to be inverted.
     */
    final JCheckBox invertCheckBox = new JCheckBox( "Invert the deformation" );

    /**
     * Constructor.
     *
     * @param owner the owner.
     * @param prefs the preferences.
     */
    public DeformationPanel( final ImageRegistrationFrame owner,
                             final Preferences prefs )
    {
        this.owner = owner;

        this.applyDeformationCheckBox.setToolTipText( "Select to apply a pre-computed deformation" );

        this.deformationImageSelector = new InputImageSelectionPanel( owner, true );
        this.deformationImageSelector.setToolTipText( "Set the image containing the deforming vector fields" );

        this.invertCheckBox.setToolTipText( "<html>Select if the pre-computed deformation is to be<br>" +
                                                "inverted before application" );

        this.setLayout( new GridBagLayout() );

        GridBagConstrainer.constrain( this,
                                      this.applyDeformationCheckBox,
                                      0, 0, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 10 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      this.deformationImageSelector,
                                      0, 1, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        GridBagConstrainer.constrain( this,
                                      this.invertCheckBox,
                                      0, 2, // grid x, y
                                      1, 1, // grid width, height
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0, 0.0, // weight x, y
                                      0, 0, 0, 0 ); // top, left, bottom, right insets

        // These stay hidden until the apply box is selected, and the listener then shows them.
        this.deformationImageSelector.setVisible( false ); // initialise not visible
        this.invertCheckBox.setVisible( false ); // initialise not visible

        // The listener also disables the frame's own controls while a pre-computed deformation is
        // applied.
        this.applyDeformationCheckBox.addActionListener( new DeformationCheckBoxListener( this,
                                                                                          this.owner ) );

    }


    /**
     * Check whether we have to apply a pre-defined deformation, instead of calculating one.
     *
     * @return true if the apply deformation check box is selected.
     */
    public boolean isApplyDeformation()
    {
        return this.applyDeformationCheckBox.isSelected();
    }


    /**
     * Get the setting of the check box button in the deformation panel that indicates whether a new deformation
     * should be calculated by inverting a pre-computed one.
     *
     * @return true if a new deformation should be calculated by inverting a pre-computed one.
     */
    boolean isInvertDeformation()
    {
        return this.invertCheckBox.isSelected();
    }


    /**
     * Get the deformation image that has been set.
     *
     * @return the deformation image, or null if applying a deformation is not selected.
     *
     * @throws InvalidArgumentException if the file is not set, or there was another problem reading it.
     */
    ReadableImage getDeformationImage()
        throws InvalidArgumentException
    {
        // Null means a deformation is to be calculated rather than applied.
        if ( this.applyDeformationCheckBox.isSelected() )
        {
            try
            {
                // The image is fetched from the selector on every call.
                return this.deformationImageSelector.getReadableImage();
            }
            catch ( UnsetImageException e )
            {
                throw new InvalidArgumentException( "the deforming vector fields image is not set" );
            }
            catch ( InvalidImageException e )
            {
                throw new InvalidArgumentException( "could not read deforming vector fields image: " +
                                                        e.getMessage() );
            }
        }
        else
            return null;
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
        this.applyDeformationCheckBox.setEnabled( enabled );
        this.deformationImageSelector.setEnabled( enabled );
        this.invertCheckBox.setEnabled( enabled );
    }


    /**
     * Store the preferences for this component.
     */
    @Override
    public void savePreferences( final Preferences prefs )
    {
        // nothing to do
    }


    /**
     * Set the panel to default settings.
     */
    @Override
    public void setDefaults()
    {
        if ( this.applyDeformationCheckBox.isSelected() )
        {
            this.applyDeformationCheckBox.setSelected( false );
            final ActionEvent event = new ActionEvent( this.applyDeformationCheckBox,
                                                       ActionEvent.ACTION_PERFORMED,
                                                       this.applyDeformationCheckBox.getActionCommand() );
            for ( final ActionListener listener : this.applyDeformationCheckBox.getActionListeners() )
                listener.actionPerformed( event );
        }
    }


    /**
     * Display an error message to the user.
     */
    @Override
    public void showError( String message )
    {
        this.owner.showError( message );
    }
}
