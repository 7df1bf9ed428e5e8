package com.velsavia.apps.perfusion;

import com.velsavia.expression.NamedVariable;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.TableSeparator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.TrapezoidIntegrator;
import com.velsavia.util.CancelledException;
import com.velsavia.util.DataTableParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * The class for an arterial input function.
 */
public class ArterialInputFunction
{
    /** Width of columns when printed. */
    private static final int COLUMN_WIDTH = 12;

    /**
     * Create an ArterialInputFunction from a set of samples.
     * This option does not support recirculation.
     * @param timeBetweenSamples the time interval, in seconds, between the samples
     * @param concentration the contrast agent concentrations at equal time intervals of the input AIF.
     * @throws InvalidArgumentException if <code>timeBetweenSamples</code> is not positive.
     */
    public static ArterialInputFunction fromSamples(final double timeBetweenSamples,
                                                    final float concentration[])
        throws InvalidArgumentException
    {
        // Zero or negative spacing would give every sample the same time or times running
        // backwards, so it is rejected before any array is built.
        if (timeBetweenSamples <= 0.0)
            throw new InvalidArgumentException("invalid time between concentration values: " + timeBetweenSamples);

        double x[] = new double[concentration.length];
        double y[] = new double[concentration.length];
        for (int i = 0; i < x.length; i++)
        {
            // Sample i is placed at i * timeBetweenSamples; with spacing 2 s the times are 0, 2,
            // 4, ... s.
            x[i] = ((double)i) * timeBetweenSamples;
            y[i] = (double)concentration[i];
        }

        // Samples always go to the spline constructor, so an AIF built this way never has a
        // recirculation model.
        return new ArterialInputFunction(x, y);
    }

    /**
     * Make an AIF with no recirculation.
     * The input AIF is shifted so that gd injection starts at 0 seconds.
     * @param x time points in seconds.
     * @param y plasma concentrations.
     */
    public ArterialInputFunction(double[] x,
                                 double[] y)
    {
        // sort into increasing order
        PointByX[] points = new PointByX[x.length];
        for (int i = 0; i < x.length; i++)
            points[i] = new PointByX(x[i], y[i]);

        // Sorting puts the samples in time order, which the start-time scan below relies on.
        Arrays.sort(points);

        // find 0 concentration start time, and truncate
        double firstNonZeroTime = points[0].getX();
        // Finds the first sample with positive concentration. The curve is taken to start at the
        // sample just before it. If the very first sample is already positive, the start is placed
        // one sample interval earlier, which needs at least two samples.
        for (int i = 0; i < points.length; i++)
        {
            if (points[i].getY() > 0.0)
            {
                if (i > 0)
                    firstNonZeroTime = points[i-1].getX();
                else
                    firstNonZeroTime = points[i].getX()
                        - (points[i+1].getX() - points[i].getX());
                // One slot for each sample after the start, plus one for the origin. Samples at 0,
                // 2, 4, 6 s with concentrations 0, 0, 3, 5 start at 2 s, so the arrays hold 4 - 2
                // + 1 = 3 values.
                x = new double[points.length - i + 1];
                y = new double[points.length - i + 1];
                break;
            }
        }

        // save the data in the internal variables, shifted to start at 0 seconds
        x[0] = 0;
        y[0] = 0.0;
        int n = 1;
        // Only samples strictly after the start are kept, shifted back by the start time. In the
        // example, 4 s and 6 s become 2 s and 4 s, giving x = {0, 2, 4}.
        for (int i = 0; i < points.length; i++)
        {
            if (points[i].getX() > firstNonZeroTime)
            {
                x[n] = points[i].getX() - firstNonZeroTime;
                y[n] = points[i].getY();
                n++;
            }
        }

        // concentrationAt picks the spline branch whenever the interpolator is not null, so the
        // model fields must stay null here.
        this.interpolator = NaturalCubicSpline.create(x, y);
        this.recirculationModel = null;
        this.t0Parameter = null;
        this.endTime = points[points.length-1].getX() - firstNonZeroTime;
    }

