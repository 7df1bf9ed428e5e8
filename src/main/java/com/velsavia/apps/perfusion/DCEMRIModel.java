package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Dynamic Contrast-Enhanced MRI model.
 * This is an abstract class that all DCE-MRI models extend.
 */
public abstract class DCEMRIModel extends AbstractDynamicContrastModel
{
    /**
     * Key naming the DCE-MRI model class.
     */
    static final String MODEL_CLASS_PROPERTY = "DCEMRIModelClass";

    /**
     * The default DCE-MRI model class to run.
     */
    static final Class<? extends DCEMRIModel> DEFAULT_MODEL_CLASS;

    /**
     * The name of the default DCE-MRI model class class to run.
     */
    static final String DEFAULT_MODEL_CLASS_NAME;

    /**
     * The DCEMRIModel class initialization.
     */
    static
    {
        // set up a class for the default DCEMRIModel
        DEFAULT_MODEL_CLASS = ToftsModel.class;

        // Derived from DEFAULT_MODEL_CLASS, so it must be assigned after it; here it gives the
        // fully qualified name of ToftsModel.
        DEFAULT_MODEL_CLASS_NAME = DCEMRIModel.DEFAULT_MODEL_CLASS.getName();
    }

    /**
     * A list of Models to be supported using the command-line version.
     */
    static final List<Class<? extends DCEMRIModel>> MODEL_CLASSES = new LinkedList<Class<? extends DCEMRIModel>>();

    /**
     * DCEMRIModel class static initialization.
     */
    static
    {
        // add all built-in models
        MODEL_CLASSES.add(IAUCModel.class);
        // List order matters. newInstance returns the first match, so a built-in model wins over a
        // plug-in that uses the same name or specifier, and the help and error listings follow the
        // same order. This block must run before the MODEL_OPTION block, which reads the list.
        MODEL_CLASSES.add(ToftsModel.class);
        MODEL_CLASSES.add(ToftsWithVpModel.class);
        MODEL_CLASSES.add(OneCmptModel.class);
        MODEL_CLASSES.add(TwoCXModel.class);
        MODEL_CLASSES.add(FermiModel.class);

        // now add plug-in models
        com.velsavia.plugin.PluginLoader<DCEMRIModel> modelLoader = new com.velsavia.plugin.PluginLoader<DCEMRIModel>(DCEMRIModel.class,
                                                                                                                     (Component)null,
                                                                                                                     "/com/velsavia/apps/DCEMRI");
        for (Class<? extends DCEMRIModel> clazz : modelLoader.loadPlugins(false))
            MODEL_CLASSES.add(clazz);
    }

    /**
     * Converts a Class to a DCEMRIModel.Class.
     *
     * @param clazz the Class to be converted.
     * @return the DCEMRIModel class.
     */
    private static Class<? extends DCEMRIModel> asModelClass(Class clazz)
    {
        // The cast is unchecked because generics are erased. A class that does not extend
        // DCEMRIModel passes here and fails only when an instance is used.
        return (Class<? extends DCEMRIModel>)clazz;
    }

    /**
     * Logic to handle an invalid method specified on the command line.
     *
     * @param errStream   the stream for printing the error message (e.g. System.err).
     * @param programName name of the program (shown in the error message).
     */
    static void printModelErrorMessage(PrintStream errStream, String programName)
    {
        errStream.println(programName + ": ERROR: analysis method must be one of:");
        errStream.println(programName + ": ERROR:");
        // now iterate through the DCE-MRI model classes
        for (Class<? extends DCEMRIModel> c : MODEL_CLASSES)
        {
            try
            {
                // Each model needs an accessible no-argument constructor. A failure only trips an
                // assertion; with assertions disabled, that model is left out of the list.
                DCEMRIModel m = c.getDeclaredConstructor().newInstance();
                errStream.print(programName + ": ERROR:");
                errStream.println("\t\t\"" + m.getOptionSpecifier() + "\" (" + m.getModelDescription() + ")");
            }
            catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e)
            {
                // this should never happen
                assert false : e.getMessage();
            }
        }
    }

    /* Command line option specifying the use of a particular model.
    The description lists the option specifier and description of each model class.
     */
    static final Option MODEL_OPTION;

    static
    {
        // i counts every class, including ones that failed to build, so separators follow list
        // position. With three models, "; " follows the first two and nothing follows the third.
        StringBuilder modelOptionString = new StringBuilder("Specifies the DCE-MRI model <model> to fit to the data: ");
        DCEMRIModel m = null;
        int i = 0;
        for (Class<? extends DCEMRIModel> c : MODEL_CLASSES)
        {
            try
            {
                m = c.getDeclaredConstructor().newInstance();
                modelOptionString.append("specify '" + m.getOptionSpecifier() + "' for " + m.getModelDescription());
                if (i != MODEL_CLASSES.size() - 1) // if not last one in list
                {
                    modelOptionString.append("; ");
                }
            }
            catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e)
            {
                // this should never happen
                assert false : e.getMessage();
            }
            i++;
        }
        // The default is named by its simple class name, which is not necessarily the string that
        // -k accepts.
        modelOptionString.append(". Default is " + DEFAULT_MODEL_CLASS.getSimpleName() + ".");
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription(modelOptionString.toString());
        OptionBuilder.withLongOpt("dcemri-model");
        OptionBuilder.withArgName("model");
        OptionBuilder.withType("");
        MODEL_OPTION = OptionBuilder.create("k");
    }

    /*---------- methods -----------*/

    /**
     * Creates a DCEMRIModel instance with the given parameters.
     *
     * @param modelName        the name of the model.
     * @param modelDescription descriptive text for the model.
     * @param parameterNames   the names of the model parameters.
     * @param parameterUnits   the units (as strings) for the model parameters.
     */
    protected DCEMRIModel(String modelName, String modelDescription, String[] parameterNames, String[] parameterUnits)
    {
        super(modelName, modelDescription, parameterNames, parameterUnits);
    }

    /**
     * Gets the DCE-MRI model for command-line options.
     *
     * @return the DCE-MRI model specifier for command-line options.
     */
    public abstract String getOptionSpecifier();

    /**
     * Method to create new instances for the given model or option string.
     *
     * @param modelStr Method model name *or* the option specifier to be matched (case-insensitive) with the
     *                 model name or option specifier of the DCE-MRI model classes.
     * @return the matched model instance.
     * @throws InvalidArgumentException if method was not recongized.
     */
    public static DCEMRIModel newInstance(String modelStr) throws InvalidArgumentException
    {
        // iterate through the models
        DCEMRIModel m = null;
        // A fresh instance is built for each class until one matches, and the caller owns the one
        // returned. A null modelStr matches nothing and ends in InvalidArgumentException. A
        // reflection failure is an InternalError here, whereas the listing methods only assert.
        for (Class<? extends DCEMRIModel> c : MODEL_CLASSES)
        {
            try
            {
                m = c.getDeclaredConstructor().newInstance();
                if (m.getModelName().equalsIgnoreCase(modelStr) ||
                    m.getOptionSpecifier().equalsIgnoreCase(modelStr))
                {
                    return m;
                }
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
            {
                // this should never happen
                throw new InternalError(e.getMessage());
            }
        }

        throw new InvalidArgumentException("unknown DCE-MRI model \"" + modelStr + "\"");
    }


} // class: DCEMRI model
