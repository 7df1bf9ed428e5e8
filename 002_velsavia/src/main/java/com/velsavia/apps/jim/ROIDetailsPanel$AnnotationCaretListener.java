package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.Text;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Listener called when the text is changed in the ROI annotation field.
 */
final class ROIDetailsPanel$AnnotationCaretListener implements CaretListener
{
        ROIDetailsPanel panel = null;

        public ROIDetailsPanel$AnnotationCaretListener(ROIDetailsPanel panel)
        {
                this.panel = panel;
        }

        /**
         * Caret events fire on cursor moves as well as edits. The comparison below stops the work
         * when the text is unchanged.
         */
        @Override
        public void caretUpdate(CaretEvent e)
        {
                // we can update the annotation either if one ROI is selected, or a group. We need to check that the
                // selected ROIs are already kept as a group.
                if (this.panel.selectedROIs.size() == 1 || ROI.isGroup(this.panel.selectedROIs))
                {
                        // The first ROI's annotation stands for the whole group.
                        String originalAnnotation = this.panel.selectedROIs.get(0).getAnnotation();
                        String newAnnotation = ((JTextField)e.getSource()).getText();

                        // Because of the trim, typing a space at either end is not a change, and
                        // spaces at the ends are never stored.
                        newAnnotation = newAnnotation.trim();

                        if (!newAnnotation.equals(originalAnnotation))
                        {
                          // A group with no UID is not changed, but the display is still redrawn.
                          if (this.panel.selectedROIs.size() == 1)
                          {
                              this.panel.selectedROIs.get(0).setAnnotation(newAnnotation);
                          }
                          else
                          {
                            Uid groupUid = ROI.getGroupUid(this.panel.selectedROIs);
                            if (groupUid != null)
                            {
                                this.panel.toolkitDialog.displayFrame.setGroupAnnotation(newAnnotation, groupUid);
                            }
                          }

                          // check if there were any text ROIs - if so, or if a text ROI is already selected, then
                          // turn off ROI statistics
                          boolean turnOffROIStats = false;
                          // A Text ROI in the selection, or one selected elsewhere in the toolkit,
                          // switches statistics off. Nothing here switches them back on.
                          for (ROI roi : this.panel.selectedROIs)
                          {
                              if (roi instanceof Text)
                              {
                                  turnOffROIStats = true;
                                  break;
                              }
                          }
                          if (panel.toolkitDialog.hasTextROISelected() || turnOffROIStats)
                          {
                              this.panel.toolkitDialog.displayFrame.setStatsEnabled(false); // switch off stats
                          }
                          this.panel.toolkitDialog.displayFrame.updateDisplay(); // redisplay to show the ROI changes
                        }
                }
        }
}
