package com.velsavia.apps.convert;

import com.velsavia.dicomdir.DicomDirUtils;
import com.velsavia.image.ImageUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A class that listens for convert button clicks, and obtains and starts the convert worker.
 */
final class ConvertActionListener implements ActionListener {

    final ImageConverterFrame frame;  // the frame to which we are attached

    /**
     * Constructor.
     *
     * @param frame the frame to which we are attached.
     */
    ConvertActionListener(ImageConverterFrame frame) {
        this.frame = frame;
    } // constructor

    /**
     * The action performed for when the frame convert selections button is pressed.
     * Creates a worker to do the conversion, and executes the worker.
     * Called from the convert button in the frame.
     *
     * @param e an ActionEvent object describing the event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // get selection paths
        if (this.frame.tree == null)
            this.frame.showStatus("no images selected");
        else {
            // Each selected leaf becomes one full path from the root. The worker is given these
            // paths, not the nodes.
            final List<DefaultMutableTreeNode> selectedLeaves = this.frame.getSelectedLeaves();
            javax.swing.tree.TreePath[] treePaths = new TreePath[selectedLeaves.size()];
            // An empty selection creates an empty array, so this branch is taken and no worker
            // starts.
            if ((treePaths == null) || (treePaths.length <= 0))
                this.frame.showStatus("no images selected");
            else {
                // set array of series nodes
                int i = 0;
                for (DefaultMutableTreeNode leaf : selectedLeaves) {
                    final TreeNode[] pathNodes = leaf.getPath();
                    treePaths[i] = new TreePath(pathNodes);
                    i++;
                }

                // get the image type to be output
                Class outClass = null;
                // The first selected format wins. If none is selected, outClass stays null and is
                // passed to the worker as-is.
                if (this.frame.formatButtons != null)
                    for (int iButton = 0; iButton < this.frame.formatButtons.length; iButton++)
                        if (this.frame.formatButtons[iButton].isSelected()) {
                            try {
                                outClass = ImageUtils.getWritableImageClass(this.frame.formatButtons[iButton].getActionCommand());
                            } catch (ClassNotFoundException ex) {
                                // An action command that no longer resolves to a class aborts the
                                // conversion before any worker is created.
                                this.frame.showError("output image type " + this.frame.formatButtons[iButton].getActionCommand() + " not found");
                                return;
                            }
                            break;
                        }

                // create the worker
                ConvertWorker convertWorker = new ConvertWorker(this.frame,
                        this.frame.imageDisplayer,
                        treePaths,
                        outClass,
                        this.frame.canRetrieve(),
                        DicomDirUtils.getDefaults(),
                        ImagePreferencesDialog.isOneSlicePerFile());

                // The worker is registered with the frame before it starts, so the frame tracks it
                // from its first step.
                this.frame.addActionWorker(convertWorker);
                convertWorker.execute(); // run the conversion
                this.frame.showStatus("image conversion in progress ...");
            }
        }
    } // actionPerformed() method

} // class ConvertActionListener
