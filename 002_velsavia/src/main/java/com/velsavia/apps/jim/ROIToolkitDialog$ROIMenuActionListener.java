/*
 * Dispatches every ROI menu command of the toolkit dialog by comparing the action command text
 * with fixed labels, then with operator enum names, and finally falls back to an error line. File
 * commands reuse chooser instances cached in the dialog. Shape creation commands reuse create
 * dialogs built on first use, and most editing commands go straight to the displayer. Whichever
 * branch runs, including the early returns, the finally block pauses briefly and then repaints the
 * dialog.
 */
package com.velsavia.apps.jim;

import com.velsavia.filter.MorphologicalOperator$Op;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.LogicalOperator;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROICoordinatesFileChooser;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIIntensitiesFileChooser;
import com.velsavia.multisliceimage.roi.ROIStatsFileChooser;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.Text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

final class ROIToolkitDialog$ROIMenuActionListener implements ActionListener {

    ROIToolkitDialog$ROIMenuActionListener(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        // The cast happens before the try, so an event whose source is not a JMenuItem throws here
        // without reaching the repaint in finally.
        JMenuItem source = (JMenuItem)event.getSource();

        try {
            if(actionCommand.equals("Load ROIs ...")) {
                // The image name both gates the load and seeds a newly built chooser.
                String imageName = this.dialog.displayer.getImageName();
                // With no image loaded, only an error is shown; the return still passes through
                // finally and repaints.
                if(imageName == null) {
                    this.dialog.displayer.showError("no image is loaded");
                    return;
                }

                // A cached chooser whose current directory has since been deleted is dropped, so a
                // fresh one is built. Otherwise the cached chooser is rescanned to list files
                // added or removed since it was last opened.
                if(this.dialog.roiFileChooser != null && !this.dialog.roiFileChooser.getCurrentDirectory().exists())
                    this.dialog.roiFileChooser = null;

                if(this.dialog.roiFileChooser == null) {
                    this.dialog.roiFileChooser = new ROIFileChooser(false, imageName);
                } else {
                    this.dialog.roiFileChooser.rescanCurrentDirectory();
                }

                // 0 is JFileChooser.APPROVE_OPTION; any other result, such as cancelling or
                // closing the chooser, only updates the status line.
                if(this.dialog.roiFileChooser.showDialog(this.dialog, "Load") == 0) {
                    File selectedFile = this.dialog.roiFileChooser.getSelectedFile();
                    this.dialog.showStatus("loading from " + selectedFile.toString());
                    this.dialog.displayer.loadROIs(selectedFile);
                } else {
                    this.dialog.showStatus("load of ROIs cancelled.");
                }
            } else if(actionCommand.equals("Save ROIs ...")) {
                // A plain save uses whatever save file the dialog holds. The two variants below
                // call resetSaveFile first, and only the by-colour variant passes true.
                this.dialog.saveROIs(false);
            } else if(actionCommand.equals("Save ROIs As ...")) {
                this.dialog.resetSaveFile();
                this.dialog.saveROIs(false);
            } else if(actionCommand.equals("Save ROIs By Colour ...")) {
                this.dialog.resetSaveFile();
                this.dialog.saveROIs(true);
            } else if(actionCommand.equals("Write Statistics ...")) {
                // The statistics, intensities and coordinates writers follow one pattern: require
                // current ROIs, rebuild or rescan the cached chooser, write on approval, and show
                // any ROIException as an error instead of letting it escape.
                try {
                    // Without current ROIs the chooser is never opened; only an error is shown.
                    if(this.dialog.displayer.hasCurrentROIs()) {
                        if(this.dialog.statsFileChooser != null && !this.dialog.statsFileChooser.getCurrentDirectory().exists())
                            this.dialog.statsFileChooser = null;

                        if(this.dialog.statsFileChooser == null) {
                            this.dialog.statsFileChooser = new ROIStatsFileChooser(this.dialog.displayer.getImageName());
                        } else {
                            this.dialog.statsFileChooser.rescanCurrentDirectory();
                        }

                        if(this.dialog.statsFileChooser.showDialog(this.dialog, "Write") == 0) {
                            File selectedFile = this.dialog.statsFileChooser.getSelectedFile();
                            this.dialog.showStatus("writing to " + selectedFile.toString());
                            // Statistics output also takes the options chosen in the stats options
                            // panel and the dialog's stats settings, unlike the other two writers.
                            this.dialog.displayer.writeROIStats(selectedFile, this.dialog.statsOptionsPanel.getSelectedOptions(), this.dialog.getStatsSettings());
                        } else {
                            this.dialog.showStatus("write of ROI stats cancelled.");
                        }
                    } else {
                        this.dialog.displayer.showError("there are no ROIs for which to write statistics");
                    }
                } catch (ROIException e) {
                    this.dialog.displayer.showError(e.getMessage());
                }
            } else if(actionCommand.equals("Write Intensities ...")) {
                try {
                    if(this.dialog.displayer.hasCurrentROIs()) {
                        if(this.dialog.intensitiesFileChooser != null && !this.dialog.intensitiesFileChooser.getCurrentDirectory().exists())
                            this.dialog.intensitiesFileChooser = null;

                        if(this.dialog.intensitiesFileChooser == null) {
                            this.dialog.intensitiesFileChooser = new ROIIntensitiesFileChooser(this.dialog.displayer.getImageName());
                        } else {
                            this.dialog.intensitiesFileChooser.rescanCurrentDirectory();
                        }

                        if(this.dialog.intensitiesFileChooser.showDialog(this.dialog, "Write") == 0) {
                            File selectedFile = this.dialog.intensitiesFileChooser.getSelectedFile();
                            this.dialog.showStatus("writing to " + selectedFile.toString());
                            this.dialog.displayer.writeROIIntensities(selectedFile);
                        } else {
                            this.dialog.showStatus("write of ROI intensities cancelled.");
                        }
                    } else {
                        this.dialog.displayer.showError("there are no ROIs for which to write intensties");
                    }
                } catch (ROIException e) {
                    this.dialog.displayer.showError(e.getMessage());
                }
            } else if(actionCommand.equals("Write Coordinates ...")) {
                try {
                    if(this.dialog.displayer.hasCurrentROIs()) {
                        if(this.dialog.coordinatesFileChooser != null && !this.dialog.coordinatesFileChooser.getCurrentDirectory().exists())
                            this.dialog.coordinatesFileChooser = null;

                        if(this.dialog.coordinatesFileChooser == null) {
                            this.dialog.coordinatesFileChooser = new ROICoordinatesFileChooser(this.dialog.displayer.getImageName());
                        } else {
                            this.dialog.coordinatesFileChooser.rescanCurrentDirectory();
                        }

                        if(this.dialog.coordinatesFileChooser.showDialog(this.dialog, "Write") == 0) {
                            File selectedFile = this.dialog.coordinatesFileChooser.getSelectedFile();
                            this.dialog.showStatus("writing to " + selectedFile.toString());
                            this.dialog.displayer.writeROICoordinates(selectedFile);
                        } else {
                            this.dialog.showStatus("write of ROI coordinates cancelled.");
                        }
                    } else {
                        this.dialog.displayer.showError("there are no ROIs for which to write coordinates");
                    }
                } catch (ROIException e) {
                    this.dialog.displayer.showError(e.getMessage());
                }
            } else if(actionCommand.equals("Manage ROI Annotation Sets ...")) {
                // A new management dialog, owned by this toolkit dialog, is built on each request.
                ROIAnnotationSet$ManageROIAnnotationSetDialog manageDialog = new ROIAnnotationSet$ManageROIAnnotationSetDialog(this.dialog);
                manageDialog.setVisible(true);
            } else if(actionCommand.equals("Unload ROIs")) {
                this.dialog.displayer.unloadROIs();
            } else if(actionCommand.equals("Auto Load ROIs")) {
                // Only the case of no stored selection with the box now ticked opens the selector.
                // Every other click, including a tick while a selection is already stored, sets
                // the stored selection to null.
                if(this.dialog.autoLoadSelection == null && ((JCheckBoxMenuItem)source).isSelected()) {
                    this.dialog.selectAutoLoadROIs();
                } else {
                    this.dialog.autoLoadSelection = null;
                }
            } else if(actionCommand.equals("Select Auto Load ROIs ...")) {
                // Unlike the checkbox item, this item opens the selector whatever selection is
                // stored.
                this.dialog.selectAutoLoadROIs();
            } else {
                String operatorName;
                // The length check keeps substring in range: "Undo: Cut" runs undo, while a bare
                // "Undo" is too short and is not treated as an undo.
                if(actionCommand.length() >= "Undo: ".length() && actionCommand.substring(0, "Undo: ".length()).equals("Undo: ")) {
                    this.dialog.undo();
                } else if(actionCommand.equals("Cut")) {
                    this.dialog.displayer.cutROIs();
                } else if(actionCommand.equals("Copy")) {
                    this.dialog.displayer.copyROIs();
                } else if(actionCommand.equals("Paste")) {
                    this.dialog.displayer.pasteROIs();
                } else if(actionCommand.equals("Select All")) {
                    this.dialog.displayer.selectAllROIs();
                } else if(actionCommand.equals("Paste to All Slices")) {
                    this.dialog.displayer.pasteROIsToAllSlices();
                } else if(actionCommand.equals("Paste to Slices ...")) {
                    this.dialog.displayer.pasteROIsToSlices();
                } else if(actionCommand.equals("Group ROIs")) {
                    this.dialog.displayer.groupROIs();
                } else if(actionCommand.equals("Ungroup ROIs")) {
                    this.dialog.displayer.ungroupROIs();
                } else if(actionCommand.equals("Create VOI Groups")) {
                    this.dialog.displayer.createVOIGroups();
                } else if(actionCommand.equals("Horizontally")) {
                    this.dialog.displayer.flipROIs(0);
                } else if(actionCommand.equals("Vertically")) {
                    this.dialog.displayer.flipROIs(1);
                } else {
                    // Operator commands are matched against each enum constant's toString.
                    // Morphological operators are tried before logical ones, and the first match
                    // is applied and returns at once, still passing through finally.
                    MorphologicalOperator$Op[] morphologicalOps = MorphologicalOperator$Op.values();
                    int count = morphologicalOps.length;

                    int index;
                    for(index = 0; index < count; ++index) {
                        MorphologicalOperator$Op op = morphologicalOps[index];
                        operatorName = op.toString();
                        if(actionCommand.equals(operatorName)) {
                            this.dialog.displayer.applyMorphologicalOperator(op);
                            return;
                        }
                    }

                    LogicalOperator[] logicalOperators = LogicalOperator.values();
                    count = logicalOperators.length;

                    for(index = 0; index < count; ++index) {
                        LogicalOperator operator = logicalOperators[index];
                        operatorName = operator.toString();
                        if(actionCommand.equals(operatorName)) {
                            this.dialog.displayer.applyLogicalOperator(operator);
                            return;
                        }
                    }

                    // These labels are reached only when no operator name matched, so an operator
                    // whose toString equals one of them would take precedence.
                    if(actionCommand.equals("Edit Outline")) {
                        this.dialog.displayer.editOutline();
                    } else if(actionCommand.equals("Smooth Outline")) {
                        // smoothOutline receives the command text itself as its argument.
                        this.dialog.displayer.smoothOutline(actionCommand);
                    } else {
                        Float radius;
                        if(actionCommand.equals("Set Smoothing Radius ...")) {
                            // The prompt shows the current radius as its default text. 3 is
                            // JOptionPane.QUESTION_MESSAGE, and with no choice list given the user
                            // types free text.
                            String radiusText = (String)JOptionPane.showInputDialog(this.dialog, new String[]{"Enter the miniumum (concave)", "radius of curvature in mm."}, "Smoothing radius of curvature", 3, (Icon)null, (Object[])null, "" + this.dialog.smoothingRadius);
                            // A null result means the prompt was cancelled, so the radius is left
                            // unchanged.
                            if(radiusText == null) {
                                return;
                            }

                            try {
                                // For example, "2.5" stores 2.5f, while "0", "-1" and "abc" all
                                // end in the same error message. smoothingRadius is assigned only
                                // after the positivity check, so it keeps its old value in those
                                // cases.
                                radius = Float.valueOf(radiusText);
                                if(radius.floatValue() <= 0.0F) {
                                    throw new NumberFormatException("must be positive");
                                }

                                this.dialog.smoothingRadius = radius.floatValue();
                            } catch (NumberFormatException e) {
                                this.dialog.displayer.showError("invalid minimum radius: " + radiusText);
                            }
                        } else if(actionCommand.equals("Preferences ...")) {
                            this.dialog.showPreferences();
                        } else if(actionCommand.equals("Show Annotation on Image")) {
                            // Both display toggles only trigger a redisplay with false; the menu
                            // item's own state is not read here.
                            this.dialog.displayer.redisplay(false);
                        } else if(actionCommand.equals("Show Histogram")) {
                            this.dialog.showHistogram();
                        } else if(actionCommand.equals("Show Extended Stats")) {
                            this.dialog.showExtendedStats();
                        } else if(actionCommand.equals("Show Deleted ROIs")) {
                            this.dialog.displayer.redisplay(false);
                        } else if(actionCommand.equals("Show Line Profile")) {
                            this.dialog.showLineProfile();
                        } else if(actionCommand.equals("Show Audit Trail")) {
                            this.dialog.showAuditTrail();
                        } else if(actionCommand.equals("Show Handy Tools")) {
                            this.dialog.showHandyTools();
                        } else if(actionCommand.equals("Totals")) {
                            this.dialog.displayer.showTotals();
                        } else if(actionCommand.equals("Text")) {
                            // Each create dialog is built on its first request and stored in the
                            // toolkit dialog. Later requests show that same object again instead
                            // of building a new one.
                            if(this.dialog.textCreateDialog == null) {
                                this.dialog.textCreateDialog = Text.getCreateDialog(this.dialog.displayer);
                            }

                            this.dialog.textCreateDialog.setVisible(true);
                        } else if(actionCommand.equals("Marker")) {
                            if(this.dialog.markerCreateDialog == null) {
                                this.dialog.markerCreateDialog = Marker.getCreateDialog(this.dialog.displayer);
                            }

                            this.dialog.markerCreateDialog.setVisible(true);
                        } else if(actionCommand.equals("Line")) {
                            if(this.dialog.lineCreateDialog == null) {
                                this.dialog.lineCreateDialog = LineROI.getCreateDialog(this.dialog.displayer);
                            }

                            this.dialog.lineCreateDialog.setVisible(true);
                        } else if(actionCommand.equals("Rectangular")) {
                            if(this.dialog.rectangularCreateDialog == null) {
                                this.dialog.rectangularCreateDialog = RectangularROI.getCreateDialog(this.dialog.displayer);
                            }

                            this.dialog.rectangularCreateDialog.setVisible(true);
                        } else if(actionCommand.equals("Elliptical")) {
                            if(this.dialog.ellipticalCreateDialog == null) {
                                this.dialog.ellipticalCreateDialog = EllipticalROI.getCreateDialog(this.dialog.displayer);
                            }

                            this.dialog.ellipticalCreateDialog.setVisible(true);
                        } else {
                            if(actionCommand.equals("Mask All Slices")) {
                                // The return keeps this command out of the not-implemented message
                                // below.
                                this.dialog.startMaskAllSlices();
                                return;
                            }

                            // Any command not matched above is reported on standard error and
                            // otherwise ignored.
                            System.err.println("Jim: ERROR: " + actionCommand + " not implemented in ROIToolkitDialog.ROIMenuActionListener");
                        }
                    }
                }
            }
        } finally {
            // Runs after every branch, including the early returns: a 50 ms pause in which an
            // interruption is ignored, then a repaint of the toolkit dialog.
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                ;
            }

            this.dialog.repaint();
        }

    }

    final ROIToolkitDialog dialog;

}
