package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.nio.FloatBuffer;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * Generates three orthogonal cut planes of a 3D image, for display in a 3D canvas.
 * <p>
 * The planes are sampled using nearest-neighbour interpolation, using the {@link com.velsavia.image.VolumeInterpolator}.
 * <p>
 * It knows how to generate actual pixel values and colours for the quads that form the image planes.
 * The pixel data is regenerated if the cut out point or desired colour look-up table setting changes.
 * <p>
 * It uses an {@link com.velsavia.geom3d.IndexedQuadrilateralArray} that does most of the 3D work for rendering the quads.
 */
class OrthoPlanesGenerator extends ImageGeometryGenerator implements AutoCloseable
{
    private final OrthoPlanesSelectionDialog selectionDialog;
    private final IndexedQuadrilateralArray pixelQuadrilateralArray;
    
    /**
     * The interpolator for the volume of grey-scale pixel data.
     */
    private final VolumeInterpolator interpolator;
    private final ColourVolumeInterpolator colourInterpolator;
    
    /**
     * The colour mapping to use.
     */
    private ColourMapping colourMapping;
    
    /**
     * True if the colour mapping is inverted.
     */
    private boolean inverted;
    
    /**
     * The minimum pixel value used to scale the colour map.
     */
    private double min;
    
    /**
     * The maximum pixel value used to scale the colour map.
     */
    private double max;
    
    /**
     * Voxels that are not above the background threshold are not shown. Null value implies no background threshold.
     */
    private Double backgroundThreshold = null;
    
    /**
     * The intersection point of the three planes.
     */
    private Point3f cutOutPoint;
    
    /**
     * Values used to flip the x, y or z axes of the image, set by the setFlip() method.
     */
    private final Point3i flip = new Point3i(1, 1, 1);
    
    /**
     * Alpha value passed to the colour look-ups.
     */
    private static final byte OPAQUE = (byte)0xff;
    
    /**
     * Big number used to place a quad so far away that it won't be visible.
     */
    private static final float BIG = 1e8f;
    
    /**
     * Constructor; creates the planes from a given image.
     *
     * @param image           the image.
     * @param selectionDialog the dialog containing the settings.
     * @param colourMapping   the colour mapping being used.
     * @param inverted        the present value for colour inversion.
     * @param minMax          min and max intensities used to scale the colour map.
     * @param cutOut          the intersection point of the three planes.
     * @param flip            values used to flip the x, y or z axes of the image (+1 or -1).
     */
    @SneakyThrows
    OrthoPlanesGenerator(final ReadableImage image,
                         final OrthoPlanesSelectionDialog selectionDialog,
                         final ColourMapping colourMapping,
                         final boolean inverted,
                         final double minMax[],
                         final Point3f cutOut,
                         final Point3i flip) throws InstantiationException, InvalidImageException
    {
        super(image); // will set nRows etc
        
        this.selectionDialog = selectionDialog;
        this.colourMapping = colourMapping;
        this.inverted = inverted;
        this.min = minMax[0];
        this.max = minMax[1];
        
        // Colour data goes through the colour interpolator and everything else through the grey
        // one. The other field is left null, and getColor relies on that to choose its branch.
        // Both sample with nearest neighbour, matching the one-quad-per-voxel layout.
        if(this.dataType.isColourType())
        {
            this.colourInterpolator = new ColourVolumeInterpolator((byte[])image.getPix(true),
                    this.dataType,
                    this.nCols,
                    this.nRows,
                    this.nSlices,
                    this.pixelXSize,
                    this.pixelYSize,
                    this.pixelZSize,
                    BoundaryCondition.FIXED,
                    Color.BLACK,
                    InterpolationType.NEAREST_NEIGHBOUR);
            this.interpolator = null;
        }
        else
        {
            this.interpolator = com.velsavia.image.VolumeInterpolator.getInstance(image.getPix(true),
                    this.dataType,
                    this.nCols,
                    this.nRows,
                    this.nSlices,
                    this.pixelXSize,
                    this.pixelYSize,
                    this.pixelZSize,
                    BoundaryCondition.FIXED,
                    Float.valueOf(0.0f),
                    InterpolationType.NEAREST_NEIGHBOUR);
            this.colourInterpolator = null;
        }
        
        // define indexes
        int[] index = new int[(nCols * nRows + nRows * nSlices + nSlices * nCols) * 4];
        // One quad per pixel in each of the three planes (rows×cols, rows×slices, slices×cols),
        // with four vertices per quad. Each vertex gets its own index, so no vertex is shared
        // between quads. For example, a 256×256×100 image needs (65536 + 25600 + 25600) × 4 =
        // 466944 indices.
        for(int i = 0; i < index.length; i++)
            index[i] = i;
        
        // create the quad array
        this.pixelQuadrilateralArray = new IndexedQuadrilateralArray(index.length,
                index,
                false,   // not textured
                true,    // colored
                this.selectionDialog.getGeometryOpacity()); // assign opacity from the selection dialog
        
        // set the background threshold
        this.backgroundThreshold = this.selectionDialog.getBackgroundThreshold();
        
        // set the cut out point, then set the actual pixel values and colours
        this.cutOutPoint = new Point3f(cutOut);
        this.flip.set(flip);
        // setPlanes reads the threshold, cut-out point and flip, so all three must be set before
        // this call. With a null flag it never throws CancelledException; the catch is there only
        // because the exception is checked.
        try
        {
            this.setPlanes(null);
        }
        catch(CancelledException e)
        {
            // InstantiationException is checked but not declared; @SneakyThrows lets it propagate
            // from the constructor.
            throw new InstantiationException("cancelled");
        }
        // Half the extent on each axis. For example, 256 columns of 0.9375 mm give 120 mm.
        this.pixelQuadrilateralArray.setFoV(this.nCols * this.pixelXSize / 2.0f,
                this.nRows * this.pixelYSize / 2.0f,
                this.nSlices * this.pixelZSize / 2.0f); // set the field of view
    } // constructor
    
