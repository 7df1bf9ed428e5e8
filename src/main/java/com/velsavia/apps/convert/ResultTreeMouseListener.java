package com.velsavia.apps.convert;

import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

final class ResultTreeMouseListener
        implements MouseListener {
  private final JTree tree;

  final QueryRetrieveFrame frame;

  ResultTreeMouseListener(final QueryRetrieveFrame frame,
                          final JTree tree) {
    this.frame = frame;
    this.tree = tree;
  }

  /**
   * Respond to mouse press events.
   *
   * @param e the mouse press event
   */
  @Override
  public void mousePressed(MouseEvent e) {
    if (this.tree != null) {
      // A row of -1 means the press was outside any node; otherwise selPath is non-null.
      int selRow = this.tree.getRowForLocation(e.getX(), e.getY());
      TreePath selPath = this.tree.getPathForLocation(e.getX(), e.getY());
      if (selRow != -1) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
                /* if the frame was launched from an image displayer and images are not saved to disk,
                 * then only one series can be selected, otherwise any number can be selected
                 */
        if ((this.frame.imageDisplayer != null) && !this.frame.saveToDiskButton.isSelected()) {
          // This uses the same one-series rule as RetrieveButtonEnabler.
          this.frame.retrieveButton.setEnabled(this.frame.countSelectedImages() == 1);
        } else {
          this.frame.retrieveButton.setEnabled(this.frame.countSelectedImages() > 0);
        }
        // A click count of 2 on the press marks a double-click; single presses only update the
        // button.
        if (e.getClickCount() == 2) {
          // user has double-clicked on item
          Object object = node.getUserObject();
          if (object instanceof SeriesInfo) {
            // user has double clicked on a series node - try to retrieve it
            final SeriesInfo series = (SeriesInfo) object;
            try {
              // if the frame was launched from an image displayer, then set up the storage server
              if ((this.frame.imageDisplayer != null) && !this.frame.saveToDiskButton.isSelected()) {
                // set up the storage server clone
                if (this.frame.storeService == null)
                  this.frame.chooseStorageDirectory();
              } else {
                // Switching to disk mode drops the viewer handler, so data goes to the storage
                // directory.
                if (this.frame.storeService != null) {
                  // image data is going to disk instead of to the viewer
                  this.frame.storeService = null;
                  CMoveWorker.stopStorageServer();
                }
              }
              // The handler choice above is applied even when this check then refuses the
              // retrieve.
              if (((this.frame.retrieveTask == null) || this.frame.retrieveTask.isDone())
                      && ((this.frame.singleRetrieveTask == null) || this.frame.singleRetrieveTask.isDone())) {
                if (DicomSettings.isUseCMove()) {
                  this.frame.retrieveTask = new CMoveWorker(this.frame, series, false);
                  this.frame.retrieveTask.execute();
                } else {
                  this.frame.singleRetrieveTask = new RetrieveWorker(this.frame, series, false);
                  this.frame.singleRetrieveTask.execute();
                }
              } else
                JOptionPane.showMessageDialog(this.frame,
                                              "An image retrieve is already in progress.",
                                              "Retrieve Not Possible",
                                              JOptionPane.WARNING_MESSAGE);
            } catch (AbstractDicomException me) {
              this.frame.showError(me.getMessage());
            } catch (UnknownHostException ue) {
              this.frame.showError("unknown host \"" + ue.getMessage() + "\"");
            } catch (InvalidArgumentException ia) {
              this.frame.showError(ia.getMessage());
            }
          } else if (object instanceof PatientRecord) {
            // if the study node is not yet built, double-clicking on the node
            // performs a query on the remote node, and builds an image tree
            // under this study node.
            // however, if the study node has already been built,
            // double-clicking on the node removes its children again.
            if (node.getChildCount() == 0) {
              // the study node is not yet built
              try {
                // Cleared so that the summary after this query reports series for this study only.
                this.frame.studyNode = null;
                this.frame.seriesNode = null;
                try {
                  if ((this.frame.findTask == null) || this.frame.findTask.isDone()) {
                    // Unlike doIt, the tree is not rebuilt, so this study's series are added into
                    // the existing tree.
                    this.frame.findTask = new QueryWorker(this.frame, (PatientRecord) object);
                    this.frame.findTask.execute();
                    this.frame.showStatus("query in progress ...");
                  } else
                    JOptionPane.showMessageDialog(this.frame,
                                                  "A query is already in progress",
                                                  "Query Not Possible",
                                                  JOptionPane.WARNING_MESSAGE);
                } catch (InvalidArgumentException ia) {
                  this.frame.showError(ia.getMessage());
                }
              } catch (UnknownHostException ue) {
                this.frame.showError("unknown host \"" + ue.getMessage() + "\"");
              }
            } else {
              // study node has already been built.
              // remove all children so that next double-click rebuilds again
              // from the remote node
              node.removeAllChildren();
              ((DefaultTreeModel) this.tree.getModel()).nodeStructureChanged(node);
            }
          }
        }
        // else single button press on a valid node - does nothing
      }
    }
  } // mousePressed

  /* no action for these events */
  @Override
  public void mouseEntered(MouseEvent e) {
  }

  /**
   * These empty bodies complete MouseListener; only presses are handled.
   */
  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

}
