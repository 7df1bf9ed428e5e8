/*
 * Handles the sort-by radio buttons of the ROI details panel: it reports the choice in the toolkit
 * status line, keeps the matching button selected and stores a short key under "sortBy" in the
 * user preference node for ROIs. The stored keys differ from the action commands, for example
 * "slice number" is saved as "slice" and "ROI mean intensity" as "mean". A command matching none
 * of the five only changes the status text.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JRadioButton;

/**
 * Implements an ActionListener for the SortBy buttons.
 */
final class ROIDetailsPanel$SortByButtonActionListener implements ActionListener
{
    ROIToolkitDialog toolkitDialog = null;

    public ROIDetailsPanel$SortByButtonActionListener(ROIToolkitDialog toolkitDialog)
    {
        this.toolkitDialog = toolkitDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // get the node
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");

        JRadioButton button = (JRadioButton)ae.getSource();
        String sortBy = button.getActionCommand();
        this.toolkitDialog.setStatus("stats will be sorted by " + sortBy);

        // Matching is on the exact, case-sensitive action command text, so each button's command
        // must equal one of these strings.
        if (sortBy.equals("annotation"))
        {
            this.toolkitDialog.detailsPanel.sortAnnotationButton.setSelected(true);
            prefs.put("sortBy", "annotation");
        }
        else if (sortBy.equals("slice number"))
        {
            this.toolkitDialog.detailsPanel.sortSliceButton.setSelected(true);
            prefs.put("sortBy", "slice");
        }
        else if (sortBy.equals("ROI area"))
        {
            this.toolkitDialog.detailsPanel.sortAreaButton.setSelected(true);
            prefs.put("sortBy", "area");
        }
        else if (sortBy.equals("ROI mean intensity"))
        {
            this.toolkitDialog.detailsPanel.sortMeanButton.setSelected(true);
            prefs.put("sortBy", "mean");
        }
        else if (sortBy.equals("ROI median intensity"))
        {
            this.toolkitDialog.detailsPanel.sortMedianButton.setSelected(true);
            prefs.put("sortBy", "median");
        }
    }
}