    /**
     * Sets the three planes according to the current cut out point and colour mapping.
     *
     * @param cancelled for cancelling this method if it needs to be run in a CancellableWorker.
     *
     * @throws CancelledException if this method was cancelled.
     */
    private void setPlanes(final CancellableThread.Flag cancelled)  throws CancelledException
    {
        // Every call writes exactly one quad for every pixel of every plane, whether the pixel is
        // on or off. The buffers therefore always hold the vertex count fixed by the index array.
        // Leaving off pixels out would shift later quads and leave stale data at the end. The lock
        // on the quad array is held for the whole rewrite, so code synchronising on the same array
        // does not see half-written buffers.
        synchronized(this.pixelQuadrilateralArray)
        {
            // get references to the vertex and colours buffers
            FloatBuffer vertexBuffer = this.pixelQuadrilateralArray.getVertexBuffer();
            FloatBuffer colorsBuffer = this.pixelQuadrilateralArray.getColorsBuffer();
            
            // rewind the buffers
            vertexBuffer.rewind();
            // Rewinding makes each call overwrite the previous contents from the start rather than
            // append past them.
            colorsBuffer.rewind();
            
            // first the plane in z - vertex offsets of a pixel quad
            float[] x = new float[]{0f, this.pixelXSize, this.pixelXSize, 0f};
            float[] y = new float[]{0f, 0f, this.pixelYSize, this.pixelYSize};
            float[] z = new float[]{0f, 0f, 0f, 0f};
            
            float zPos = this.cutOutPoint.z; // z position of all vertices, except BIG (outside of slice)
            // The geometry opacity is baked into each vertex's alpha here, which is why changing
            // the opacity requires the planes to be regenerated.
            float quadOpacity = this.pixelQuadrilateralArray.getOpacity();
            for(int row = 0; row < this.nRows; row++)
            {
                float yPos = (float)ROI.pixPosToMm(row, this.nRows, this.pixelYSize);
                for(int col = 0; col < this.nCols; col++)
                {
                    float xPos = (float)ROI.pixPosToMm(col, this.nCols, this.pixelXSize);
                    // The quad spans xPos..xPos+pixelXSize and yPos..yPos+pixelYSize, so adding
                    // half a pixel samples at the middle of the quad. z is the cut-out plane
                    // itself.
                    Color colour = this.getColor(xPos + this.pixelXSize / 2, yPos + this.pixelYSize / 2, zPos);
                    // A null colour means the voxel is not above the background threshold. Its
                    // quad is still written, but at BIG on every axis and with zero alpha, so it
                    // keeps its slot and is not seen.
                    if(colour != null)
                    {
                        // pixel is on
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(xPos + x[i]);
                            vertexBuffer.put(yPos + y[i]);
                            vertexBuffer.put(zPos + z[i]);
                            
                            colorsBuffer.put(colour.getRed() / 255.0f);
                            colorsBuffer.put(colour.getGreen() / 255.0f);
                            colorsBuffer.put(colour.getBlue() / 255.0f);
                            colorsBuffer.put(quadOpacity);
                        } // loop over four vertices
                    } // if pixel is on
                    else
                    {
                        // pixel is off - put the quad outside of the slice, and set it to white
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(0.0f);
                        } // loop over four vertices
                    } // pixel is off
                } // loop over columns
            } // loop over rows
            
