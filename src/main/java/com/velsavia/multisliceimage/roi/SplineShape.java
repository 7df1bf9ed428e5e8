package com.velsavia.multisliceimage.roi;

import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A utility class to provide the Shape for a natural cubic spline.
 * The displayed line is the spline, and the edges of the knots are squared off to illustrate their positions.
 */
class SplineShape
{
    /**
     * Get a shape to draw a knotted spline.
     *
     * @param xs     the knot abscissae.
     * @param ys     the knot ordinates.
     * @param closed if true, draw a closed shape.
     * @return an appropriate Shape.
     * @throws InvalidArgumentException if the spline cannot be fitted through the knots.
     */
    static Shape getSplineShape(double[] xs,
                                double[] ys,
                                boolean closed)
        throws InvalidArgumentException
    {
        int nKnots = xs.length;
        // Only one or two knots take this branch. The spline path below needs at least 3, since
        // the closed case reads xs[2].
        if (nKnots > 0 && nKnots < 3)
        {
            // can't do a spline for less than three points - just draw the points and return
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 6);
            path.moveTo(xs[0], ys[0]);  // initial point
            if (nKnots == 1)
            {
                // A single knot becomes a tiny square so the shape still has an outline.
                final double BOX_SIZE = 0.001; // a small box
                path.lineTo(xs[0] + BOX_SIZE, ys[0]);
                path.lineTo(xs[0] + BOX_SIZE, ys[0] + BOX_SIZE);
                path.lineTo(xs[0], ys[0] + BOX_SIZE);
            }
            else if (nKnots == 2)
            {
                final double BOX_WIDTH = 0.001;
                path.lineTo(xs[1], ys[1]);
                // this is very dodgy - fake up the missing part (create a very thin box)
                double a = StrictMath.atan2(ys[1] - ys[0], xs[1] - xs[0]) + Math.PI / 2.0;
                path.lineTo(xs[1] + (float) (BOX_WIDTH * StrictMath.cos(a)),
                        ys[1] + (float) (BOX_WIDTH * StrictMath.sin(a)));
                path.lineTo(xs[0] + (float) (BOX_WIDTH * StrictMath.cos(a)),
                        ys[0] + (float) (BOX_WIDTH * StrictMath.sin(a)));
            }
            path.closePath();
            return path;
        }

        // set up arrays with extra knots to do the spline fit
        final int nPointsBefore = 2;
        final int nPointsAfter = 3;
        double[] fitX = xs;
        double[] fitY = ys;
        double[] arcLen = null;
        int startIndex = 0;

        // get arc lengths
        if (closed)
        {
            startIndex = nPointsBefore;
            arcLen = new double[nKnots + nPointsBefore + nPointsAfter];
            fitX = new double[nKnots + nPointsBefore + nPointsAfter];
            fitY = new double[nKnots + nPointsBefore + nPointsAfter];

            // add on some extra points to allow the spline fit to do the right thing
            fitX[1] = xs[nKnots - 1];
            // Closed shapes are padded with the last two knots before and the first three after,
            // so the natural spline's free ends lie outside the drawn loop. With 4 knots the fit
            // arrays hold 9 points and the real knots sit at 2 to 5.
            fitX[0] = xs[nKnots - 2];
            fitX[nKnots + 2] = xs[0];
            fitX[nKnots + 3] = xs[1];
            fitX[nKnots + 4] = xs[2];
            fitY[1] = ys[nKnots - 1];
            fitY[0] = ys[nKnots - 2];
            fitY[nKnots + 2] = ys[0];
            fitY[nKnots + 3] = ys[1];
            fitY[nKnots + 4] = ys[2];
            for (int i = 0; i < nKnots; i++)
            {
                fitX[i + startIndex] = xs[i];
                fitY[i + startIndex] = ys[i];
            }
        }
        else
            arcLen = new double[nKnots];
        arcLen[0] = 0.0;
        for (int i = 1; i < fitX.length; i++)
        {
            double deltaX = fitX[i] - fitX[i - 1];
            double deltaY = fitY[i] - fitY[i - 1];
            double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            arcLen[i] = arcLen[i - 1] + dist;
        }

        // shift the lengths so the start corresponds to 0
        double len0 = arcLen[startIndex];
        for (int i = 0; i < arcLen.length; i++)
            arcLen[i] -= len0;

        // fit splines
        NaturalCubicSpline spX = NaturalCubicSpline.create(arcLen, fitX);
        NaturalCubicSpline spY = NaturalCubicSpline.create(arcLen, fitY);

        // find max arc length
        double lenN;
        // A closed shape ends at the padded copy of xs[0], which closes the loop.
        if (closed)
            lenN = arcLen[nKnots + startIndex];
        else
            lenN = arcLen[nKnots - 1];

        // walk along the spline
        int nPoints = 1000;
        // The curve is drawn in 1000 equal steps, whatever the number of knots.
        double delta = lenN / (double) nPoints;
        double l = 0.0;
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, nKnots + 2);
        path.moveTo(xs[0], ys[0]);  // initial point
        while (l < lenN)
        {
            l += delta;
            // draw a little line to the new point
            path.lineTo(spX.evaluate(l), spY.evaluate(l));
        }
        // An open spline is retraced backwards, offset 0.001 to one side, so the closed path is a
        // thin sliver with area rather than a line folded back on itself.
        if (!closed)
        {
            // go back up spline again from its end, to draw a closed area
            l = lenN;
            double prevX = spX.evaluate(lenN);
            double prevY = spY.evaluate(lenN);
            while (l > 0.0)
            {
                l -= delta;
                double x = spX.evaluate(l);
                double y = spY.evaluate(l);

                // get the angle to the last point
                // this is very dodgy - fake up the missing part (create a very thin box)
                double a = StrictMath.atan2(y - prevY, x - prevX) + Math.PI / 2.0;
                final double BOX_WIDTH = 0.001;
                path.lineTo(x + (float) (BOX_WIDTH * StrictMath.cos(a)),
                        y + (float) (BOX_WIDTH * StrictMath.sin(a)));
                prevX = x;
                prevY = y;
            }

        }
        path.closePath();

        return path;

    } // getSplineShape


} // class SplineShape
