package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes in the check box to do with applying a pre-defined deformation.
 */
class DeformationCheckBoxListener implements ActionListener
{
    /**
     * The registration frame whose controls are enabled or disabled.
     */
    final ImageRegistrationFrame owner;

    /**
     * The deformation panel whose events we are listening to.
     */
    final DeformationPanel deformationPanel;


    /**
     * The constructor method.
     *
     * @param deformationPanel the panel containing the check box whose events we are listening to.
     * @param owner            the registration frame whose controls are enabled or disabled.
     */
    DeformationCheckBoxListener( final DeformationPanel deformationPanel,
                                 final ImageRegistrationFrame owner )
    {
        this.deformationPanel = deformationPanel;
        this.owner = owner;
    }


    /**
     * Called when an event occurs in the apply deformation check box.
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        final boolean applyDeformation = this.deformationPanel.applyDeformationCheckBox.isSelected();
        // The image selector and the invert box are shown only while applying a deformation.
        this.deformationPanel.deformationImageSelector.setVisible( applyDeformation );
        // Frame controls are enabled only when no pre-computed deformation is applied.
        this.owner.setControlsEnabled( !applyDeformation, true );
        this.deformationPanel.invertCheckBox.setVisible( applyDeformation );
    }
}
