package com.velsavia.multisliceimage.roi;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An approximation to an ellipse constructed as a polygon with a large number (NSEGMENTS) of line segments.
 */
class EllipticalPolygon implements Shape {

    /**
     * The number of line segments which approximate the ellipse.
     */
    private static final int NSEGMENTS = 360;

    /**
     * Lookup tables used to speed up the calculations for defining an ellipse.
     */
    static private final double[] sines = new double[NSEGMENTS];
    static private final double[] cosines = new double[NSEGMENTS];

    static {
        // Entry i holds the sine and cosine of i*2*pi/NSEGMENTS, one degree per step with 360
        // segments. For example, entry 90 gives a sine of 1 and a cosine near 0.
        for (int i = 0; i < NSEGMENTS; i++) {
            sines[i] = StrictMath.sin(((double) i * 2.0) /
                    ((double) NSEGMENTS) * Math.PI);
            cosines[i] = StrictMath.cos(((double) i * 2.0) /
                    ((double) NSEGMENTS) * Math.PI);
        }
    }

    /**
     * X coordinate of the ellipse's centre, in image units.
     */
    double centreX;

    /**
     * Y coordinate of the ellipse's centre, in image units.
     */
    double centreY;

    /**
     * The length of the ellipse's semi-major axis, in image units.
     */
    double a;

    /**
     * The length of the ellipse's semi-minor axis, in image units.
     */
    double b;

    /**
     * The orientation angle of the semi-major axis, in radians.
     */
    double theta;

    /**
     * The x-axis expansion factor, just before the Polygon is created.
     */
    double scaleX;

    /**
     * The y-axis expansion factor, just before the Polygon is created.
     */
    double scaleY;

    /**
     * The minimum x-coordinate of the path.
     */
    double xMin = Double.POSITIVE_INFINITY;

    /**
     * The maximum x-coordinate of the path.
     */
    double xMax = Double.NEGATIVE_INFINITY;

    /**
     * The minimum y-coordinate of the path.
     */
    double yMin = Double.POSITIVE_INFINITY;

    /**
     * The maximum y-coordinate of the path.
     */
    double yMax = Double.NEGATIVE_INFINITY;

    /**
     * For speeding up calculations of ellipse equation.
     */
    double aSq, bSq, aSqBSq;

    /**
     * The GeneralPath from which this shape is constructed.
     */
    GeneralPath generalPath = null;

    /**
     * Create an ellipse, approximated as a polygon.
     *
     * @param centreX      X coordinate of the ellipse's centre.
     * @param centreY      Y coordinate of the ellipse's centre.
     * @param a            Length of the semi-major axis.
     * @param b            Length of the semi-minor axis.
     * @param theta        the angle between the image X-axis and the ellipse major axis, in radians.
     * @param scaleXForRTP X direction scaling factor.
     * @param scaleYForRTP Y direction scaling factor.
     */
    EllipticalPolygon(double centreX, double centreY,
                      double a, double b, double theta, double scaleXForRTP, double scaleYForRTP) {
        this.centreX = centreX;
        this.centreY = centreY;
        this.a = a;
        this.b = b;
        this.theta = theta;
        this.scaleX = scaleXForRTP;
        this.scaleY = scaleYForRTP;
        aSq = a * a;
        bSq = b * b;
        aSqBSq = aSq * bSq;

        // Even-odd winding, with capacity for one moveTo, NSEGMENTS-1 lineTo calls and the close.
        this.generalPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, NSEGMENTS + 1);

