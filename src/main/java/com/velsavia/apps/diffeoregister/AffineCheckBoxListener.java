package com.velsavia.apps.diffeoregister;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Listens for changes in the check boxes to do with pre-calculating affine transform.
 */
class AffineCheckBoxListener implements ActionListener
{
    /**
     * The affine registration panel that owns the check boxes we're listening to.
     */
    final AffineRegistrationPanel panel;


    /**
     * The constructor method.
     *
     * @param panel the panel that owns the affine registration check boxes whose events we are listening to.
     */
    AffineCheckBoxListener( final AffineRegistrationPanel panel )
    {
        this.panel = panel;
    }


    /**
     * Called when an event occurs in one of the check boxes.
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        // The cast relies on this listener being added only to the panel's two check boxes.
        final JCheckBox checkBox = (JCheckBox)e.getSource();

        // Selecting one box clears the other. Clearing a box leaves the other unchanged, so both
        // may end up off.
        if ( checkBox == this.panel.performAffineCheckBox )
        {
            if ( this.panel.performAffineCheckBox.isSelected() )
                this.panel.applyAffineCheckBox.setSelected( false );
            this.panel.costFunctionPanel.setVisible( this.panel.performAffineCheckBox.isSelected() );
        }
        if ( checkBox == this.panel.applyAffineCheckBox )
        {
            if ( this.panel.applyAffineCheckBox.isSelected() )
                this.panel.performAffineCheckBox.setSelected( false );
        }

        // This is updated for either source, because selecting perform-affine can clear the apply
        // box.
        this.panel.transformFileSelector.setVisible( this.panel.applyAffineCheckBox.isSelected() );

        // The frame is resized to fit the panels just shown or hidden.
        this.panel.parent.pack();
    }

}
