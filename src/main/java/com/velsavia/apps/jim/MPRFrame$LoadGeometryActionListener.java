package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$LoadGeometryActionListener implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$LoadGeometryActionListener(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        // Loading needs a loaded image; without one, the menu item does nothing.
        if (this.mprFrame.mainDisplay.getViewableImage() != null) {
            this.mprFrame.loadGeometry();
        }
    }
}
