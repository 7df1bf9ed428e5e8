package com.velsavia.geom3d;

import com.velsavia.util.AlphaPanel.AlphaChangeListener;
import com.velsavia.util.ColorSelectionButton.ColorChangeListener;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for selection of a 3-D geometry file.
 *
 */
@SuppressWarnings("serial")
class ThreeDGeometrySelectionDialog extends IsoSurfaceSelectionDialog
        implements MessageShower {

    /**
     * The description of the type of 3-D files read by this class
     */
    static final String DESCRIPTION = "from 3D file";

    /**
     * Its change listener starts a new load whenever the chosen file changes.
     */
    final ThreeDGeometryFileSelectionPanel threeDSelectionPanel;
    /**
     * The generator currently added to the canvas. It is null when nothing is loaded or after
     * unloading, which is why every listener checks for null. The loader thread assigns it.
     */
    ThreeDGeometryGenerator threeDGeometryGenerator = null; // the ThreeDGeometryGenerator that we're holding on to
    /**
     * The most recent loader. It is kept so a second load can be refused and an unload can cancel
     * it.
     */
    private ThreeDLoaderThread threeDLoaderThread = null; // the thread loading the 3-D file

    /**
     * Constructor.
     *
     * @param parentFrame The parent frame for this dialog.
     */
    ThreeDGeometrySelectionDialog(final ImageDisplayFrame3D parentFrame) {
        // invoke the superclass constructor
        super(parentFrame, "3D Geometry Selector");

        // Closing this dialog also unloads the geometry; see unloadImage().
        this.doneButton.setToolTipText("Close and unload the 3D object(s)");

        // Geometry comes from a file here, not from an image, so the image chooser is removed.
        this.getContentPane().remove(this.inputImageSelectionPanel);

        this.threeDSelectionPanel = new ThreeDGeometryFileSelectionPanel(this, "contains 3-D object(s)");
        this.threeDSelectionPanel.setBorder(new TitledBorder("3D geometry file"));
        this.threeDSelectionPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                ThreeDGeometrySelectionDialog.this.update();
            }
        });

        // remove menu bar
        this.setJMenuBar(null);

        // remove unwanted elements from the main panel in the dialog
        this.optionalItemsPanel.remove(this.fidelityPanel);
        // Fidelity and threshold apply to iso-surfaces computed from images, not to loaded models.
        this.optionalItemsPanel.remove(this.thresholdSliderPanel);

        // add the panel with the file name to the main panel in the GUI
        GridBagConstrainer.constrain(this.optionalItemsPanel,
                this.threeDSelectionPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // hide the cutout checkbox
        this.cutOutCheckBox.setVisible(false);

        // Each style control forwards its new value straight to the current generator, if one
        // exists.
        this.alphaPanel.addAlphaChangeListener(new AlphaChangeListener() {
            @Override
            public void alphaChanged(ChangeEvent e) {
                if (threeDGeometryGenerator != null) {
                    threeDGeometryGenerator.setGeometryOpacity(alphaPanel.getAlpha());
                }
            }
        });

        this.colorButton.addColorChangeListener(new ColorChangeListener() {
            @Override
            public void colorChanged(ChangeEvent e) {
                if (threeDGeometryGenerator != null) {
                    threeDGeometryGenerator.setColor(colorButton.getColor());
                }
            }
        });

        this.renderModePanel.addActionListener(new ActionListener() {
	  		/*
	  		 * Listen to RenderModePanel
	  		 */

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (threeDGeometryGenerator != null) {
                    threeDGeometryGenerator.setRenderMode(ThreeDGeometrySelectionDialog.this.getRenderMode());
                }
            }
        });

        this.shininessSpinner.addChangeListener(new ChangeListener() {
            /** listen to shininess spinner. */

            public void stateChanged(final ChangeEvent e) {
                if (threeDGeometryGenerator != null) {
                    threeDGeometryGenerator.setShininess(ThreeDGeometrySelectionDialog.this.getShininess());
                }
            }
        });

        // changes have been made, so repack the dialog
        this.pack();

    } // constructor

    /**
     * Updates the contour.
     */
    final void update() {
        // Only one load may run at a time; a request made during a load is refused, not queued.
        if (this.threeDLoaderThread != null &&
                this.threeDLoaderThread.isAlive()) {
            this.showError("loading 3D geometry is already in progress");
            return;
        }

        // This dialog fills both constructor roles.
        this.threeDLoaderThread = new ThreeDLoaderThread(this, this);
        // Loading runs off the event thread, at the lowest priority.
        this.threeDLoaderThread.setPriority(Thread.MIN_PRIORITY);
        this.threeDLoaderThread.start();

    } // update()

    @Override
    public boolean unloadImage() {
        // Cancelling is only a request; the loader checks it once the generator has been built.
        if (this.threeDLoaderThread != null &&
                this.threeDLoaderThread.isAlive()) {
            this.threeDLoaderThread.cancel();
        }

        this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(this.threeDGeometryGenerator);
        this.threeDGeometryGenerator = null;
        // Always reports success.
        return true;
    }

    void setRenderMode(final RenderMode renderMode) {
        this.renderModePanel.setRenderMode(renderMode);
    }


} // class ThreeDGeometrySelectionDialog
