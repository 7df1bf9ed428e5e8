/*
 * Computes one summary statistic per time-series (mean with standard deviation, median, minimum or
 * maximum) after skipping the first nSteadyStates points. An instance is built directly, from a
 * parsed command line using the four options below, or by the Swing Panel, which reads and writes
 * the chosen statistic in user preferences. fit switches on statsType and wraps the value or
 * values in an IntensityResult whose array layout matches getVarNames and getVarUnits for the same
 * type. The min and max cases also report when the extreme occurred, as its index times dt.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Intensity selector for time-series data.
 * <p>
 * Selectable options for the intensity selector are:
 * <ul>
 * <li>mean &amp; standard deviation of the time-series.</li>
 * <li>median of the time-series.</li>
 * <li>minimum intensity. The time the minimum occurred is also returned.</li>
 * <li>maximum intensity. The time the maximum occurred is also returned.</li>
 * </ul>
 */
public class IntensitySelector extends SelectableDynamicModel implements DynamicModel
{
    /**
     * Key under which the chosen statistic's enum name is stored in a preferences node.
     */
    private static final String STATS_TYPE_PREFERENCE_NAME = "statsType";

    /**
     * The supported stats types.
     */
    static final StatsType[] STATS_TYPES =
        {
            StatsType.MEAN,
            StatsType.MEDIAN,
            StatsType.MIN,
            StatsType.MAX
        };

    /**
     * The default statistic to compute.
     */
    static final StatsType DEFAULT_STATS_TYPE = STATS_TYPES[0];

