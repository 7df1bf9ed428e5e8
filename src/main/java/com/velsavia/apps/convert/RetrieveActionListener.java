package com.velsavia.apps.convert;

import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

final class RetrieveActionListener
        implements ActionListener {
  final QueryRetrieveFrame frame;

  RetrieveActionListener(final QueryRetrieveFrame frame) {
    this.frame = frame;
  }

  /**
   * Puts the selected series and studies from the tree
   * into a list, and then retrieves them.
   *
   * @param e the details of the button press event
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    if (frame.tree != null) {

      TreePath[] paths = frame.tree.getSelectionPaths();

      if (paths != null) {

        // This list mixes SeriesInfo and PatientRecord entries; the batch workers take it as is.
        List selectedSeries = new LinkedList();

        for (int i = 0; i < paths.length; i++) {
          Object[] selections = paths[i].getPath();
          Object object = ((DefaultMutableTreeNode) selections[selections.length - 1]).getUserObject();
          if (object instanceof SeriesInfo) { // is a series
            // The node one level up from a series is its study node.
            Object parent = ((DefaultMutableTreeNode) selections[selections.length - 2]).getUserObject();
            // A series is skipped only if its study's record is already in the list, that is, if
            // the study came earlier in the selection order.
            if (!selectedSeries.contains(parent))
              selectedSeries.add((SeriesInfo) object);
          } else if (object instanceof PatientRecord) { // is a study
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) selections[selections.length - 1]);
            // A study with exactly one series is sent as that series. A study with zero or several
            // children is sent whole.
            if (node.getChildCount() == 1) {
              // only one series in this study - get that series
              object = ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject();
              selectedSeries.add((SeriesInfo) object);
            } else {
              // more than one series selected - send the whole study
              selectedSeries.add((PatientRecord) object);
            }
          }
        }

        try {
          // A retrieve is refused while either worker is still running.
          if ((frame.retrieveTask != null)
                  && !frame.retrieveTask.isDone()
                  || (frame.singleRetrieveTask != null)
                  && !frame.singleRetrieveTask.isDone()) {
            // not equipped to deal with multiple retrieves
            JOptionPane.showMessageDialog(frame,
                                          "An image retrieve is already in progress.",
                                          "Retrieve Not Possible",
                                          JOptionPane.WARNING_MESSAGE);
          } else {
                        /* if the frame was launched from an image displayer and images are not saved to disk,
                         * then only one series is retrieved, otherwise all selections are retrieved
                         */
            if ((frame.imageDisplayer != null) && !frame.saveToDiskButton.isSelected()) {
              // set up the storage server clone
              if (frame.storeService == null)
                frame.chooseStorageDirectory();

              // retrieve the selected series from the remote node
              if (DicomSettings.isUseCMove()) {
                // Viewer mode uses only the first entry as a series; the retrieve button is
                // enabled only when exactly one series is selected.
                frame.retrieveTask = new CMoveWorker(frame, (SeriesInfo) selectedSeries.get(0), false);
                frame.retrieveTask.execute();
              } else {
                frame.singleRetrieveTask = new RetrieveWorker(frame, (SeriesInfo) selectedSeries.get(0), false);
                frame.singleRetrieveTask.execute();
              }

            } else {
              // check whether storage server clone is present
              if (frame.storeService != null) {
                // image data is going to disk instead of to the viewer
                frame.storeService = null;
                // With storeService cleared, handleDataObject writes to the storage directory.
                CMoveWorker.stopStorageServer();
              }
              CMoveWorker.stopStorageServer(); // terminate any associated storage server
              if (DicomSettings.isUseCMove()) {
                // The batch workers receive the whole mixed list of series and studies.
                frame.retrieveTask = new BatchCMoveWorker(frame, selectedSeries);
                frame.retrieveTask.execute();
              } else {
                frame.singleRetrieveTask = new BatchMoveWorker(frame, selectedSeries);
                frame.singleRetrieveTask.execute();
              }
            }
          }
        } catch (UnknownHostException ue) {
          frame.showError("unknown host \"" + ue.getMessage() + "\"");
        } catch (InvalidArgumentException ia) {
          frame.showError(ia.getMessage());
        } catch (AbstractDicomException de) {
          frame.showError(de.getMessage());
        }

      } else
        frame.showStatus("no images selected");
    } else
      frame.showStatus("no images selected");
  } // actionPerformed()
}
