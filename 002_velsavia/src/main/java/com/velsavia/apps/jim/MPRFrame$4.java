/*
 * Action listener that resets the viewer's current viewable image, refreshes the viewer and clears
 * its displayed flag, doing nothing when no image is shown.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$4 implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$4(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        final ViewableImage vi = this.mprFrame.imageViewer.getViewableImage();
        if (vi != null) {
            vi.reset();
            this.mprFrame.imageViewer.refresh();
            this.mprFrame.imageViewer.setDisplayed(false);
        }
    }
}