    /**
     * Make an AIF by fitting a recirculating model to the input.
     * The input AIF is shifted so that gd injection starts at 0 seconds.
     * @param x time points in seconds.
     * @param y plasma concentrations.
     * @param t0 guess for value of t0, or null to initialise automatically
     * @param fitT0 set if t0 is to be an adjustable parameter
     * @param seqDesc a short description of the sequence to use in messages.
     * @param verbose set for verbose output
     * @throws NotConvergedException if the fit of the recirculating model failed.
     */
    public ArterialInputFunction(double[] x,
                                 double[] y,
                                 Double t0,
                                 boolean fitT0,
                                 String seqDesc,
                                 boolean verbose)
        throws NotConvergedException
    {
        // find (approximate) end time of input
        double endTime = x[0];
        // The end time is the largest input time, so the input does not need to be sorted.
        for (double xt : x)
            if (xt > endTime)
                endTime = xt;

        // find max change in plasma [GdBCA]
        double maxDelta = 0.0;
        // The peak rise is measured relative to the first sample, which is treated as baseline. It
        // stays zero if nothing rises above that sample.
        for (double yt : y)
            if (yt - y[0] > maxDelta)
                maxDelta = yt - y[0];

        // find initial guesses
        double alphaM0 = maxDelta / 5.0;
        if (t0 == null)
        {
            // make a guess from the data
            for (int n = 0; n < y.length; n++)
            {
                // The arrival guess is the time of the sample just before the first one that rises
                // more than 20% of the peak above baseline. With a peak rise of 10, the first
                // sample more than 2 above baseline at index 5 gives t0 = x[4].
                if (y[n] - y[0] > maxDelta * 0.2)
                {
                    t0 = x[n-1];
                    break;
                }
            }
            if (verbose)
                System.out.println(seqDesc + ": initial guess for t0=" + t0);
        }

        // equal weights for all data points
        float[] plasmaC = new float[y.length];
        // All data points get unit weight, so every sample counts equally in the fit.
        for (int i = 0; i < plasmaC.length; i++)
             plasmaC[i] = 1.0f;

        // This variable is the model's time input. It is also kept as t0Parameter so that
        // concentrationAt can drive the fitted model later.
        NamedVariable t = new NamedVariable("t", 0.0);
        RecirculatingAif fitFunc = new RecirculatingAif(t, fitT0, t0, alphaM0);
        NamedVariable[] fittingParams = fitFunc.getParameters();

        float[] precisions = new float[fittingParams.length];
        for (int i = 0; i < precisions.length; i++)
             precisions[i] = 1e-10f;

        // float for fitting
        float[] tf = new float[x.length];
        float[] yf = new float[x.length];
        for (int i = 0; i < tf.length; i++)
        {
             tf[i] = (float)x[i];
             yf[i] = (float)y[i];
        }

        Marquardt fitter = new Marquardt(tf, yf, plasmaC,
             precisions, fitFunc, fittingParams, t, 1.0f);
        try
        {
            // The fit is capped at 10000 iterations. If it does not converge,
            // NotConvergedException leaves this constructor.
            fitter.fit(10000, null);
        }
        catch (CancelledException e)
        {
            // can't happen
        }
        if (verbose)
            for (NamedVariable param : fittingParams)
                System.out.println(seqDesc + ": fitted " + param.getName() + "=" + param.evaluate());
        // will shift curve back to start at 0 seconds

        this.recirculationModel = fitFunc;
        this.t0Parameter   = t;
        // Fitted times are absolute, so the end time is moved by the fitted t0 to measure from
        // contrast arrival. concentrationAt adds t0 back.
        this.endTime = endTime - fitFunc.getT0();
        // A null interpolator selects the recirculation branch in concentrationAt.
        this.interpolator = null;
    }

