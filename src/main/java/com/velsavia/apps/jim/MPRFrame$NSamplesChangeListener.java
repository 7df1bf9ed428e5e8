/*
 * Reacts to an action on one of the frame's sample-count fields: it finds the axis the source
 * field belongs to, parses the new count and, if valid, replaces the resampling volume with a
 * clone carrying that count and refreshes the view. Empty input restores the current count in the
 * field; non-numeric, non-positive or overlarge input shows an error and leaves the volume
 * unchanged.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

final class MPRFrame$NSamplesChangeListener implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$NSamplesChangeListener(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(final ActionEvent evt) {
        if (this.mprFrame.resamplingVolume != null) {
            JTextField source = (VelsaviaFormattedTextField) evt.getSource();
            // The edited axis's entry is overwritten before validation, so the product check below
            // multiplies the new count with the other axes' current ones.
            int[] nSamples = this.mprFrame.resamplingVolume.getNSamples();

            for (int i = 0; i < this.mprFrame.sampleCountFields.length; ++i) {
                if (source == this.mprFrame.sampleCountFields[i]) {
                    String sText = source.getText().trim();
                    if (sText == null || sText.length() <= 0) {
                        source.setText(Integer.toString(nSamples[i]));
                        return;
                    }

                    try {
                        nSamples[i] = Integer.parseInt(sText);
                        if (nSamples[i] <= 0) {
                            this.mprFrame.showError("illegal non-positive number of " + MPRFrame.dimensionNames[i]);
                            return;
                        }

                        Cuboid newCuboid = this.mprFrame.resamplingVolume.clone();
                        newCuboid.setNSamples(i, nSamples[i]);
                        long product = 1L;

                        // The product is accumulated in a long to catch totals over
                        // Integer.MAX_VALUE, e.g. 2048 x 2048 x 1024 = 2^32 is rejected.
                        for (int s : nSamples) {
                            product *= s;
                        }

                        if (product > (long) Integer.MAX_VALUE) {
                            this.mprFrame.showError("too many " + MPRFrame.dimensionNames[i]);
                            return;
                        }

                        this.mprFrame.setResamplingVolume(newCuboid);
                        this.mprFrame.refreshView();
                    } catch (NumberFormatException e) {
                        this.mprFrame.showError("illegal number of " + MPRFrame.dimensionNames[i] + ": " + sText);
                        return;
                    }
                    break;
                }
            }
        }

    }
}
