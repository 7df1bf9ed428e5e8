package com.velsavia.dynamic;

import java.awt.event.ActionEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to the model tabs of a {@link DynamicModelSelection$Panel}: selecting another model is a
 * model change, so the listeners registered with the newly selected specifier panel are told.
 */
class DynamicModelSelection$Panel$1 implements ChangeListener {

    final DynamicModelSelection$Panel panel;

    DynamicModelSelection$Panel$1(final DynamicModelSelection$Panel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        final DynamicModel$SpecifierPanel specifierPanel =
            (DynamicModel$SpecifierPanel) this.panel.tabbedPane.getSelectedComponent();
        if (specifierPanel != null)
            specifierPanel.modelChangedListener.actionPerformed(
                new ActionEvent(this.panel, ActionEvent.ACTION_PERFORMED,
                                this.panel.tabbedPane.getTitleAt(this.panel.tabbedPane.getSelectedIndex())));
    }

} // class DynamicModelSelection$Panel$1
