/*
 * Moves the centre of a copy of the frame's base cuboid by a 2D displacement, then either applies
 * or previews that copy and redraws. The two weight vectors say how much of the displacement's x
 * and y components goes along each of the cuboid's three direction axes.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3f;

class MPRFrame$CentreMover {
    final MPRFrame mprFrame;
    final Vector3f firstWeights;
    final Vector3f secondWeights;

    MPRFrame$CentreMover(MPRFrame mprFrame, Vector3f firstWeights, Vector3f secondWeights) {
        this.mprFrame = mprFrame;
        this.firstWeights = firstWeights;
        this.secondWeights = secondWeights;
    }

    // Maps an in-plane displacement onto the cuboid axes and moves the cuboid centre by it.
    void moveCentre(Vector2f delta, boolean isApply) {
        Cuboid preview = this.mprFrame.baseCuboid.clone();
        if (preview != null) {
            Vector3f[] dirCos = preview.getDirCos();
            Vector3f xv = dirCos[0];
            xv.normalize();
            // Step along axis 0 is firstWeights.x*delta.x + secondWeights.x*delta.y; e.g. weights
            // (1,0,0) and (0,1,0) with delta (3,2) move 3 along axis 0, 2 along axis 1 and 0 along
            // axis 2.
            xv.scale(this.firstWeights.x * delta.x + this.secondWeights.x * delta.y);
            Vector3f yv = new Vector3f(dirCos[1]);
            yv.normalize();
            yv.scale(this.firstWeights.y * delta.x + this.secondWeights.y * delta.y);
            Vector3f zv = new Vector3f(dirCos[2]);
            zv.normalize();
            zv.scale(this.firstWeights.z * delta.x + this.secondWeights.z * delta.y);
            Vector3f deltaVec = new Vector3f(xv);
            deltaVec.add(yv);
            deltaVec.add(zv);
            Point3f centre = preview.getCentre();
            centre.add(deltaVec);
            preview.setCentre(centre);
            // True commits the moved copy to the frame; false only previews it, leaving the base
            // cuboid as it was.
            if (isApply) {
                this.mprFrame.applyCuboid(preview);
            } else {
                this.mprFrame.previewCuboid(preview);
            }

            this.mprFrame.updateDisplay();
            this.mprFrame.imageViewer.repaint();
        }
    }
}
