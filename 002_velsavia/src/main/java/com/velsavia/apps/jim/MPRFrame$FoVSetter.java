/*
 * Turns a from/to extent along one cuboid axis into a new cuboid: it copies the base cuboid,
 * shifts its centre along that axis to the extent's midpoint, and sets that axis's sample count to
 * cover the extent at the current pixel size, then applies or previews the copy.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

class MPRFrame$FoVSetter {
    final MPRFrame mprFrame;
    final int axis;
    final boolean reverse;

    MPRFrame$FoVSetter(MPRFrame mprFrame, int axis, boolean reverse) {
        this.mprFrame = mprFrame;
        this.axis = axis;
        this.reverse = reverse;
    }

    // Recentres the cuboid on the given extent along the axis and sets the number of samples to cover it.
    void setFieldOfView(float from, float to, boolean isApply) {
        // Reverse negates both ends, e.g. from 10, to 30 becomes -10, -30.
        if (this.reverse) {
            from *= -1.0F;
            to *= -1.0F;
        }

        if (this.mprFrame.baseCuboid != null) {
            Cuboid preview = this.mprFrame.baseCuboid.clone();
            float mean = (to + from) / 2.0F;
            Vector3f centre = preview.getDirCos()[this.axis];
            centre.normalize();
            centre.scale(mean);
            Point3f point = preview.getCentre();
            point.add(centre);
            preview.setCentre(point);
            float range = to - from;
            // E.g. from -20 to 30 at pixel size 0.5 gives midpoint 5 and 100 samples; a negative
            // count is flipped and zero is raised to 1.
            int newSamples = Math.round(range / preview.getPixelSizes()[this.axis]);
            if (newSamples < 0) {
                newSamples *= -1;
            }

            if (newSamples < 1) {
                newSamples = 1;
            }

            preview.setNSamples(this.axis, newSamples);
            if (isApply) {
                this.mprFrame.applyCuboid(preview);
            } else {
                this.mprFrame.previewCuboid(preview);
            }

            this.mprFrame.updateDisplay();
        }
    }
}
