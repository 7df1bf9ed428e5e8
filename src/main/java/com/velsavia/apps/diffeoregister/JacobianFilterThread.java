/*
 * Computes one entry of the displacement field's Jacobian as a filtered image wrapped in an
 * interpolator. Each instance takes a copy of one displacement component from its owning
 * Diffeomorphism, differentiates it along one axis with a scaled Sobel filter, and stores a
 * linear, periodic interpolator of the result in the owner's jacobianInterpolators table at
 * [component][axis]. Diffeomorphism.rebuildInterpolators submits one instance per (component,
 * axis) pair to a pool. It clears each slot first and waits for the pool, so a slot that is still
 * null afterwards marks a failure, reported with the text left in the shared error buffer.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Multi-threaded filtering of Jacobian images.
 */
class JacobianFilterThread extends Thread
{
    /**
     * Selects the derivative direction: 0 for x, 1 for y, 2 for z, which is only requested when
     * the owner is 3-D.
     */
    final int axis;
    final int component;
    /**
     * Shared by every instance in one rebuild; each failure overwrites it, so only the last
     * recorded message survives.
     */
    final StringBuilder errorBuffer;
    final Diffeomorphism owner;

    JacobianFilterThread(final Diffeomorphism owner,
                         final int axis,
                         final int component,
                         final StringBuilder errorBuffer)
    {
        super();
        this.owner = owner;
        this.axis = axis;
        this.component = component;
        this.errorBuffer = errorBuffer;
    } // constructor


    @Override
    public void run()
    {
        SobelFilter derivativeFilter = null;
        try
        {
            // The 2-D and 3-D variants are chosen from the owner's dimension count, and each is
            // built with the pixel size of its own axis.
            switch (this.axis)
            {
                case 0:
                    if (this.owner.nDims == 2)
                        derivativeFilter = SobelFilter.new2DXInstance(this.owner.pixelXSize);
                    else
                        derivativeFilter = SobelFilter.new3DXInstance(this.owner.pixelXSize);
                    break;
                case 1:
                    if (this.owner.nDims == 2)
                        derivativeFilter = SobelFilter.new2DYInstance(this.owner.pixelYSize);
                    else
                        derivativeFilter = SobelFilter.new3DYInstance(this.owner.pixelYSize);
                    break;
                case 2:
                    derivativeFilter = SobelFilter.new3DZInstance(this.owner.pixelZSize);
                    break;
            } // switch
            if (this.owner.nDims == 2)
                derivativeFilter.scale(1.0F / 8.0F);
            else
                derivativeFilter.scale(1.0F / 32.0F);

            // The filter works in place, so it must run on a copy; the owner's displacement arrays
            // are also read by its displacement interpolators and by the other instances.
            float[] temp = Arrays.copyOf(this.owner.displacements[this.component],
                                         this.owner.displacements[this.component].length);
            derivativeFilter.filterInPlaceFloat(temp,
                                                this.owner.nCols,
                                                this.owner.nRows,
                                                this.owner.nSlices,
                                                (MonitorWorker)null,
                                                false);

            // Each instance writes a distinct slot, so no locking is needed here; on any failure
            // below this line is skipped and the slot stays null.
            this.owner.jacobianInterpolators[this.component][this.axis] =
                    VolumeInterpolator.getInstance(temp,
                                                   PixelDataType.FLOAT,
                                                   this.owner.nCols,
                                                   this.owner.nRows,
                                                   this.owner.nSlices,
                                                   this.owner.pixelXSize,
                                                   this.owner.pixelYSize,
                                                   this.owner.pixelZSize,
                                                   BoundaryCondition.PERIODIC,
                                                   null,
                                                   InterpolationType.LINEAR);
        } // try
        catch (CancelledException e)
        {
            // Several instances can fail at once, and StringBuilder is not synchronized, so the
            // clear and append must happen under one lock.
            synchronized (this.errorBuffer)
            {
                this.errorBuffer.setLength(0);
                this.errorBuffer.append(e.getMessage());
            } // synchronized
        } // catch()
        catch (OutOfMemoryError e)
        {
            synchronized (this.errorBuffer)
            {
                this.errorBuffer.setLength(0);
                this.errorBuffer.append("out of memory");
            } // synchronized
            throw e;
        } // catch()
        catch (InstantiationException e)
        {
            synchronized (this.errorBuffer)
            {
                this.errorBuffer.setLength(0);
                this.errorBuffer.append(e.getMessage());
            } // synchronized
            e.printStackTrace();
        } // catch()
        catch (Throwable e)
        {
            synchronized (this.errorBuffer)
            {
                this.errorBuffer.setLength(0);
                this.errorBuffer.append(e.getMessage());
            } // synchronized
            e.printStackTrace();
        } // catch()
    } // run()

} // class JacobianFilterThread
