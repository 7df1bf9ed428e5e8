package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * The Units button for whether lengths should be measured in mm (default) or pixels.
 */
public final class UnitsButton extends JToggleButton
{
	/**
	 * Stored under the user preference node /com/velsavia/apps/jim.
	 */
	private static final String UNITS_KEY = "units";

	private static final int ICON_WIDTH = 32;
	private static final int ICON_HEIGHT = 16;

	private static final String PIX_ICON_PATH = "svg/UnitsPix.svg";
	private static final String MM_ICON_PATH = "svg/UnitsMm.svg";

	/**
	 * The icons are loaded once, when the class is initialised, and shared by every button.
	 */
	private static final Icon pixIcon = SVG.getIcon(UnitsButton.class,
			UnitsButton.PIX_ICON_PATH,
			UnitsButton.ICON_WIDTH,
			UnitsButton.ICON_HEIGHT);

	private static final Icon mmIcon = SVG.getIcon(UnitsButton.class,
			UnitsButton.MM_ICON_PATH,
			UnitsButton.ICON_WIDTH,
			UnitsButton.ICON_HEIGHT);

	final static String PIX_UNITS = "pix";
	final static String MM_UNITS = "mm";

	/**
	 * Whether pixel-based units are allowed.
	 */
	public final static boolean ALLOW_PIX_UNITS = true;

	/**
	 * Reads whether "mm" can be used for units, from the user's preferences file.
	 *
	 * @return True if "mm" has been selected as the preferred units.
	 */
	public static boolean readMmPreference()
	{
		// When the key is absent the default is mm; any stored value other than "mm" (ignoring
		// case) means pixels.
		if (Preferences.userRoot().node("/com/velsavia/apps/jim").get(UNITS_KEY, MM_UNITS).equalsIgnoreCase(MM_UNITS))
			return true;
		else
			return false;
	}

	/**
	 * Stores whether "mm" is selected for units in the user's preferences file.
	 *
	 * @param mmSelected true if we can use "mm" for units.
	 */
	public static void storeMmPreference(boolean mmSelected)
	{
		Preferences p = Preferences.userRoot().node("/com/velsavia/apps/jim");
		if (mmSelected)
			p.put(UNITS_KEY, MM_UNITS);
		else
			p.put(UNITS_KEY, PIX_UNITS);
	}


	/**
	 * Whether mm will be used for displaying lengths, or pixels.
	 */
	static boolean useMm = UnitsButton.readMmPreference();

	/**
	 * Constructor for the units button.
	 *
	 * @param displayFrame the display frame that contains this button.
	 */
	public UnitsButton(final Component displayFrame)
	{
		// The initial selection state follows the stored preference.
		super(UnitsButton.pixIcon, UnitsButton.useMm);
		this.setMargin(ComponentUtils.NULL_INSETS);
		String inMmsWhat = "mm";
		if (UnitsButton.useMm) // i.e. reversed because "if we click it"
			inMmsWhat = "pix";

		this.setToolTipText("Click to set the measurement units to " + inMmsWhat);
		this.setSelectedIcon(UnitsButton.mmIcon);
		this.addItemListener(new UnitsItemListener(displayFrame));

	} // end of constructor(Component)

	/**
	 * Get information about whether the Mm button is selected.
	 *
	 * @return true if Mm units should be used.
	 */
	public static boolean isMmSelected()
	{
		// The units state is static, so every button and frame shares a single setting.
		return UnitsButton.useMm;
	}

	/**
	 * Get information about whether the Pix button is selected.
	 *
	 * @return true if pix units should be used.
	 */
	public static boolean isPixSelected()
	{
		return !UnitsButton.useMm;
	}

	/**
	 * Get the label for the current units.
	 *
	 * @return a string representing the units, either "pix" or "mm".
	 */
	public static String getUnitsLabel()
	{
		String result = "mm";
		if (!UnitsButton.useMm)
			result = "pix";

		return result;
	}


	/**
	 * Listener for the Units button.
	 */
	private class UnitsItemListener implements ItemListener
	{
		/**
		 * The component to repaint when the units change.
		 */
		private final Component displayFrame;

		/**
		 * Create an UnitsItemListener.
		 *
		 * @param displayFrame the component to repaint when the units change.
		 */
		UnitsItemListener(final Component displayFrame)
		{
			this.displayFrame = displayFrame;
		}

		/**
		 * Selecting switches to mm units and deselecting switches to pixels. The tooltip always
		 * names the units that the next click would select.
		 */
		public void itemStateChanged(final ItemEvent e)
		{
			// event is triggered as the button is selected or deselected
			if (e.getStateChange() == ItemEvent.DESELECTED)
			{
				UnitsButton.useMm = false;
				this.displayFrame.repaint();
				UnitsButton.this.setToolTipText("Click to set the measurement units to mm");
			}
			else
			{
				UnitsButton.useMm = true;
				this.displayFrame.repaint();
				UnitsButton.this.setToolTipText("Click to set the measurement units to pix");
			}

			// The setting is saved on every change, so later sessions start with the last choice.
			UnitsButton.storeMmPreference(UnitsButton.useMm);
		} // end of itemStateChanged()

	}

} // end of class UnitsButton
