package com.velsavia.apps.active;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Register of ROICalculation.
 * <p>
 * There is also a static mechanism for specifying on the command line what calculation is to be
 * applied.
 * </p>
 */
public abstract class ROICalculationRegistry
{
    /**
     * Name of {@link java.util.prefs.Preferences} key for the stored {@link ROICalculation#getCalculationName()}.
     */
    private static final String preferenceKey = "roiCalculation";

    /**
     * Command-line option for selecting the calculation.
     */
    public static final Option calcOption;

    /**
     * A list of registered ROICalculation subclasses.
     */
    final static List<Class<? extends SelectableROICalculation>> calculationClasses;

    /**
     * Runs once when the class loads. Any failure becomes an InternalError, so the class cannot be
     * used at all.
     */
    static
    {
        /**
         * Command line option for the calculation method.
         */
        OptionBuilder.hasArg(true);
        // OptionBuilder keeps static state that create() consumes and resets. These calls must
        // stay together and in this order.
        OptionBuilder.withLongOpt("calc");
        OptionBuilder.withArgName("calc-method");
        calcOption = OptionBuilder.create("C");

        // build a list of the active ROI calculation classes
        calculationClasses = new ArrayList<Class<? extends SelectableROICalculation>>(6);
        // Registration order sets the order of the listing, the help text and the calculation
        // tabs. Built-in calculations come before plugins.
        calculationClasses.add(Distension.class);
        calculationClasses.add(VFR.class);
        calculationClasses.add(PWV.class);
        // get the plugin calculation classes that are on the plugin class path
        PluginLoader<SelectableROICalculation> calculationLoader =
                new PluginLoader<SelectableROICalculation>(SelectableROICalculation.class,
                        (Component)null, // no parent component
                        "/com/velsavia/apps/active"); // plugins dir
        // Plugin classes are appended after the built-ins. A plugin whose option name equals an
        // earlier one can never be selected by name.
        calculationClasses.addAll(calculationLoader.loadPlugins(false));

        // now set a suitable description for the calculation option
        StringBuilder descSB = new StringBuilder("Specifies a propagated ROI calculation to be applied." +
                " Available calculations are:" + Platform.LINE_SEPARATOR);
        try
        {
            for (Class<? extends SelectableROICalculation> calculationClass : calculationClasses)
            {
                descSB.append('\n');
                // Invoked with a null target, so each registered class must declare a public
                // static getOptionName and getCalcOptions. Otherwise the load fails with
                // InternalError.
                String calculationName =
                        (String)calculationClass.getMethod( // get the name
                                "getOptionName").invoke(null);
                descSB.append("\"" +
                        calculationName + "\"");
                Option[] calculationOptions =
                        (Option[])calculationClass.getMethod( // get the options
                                "getCalcOptions").invoke(null);
                // A null array and an empty array both produce the no-options wording.
                if (calculationOptions != null && calculationOptions.length != 0)
                {
                    descSB.append(". Options applicable to " +
                            calculationName + " are: ");
                    descSB.append("                                                     "); // pad to end the previous line
                    for (Option opt : calculationOptions)
                    {
                        descSB.append("-" +
                                opt.getOpt() + ",--" +
                                opt.getLongOpt() + " ");
                        descSB.append('\n');
                    }
                }
                else
                    descSB.append(". This calculation has no calculation-specific options.");
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }
        calcOption.setDescription(descSB.toString());
    }

    /**
     * For a given name, returns the matching ROICalculation class.
     *
     * @param calculationName the calculation option name (returned by getOptionName()).
     * @return the corresponding ROICalculation class.
     */
    public static Class<? extends ROICalculation> getCalculationClass(String calculationName)
            throws InvalidArgumentException
    {
        try
        {
            for (Class<? extends SelectableROICalculation> calculationClass : calculationClasses)
            {
                // get the name
                String calculationClassCalcName =
                        (String)calculationClass.getMethod( // get the name
                                "getOptionName").invoke(null);
                // The match is case-insensitive and the first registered match wins. A null name
                // ends in InternalError, not InvalidArgumentException.
                if (calculationName.equalsIgnoreCase(calculationClassCalcName))
                    return calculationClass;
            }
            // if we get here, there's a problem
            StringBuilder msgSB = new StringBuilder(calculationName + " is not the name of a known ROICalculation; ");
            msgSB.append("known calculations are:");
            for (Class<? extends SelectableROICalculation> calculationClass : calculationClasses)
            {
                msgSB.append(" ");
                msgSB.append((String)calculationClass.getMethod("getOptionName").invoke(null));
            }
            throw new InvalidArgumentException(msgSB.toString());
        }
        catch (InvalidArgumentException e)
        {
            // Rethrown so the Throwable clause below does not turn a user error into an
            // InternalError.
            throw e;
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }
    }

    /**
     * Get a list of registered calculation classes.
     *
     * @return the registered calculation classes.
     */
    public static List<Class<? extends ROICalculation>> getCalculationClasses()
    {
        // A fresh copy with the wider element type, so callers cannot alter the registry list.
        List<Class<? extends ROICalculation>> theCalcClasses =
                new ArrayList<Class<? extends ROICalculation>>(6);
        for (Class<? extends SelectableROICalculation> sc : calculationClasses)
            theCalcClasses.add(sc);
        return theCalcClasses;
    }

    private ROICalculationRegistry()
    {
    }

    /**
     * Test method.
     *
     * @param args Command line arguments - currently unused.
     */
    public static void selfTest(String[] args)
    {
        System.out.println("Testing " +
                ROICalculationRegistry.class.getSimpleName());
        System.out.println("Calculation classes are: ");

        for (Class<? extends ROICalculation> calculationClass : calculationClasses)
            System.out.println("  " + calculationClass.getSimpleName());
        System.out.println("Program option is " + calcOption);

        // Ends the whole JVM, so this is only for stand-alone use.
        System.exit(ExitStatus.NORMAL.getStatus());
    }
} // class ROICalculationRegistry