            // Cancellation is only checked between planes. A cancelled call returns with the
            // planes already written replaced, while the remaining planes still hold their
            // previous state.
            if(cancelled != null && cancelled.isSet())
                throw new CancelledException();
            
            // now the planes in x
            float xPos = this.cutOutPoint.x; // x position of all vertices, except BIG (outside of slice)
            // In the x plane each quad lies in y–z, with corners at (0,0), (dy,0), (dy,dz), (0,dz)
            // relative to the pixel position.
            y = new float[]{0f, this.pixelYSize, this.pixelYSize, 0f};
            z = new float[]{0f, 0f, this.pixelZSize, this.pixelZSize};
            
            for(int slice = 0; slice < this.nSlices; slice++)
            {
                zPos = (float)ROI.pixPosToMm(slice, this.nSlices, this.pixelZSize);
                for(int row = 0; row < this.nRows; row++)
                {
                    float yPos = (float)ROI.pixPosToMm(row, this.nRows, this.pixelYSize);
                    // x is the cut-out position exactly; only y and z are offset by half a pixel
                    // to reach the middle of the quad.
                    Color colour = this.getColor(xPos, yPos + this.pixelYSize / 2, zPos + this.pixelZSize / 2);
                    if(colour != null)
                    {
                        // pixel is on
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(xPos);
                            vertexBuffer.put(yPos + y[i]);
                            vertexBuffer.put(zPos + z[i]);
                            
                            colorsBuffer.put(colour.getRed() / 255.0f);
                            colorsBuffer.put(colour.getGreen() / 255.0f);
                            colorsBuffer.put(colour.getBlue() / 255.0f);
                            colorsBuffer.put(quadOpacity);
                        } // loop over four vertices
                    } // if pixel is on
                    else
                    {
                        // pixel is off - put the quad outside of the slice, and set it to white
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(0.0f);
                        } // loop over four vertices
                    } // pixel is off
                } // loop over rows
            } // loop over slices
            
            if(cancelled != null && cancelled.isSet())
                throw new CancelledException();
            
            // now the planes in y
            float yPos = this.cutOutPoint.y; // y position of all vertices, except BIG (outside of slice)
            // In the y plane each quad lies in x–z; y is the cut-out position for every vertex.
            x = new float[]{0f, this.pixelXSize, this.pixelXSize, 0f};
            z = new float[]{0f, 0f, this.pixelZSize, this.pixelZSize};
            
            for(int col = 0; col < this.nCols; col++)
            {
                xPos = (float)ROI.pixPosToMm(col, this.nCols, this.pixelXSize);
                for(int slice = 0; slice < this.nSlices; slice++)
                {
                    zPos = (float)ROI.pixPosToMm(slice, this.nSlices, this.pixelZSize);
                    Color colour = this.getColor(xPos + this.pixelXSize / 2, yPos, zPos + this.pixelZSize / 2);
                    if(colour != null)
                    {
                        // pixel is on
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(xPos + x[i]);
                            vertexBuffer.put(yPos);
                            vertexBuffer.put(zPos + z[i]);
                            
                            colorsBuffer.put(colour.getRed() / 255.0f);
                            colorsBuffer.put(colour.getGreen() / 255.0f);
                            colorsBuffer.put(colour.getBlue() / 255.0f);
                            colorsBuffer.put(quadOpacity);
                        } // loop over four vertices
                    } // if pixel is on
                    else
                    {
                        // pixel is off - put the quad outside of the slice, and set it to white
                        for(int i = 0; i < 4; i++)
                        {
                            // pixel has four vertices - loop over them
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            vertexBuffer.put(BIG);
                            
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(1.0f);
                            colorsBuffer.put(0.0f);
                        } // loop over four vertices
                    } // pixel is off
                } // loop over slices
            } // loop over columns
        } // synchronized
    } // setPlanes()
    
    /**
     * Gets the colour of a voxel at a given point.
     *
     * @param x the x position of the point.
     * @param y the y position of the point.
     * @param z the z position of the point.
     * @return the colour of the point, or null if the background threshold is present and the point is not above the
     * threshold.
     */
    private Color getColor(final float x,
                           final float y,
                           final float z)
    {
        // Each coordinate is multiplied by the +1 or -1 held in flip, mirroring where the volume
        // is sampled. The quad vertices themselves are not flipped.
        float[] pt = new float[]{x * this.flip.x, y * this.flip.y, z * this.flip.z};
        
        // Exactly one of the two interpolators is non-null, chosen in the constructor from the
        // data type, so this test separates grey from colour images.
        if(this.interpolator != null)
        {
            // grey image
            float[] value = this.interpolator.interpolate(pt, (float[])null);
            byte[] displayValue = new byte[1];
            // The comparison is strict: a value equal to the threshold counts as background. A
            // null threshold shows every voxel.
            if(this.backgroundThreshold == null || value[0] > this.backgroundThreshold)
            {
                // value is above background threshold
                this.colourMapping.colourLookup(1,     // number of rows
                        1,      // number of columns
                        value,  // data
                        0,      // start offset in input bytes array
                        PixelDataType.FLOAT,
                        displayValue,   // bytes output
                        this.min, this.max, // use scaling for images that are greater than 8-bit in depth
                        this.inverted, // inversion?
                        (BitSet)null, // null mask
                        false, // don't zero input flag
                        (ComplexMode)null); // no complex mode
                // Java bytes are signed; masking with 0xff gives the 0..255 look-up index. For
                // example, byte -1 becomes 255.
                return this.colourMapping.getColour((short)((int)displayValue[0] & 0xff)); // return the colour
            }
            else
            {
                // value is below background threshold
                return null;  // colour is white
            }
        }
        else
        {
            byte[] colour = this.colourInterpolator.interpolate(pt, (byte[])null);
            int[] displayValue = new int[1];
            // For colour images the threshold is compared with the luminance of the interpolated
            // RGB triple, not with a single channel.
            if(this.backgroundThreshold == null || PixelDataType.toLuminance(colour[0], colour[1], colour[2]) > this.backgroundThreshold)
            {
                switch(this.dataType)
                {
                    case RGB_INTERLACED:
                        // min and max are narrowed to short for the colour look-ups, so any
                        // fractional part is dropped.
                        ColourMapping.colourLookupRGBInterlaced(1,     // number of rows
                                1,      // number of columns
                                colour,  // input bytes
                                0, // start offset in input bytes array
                                displayValue,   // ints output
                                (short)this.min, (short)this.max, // use scaling for images that are greater than 8-bit in depth
                                this.inverted, // inversion?
                                (BitSet)null, // null mask
                                false, // don't zero input flag
                                OPAQUE, // alpha value - ignore
                                false); // no flipping in y
                        
                        break;
                    case RGB_BY_PLANE:
                        ColourMapping.colourLookupRGBByPlane(1,     // number of rows
                                1,      // number of columns
                                colour,  // input bytes
                                0, // start offset in input bytes array
                                displayValue,   // ints output
                                (short)this.min, (short)this.max, // use scaling for images that are greater than 8-bit in depth
                                this.inverted, // inversion?
                                (BitSet)null, // null mask
                                false, // don't zero input flag
                                OPAQUE, // alpha value - ignore
                                false); // no flipping in y
                        
                        break;
                    case COLOURPACKED:
                        ColourMapping.colourLookupColourPacked(1,     // number of rows
                                1,      // number of columns
                                colour,  // input bytes
                                0, // start offset in input bytes array
                                displayValue,   // ints output
                                (short)this.min, (short)this.max, // use scaling for images that are greater than 8-bit in depth
                                this.inverted, // inversion?
                                (BitSet)null, // null mask
                                false, // don't zero input flag
                                OPAQUE, // alpha value - ignore
                                false); // no flipping in y
                        
                        break;
                    // With assertions disabled, an unhandled type leaves displayValue[0] at 0,
                    // which gives black.
                    default:
                        // should never happen
                        assert false : this.dataType.toString() + " not implemented in " + this.getClass();
                } // switch
                // Color(int) takes the low 24 bits as RGB and sets alpha to 255, so the alpha byte
                // of the packed value is not used here.
                return new Color(displayValue[0]); // return the colour
            } // if colour luminance is above the background threshold
            // colour luminance is below background threshold
            return null; // colour is white
        } // colour image
    } // getColor()
    
    /**
     * Renders the three orthogonal planes.
     *
     * @param gl          the GL context to use.
     * @param modelToView the model to view transform.
     */
    @Override
    public void render(final GL2 gl,
                       final FloatBuffer modelToView)
    {
        this.pixelQuadrilateralArray.render(gl,
                modelToView);
    }
    
    /**
     * Sets the cut out point.
     *
     * @param cutOut      the new cut out point.
     * @param cutOutType  the type of cut out transform.
     * @param cancelled   for cancelling this method if it needs to be run in a CancellableWorker.
     *
     * @throws CancelledException if this method was cancelled.
     */
    @Override
    public void setCutOut(Point3f cutOut, CutOutType cutOutType, Flag cancelled)
        throws CancelledException
    {
        // This keeps the caller's Point3f itself, whereas the constructor stores a copy.
        this.cutOutPoint = cutOut;
        this.setPlanes(cancelled);
        // the underlying geometry does not need to be transformed
        this.pixelQuadrilateralArray.clearTransform();
    } // setCutOut()
    
    /**
     * Stores the new signs and rebuilds all planes. The flag is null, so the rebuild cannot be
     * cancelled.
     */
    @Override
    public void setFlip(final Point3i flip)
    {
        try
        {
            this.flip.set(flip);
            this.setPlanes(null);
        }
        catch(CancelledException e)
        {
            // will not occur without a flag
        }
    } // setFlip()
    
    /**
     * Set the minimum and maximum for scaling pixel values to (falling within) the range 0..255.
     *
     * @param min                minimum pixel value.
     * @param max                maximum pixel value.
     * @param backgroundThreshold voxels that are not above this threshold are not shown.
     *                           Null implies that all voxels are shown.
     * @param cancelled          for cancelling this method if it needs to be run in a CancellableWorker.
     *
     * @throws CancelledException if this method was cancelled.
     */
    void setMinMaxThreshold(final double min, final double max, Double backgroundThreshold, final Flag cancelled)
        throws CancelledException
    {
        // The new values are kept even if the rebuild below is cancelled, so the next successful
        // setPlanes call will use them.
        this.min = min;
        this.max = max;
        this.backgroundThreshold = backgroundThreshold;
        this.setPlanes(cancelled);
    } // setMinMaxThreshold()
    
    /**
     * Sets the colour mapping and the inverted flag.
     *
     * @param colourMapping the new colour mapping.
     * @param inverted      the inverted setting.
     */
    void setColourMapping(ColourMapping colourMapping, boolean inverted)
    {
        // Both the mapping and the inversion are read by getColor, so all planes are rebuilt to
        // apply them.
        this.colourMapping = colourMapping;
        this.inverted = inverted;
        try
        {
            this.setPlanes(null);
        }
        catch(CancelledException e)
        {
            // won't occur without a flag
        }
    } // setColourMapping()
    
    /**
     * Get the overall geometry opacity.
     *
     * @return a value between 0 and 1.
     */
    @Override
    public float getGeometryOpacity()
    {
        return this.pixelQuadrilateralArray.getOpacity();
    } // getGeometryOpacity
    
    /**
     * Set the overall geometry opacity.
     *
     * @param opacity a value between 0 and 1.
     */
    @Override
    public void setGeometryOpacity(final float opacity)
    {
        // The opacity must be set on the array first, because setPlanes reads it back from the
        // array for each vertex's alpha.
        this.pixelQuadrilateralArray.setOpacity(opacity);
        try
        {
            this.setPlanes(null); // reset the planes so they are displayed with the new opacity
        }
        catch(CancelledException e)
        {
            // won't occur without a flag
        }
    } // setGeometryOpacity
    
    @Override
    public void close()
    {
        if(this.pixelQuadrilateralArray != null)
            this.pixelQuadrilateralArray.close(); // close the quad array, to release card resources
    } // close()
    
} // class OrthoPlanesGenerator
