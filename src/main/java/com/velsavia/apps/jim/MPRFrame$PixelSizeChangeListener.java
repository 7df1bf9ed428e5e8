/*
 * Reacts to an action on one of the frame's pixel-size fields: it finds the axis for the source
 * field, parses the new size and, if positive, clones the resampling volume with the new sizes,
 * checks the resulting sample counts, installs it and refreshes the view. Empty input restores the
 * current size in the field; unparseable, non-positive or too-small input shows an error and keeps
 * the old volume.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MPRFrame$PixelSizeChangeListener implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$PixelSizeChangeListener(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(final ActionEvent evt) {
        if (this.mprFrame.resamplingVolume != null) {
            final VelsaviaFormattedTextField source = (VelsaviaFormattedTextField) evt.getSource();
            float[] pixelSizes = this.mprFrame.resamplingVolume.getPixelSizes();

            for (int i = 0; i < this.mprFrame.pixelSizeFields.length; ++i) {
                if (source == this.mprFrame.pixelSizeFields[i]) {
                    String sText = source.getText().trim();
                    if (sText == null || sText.length() <= 0) {
                        source.setText(Float.toString(pixelSizes[i]));
                        return;
                    }

                    try {
                        pixelSizes[i] = Float.parseFloat(sText);
                        if (pixelSizes[i] <= 0.0F) {
                            this.mprFrame.showError("illegal non-positive pixel size");
                            return;
                        }

                        Cuboid newCuboid = this.mprFrame.resamplingVolume.clone();
                        newCuboid.setPixelSizes(pixelSizes);
                        // Counts are read back after setPixelSizes, so the check uses whatever
                        // counts the clone holds once the new sizes are set.
                        int[] nSamples = newCuboid.getNSamples();
                        long product = 1L;

                        // A long product catches totals over Integer.MAX_VALUE, e.g. 2048 x 2048 x
                        // 256 passes but 2048 x 2048 x 1024 is rejected.
                        for (int s : nSamples) {
                            product *= s;
                        }

                        if (product > (long) Integer.MAX_VALUE) {
                            this.mprFrame.showError("pixel size too small - try reducing the Field of View first");
                            return;
                        }

                        this.mprFrame.setResamplingVolume(newCuboid);
                        this.mprFrame.refreshView();
                    } catch (NumberFormatException e) {
                        this.mprFrame.showError("illegal pixel size: " + sText);
                        return;
                    }
                    break;
                }
            }
        }

    }
}
