package com.velsavia.preset;

import com.velsavia.util.InvalidComponentStateException;

import javax.swing.JFrame;

/**
 * The host for a PresetMenu.
 * @param <PresetType> the Preset class to host.
 */
public interface PresetHost<PresetType extends Preset>
{
	/**
	 * Creates a preset of this type, having read the parameters from the host.
	 * This method is designed to do the mammoth job of reading all the required
	 * parameters from the host, and constructing the Preset.
	 * @return the Preset.
	 * @throws InvalidComponentStateException if the preset could not be created for any reason.
     */
	public PresetType createPreset()
			throws InvalidComponentStateException;

	/**
	 * Applies this Preset to the host.
	 * This method is designed to do the mammoth job of setting all parameters
	 * in the host corresponding to the preset.
	 * @param preset the Preset to apply.
     */
	public void applyPreset(final PresetType preset);

	/**
	 * Get the JFrame for this host, to parent new dialogs, etc.
	 * @return the JFrame.
     */
	public JFrame getJFrame();

	/**
	 * Gets the preset menu for this host.
	 * @return the preset menu.
     */
	public PresetMenu<PresetType> getPresetMenu();

	/**
	 * Gets the name of the node in the preferences where presets are stored.
	 * @return the presets node name.
     */
	public String getPresetsNodeName();
} // class PresetHost
