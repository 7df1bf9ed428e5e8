/*
 * Shows either the built-in template panel or the user template input panel, never both, following
 * the user-template check box.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A panel visibility listener.
 */
class PanelVisibilityListener implements ActionListener
{
	final BrainFinderFrame panel;

	PanelVisibilityListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

	@Override
	public void actionPerformed(final ActionEvent e)
    {
        final boolean userTemplateChecked = this.panel.userTemplateCheckBox.isSelected();
        this.panel.templatePanel.setVisible(!userTemplateChecked);
        this.panel.templateInputPanel.setVisible(userTemplateChecked);
        // Re-packing resizes the frame to fit whichever panel is now visible.
        this.panel.pack();
    }
}
