package com.velsavia.geom3d;

/**
 * OrientationGlyph: orientation glyphs for display in a 3D viewer.
 * These glyphs show which anatomical direction is towards each face of the cube.
 * Each face is light grey with a yellow edge, and has the anatomical letter on it
 * drawn in the colour of its axis:
 * <ul>
 * <li> RED for the L/R axis faces
 * <li> GREEN for the P/A axis faces
 * <li> BLUE for the S/I axis faces
 * </ul>
 * The face images are drawn once on the untransformed axes, and for each orientation
 * they are transformed and copied into an alpha channel BufferedImage to simulate the
 * rotation of the cube in three dimensions.
 *
 */
public class OrientationGlyph
{
    /**
     * A mathematical constant.
     */
    private static final float ROOT_3 = (float)Math.sqrt(3.0);

    /** The colour for the left to right axis faces. */
    private static final java.awt.Color LR_COLOR = java.awt.Color.RED;

    /** The colour for the Posterior to Anterior axis faces. */
    private static final java.awt.Color AP_COLOR = java.awt.Color.GREEN;

    /** The colour for the Superior to Inferior axis faces. */
    private static final java.awt.Color SI_COLOR = java.awt.Color.BLUE;

    /** The colour for the inside of the cube that fills the face. */
    private static final java.awt.Color CUBE_COLOR = java.awt.Color.LIGHT_GRAY;
    
    /** The colour for the edge of the cube that fills the face. */
    private static final java.awt.Color CUBE_EDGE_COLOR = java.awt.Color.YELLOW;

    /** The colour used for transparent pixels. */
    private static final java.awt.Color TRANSPARENT = new java.awt.Color(0, 0, 0, 0);
   
    /** The size of each cube surface in pixels. */
    private final int cubeSize;

    /**
     * The size of the glyph. This is the width and height of the created OrientationGlyph image,
     * large enough for the cube to fit in any orientation.
     */
    private final int glyphSize;

    /**
     * The images of each face to be displayed in the glyphs.
     */
    private final java.awt.image.BufferedImage[] faceImages = new java.awt.image.BufferedImage[6];

    /**
     * The locations of each corner of each face of the cube.
     * All coordinates are at +- half the cube size.
     * Each face has 4 corners in the 6x4 2D array.
     */
    private final org.jogamp.vecmath.Point3f[][] cornerLocations = new org.jogamp.vecmath.Point3f[6][4];

    /**
     * Constructs an OrientationGlyph for a given cube size.
     *
     * @param cubeSize the size of the rendered cube in pixels.
     */
    public OrientationGlyph(final int cubeSize)
    {
    	
        // The cube's space diagonal is cubeSize·√3, so it fits in every orientation. For example,
        // cubeSize 20 gives ceil(34.64) = 35.
        this.cubeSize = cubeSize;
    	// note: the cube can fit into a rectangle of dimensions cubeSize * ROOT_3. 
        this.glyphSize = (int)Math.ceil(this.cubeSize * ROOT_3);
    	        
        // For example, cubeSize 20 gives a 16-point font.
        final int fontSize = (int)(this.cubeSize * 0.8F);
        // now draw the faces
        final java.awt.Font font = new java.awt.Font("Arial",
        		                                     java.awt.Font.BOLD,
        		                                     fontSize);
        // Corners sit at ±half about the cube centre, so rotating about the origin turns the cube
        // about its own centre.
        final float halfCubeSize = this.cubeSize / 2.0f;
        // Face indices are 0 L, 1 P, 2 S, 3 R, 4 A, 5 I, so opposite faces are i and i + 3. The
        // four corners of each face must run in order around its edge. getGlyph takes neighbours
        // as index ±1 mod 4 and takes the centre from corners 0 and 2.
        for (int i = 0; i < 6; i++)
        {
        	this.faceImages[i] = new java.awt.image.BufferedImage(this.cubeSize, this.cubeSize, 
        														  java.awt.image.BufferedImage.TYPE_INT_ARGB);
        	final java.awt.Graphics2D g2d = (java.awt.Graphics2D)this.faceImages[i].getGraphics();
        	g2d.setColor(CUBE_COLOR);
        	g2d.fillRect(0, 0, this.cubeSize, this.cubeSize);
        	
        	g2d.setColor(CUBE_EDGE_COLOR);
        	// Width and height are cubeSize - 1 so the one-pixel edge falls inside the image.
        	g2d.drawRect(0, 0, this.cubeSize-1, this.cubeSize-1);
        	
        	String faceName;
        	
        	switch (i) {
        	case 0: // LEFT
        		faceName = "L";
        		g2d.setColor(LR_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize,  halfCubeSize);
        		break;
        	case 1: // POSTERIOR
        		faceName = "P";
        		g2d.setColor(AP_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize,  halfCubeSize);
        		break;
        	case 2: // SUPERIOR
        		faceName = "S";
        		g2d.setColor(SI_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize,  halfCubeSize);
        		break;
        	case 3: // RIGHT
        		faceName = "R";
        		g2d.setColor(LR_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize,  halfCubeSize);
        		break;
        	case 4: // ANTERIOR
        		faceName = "A";
        		g2d.setColor(AP_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize,  halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize,  halfCubeSize);
        		break;
        	case 5: // INFERIOR
        		faceName = "I";
        		g2d.setColor(SI_COLOR);
        		this.cornerLocations[i][0] = new org.jogamp.vecmath.Point3f(-halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][1] = new org.jogamp.vecmath.Point3f( halfCubeSize, -halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][2] = new org.jogamp.vecmath.Point3f( halfCubeSize,  halfCubeSize, -halfCubeSize);
        		this.cornerLocations[i][3] = new org.jogamp.vecmath.Point3f(-halfCubeSize,  halfCubeSize, -halfCubeSize);
        		break;
        	default:
        		// This cannot be reached while the loop runs over 0 to 5.
        		throw new InternalError("unimplemented face");
        	}
        	g2d.setFont(font);
        	// print the face name in the middle
        	final java.awt.FontMetrics fontMetrics = g2d.getFontMetrics();
        	// The letter is centred horizontally, with its baseline placed so the string bounds
        	// sit centred vertically.
        	final float nameStringWidth = (float)fontMetrics.getStringBounds(faceName, g2d).getWidth();
        	final float nameStringHeight = (float)fontMetrics.getStringBounds(faceName, g2d).getHeight();
        	g2d.drawString(faceName, 
        			       (this.cubeSize - nameStringWidth)/2.0f,
        			       (this.cubeSize + nameStringHeight)/2.0f - fontMetrics.getDescent());
         }
    }
    
