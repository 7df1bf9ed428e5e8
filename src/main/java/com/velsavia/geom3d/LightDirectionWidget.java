package com.velsavia.geom3d;

/**
 * LightDirectionWidget: a panel or canvas to display the X/Y components of
 * the directional light source, and to allow editing of those components.
 * The Z component of the light source vector is set so that the light source
 * is always pointing away from the viewpoint into the image.
 * <p>
 * This widget includes a black rectangle, with a white spot.  The small white spot
 * represents the x/y location of the light source. Clicking on the widget
 * moves that spot to where the cursor is located. This is done with a <code>MouseListener</code>
 */
class LightDirectionWidget extends javax.swing.JPanel
{
    /** 
     * The design preferred size of this component in pixels.
     *
     * @see com.velsavia.util.UIScaling UIScaling
     */
    private static final int DESIGN_PREFERRED_SIZE = 28;
    
    /**
     * The diameter of the blob in pixels.
     * A big blob makes it easier to see, but also obscures what its pointing at.
     */
    private static final int DESIGN_BLOB_SIZE = 7;

    /** The preferred component size. */
    private static final java.awt.Dimension PREFERRED_DIMENSION =
            new java.awt.Dimension(com.velsavia.util.UIScaling.scaleInt(DESIGN_PREFERRED_SIZE), 
            		               com.velsavia.util.UIScaling.scaleInt(DESIGN_PREFERRED_SIZE));

    /** The default value of the x component of the light direction. */
    private static final float DEFAULT_X = -1.0f;

    /** The default value of the y component of the light direction. */
    private static final float DEFAULT_Y = -1.0f;

    /** The border width in pixels. */
    private static final int BORDER = (com.velsavia.util.UIScaling.scaleInt(DESIGN_BLOB_SIZE) / 2) + 1;
    
    /** The x component of the light source. */
    private float x = DEFAULT_X;

    /** The y component of the light source. */
    private float y = DEFAULT_Y;

    /** A list of the listeners registered for this component. */
    private final java.util.List<javax.swing.event.ChangeListener> changeListeners =
            new java.util.LinkedList<javax.swing.event.ChangeListener>();

