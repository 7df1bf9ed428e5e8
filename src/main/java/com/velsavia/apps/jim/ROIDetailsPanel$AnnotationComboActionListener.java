/*
 * Applies an annotation picked from the panel's combo box to the selected ROIs. It copies the
 * choice into the annotation field, then sets it on the whole group when the selection has a group
 * Uid, or on the single ROI otherwise. With several ungrouped ROIs, only the field changes.
 */
package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.multisliceimage.roi.ROI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIDetailsPanel$AnnotationComboActionListener implements ActionListener
{
    final ROIDetailsPanel panel;

    ROIDetailsPanel$AnnotationComboActionListener(final ROIDetailsPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        // get the selected annotation
        if (panel.roiList != null)
        {
            final String selectedAnnotation = (String) panel
                    .annotationCombo.getSelectedItem();
            panel.annotationField.setText(selectedAnnotation);

            final Uid groupUid = ROI.getGroupUid(panel.roiList);
            if (groupUid != null)
                panel.dialog.mainDisplayFrame.setAnnotationForGroup(selectedAnnotation,
                                                            groupUid);
            else if (panel.roiList.size() == 1)
                panel.roiList.get(0).setAnnotation(selectedAnnotation);
        }
    }
}