    /**
     * Gets a BufferedImage of the appropriate OrientationGlyph for the given axes
     * from the axisVectors[].
     * 
     * @param axisVectors The axis vectors that define the orientation of the cube.
     * The corners of each face are rotated by the matrix formed from these vectors.
     * If null, a fully transparent image is returned.
     *                    
     * @return The appropriate OrientationGlyph as a BufferedImage.
     */
    public java.awt.image.BufferedImage getGlyph(final org.jogamp.vecmath.Vector3f[] axisVectors)
    {
    	// A new image is made on every call, so callers may keep or change the result.
    	final java.awt.image.BufferedImage glyph = new java.awt.image.BufferedImage(this.glyphSize,
 				                                         this.glyphSize,
 				                                         java.awt.image.BufferedImage.TYPE_INT_ARGB);
    	final java.awt.Graphics2D g2d = (java.awt.Graphics2D)glyph.getGraphics();
    	// now fill it with transparent
    	g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
    	g2d.setColor(TRANSPARENT);
    	g2d.fillRect(0, 0, this.glyphSize, this.glyphSize);
    	 
    	// With null, the transparent image is returned without any faces.
    	if (axisVectors == null)
    	{
    	    g2d.dispose();
    	    return glyph;
    	}

    	// Each axis vector becomes one row of the matrix. At least three non-null vectors are
    	// required.
    	final org.jogamp.vecmath.Matrix3d rotationMatrix = new org.jogamp.vecmath.Matrix3d(axisVectors[0].x, axisVectors[0].y, axisVectors[0].z,
    									   axisVectors[1].x, axisVectors[1].y, axisVectors[1].z,
    									   axisVectors[2].x, axisVectors[2].y, axisVectors[2].z);
    	final AffineTransform3D affineTransform3D = new AffineTransform3D();
    	affineTransform3D.setRotation(rotationMatrix);
    	    	
    	
    	// This moves the cube centre to the glyph centre. z is left unchanged, so the facing test
    	// below still compares against 0.
    	final org.jogamp.vecmath.Vector3f offsetVector = new org.jogamp.vecmath.Vector3f(this.glyphSize / 2.0f,
    						       		 this.glyphSize / 2.0f,
    						       		 0.0f);

    	// rotate each face image and print into the glyph
    	final org.jogamp.vecmath.Point3f[] rotatedFaceCoords = new org.jogamp.vecmath.Point3f[4];
    	for (int iFace = 0; iFace < 6; iFace++)
    	{
    		// find the directions of each face ... by rotating the corners and taking the centre
    		// from the first and third corner 
    		rotatedFaceCoords[0] = new org.jogamp.vecmath.Point3f(this.cornerLocations[iFace][0]);
    		rotatedFaceCoords[1] = new org.jogamp.vecmath.Point3f(this.cornerLocations[iFace][1]);
    		rotatedFaceCoords[2] = new org.jogamp.vecmath.Point3f(this.cornerLocations[iFace][2]);
    		rotatedFaceCoords[3] = new org.jogamp.vecmath.Point3f(this.cornerLocations[iFace][3]);
    		// Corners 0 and 2 are diagonally opposite, so their midpoint is the face centre.
    		// Taking it before the transform and transforming it too gives the same result as
    		// averaging the rotated corners.
    		org.jogamp.vecmath.Point3f rotatedFaceCentre = new org.jogamp.vecmath.Point3f(rotatedFaceCoords[0]);
    		rotatedFaceCentre.add(rotatedFaceCoords[2]);
    		rotatedFaceCentre.scale(0.5f);

    		affineTransform3D.transform(rotatedFaceCoords[0]);
    		affineTransform3D.transform(rotatedFaceCoords[1]);
    		affineTransform3D.transform(rotatedFaceCoords[2]);
    		affineTransform3D.transform(rotatedFaceCoords[3]);
    		affineTransform3D.transform(rotatedFaceCentre);

    		// move into the image frame so that they are all +ve x and y coords
    		rotatedFaceCoords[0].add(offsetVector);
    		rotatedFaceCoords[1].add(offsetVector);
    		rotatedFaceCoords[2].add(offsetVector);
    		rotatedFaceCoords[3].add(offsetVector);
    		rotatedFaceCentre.add(offsetVector);
    		    		
    		// find the corner closest to the image origin
    		int southPointIndex = 0;
    		// Distance is squared from (0, 0), the image's top-left. On a tie the lower index
    		// wins.
    		float southernmostValue = Float.MAX_VALUE;
    		for (int iPoint = 0; iPoint < 4; iPoint++)
    		{
    		    float x2 = rotatedFaceCoords[iPoint].x;
    		    float y2 = rotatedFaceCoords[iPoint].y;
    		    float distance2fromSouth = x2 * x2 + y2 * y2; 
    		    if (distance2fromSouth < southernmostValue)
    		    {
    			southernmostValue = distance2fromSouth;
    			southPointIndex = iPoint;
    		    }
    		}
    		
    		// now work out the two corners adjacent to that one
    		int nextCornerCCW = southPointIndex + 1;
    		// Taking neighbours as ±1 mod 4 depends on the corners being in perimeter order.
    		if (nextCornerCCW > 3)
    			nextCornerCCW = 0;
    		
    		int nextCornerCW = southPointIndex - 1;
    		if (nextCornerCW < 0)
    			nextCornerCW = 3;
    		
    		// now work out which one is closest to the top right corner of the image
    		float x2 = this.glyphSize -rotatedFaceCoords[nextCornerCW].x;
    		float y2 = rotatedFaceCoords[nextCornerCW].y;
    		float distance2fromEast = x2 * x2 + y2 * y2;
    		
    		float x2ccw = this.glyphSize - rotatedFaceCoords[nextCornerCCW].x;
    		float y2ccw = rotatedFaceCoords[nextCornerCCW].y;
    		float distance2fromEastCCW = x2ccw * x2ccw + y2ccw * y2ccw;
    		
    		// the x axis of the face runs from the first corner to that one, the y axis to the other
    		int nextEastPointIndex;
    		int nextNorthPointIndex;
    		// On a tie the clockwise neighbour becomes the east corner.
    		if (distance2fromEastCCW < distance2fromEast)
    		{
    		    nextEastPointIndex = nextCornerCCW;
    		    nextNorthPointIndex = nextCornerCW;
    		}
    		else
    		{
    		    nextEastPointIndex = nextCornerCW;
    		    nextNorthPointIndex = nextCornerCCW;
    		}

    		org.jogamp.vecmath.Vector3f xVector = new org.jogamp.vecmath.Vector3f(rotatedFaceCoords[nextEastPointIndex]);
    		org.jogamp.vecmath.Vector3f subtractVector = new org.jogamp.vecmath.Vector3f(rotatedFaceCoords[southPointIndex]);
    		subtractVector.scale(-1.0f);
    		xVector.add(subtractVector);  // vector pointing along x axis...
    		// Dividing by cubeSize turns the edge into a per-pixel step of the face image. For
    		// example, a 20-pixel rotated edge with cubeSize 20 gives a step of length 1.
    		xVector.scale(1.0f / this.cubeSize);
    	    		
    		org.jogamp.vecmath.Vector3f yVector = new org.jogamp.vecmath.Vector3f(rotatedFaceCoords[nextNorthPointIndex]);
    		subtractVector = new org.jogamp.vecmath.Vector3f(rotatedFaceCoords[southPointIndex]);
    		subtractVector.scale(-1.0f);
    		yVector.add(subtractVector);  // vector pointing along y axis...
    		yVector.scale(1.0f / this.cubeSize);

    		// The argument order is m00, m10, m01, m11, m02, m12. Face-image x follows xVector, y
    		// follows yVector, and (0, 0) lands on the south corner. Only faces whose rotated
    		// centre has z <= 0 are drawn, including edge-on ones. They are drawn in index order
    		// with no depth sorting.
    		java.awt.geom.AffineTransform affineTransform2D = 
    		    new java.awt.geom.AffineTransform(xVector.x, xVector.y, 
    						  yVector.x, yVector.y,
    						  rotatedFaceCoords[southPointIndex].x,
    						  rotatedFaceCoords[southPointIndex].y);
    		    
    		// now copy into the glyph if it is facing away from me
    		if (rotatedFaceCentre.z <= 0.0f)
    			g2d.drawImage(this.faceImages[iFace], affineTransform2D, null);
    		
    	}

    	g2d.dispose();
    	return glyph;
    }
}