        // Point (a*cos(phi), -b*sin(phi)) is rotated by theta, then scaled about the centre. With
        // a=10, b=5, theta=0, unit scales and centre (0,0), entry 0 gives (10,0) and entry 90
        // gives (0,-5).
        double x = this.centreX + this.scaleX * (cosines[0] * a * StrictMath.cos(theta) + sines[0] * b * StrictMath.sin(theta));
        double y = this.centreY + this.scaleY * (cosines[0] * a * StrictMath.sin(theta) + -sines[0] * b * StrictMath.cos(theta));
        if (x < this.xMin)
            this.xMin = x;
        if (x > this.xMax)
            this.xMax = x;
        if (y < this.yMin)
            this.yMin = y;
        if (y > this.yMax)
            this.yMax = y;
        // The path stores float coordinates, while the bounds keep the double values, so the two
        // can differ in the last bits.
        this.generalPath.moveTo((float) x, (float) y);
        for (int i = 1; i < NSEGMENTS; i++) {
            x = this.centreX + this.scaleX * (cosines[i] * a * StrictMath.cos(theta) + sines[i] * b * StrictMath.sin(theta));
            y = this.centreY + this.scaleY * (cosines[i] * a * StrictMath.sin(theta) + -sines[i] * b * StrictMath.cos(theta));
            if (x < this.xMin)
                this.xMin = x;
            if (x > this.xMax)
                this.xMax = x;
            if (y < this.yMin)
                this.yMin = y;
            if (y > this.yMax)
                this.yMax = y;
            this.generalPath.lineTo((float) x, (float) y);
        }
        // Closing adds the edge back to the entry-0 vertex, so the polygon has NSEGMENTS edges.
        this.generalPath.closePath();
    }

    /**
     * Indicates whether or not a specified Point is within the Ellipse.
     *
     * @param p the Point to test.
     * @return true if within the ellipse.
     */
    public boolean contains(Point2D p) {
        return this.contains(p.getX(), p.getY());
    }

    /**
     * Indicates whether or not a point (x, y) is within the Ellipse.
     *
     * @param x x-coordinate of point to be tested.
     * @param y y-coordinate of point to be tested.
     * @return true if within the ellipse.
     */
    public boolean contains(double x, double y) {
        double dx, dy;
        // offset of the point from the centre, with the scaling removed
        dx = (this.centreX - x) / this.scaleX;
        dy = (this.centreY - y) / this.scaleY;
        double sinT, cosT;
        // Rotating by -theta puts the major axis along u. The reversed sign of dx and dy does not
        // matter because the test is quadratic.
        sinT = StrictMath.sin(theta);
        cosT = StrictMath.cos(-theta);
        double u = dx * cosT + dy * sinT;
        double v = -dx * sinT + dy * cosT;
        // This is u^2/a^2 + v^2/b^2 < 1 multiplied through by a^2*b^2 to avoid division. With
        // a=10, b=5, u=6, v=3: 900 + 900 = 1800 < 2500, so inside. Boundary points are outside,
        // and if a or b is 0 nothing is inside.
        return u * u * this.bSq + v * v * this.aSq < this.aSqBSq;
    }

    /**
     * Indicates whether or not a specified Rectangle is within the Polygon.
     *
     * @param r the Rectangle to test.
     * @return true if the Rectangle is within the ellipse, false otherwise.
     */
    public boolean contains(Rectangle2D r) {
        return this.contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Indicates whether or not a specified rectangle is within the ellipse.
     *
     * @param x      x-coordinate origin of the rectangle.
     * @param y      y-coordinate origin of the rectangle.
     * @param width  the width of the rectangle to be tested.
     * @param height the height of the rectangle to be tested.
     * @return true if rectangle is within ellipse.
     */
    public boolean contains(double x,
                            double y,
                            double width,
                            double height) {
        // The ellipse is convex, so four corners inside imply the whole rectangle is inside.
        return this.contains(x, y) &&
                this.contains(x + width, y) &&
                this.contains(x, y + height) &&
                this.contains(x + width, y + height);
    }

    /**
     * Gets the bounds of the Ellipse.
     *
     * @return the rectangular bounds.
     */
    public Rectangle getBounds() {
        // The origin is floored and the far edge ceiled. For example, xMin 2.5 and xMax
        // 7.2 give x 2 and width 6.
        return new Rectangle((int) StrictMath.floor(this.xMin),
                (int) StrictMath.floor(this.yMin),
                (int) StrictMath.ceil(this.xMax) - (int) StrictMath.floor(this.xMin),
                (int) StrictMath.ceil(this.yMax) - (int) StrictMath.floor(this.yMin));
    }

    /**
     * Gets the bounds of the Ellipse.
     *
     * @return the rectangular bounds.
     */
    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Double(this.xMin,
                this.yMin,
                this.xMax - this.xMin,
                this.yMax - this.yMin);
    }

    /**
     * Returns an iterator object that iterates along the ellipse and
     * provides access to the geometry
     * of the ellipse's outline.
     *
     * @param at   The specified transform to be applied to the shape.
     * @param flat the flatness parameter.
     * @return an iterator object that iterates along the ellipse's
     * boundary and provides  access to the geometry of the
     * ellipse's outline.
     */
    public PathIterator getPathIterator(AffineTransform at, double flat) {
        // Flatness is ignored because the path has only straight segments.
        return this.getPathIterator(at);
    }

    /**
     * Returns an iterator object that iterates along the ellipse boundary and
     * provides access to the geometry of the ellipse's outline.
     *
     * @param at The specified transform to be applied to the shape.
     * @return A {@link PathIterator} object that iterates along the
     * Shape object's boundary and provides access to its geometry.
     */
    public PathIterator getPathIterator(AffineTransform at) {
        return this.generalPath.getPathIterator(at);
    }

    /**
     * Determines if the interior of the ellipse intersects the given rectangle.
     *
     * @param x      x-coordinate origin of the rectangle.
     * @param y      y-coordinate origin of the rectangle.
     * @param width  the width of the rectangle to be tested.
     * @param height the height of the rectangle to be tested.
     * @return true if the ellipse's interior and the rectangle overlap.
     */
    public boolean intersects(double x,
                              double y,
                              double width,
                              double height) {
        // Corners are tested first; otherwise the polygon itself is tested, so a rectangle
        // enclosing or crossing the ellipse with all four corners outside also gives true.
        return this.contains(x, y) ||
                this.contains(x + width, y) ||
                this.contains(x, y + height) ||
                this.contains(x + width, y + height) ||
                this.generalPath.intersects(x, y, width, height);
    }

    /**
     * Determines if the interior of the ellipse intersects the given rectangle.
     *
     * @param r the Rectangle to test.
     * @return true if the ellipse's interior and the rectangle overlap.
     */
    public boolean intersects(Rectangle2D r) {
        return this.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public String toString() {
        return "EllipticalPolygon" +
                " Cx=" + this.centreX +
                " Cy=" + this.centreY +
                " a=" + this.a +
                " b=" + this.b +
                " theta=" + this.theta;
    }
}
