package com.velsavia.dynamic;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Support for selecting dynamic models.
 */
public abstract class DynamicModelSelection {

    /**
     * The Preferences key for dynamic models.
     */
    private final static String DYNAMIC_MODEL_PREFERENCE_NAME = "dynamicModel";

    /**
     * The program option (command-line mode only) to select a dynamic model.
     */
    public static final Option MODEL_SELECTION_OPTION;

    /**
     * The list of known dynamic model classes.
     */
    static final List<Class<? extends SelectableDynamicModel>> KNOWN_MODEL_CLASSES_LIST;

    static {
        // make model selection program option
        OptionBuilder.hasArg(true);
        // OptionBuilder keeps these settings statically until create(), so they must all come
        // before it. Because the option is required, every command line must name a model.
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("model");
        OptionBuilder.withArgName("model-name");
        // Selected by -O or --model.
        MODEL_SELECTION_OPTION = OptionBuilder.create("O");

        // create the list of known dynamic model classes
        KNOWN_MODEL_CLASSES_LIST = new ArrayList<Class<? extends SelectableDynamicModel>>(6);

        // built-in models
        KNOWN_MODEL_CLASSES_LIST.add(GLM.class);
        // This order, followed by any plugins, sets the order of the help text and of the panel
        // tabs.
        KNOWN_MODEL_CLASSES_LIST.add(ASL.class);
        KNOWN_MODEL_CLASSES_LIST.add(IntensitySelector.class);

        // add any third-party models from model plugins
        PluginLoader<SelectableDynamicModel> modelLoader = null;
        List<Class<SelectableDynamicModel>> pluginModelClasses;
        modelLoader = new PluginLoader<>(SelectableDynamicModel.class,
                (Component) null,
                "/com/velsavia/apps/dynamic");
        pluginModelClasses = modelLoader.loadPlugins(false);
        // Plugin models come after the built-in ones.
        KNOWN_MODEL_CLASSES_LIST.addAll(pluginModelClasses);

        // append to model selection option description
        StringBuilder modelSelectionDescBuilder = new StringBuilder("Specifies a dynamic analysis model to be applied. " +
                "Available models are:" + Platform.LINE_SEPARATOR);

        // right, now we've got the list of known models, take a look at them to see what options will be
        // required

        try { // in case invoking the right methods fails

            // Every model class must have public static getOptionName() and getModelOptions().
            // invoke(null) works only on static methods.
            for (Class<? extends SelectableDynamicModel> c : DynamicModelSelection.KNOWN_MODEL_CLASSES_LIST) {

                modelSelectionDescBuilder.append('\n');

                Method nameGetter = c.getMethod("getOptionName");
                String modelName = (String) nameGetter.invoke(null);
                modelSelectionDescBuilder.append("Model \"" + modelName + "\"");

                Method optionGetter = c.getMethod("getModelOptions");
                Option[] options = (Option[]) optionGetter.invoke(null);
                // A model may return null or an empty array when it has no options of its own.
                if (options == null || options.length == 0) // no options
                    modelSelectionDescBuilder.append(". This model has no model-specific options.");
                else {
                    modelSelectionDescBuilder.append(". Options applicable to " + modelName + " are: ");
                    modelSelectionDescBuilder.append("                                                     ");
                    for (Option option : options) {
                        // Each option is listed in the form "-x,--long".
                        modelSelectionDescBuilder.append("-" + option.getOpt() + ",--" + option.getLongOpt() + " ");
                        modelSelectionDescBuilder.append('\n');
                    } // for
                } // else
            } // for all known model classes
        } catch (Throwable t) {
            // Any reflection failure here stops class initialisation with an InternalError, so no
            // model can be selected.
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }
        MODEL_SELECTION_OPTION.setDescription(modelSelectionDescBuilder.toString());


    }


    /**
     * Gets the {@link DynamicModel} class which matches the command option.
     *
     * @param optionName the option name of the {@link DynamicModel} to select.
     * @return the matching {@link DynamicModel} class.
     * @throws InvalidArgumentException if the optionName is not linked to any {@link DynamicModel}.
     */
    public static Class<? extends DynamicModel> getModelClass(final String optionName) throws InvalidArgumentException {
        try {
            for (Class<? extends SelectableDynamicModel> c : KNOWN_MODEL_CLASSES_LIST) {
                Method nameGetter = c.getMethod("getOptionName");
                String modelName = (String) nameGetter.invoke(null);
                // Names match without regard to case. The first match in list order wins, so a
                // built-in model takes precedence over a plugin with the same option name.
                if (optionName.equalsIgnoreCase(modelName))
                    return c;
            } // for all known model classes
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }

        // Reached only when no name matched. The message lists every known option name so the user
        // can correct the command.
        StringBuilder message = new StringBuilder(optionName + " is not the name of a known DynamicModel; ");
        message.append("known models are:");
        try {
            for (Class<? extends SelectableDynamicModel> c : KNOWN_MODEL_CLASSES_LIST) {
                Method nameGetter = c.getMethod("getOptionName");
                String modelName = (String) nameGetter.invoke(null);
                message.append(" ");
                message.append(modelName);
            } // for
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }
        throw new InvalidArgumentException(message.toString());
    } // getModelClass()

    /**
     * Gets the complete list of known {@link DynamicModel} classes.
     *
     * @return a list of known {@link DynamicModel} classes.
     */
    public static List<Class<? extends DynamicModel>> getKnownClasses() {
        // A new list is returned, so callers can change it without affecting the known list.
        List<Class<? extends DynamicModel>> knownClasses = new ArrayList<Class<? extends DynamicModel>>(6);
        for (Class<? extends SelectableDynamicModel> c : KNOWN_MODEL_CLASSES_LIST) {
            knownClasses.add(c);
        } // for
        return knownClasses;
    } // getKnownClasses


    /**
     * Private empty constructor to prevent instantiation.
     */
    private DynamicModelSelection() {
    } // private constructor to prevent instantiation

    /**
     * For testing only.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        System.out.println("Testing " + DynamicModelSelection.class.getSimpleName());
        System.out.println("Model classes are: ");
        for (Class<? extends SelectableDynamicModel> modelClass : DynamicModelSelection.KNOWN_MODEL_CLASSES_LIST) {
            System.out.println("  " + modelClass.getSimpleName());
        } // for
        System.out.println("Program option is " + MODEL_SELECTION_OPTION);
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main() (for testing only)


} // class DynamicModelSelection