    public static final Option MEAN_OPTION;
    /**
     * Each option block feeds OptionBuilder's static builder state and ends with create, which
     * builds the Option and resets that state, so the calls in a block must stay together and in
     * this order.
     */
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Compute the mean and standard deviation intensity of the time-series.");
        OptionBuilder.withLongOpt("mean");
        MEAN_OPTION = OptionBuilder.create("E");
    }

    public static final Option MEDIAN_OPTION;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Compute the median intensity of the time-series.");
        OptionBuilder.withLongOpt("median");
        MEDIAN_OPTION = OptionBuilder.create("D");
    }

    public static final Option MIN_OPTION;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Compute the minimum intensity of the time-series.");
        OptionBuilder.withLongOpt("min");
        MIN_OPTION = OptionBuilder.create("N");
    }

    public static final Option MAX_OPTION;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Compute the maximum intensity of the time-series.");
        OptionBuilder.withLongOpt("max");
        MAX_OPTION = OptionBuilder.create("X");
    }

    /**
     * getModelOptions hands out this same array, so a caller changing its elements changes them
     * for every later caller.
     */
    private static final Option[] INT_SEL_OPTIONS =
        {
            MEAN_OPTION,
            MEDIAN_OPTION,
            MIN_OPTION,
            MAX_OPTION
        };

    private final float dt; // the acquisition period in seconds.
    private final StatsType statsType;
    /**
     * Number of leading time-points that fit ignores; every statistic is taken over
     * data[nSteadyStates] to the end of the array.
     */
    private final int nSteadyStates;

    /**
     * Constructor for a dummy IntensitySelector.
     */
    protected IntensitySelector()
    {
        // Leaves statsType null, so getVarNames, getVarUnits, fit and toString, which all switch
        // on it, throw NullPointerException on such an instance.
        dt = 0.0F;
        statsType = null;
        nSteadyStates = 0;
    }

    /**
     * Constructor.
     *
     * @param dt              the acquisition period (s).
     * @param type            the type of statistic to select.
     * @param nSteadyStates   the number of pre-steady-state time-points to exclude.
     */
    public IntensitySelector(float dt,
                             StatsType type,
                             int nSteadyStates)
    {
        // No checks are made here; fit needs nSteadyStates to be below the length of the data it
        // is given.
        this.dt = dt;
        this.statsType = type;
        this.nSteadyStates = nSteadyStates;
    }

    @Override
    public String getModelName()
    {
        return "Intensity selector";
    }

    @Override
    public String getModelDescription()
    {
        return "time-series intensity selector";
    }

    /**
     * Constructor from a command-line.
     *
     * @param cmdLine      the command line representation for this selector.
     * @param nTimePoints  the number of time-points in the data.
     * @param dt           the acquisition period (s).
     * @param nSteadyStates the number of pre-steady-state time-points to exclude.
     * @throws InvalidArgumentException if the corresponding selector arguments are invalid.
     */
    @SneakyThrows
    public IntensitySelector(CommandLine cmdLine,
                             int nTimePoints,
                             float dt,
                             int nSteadyStates,
                             int x,
                             int y,
                             int z)
    {
        // Rejects the case where every time-point would be skipped, e.g. 5 time-points with
        // nSteadyStates 5 fails while 6 leaves one point; @SneakyThrows lets this checked
        // exception leave a constructor that does not declare it.
        if (nSteadyStates >= nTimePoints)
            throw new InvalidArgumentException("not enough time points (" + nTimePoints +
                                               ") for this number of pre-steady-states (" +
                                               nSteadyStates + ")");
        this.dt = dt;

        // Options are tested in the order mean, median, min, max, so if several are given the
        // first in that order wins; giving none is an error.
        if (cmdLine.hasOption(MEAN_OPTION.getOpt()))
            this.statsType = StatsType.MEAN;
        else if (cmdLine.hasOption(MEDIAN_OPTION.getOpt()))
            this.statsType = StatsType.MEDIAN;
        else if (cmdLine.hasOption(MIN_OPTION.getOpt()))
            this.statsType = StatsType.MIN;
        else if (cmdLine.hasOption(MAX_OPTION.getOpt()))
            this.statsType = StatsType.MAX;
        else
            throw new InvalidArgumentException("for model " + getOptionName() + ", missing argument " +
                                               "to select intensity values");
        this.nSteadyStates = nSteadyStates;
    }

    @Override
    public String[] getVarNames()
    {
        // Names follow the value array fit puts in IntensityResult: two entries for mean (mean,
        // stddev) and for min or max (intensity, time), one for median.
        switch (this.statsType)
        {
            case MEAN:
                return new String[]{"mean", "stddev"};

            case MEDIAN:
                return new String[]{"median"};

            case MIN:
                return new String[]{"Imin", "tmin"};

            case MAX:
                return new String[]{"Imax", "tmax"};

            default:
                throw new InternalError("unimplemented intensity selector: " + this.statsType);
        }
    }

    @Override
    public String[] getVarUnits()
    {
        switch (this.statsType)
        {
            // Intensities carry no unit; only the times of the minimum and maximum are in seconds,
            // being an index times dt.
            case MEAN:
                return new String[]{"", ""};

            case MEDIAN:
                return new String[]{""};

            case MIN:
                return new String[]{"", "s"};

            case MAX:
                return new String[]{"", "s"};

            default:
                throw new InternalError("unimplemented intensity selector: " + this.statsType);
        }
    }

    /**
     * This model fits no residual and does no autocorrelation correction or Bonferroni adjustment;
     * setBonferroniN ignores its argument.
     */
    @Override
    public boolean computesRMSDiff()
    {
        return false;
    }

    @Override
    public boolean getCorrectAutoCorrelation()
    {
        return false;
    }

    @Override
    public float getDt()
    {
        return this.dt;
    }

    @Override
    public boolean getDoBonferroni()
    {
        return false;
    }

    @Override
    public void setBonferroniN(float bonferroniN)
    {
    }

    /**
     * Every branch returns an IntensityResult carrying this selector; autoCorr, x, y and z are not
     * read.
     */
    @Override
    public IntensityResult fit(float[] data,
                               int x,
                               int y,
                               int z,
                               AutoCorrelationEstimate autoCorr,
                               MonitorWorker monitor)
        throws CancelledException
    {
        // kData has the full input length, including the skipped leading points, and each branch
        // fills it with the selected value, so the returned series is constant.
        float[] kData = new float[data.length];
        // Cancellation is checked only once, before any work; the statistic itself then runs to
        // completion.
        if (monitor != null && monitor.isCancelled())
            throw new CancelledException();

        switch (this.statsType)
        {
            case MEAN:
                // Both the mean and the variance divide by the count of kept points (population
                // variance, not n-1): data {9,2,4,6} with nSteadyStates 1 gives mean 4, squared
                // residuals 4+0+4 = 8, variance 8/3 and stddev about 1.63. With no kept points the
                // mean is 0/0, which is NaN.
                double sum = 0D;
                for (int i = this.nSteadyStates; i < data.length; i++)
                    sum += data[i];
                double mean = sum / (double)(data.length - this.nSteadyStates);
                double sumsqres = 0D;
                for (int i = this.nSteadyStates; i < data.length; i++)
                    sumsqres += (data[i] - mean) * (data[i] - mean);
                double variance = sumsqres /
                    (double)(data.length - this.nSteadyStates);
                Arrays.fill(kData, (float)mean);
                return new IntensityResult(this, (float)mean,
                                           (float)Math.sqrt(variance),
                                           kData);

            case MEDIAN:
                // Sorts a copy of the kept points so the caller's array keeps its order.
                float[] sortedData = Arrays.copyOfRange(data, this.nSteadyStates, data.length);
                Arrays.sort(sortedData);
                float median;
                // Kept points {8,1,4,3} sort to {1,3,4,8} and give (3+4)/2 = 3.5, while {4,1,3}
                // gives 3; an empty copy reaches index -1 and throws
                // ArrayIndexOutOfBoundsException.
                if (sortedData.length % 2 == 0) // even no. of elements
                    median = (sortedData[sortedData.length / 2 - 1] +
                        sortedData[sortedData.length / 2]) / 2.0F; // average the two middle elements
                else
                    median = sortedData[sortedData.length / 2];  // middle element
                Arrays.fill(kData, median);
                return new IntensityResult(this, median, kData);

            case MIN:
                // Starts from the first kept point and replaces it only on a strictly smaller
                // value, so ties keep the earliest index; with no kept points this read throws
                // ArrayIndexOutOfBoundsException.
                float min = data[this.nSteadyStates];
                float imin = (float)this.nSteadyStates;
                for (int i = this.nSteadyStates + 1; i < data.length; i++)
                {
                    if (data[i] < min)
                    {
                        min = data[i];
                        imin = (float)i;
                    }
                }
                // The time counts from the start of the whole series, not from the first kept
                // point, so a minimum at index 5 with dt 2 s gives tmin 10 s.
                float tmin = imin * this.dt;
                Arrays.fill(kData, min);
                return new IntensityResult(this, min, tmin, kData);

            case MAX:
                // Same scan as the minimum with the comparison reversed; ties again keep the
                // earliest index and the time is the index times dt.
                float max = data[this.nSteadyStates];
                float imax = (float)this.nSteadyStates;
                for (int i = this.nSteadyStates + 1; i < data.length; i++)
                {
                    if (data[i] > max)
                    {
                        max = data[i];
                        imax = (float)i;
                    }
                }
                float tmax = imax * this.dt;
                Arrays.fill(kData, max);
                return new IntensityResult(this, max, tmax, kData);

            default:
                throw new InternalError("unimplemented intensity selector: " + this.statsType);
        }
    }

    @Override
    public String toString()
    {
        switch (this.statsType)
        {
            case MEAN:
                return this.getClass().getSimpleName() + " - mean";

            case MEDIAN:
                return this.getClass().getSimpleName() + " - median";

            case MIN:
                return this.getClass().getSimpleName() + " - minimum";

            case MAX:
                return this.getClass().getSimpleName() + " - maximum";

            default:
                throw new InternalError("unimplemented intensity selector: " + this.statsType);
        }
    }

    /**
     * Get the option name for the intensity selector.
     *
     * @return the option name for the intensity selector.
     */
    public static String getOptionName()
    {
        // Name that selects this model on the command line; it also appears in the missing-option
        // error message.
        return "intensitysel";
    }

    /**
     * Get the options for the intensity selector.
     *
     * @return the options for the intensity selector.
     */
    public static Option[] getModelOptions()
    {
        return INT_SEL_OPTIONS;
    }

    @Override
    public Panel getSpecifierPanel(AbstractDynamicFrame frame,
                                   String preferencesNodeName)
    {
        // A new Panel is built on each call, so each one reloads its selection from the named
        // preferences node.
        return new Panel(frame, preferencesNodeName);
    }

    /**
     * The result of an intensity selection.
     */
    static class IntensityResult extends DynamicResult
    {
        /**
         * One-value form, used for the median.
         */
        IntensityResult(IntensitySelector intensitySelector,
                        float value,
                        float[] kData)
        {
            super(intensitySelector,
                  new float[]{value},
                  0.0F,
                  kData);

        }

        /**
         * Two-value form: the mean with its stddev, or an extreme intensity with its time in
         * seconds.
         */
        IntensityResult(IntensitySelector intensitySelector,
                        float value,
                        float time,
                        float[] kData)
        {
            super(intensitySelector,
                  new float[]{value, time},
                  0.0F,
                  kData);

        }

        @Override
        public String getResultTitle()
        {
            return "Intensity selection";
        }
    }

    /**
     * A component to allow the user to specify parameters for the intensity selection model.
     */
    static class Panel extends DynamicModel$SpecifierPanel implements PreferencesSettable
    {
        /**
         * Indexed in parallel with STATS_TYPES: button i stands for STATS_TYPES[i], and getModel,
         * setDefaults and savePreferences all rely on this.
         */
        private final JRadioButton[] buttons = new JRadioButton[IntensitySelector.STATS_TYPES.length];

        private final String preferencesNodeName;

        /**
         * Constructor.
         *
         * @param parentFrame            the enclosing frame.
         * @param preferencesNodeName    the name of the preferences node for this component.
         */
        Panel(AbstractDynamicFrame parentFrame,
              String preferencesNodeName)
        {
            super(parentFrame);
            this.preferencesNodeName = preferencesNodeName;
            Preferences preferences = Preferences.userRoot().node(preferencesNodeName);

            // Starts from the default and keeps it if StatsType.getInstance rejects the stored
            // string, so an unreadable preference does not stop the panel from being built.
            StatsType statsType = IntensitySelector.DEFAULT_STATS_TYPE;
            try
            {
                statsType = StatsType.getInstance(preferences.get(IntensitySelector.STATS_TYPE_PREFERENCE_NAME,
                                                                  IntensitySelector.DEFAULT_STATS_TYPE.name()));
            }
            catch (InvalidArgumentException ignored)
            {
            }

            this.setLayout(new GridBagLayout());

            // make the buttons
            ButtonGroup buttonGroup = new ButtonGroup();
            // The ButtonGroup keeps at most one button selected; the one matching the stored type
            // is preselected, and each button notifies modelChangedListener when clicked.
            for (int i = 0; i < IntensitySelector.STATS_TYPES.length; i++)
            {
                buttons[i] = new JRadioButton("Find the " + IntensitySelector.STATS_TYPES[i].toString() +
                                                  " intensity in the time-series");
                buttons[i].setToolTipText("<html>Select if you want to find the <b>" +
                                              IntensitySelector.STATS_TYPES[i].toString() +
                                              "</b> intensity in the time-series");
                buttonGroup.add(buttons[i]);
                if (IntensitySelector.STATS_TYPES[i] == statsType)
                    buttons[i].setSelected(true);
                buttons[i].addActionListener(modelChangedListener);
                // add the buttons to the panel
                GridBagConstrainer.constrain(this,
                                             buttons[i],
                                             0, GridBagConstraints.RELATIVE,
                                             1, 1,
                                             GridBagConstraints.NONE,
                                             GridBagConstraints.WEST,
                                             0.0, 0.0,
                                             0, 0, 0, 0);
            }
            // Add a filler panel which will take up all unclaimed space, forcing
            // the buttons to be top-aligned.
            GridBagConstrainer.constrain(this,
                                         new JPanel(),
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.BOTH,
                                         GridBagConstraints.WEST,
                                         1.0, 1.0,
                                         0, 0, 0, 0);
        }

        @Override
        public IntensitySelector getModel(int nTimePoints, int nSlices, float dt, ReadableImage image)
        {
            // Falls back to the default when no button is selected; otherwise the selected
            // button's type is used.
            StatsType statsType = IntensitySelector.DEFAULT_STATS_TYPE;
            for (int i = 0; i < this.buttons.length; i++)
                if (this.buttons[i].isSelected())
                    statsType = IntensitySelector.STATS_TYPES[i];

            // save the model parameters in the preferences for this node
            Preferences preferences = Preferences.userRoot().node(this.preferencesNodeName);
            // Saving here means the next Panel built for the same node starts with this choice.
            preferences.put(IntensitySelector.STATS_TYPE_PREFERENCE_NAME, statsType.name());

            // nSteadyStates is read from the parent frame at call time, not held by this panel.
            return new IntensitySelector(dt,
                                         statsType,
                                         parentFrame.getNSteadyStates());
        }

        @Override
        public void setDefaults()
        {
            // Selecting the default button through the ButtonGroup deselects whichever other
            // button was chosen.
            for (int i = 0; i < IntensitySelector.STATS_TYPES.length; i++)
            {
                if (IntensitySelector.STATS_TYPES[i] == IntensitySelector.DEFAULT_STATS_TYPE)
                    buttons[i].setSelected(true);
            }
        }

        @Override
        public void savePreferences(Preferences preferences)
        {
            // Writes to the node it is given rather than this panel's own; if no button is
            // selected nothing is written and any earlier value stays.
            for (int i = 0; i < IntensitySelector.STATS_TYPES.length; i++)
            {
                if (this.buttons[i].isSelected())
                    preferences.put(IntensitySelector.STATS_TYPE_PREFERENCE_NAME,
                                    IntensitySelector.STATS_TYPES[i].name());
            }
        }
    }
}
