package com.velsavia.filter;

import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Class for selecting from the filters available, and creating them.
 * This is used extensively by programs that allow the user to specify different filters on the command line.
 */
public abstract class FilterSelection
{
    /**
     * The preference key under which the filter type is stored and retrieved.
     */
    private static final String FILTER_TYPE_PREFERENCE_NAME = "filterType";
    private static final int DEFAULT_KERNEL_SIZE = 3;

    /**
     * Program option which tells us the size of a filtering kernel.
     */
    final static Option KERNEL_SIZE_OPTION;
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specify the kernel size. The kernel size must be an odd number.");
        OptionBuilder.withLongOpt("kernel");
        OptionBuilder.withArgName("odd-int");
        KERNEL_SIZE_OPTION = OptionBuilder.create("K");
    }

    /**
     * An option which specifies that a filter should be applied in 3-D.
     */
    final static Option THREE_D_OPTION;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a 3-D filter (default is 2-D).");
        OptionBuilder.withLongOpt("three-d");
        THREE_D_OPTION = OptionBuilder.create("3");
    }

    /**
     * Option for specifying a signed distance map.
     */
    final static Option SIGNED_OPTION;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a signed distance map (default is unsigned).");
        OptionBuilder.withLongOpt("signed");
        SIGNED_OPTION = OptionBuilder.create("sig");
    }

    /**
     * This list drives both the -F option text and the tabs of Panel, in this order. Every class
     * added must provide public static getOptionName(), getOptions(), getName() and
     * getSpecifierPanel(String), which are found by reflection. It must be filled before the
     * FILTER_SELECTION_OPTION block below, since static initialisers run in textual order.
     */
    final static List<Class<? extends SpatialFilter>> filterClasses;

    static
    {
        filterClasses = new ArrayList<Class<? extends SpatialFilter>>(7);
        filterClasses.add(GaussianBlurFilter.class);
        filterClasses.add(MedianFilter.class);
        filterClasses.add(PatchSimilarityFilter.class);
        filterClasses.add(LaplacianFilter.class);
        filterClasses.add(SharpenFilter.class);
        filterClasses.add(SobelFilter.class);
        filterClasses.add(MorphologicalOperator.class);
        filterClasses.add(ColourImageFilter.class);
    }

    /**
     * Program option that selects a spatial filter.
     */
    public static final Option FILTER_SELECTION_OPTION;
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("filter");
        OptionBuilder.withArgName("filter-name");
        // create() is called before the description is known, because it resets OptionBuilder's
        // static state. The description is set afterwards with setDescription.
        FILTER_SELECTION_OPTION = OptionBuilder.create("F");

        // the description of this option is more complicated, because we use it to list the filters
        StringBuilder sb = new StringBuilder("Specifies a spatial filter to be applied. Available filters are:" +
                Platform.LINE_SEPARATOR);

        // now run along all the filter classes, and list the available filters and any options
        // that they demand
        try
        {
            for (Class<? extends SpatialFilter> filterClass : filterClasses)
            {
                sb.append(Platform.LINE_SEPARATOR);
                Method m = filterClass.getMethod("getOptionName");
                sb.append(m.invoke(null) + "; options applicable to this filter are: ");
                m = filterClass.getMethod("getOptions");
                @SuppressWarnings("unchecked") Options options = (Options) m.invoke(null);
                // Each option is listed by its short and long names only, without its description.
                for (Option option : (Collection<Option>) options.getOptions())
                {
                    sb.append(Platform.LINE_SEPARATOR);
                    sb.append("-" + option.getOpt() + " (--" + option.getLongOpt() + ") ");
                }
            }
        }
        catch (Throwable t)
        {
            // Any reflection failure, including an exception thrown by a filter's own method,
            // aborts initialisation of this class with an InternalError. Every later use of
            // FilterSelection then fails as well.
            throw new InternalError(t.getMessage());
        }

        // set the important bit
        FILTER_SELECTION_OPTION.setDescription(sb.toString());
    } // static

    /**
     * Get a List of Classes that implement the SpatialFilter interface.
     *
     * @return the known classes.
     */
    public static List<Class<? extends SpatialFilter>> getKnownClasses()
    {
        // A new list is returned, so callers can change it without altering filterClasses.
        List<Class<? extends SpatialFilter>> result = new ArrayList<Class<? extends SpatialFilter>>(6);
        for (Class<? extends SpatialFilter> filterClass : filterClasses)
            result.add(filterClass);
        return result;
    } // getKnownClasses()

    // hidden constructor
    private FilterSelection()
    {
        // EMPTY
    }  // hidden constructor

    /**
     * Get the size of a kernel to be used in convolutions.
     *
     * @param clArgs the command line arguments.
     * @return the size of the kernel. If the kernel size is not found, 3 is returned.
     * @throws InvalidArgumentException if the kernel size given is invalid.
     */
    static int getKernelSize(final CommandLine clArgs) throws InvalidArgumentException
    {
        // Used when -K is absent. Explicit sizes are accepted only if odd and from 1 to 99.
        int kernelSize = DEFAULT_KERNEL_SIZE;

        // get the kernel size
        if (clArgs.hasOption(KERNEL_SIZE_OPTION.getOpt()))
        {
            try
            {
                // Checks run in this order, so "0" or "-3" reports "at least 1", "4" reports the
                // odd-number rule, and "101" reports too large. Non-integer text such as "3.0"
                // raises NumberFormatException and is reported as illegal.
                kernelSize = Integer.parseInt(clArgs.getOptionValue(KERNEL_SIZE_OPTION.getOpt()));
                if (kernelSize < 1)
                    throw new InvalidArgumentException("kernel size must be at least 1");
                if ((kernelSize % 2) == 0)
                    throw new InvalidArgumentException("kernel size must be an odd number");
                if (kernelSize > 100)
                    throw new InvalidArgumentException("infeasibly large kernel size: " + kernelSize);
            }
            catch (NumberFormatException nfe)
            {
                throw new InvalidArgumentException("illegal kernel size (must be odd integer): " + nfe.getMessage());
            }
        } // kernel size specified
        return kernelSize;
    } // getKernelSize()

    public static void main(String[] args)
    {
        System.out.println("Testing " + FilterSelection.class.getSimpleName());
        System.out.println("Filter classes are: ");
        for (Class<? extends SpatialFilter> filterClass : filterClasses)
            System.out.println("  " + filterClass.getSimpleName());
        System.out.println("Program option is " + FILTER_SELECTION_OPTION);
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * A JPanel for allowing the user to select from and specify the parameters for a range of filters.
     * <p>
     * This is achieved using a tabbed interface.
     */
    public static class Panel extends JPanel
    {

        private final JTabbedPane tabbedPane = new JTabbedPane();

        /**
         * The name of the preferences node that was used.
         */
        private final String preferencesNodeName;

        /**
         * Constructor for a FilterSelection.Panel.
         *
         * @param preferencesNodeName this Panel will attempt
         *                            to retrieve default filter parameters from the node named with this variable.
         */
        public Panel(final String preferencesNodeName)
        {
            this.preferencesNodeName = preferencesNodeName;

            this.setLayout(new GridBagLayout());

            // add the tabbed pane
            GridBagConstrainer.constrain(this,
                    this.tabbedPane,
                    0, 0,
                    1, 1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0,
                    0, 0);

            // see if the preferences tell us which filter we used last time
            final Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
            // An empty default matches no filter name, which leaves the first tab added selected.
            final String lastFilterType = prefs.get(FilterSelection.FILTER_TYPE_PREFERENCE_NAME, "");

            // populate the tabbed pane with the known filters
            try
            {
                for (Class<? extends SpatialFilter> filterClass : FilterSelection.filterClasses)
                {
                    Method m = filterClass.getMethod("getName");
                    Method sp = filterClass.getMethod("getSpecifierPanel", String.class);

                    String filterName = (String) m.invoke(null);
                    // Every specifier panel is built from the same preferences node, so the keys
                    // used by all filters share one namespace.
                    JPanel filterPanel = (JPanel) sp.invoke(null, preferencesNodeName);

                    this.tabbedPane.add(filterName, filterPanel);
                    // The stored value is the tab title, which is the filter's getName() result.
                    // Changing that name loses the remembered choice.
                    if (filterName.equals(lastFilterType))
                        this.tabbedPane.setSelectedComponent(filterPanel);
                }
            }
            catch (NoSuchMethodException nsme)
            {
                throw new InternalError("no such method: " + nsme.getMessage());
            }
            catch (IllegalAccessException iae)
            {
                throw new InternalError("illegal access: " + iae.getMessage());
            }
            catch (InvocationTargetException ite)
            {
                // The trace is printed here because the InternalError carries only the message,
                // not the cause thrown inside the filter's method.
                ite.printStackTrace();
                throw new InternalError("invocation target: " + ite.getMessage());
            }
        } // constructor

        /**
         * Get the filter according to this Panel.
         * <p>
         * The returned filter is the one represented by the visible tab in the
         * tabbed pane managed by this panel.
         *
         * @param image the image that the filter will eventually be applied to.
         *              Not because this image itself is needed, but because the
         *              size of the image is often needed in order to
         *              relate sizes of filter elements specified in mm (for
         *              example) to the number of image pixels.
         * @return a SpatialFilter to filter images with.
         * @throws InvalidArgumentException if a non-valid filter was specified.
         */
        public SpatialFilter getFilter(final ReadableImage image) throws InvalidArgumentException
        {
            // The selected tab's component must be a SpatialFilter.SpecifierPanel. The filter is
            // built before the tab title is saved, so a failing specification leaves the
            // previously stored choice in place.
            final SpatialFilter filter =
                    ((SpatialFilter.SpecifierPanel) this.tabbedPane.getSelectedComponent()).getFilter(image);

            // store this tab title as the default filter
            final Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
            final int selection = this.tabbedPane.getSelectedIndex();
            prefs.put(FilterSelection.FILTER_TYPE_PREFERENCE_NAME, this.tabbedPane.getTitleAt(selection));

            return filter;
        } // getFilter()

    } // class Panel

}
