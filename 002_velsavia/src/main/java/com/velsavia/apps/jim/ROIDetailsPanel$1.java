package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.multisliceimage.roi.ROI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener called when an item is selected in the annotations combo box.
 */
class ROIDetailsPanel$1 implements ActionListener
{
        final ROIDetailsPanel panel;

        ROIDetailsPanel$1(ROIDetailsPanel panel) {this.panel = panel;}

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // Does nothing when no ROIs are selected.
            if (panel.selectedROIs != null)
            {
                String annotation = (String)panel.annotationComboBox.getSelectedItem();
                panel.annotationField.setText(annotation);
                // see if we have a group - if so, see if we have a group UID
                Uid groupUid = ROI.getGroupUid(panel.selectedROIs);
                // A group UID takes priority, and the whole group is updated through the display
                // frame. A single ungrouped ROI is set directly. Several ungrouped ROIs are left
                // unchanged.
                if (groupUid != null) // yes
                {
                    panel.toolkitDialog.displayFrame.setGroupAnnotation(annotation, groupUid);
                }
                // not a group - just update the annotation of selected ROIs
                else if (panel.selectedROIs.size() == 1)
                {
                    panel.selectedROIs.get(0).setAnnotation(annotation);
                }
            }
        }
    }
