/*
 * Action listener that passes every action straight to MPRFrame.resetCuboid, with no check on the
 * current image.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$3 implements ActionListener {
    final MPRFrame mprFrame;

    MPRFrame$3(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    public void actionPerformed(ActionEvent e) {
        this.mprFrame.resetCuboid();
    }
}
