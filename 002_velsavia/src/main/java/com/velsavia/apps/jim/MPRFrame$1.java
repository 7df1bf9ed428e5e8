/*
 * Action listener that calls MPRFrame.reset only when the image viewer currently holds a viewable
 * image, and otherwise ignores the action.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$1 implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$1(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        if (this.mprFrame.imageViewer.getViewableImage() != null) {
            this.mprFrame.reset();
        }
    }
}