    /**
     * Read the input AIF from a file.
     *
     * The format of the file should be two columns:
     *
     * time / s
     * plasma concentration / mmol l<Sup>-1</Sup>
     *
     * @param file     the name of the file to read.
     * @throws IOException if there was a problem reading the file.
     * @throws ParseException if the file could not be successfully parsed.
     * @return an <code>ArterialInputFunction</code> that was read from the file.
     */
    public static ArterialInputFunction fromFile(File file)
        throws IOException, ParseException
    {
        try
        {
            // With recirculation off only the spline constructor runs, so NotFittedException
            // cannot arise on this path.
            return  fromFileWithFit(file,
                false, // do not want recirculation
                null,  // don't care about t0
                false, // or fitting it
                "",    // no sequence description required
                false  // not verbose
            );
        }
        catch (NotFittedException e)
        {   // can't happen
            throw new IOException("unexpected NumericalException: " + e.getMessage());
        }
    }

    /**
     * Read the AIF from a file, optionally recirculating.
     *
     * The format of the file should be two columns:
     *
     * time / s
     * plasma concentration / mmol l<Sup>-1</Sup>
     *
     * @param file     the name of the file to read.
     * @param recirculate if <code>true</code>, the recirculation is fitted.
     *                    If <code>false</code> an AIF with no recirculation is returned.
     * @param t0        the value of t0 to use in the model, or null
     *                  if t0 is to be extracted from the input.
     * @param fitT0      set if t0 is to be fitted
     * @param seqDesc A short (few word) description of the sequence to use in messages.
     * @param verbose If <code>true</code>. print messages to stdout.
     * @throws IOException if there was a problem reading the file.
     * @throws ParseException if the file could not be successfully parsed.
     * @throws NotFittedException if recirculating model was fitted, but the fitting failed.
     * @return an <code>ArterialInputFunction</code> that was read from the file.
     */
    public static ArterialInputFunction fromFileWithFit(File file,
                                                        boolean recirculate,
                                                        Double t0,
                                                        boolean fitT0,
                                                        String seqDesc,
                                                        boolean verbose)
        throws NotFittedException, IOException, ParseException
    {
        final DataTableParser dataParser;
        try
        {
            // Reader errors are rethrown with a prefix naming the AIF file. Parse errors keep
            // their original offset.
            dataParser = new DataTableParser(file);
        }
        catch (IOException e)
        {
            throw new IOException("reading input AIF file: " + e.getMessage());
        }
        catch (ParseException e)
        {
            throw new ParseException("reading input AIF file: " + e.getMessage(), e.getErrorOffset());
        }

        int nCol = dataParser.getNDataCols();
        // Exactly two columns are accepted: time first, then concentration.
        if (nCol != 2)
            throw new ParseException("input file must contain 2 columns of data, not " + nCol + ".", 0);

        // read in the data
        double[] x = dataParser.getColumn(0); // 1st column
        double[] y = dataParser.getColumn(1); // 2nd column

        if (recirculate)
        {
            try
            {
                return new ArterialInputFunction(x, y, t0, fitT0, seqDesc, verbose);
            }
            catch (NotConvergedException e)
            {
                throw new NotFittedException("fitting to recirculating AIF model failed to converge");
            }
        }
        // else
        return new ArterialInputFunction(x, y); // shifts curve back to start at 0 seconds
    } // fromFileWithFit method

    /**
     * Write the input AIF to a file.
     *
     * The format of the file is two columns:
     *
     * time / s
     * plasma concentration / mmol l<Sup>-1</Sup>
     *
     * @param timeBetweenSamples the time between the samples.
     * @param file               the name of the file to write.
     * @throws FileNotFoundException if the file could not be written.
     */
    public void writeToFile(final double timeBetweenSamples,
                            final File file)
        throws FileNotFoundException
    {
        this.sampleOffset(timeBetweenSamples, 0, file);
    }

