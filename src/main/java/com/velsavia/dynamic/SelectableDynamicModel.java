package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;

/**
 * Base class for the {@link DynamicModel}s that the user can select, by name on the command line
 * ({@link DynamicModelSelection}) or in a tab of the {@link DynamicModelSelection$Panel}.
 * <p>
 * Each subclass must also provide a public no-argument constructor and the public static methods
 * getOptionName() and getModelOptions(), which are found by reflection.
 */
public abstract class SelectableDynamicModel implements DynamicModel {

    /**
     * Gets the panel with which the user specifies the parameters of this model.
     *
     * @param parentFrame         the dynamic frame that holds the panel.
     * @param preferencesNodeName the name of the preferences node where the panel keeps its settings.
     * @return the specifier panel.
     */
    public abstract DynamicModel$SpecifierPanel getSpecifierPanel(AbstractDynamicFrame parentFrame,
                                                                  String preferencesNodeName);

    /**
     * Gets a colour mapping for each image output by this model. Unless a model overrides this,
     * no variable has a colour mapping of its own.
     *
     * @return an array with a null entry (no colour mapping) for each of the model's variables.
     */
    @Override
    public ColourMapping[] getVarColourMappings() {
        return new ColourMapping[this.getVarNames().length];
    }

} // class SelectableDynamicModel
