package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$2 implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$2(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        // Drawing only starts once the viewer holds an image; otherwise the click is ignored.
        if (this.mprFrame.imageViewer.getViewableImage() != null) {
            this.mprFrame.startDrawing();
        }
    }
}