    /**
     * Constructs a LightDirectionWidget.
     */
    LightDirectionWidget()
    {
        // super.paintComponent fills with this background, which gives the black rectangle behind
        // the spot.
        this.setBackground(java.awt.Color.BLACK);
        // A click also delivers a press first, so a plain click recomputes and notifies listeners
        // twice with the same value. Listeners must tolerate repeated events.
        this.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(final java.awt.event.MouseEvent e)
            {
                LightDirectionWidget.this.setLightDirection(e);
            }
            
            @Override
            public void mouseClicked(final java.awt.event.MouseEvent e)
            {
                LightDirectionWidget.this.setLightDirection(e);
            }
        });
        // Drag events keep arriving when the pointer leaves the component, so the coordinates may
        // lie outside it. The clamping below handles this.
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {
            @Override
            public void mouseDragged(final java.awt.event.MouseEvent e)
            {
                LightDirectionWidget.this.setLightDirection(e);
            }
        });

        this.setToolTipText("<html>"
        + "Drag the white spot to change the position<br>"
        + "of the directional light source");
    }

    /**
     * Sets the light direction in response to mouse events, from the position of the mouse
     * within this component.
     *
     * @param mouseEvent the MouseEvent giving the mouse position.
     */
    final void setLightDirection(final java.awt.event.MouseEvent mouseEvent)
    {
        // The usable span is the size less BORDER on each side. With BORDER 4 and width 28, xMouse
        // 4 gives x = 1, 14 gives 0 and 24 gives -1. x is negated so that left is positive, while
        // y grows downward.
        final java.awt.Dimension size = this.getSize();

        int xMouse = mouseEvent.getX();
        int yMouse = mouseEvent.getY();

        /* Calculate the new x and y values. */
        this.x = -(((float)xMouse - BORDER) * 2.0f / (size.width - BORDER - BORDER) - 1.0f);
        this.y = ((float)yMouse - BORDER) * 2.0f / (size.height - BORDER - BORDER) - 1.0f;

        /* Keep thing within the valid range. */
        if (this.x < -1.0f)
            this.x = -1.0f;
        // Clamping keeps both values in [-1, 1] even when the pointer is inside the border or
        // outside the component.
        if (this.x > 1.0f)
            this.x = 1.0f;
        if (this.y < -1.0f)
            this.y = -1.0f;
        if (this.y > 1.0f)
            this.y = 1.0f;

        // The repaint is queued before the listeners run. Listeners are called synchronously, in
        // registration order.
        this.repaint();

        /* Fire off the ChangeEvents for each registered listener. */
        final javax.swing.event.ChangeEvent ce = new javax.swing.event.ChangeEvent(this);
        // A listener must not add or remove listeners from stateChanged; changing the LinkedList
        // while iterating it throws ConcurrentModificationException.
        for (javax.swing.event.ChangeListener listener: this.changeListeners)
            listener.stateChanged(ce);
    }

    
    /**
     * Registers a ChangeListener for this component.
     *
     * @param listener the listener to register.
     */
    public void addChangeListener(final javax.swing.event.ChangeListener listener)
    {
        // Duplicates are kept, so a listener added twice is notified twice.
        this.changeListeners.add(listener);
    }

    
    /**
     * De-registers a ChangeListener for this component.
     *
     * @param listener the listener to remove.
     */
    public void removeChangeListener(final javax.swing.event.ChangeListener listener)
    {
        // Only the first matching occurrence is removed.
        this.changeListeners.remove(listener);
    }

    
    /**
     * Paints this LightDirectionWidget. The component consists of a black rectangle with a white dot in it.
     *
     * @param g the graphics context to paint into.
     */
    @Override
    public void paintComponent(final java.awt.Graphics g)
    {
        super.paintComponent(g);

        g.setColor(java.awt.Color.WHITE);

        final java.awt.Dimension size = this.getSize();

        /* The x and y values are related to the position (locaX, locaY) so that when x is 1.0, locaX
         * is BORDER, and when x = -1.0, locaX is width-BORDER (and similarly, with y not negated, for y and locaY).
         */
        final float locaX = BORDER + ((-this.x + 1.0f) / 2.0f * (size.width - BORDER - BORDER));
        // This is the inverse of the mapping in setLightDirection. The blob is drawn from loca -
        // BORDER with a diameter of scaleInt(DESIGN_BLOB_SIZE). Because BORDER is just over half
        // that diameter, the blob stays inside the component at x or y = ±1.
        final float locaY = BORDER + ((this.y + 1.0f) / 2.0f * (size.height - BORDER - BORDER));

        ((java.awt.Graphics2D)g).fill(new java.awt.geom.Ellipse2D.Float(locaX - BORDER, locaY - BORDER,
                                                                        com.velsavia.util.UIScaling.scaleInt(DESIGN_BLOB_SIZE),
                                                                        com.velsavia.util.UIScaling.scaleInt(DESIGN_BLOB_SIZE)));
    }

    /**
     * Gets the current value of the light direction, as a float array.
     *
     * @return The light direction.
     */
    public float[] getLightDirection()
    {
        /* note: the z component of the directional light source vector should be pointing along the
         * z axis into the screen.
         */
        return new float[]{-this.x, -this.y, 1.0f, 0.0f};
    }

    /**
     * Gets the default value of the light direction, as a float array.
     *
     * @return The default light direction.
     */
   public static float[] getDefaultLightDirection()
    {
        // As in getLightDirection, the stored components are negated, z is fixed at 1 and w at 0,
        // which OpenGL treats as a directional light. The defaults give {1, 1, 1, 0}, which is not
        // normalised.
        return new float[]{-DEFAULT_X, -DEFAULT_Y, 1.0f, 0.0f};

    }

	/**
     * Retrieves the preferred size of this component.
     *
     * @return the preferred size of this component.
     */
    @Override
	public java.awt.Dimension getPreferredSize()
    {
        // Every widget returns this one shared Dimension, so callers must not modify it.
        return PREFERRED_DIMENSION;
    }
    
    /**
     * Gets the minimum recommended size of this component.
     *
     * @return the minimum recommended size of this component.
     */
    @Override
    public java.awt.Dimension getMinimumSize() {
    	// Because the minimum equals the preferred size, layouts will not shrink the widget below
    	// it.
    	return PREFERRED_DIMENSION;
    }
}