    /**
     * Samples this ArterialInputFunction at the given interval, starting at time zero.
     *
     * @param timeBetweenSamples       the time between samples
     * @return the ArterialInputFunction sampled at the <code>timeBetweenSamples</code> interval
     */
    public double[] sample(final double timeBetweenSamples)
    {
        try
        {
            return this.sampleOffset(timeBetweenSamples, 0, null);
        }
        catch (IOException e)
        {   // can't happen
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Sample an ArterialInputFunction at the given interval, preceded by a number of zero samples.
     *
     * @param timeBetweenSamples       the time between samples
     * @param nPrimer the number of zero samples before time zero
     * @param file                    the file to write the samples to, or null to not write samples.
     *
     * @return the ArterialInputFunction sampled at the <code>timeBetweenSamples</code> interval
     *
     * @throws FileNotFoundException if the <code>file</code> could not be written
     */
    public double[] sampleOffset(final double timeBetweenSamples,
                                 final int nPrimer,
                                 final File file)
        throws FileNotFoundException
    {
        // Holds enough samples to reach past the end time, plus the primer. With endTime 10 s and
        // spacing 3 s: ceil(3.33) + 1 = 5 samples (0 to 12 s), plus nPrimer.
        final double x[] = new double[(int)StrictMath.ceil(endTime/timeBetweenSamples) + 1 + nPrimer];
        final double y[] = new double[(int)StrictMath.ceil(endTime/timeBetweenSamples) + 1 + nPrimer];

        int n = 0;
        for (double t = -((double)nPrimer * timeBetweenSamples);
             n < x.length;
             n++)
        {
            x[n] = t + ((double)nPrimer * timeBetweenSamples);
            if (t<0.0)
                y[n] = 0.0;
            else
                y[n] = concentrationAt(t);
            t += timeBetweenSamples;
        }

        // writeTable does nothing when file is null, so sampling alone never touches the file
        // system.
        writeTable(file, x, y);

        return y;
    }

    /**
     * Value of the ArterialInputFunction at the given times.
     *
     * @param x               times to evaluate the function at
     *
     * @return value of the ArterialInputFunction at the given times
     */
    public double[] evaluateAt(final double[] x)
    {
        final double y[] = new double[x.length];

        for (int i=0; i < x.length; i++)
            y[i] = this.concentrationAt(x[i]);

        return y;
    }

    /**
     * The concentration of the arterial input function at the given time.
     * For the interpolated input, concentrations for times less than zero are zero,
     * and negative concentrations past the end time are returned as zero.
     * @param t time in seconds
     * @return the concentration of the input function at time <code>t</code>,
     *         in the units of the input.
     */
    private double concentrationAt(final double t)
    {
        // For the spline, times before zero give zero. Within the input range the spline value is
        // returned unchanged. Past the end the extrapolated value is clamped at zero.
        if (this.interpolator != null)
        {   // need a concentration curve
            if (t < 0.0)
                return 0.0;
            if (t <= this.endTime)
                return this.interpolator.evaluate(t);
            // else. t past end time
            final double c = this.interpolator.evaluate(t);
            if (c < 0.0)
                return 0.0;
            return c;
        }
        // else recirculation model
        this.t0Parameter.setValue(t + this.recirculationModel.getT0());

        return this.recirculationModel.evaluate();
    } // concentrationAt method

    /**
     * Integrates this arterial input function, sampled at interval <code>t</code>,
     * over at most <code>nSamples</code> samples.
     */
    double integrateTo(final float t, int nSamples)
    {
        try
        {
            // Sampling always starts at time zero with no primer, so integration begins at
            // contrast arrival.
            double[] sampled = this.sampleOffset((double)t, 0, null);
            // When nSamples is at least the sampled length, the whole curve is integrated.
            if (nSamples < sampled.length)
                sampled = Arrays.copyOf(sampled, nSamples);
            // integrate using Trapezium rule
            return TrapezoidIntegrator.integrate(sampled, t);
        }
        catch (IOException e)
        {   // can't happen
            throw new InternalError(e.getMessage());
        }

    } // integrateTo method

    /**
     * Write this input AIF to a file.
     * @param file the file to write to, or null to not write anything.
     * @param t       the measurement times points
     * @param y       the plasma concentrations
     * @throws FileNotFoundException if the file could not be written.
     */
    private static void writeTable(File file,
                                   double[] t,
                                   double[] y)
        throws FileNotFoundException
    {
        // A null file means there is nothing to write.
        if (file != null)
        {   // write samples to a file
            final TableSeparator tableSeparator = TableSeparator.getPreferred();
            final String separator = tableSeparator.separator;

            try (PrintStream printStream = new PrintStream(file))
            {
                // The header line starts with '#' and uses the same separator as the data rows.
                printStream.println("# Time" + separator + "plasma-conc");
                for (int i = 0; i < t.length; i++)
                {
                    StringBuilder sb = new StringBuilder(LocaleIndependentFormats.SIX_DP_FORMAT.format(t[i]));
                    // With SPACE, the time column is padded to COLUMN_WIDTH (12) characters. COMMA
                    // and TAB add a single separator.
                    switch (tableSeparator)
                    {
                        case SPACE:
                            while (sb.length() < COLUMN_WIDTH)
                                sb.append(separator);
                            break;
                        case COMMA:
                        case TAB:
                            sb.append(separator);
                    }
                    sb.append(LocaleIndependentFormats.SIX_DP_FORMAT.format(y[i]));
                    printStream.println(sb.toString());
                }
            }
        }
    } // writeTable method

    /**
     * Shows a plot of the <code>ArterialInputFunction</code>.
     *
     * @param parent             a <code>Window</code> which will be the parent
     *                           of the plot window. May be null.
     * @param timeBetweenSamples the time between the samples.
     * @param nSequential        the number of samples to plot before time zero.
     */
    public void showPlot(final Window parent,
                         final double timeBetweenSamples,
                         final int nSequential)
    {
        final GraphWindow plotWindow = new GraphWindow("Arterial Input Function", parent, null, false);

        // calculate the time axis of the samples with a given sampling rate
        final double[] t = new double[nSequential + (int)Math.ceil(this.endTime / timeBetweenSamples) + 1];
        for (int i = 0; i < t.length; i++)
            t[i] = (double)(i - nSequential) * timeBetweenSamples;
        final double[] y = this.evaluateAt(t);
        
        double yMax = -Double.MAX_VALUE;
        for (int i = 0; i < t.length; i++)
            if (y[i] > yMax)
                yMax = y[i];

        // plot the graph
        final LineSeries resultSeries = new LineSeries(t,
            y,
            LocaleIndependentFormats.SIX_DP_FORMAT,
            LocaleIndependentFormats.SIX_DP_FORMAT);
        resultSeries.setDrawLines(true);
        resultSeries.setDrawSymbols(false);
        plotWindow.graphPanel.addSeries(resultSeries, PixelDataType.FLOAT, (ComplexMode)null);
        plotWindow.graphPanel.setXLabel("time / s");
        plotWindow.graphPanel.setYLabel("Plasma conc.");
        plotWindow.setReadout(GridMode.XY, "time=", "Plasma conc.=", "s", null);

        // add a single symbol-only point at the origin
        final LineSeries tempSeries = new LineSeries(new float[]{0.0f}, new float[]{0.0f},
            LocaleIndependentFormats.SIX_DP_FORMAT,
            LocaleIndependentFormats.SIX_DP_FORMAT);
        tempSeries.setDrawLines(false);
        tempSeries.setDrawSymbols(true);
        plotWindow.graphPanel.addSeries(tempSeries);

        plotWindow.setVisible(true);
    }

    /** The interpolator object for the input AIF. */
    private final NaturalCubicSpline interpolator;

    /** The recirculation model (may be null if not needed). */
    private final RecirculatingAif recirculationModel;

    /** The time variable of the recirculation model. */
    private final NamedVariable t0Parameter;

    /** The end time of the input AIF. */
    private final double endTime;

} // ArterialInputFunction class
