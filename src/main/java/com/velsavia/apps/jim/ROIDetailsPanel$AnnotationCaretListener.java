/*
 * Pushes edits of the annotation text field into the ROIs held in the panel's roiList, then
 * refreshes the main display. It acts only when exactly one ROI is selected or the selection forms
 * a group. A single ROI's annotation is set directly, and a group's is set through the main
 * display frame, keyed by the group's Uid.
 */
package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.Text;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * A CaretListener class to update the current ROI when the annotation is changed.
 */
final class ROIDetailsPanel$AnnotationCaretListener implements CaretListener
{
    ROIDetailsPanel panel;

    public ROIDetailsPanel$AnnotationCaretListener(final ROIDetailsPanel panel)
    {
        this.panel = panel;
    }

    /**
     * Caret events also arrive for caret moves that leave the text unchanged, so the trimmed text
     * is compared with the first ROI's annotation before anything is written.
     */
    @Override
    public void caretUpdate(CaretEvent evt)
    {
        if (this.panel.roiList.size() != 1 && !ROI.isGroup(this.panel.roiList))
            return;

        final String oldAnnotation = this.panel.roiList.get(0).getAnnotation();
        final String newAnnotation = ((JTextField) evt.getSource()).getText().trim();

        if (newAnnotation.equals(oldAnnotation)) // nothing to do
            return;

        if (this.panel.roiList.size() == 1)
            this.panel.roiList.get(0).setAnnotation(newAnnotation);
        else
        {
            final Uid groupUid = ROI.getGroupUid(this.panel.roiList);
            if (groupUid != null)
                this.panel.dialog.mainDisplayFrame.setAnnotationForGroup(newAnnotation, groupUid);
        }

        boolean textFound = false;
        for (ROI roi : this.panel.roiList)
        {
            if (roi instanceof Text)
            {
                textFound = true;
                break;
            }
        }

        // A Text ROI in the selection forces a repaint even when annotations are not shown on the
        // image; the ROIs-changed flag is set in both cases.
        if (this.panel.dialog.isShowAnnotationOnImage() || textFound)
            // repaint the image, displaying the annotations on the image
            this.panel.dialog.mainDisplayFrame.updateDisplay();
        this.panel.dialog.mainDisplayFrame.getViewableImage().setROIsChanged(true);
    } // caretUpdate()
}
