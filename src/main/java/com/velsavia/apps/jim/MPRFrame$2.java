package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$2 implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$2(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        // Loading needs a loaded image; without one, the menu item does nothing.
        if (this.mprFrame.mainDisplay.getViewableImage() != null) {
            this.mprFrame.loadGeometry();
        }
    }
}
