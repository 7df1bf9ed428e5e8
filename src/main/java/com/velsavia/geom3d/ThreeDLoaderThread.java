/*
 * Loads a 3-D geometry file off the GUI thread and puts the result into the frame's 3-D canvas.
 * run builds a generator from the dialog's file selection panel using the control panel's current
 * flip, first taking any earlier generator off the canvas. The outcome is reported through the
 * selection dialog's status line and error messages. Busy cursors are shown during the load and
 * restored in finally, whatever the outcome.
 */
package com.velsavia.geom3d;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

/**
 * A thread that loads a 3-D file into an ImageDisplayCanvas3D.
 */
final class ThreeDLoaderThread extends CancellableThread {

    /**
     * The GUI dialog that contains information about the 3-D file.
     */
    final ThreeDGeometrySelectionDialog dialog;
    /**
     * The dialog's update passes the same dialog for both fields; run reads the generator and
     * panel through dialog, and cursors and messages through selectionDialog.
     */
    private final ThreeDGeometrySelectionDialog selectionDialog;

    /**
     * Constructor.
     *
     * @param dialog         the GUI dialog that contains information about the file.
     * @param selectionDialog the parent dialog.
     */
    ThreeDLoaderThread(final ThreeDGeometrySelectionDialog dialog,
                       final ThreeDGeometrySelectionDialog selectionDialog) {
        super();
        this.setName(this.getClass().getSimpleName());
        this.dialog = dialog;
        this.selectionDialog = selectionDialog;
    } // constructor

    @Override
    public void run() {
        // Returns before busy cursors are set, so there is nothing to restore.
        if (this.selectionDialog.parentFrame.imageDisplayCanvas3D == null) {
            return; // nothing to do
        }

        this.selectionDialog.busyCursors();

        try {
            this.selectionDialog.showStatus("loading from 3D file ...");
            // The old generator leaves the canvas before the new file is read.
            if (this.dialog.threeDGeometryGenerator != null) {
                this.selectionDialog.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(this.dialog.threeDGeometryGenerator);
            }
            this.dialog.threeDGeometryGenerator =
                    this.dialog.threeDSelectionPanel.getGenerator(this.dialog.parentFrame.controlPanel3D.getFlip());
            // Cancellation is checked only here; a generator built after a cancel is stored on the
            // dialog but never added to the canvas.
            if (this.isCancelled()) {
                throw new CancelledException("cancelled");
            }
            this.selectionDialog.parentFrame.imageDisplayCanvas3D.addGeometryGenerator(this.dialog.threeDGeometryGenerator, true);
            this.selectionDialog.showStatus("loaded 3D geometry");
        } catch (final UnsetFileException e) {
            this.selectionDialog.showStatus("3D geometry file not set");
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // get its own message.
            this.selectionDialog.showStatus("file not found: " + e.getMessage());
            this.selectionDialog.showError("file not found: " + e.getMessage());
        } catch (final IOException e) {
            this.selectionDialog.showStatus(e.getMessage());
            this.selectionDialog.showError(e.getMessage());
        } catch (final ParseException | NumberFormatException e) {
            this.selectionDialog.showStatus(e.getMessage());
            this.selectionDialog.showError(e.getMessage());
        } catch (final CancelledException e) {
            this.selectionDialog.showStatus("cancelled");
        } finally {
            this.selectionDialog.readyCursors();
        }
    } // run()

} // class ThreeDLoaderThread
