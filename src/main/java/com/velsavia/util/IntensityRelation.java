package com.velsavia.util;

import com.velsavia.platform.ExitStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Representation of the intensity relationship between a feature and an image
 * background. Is an enum with values of UNKNOWN, HYPERINTENSE and HYPOINTENSE.
 */
public enum IntensityRelation implements Icon
{
	/**
	 * Feature is either hyper or hypo intense compared to the background.
	 */
	UNKNOWN("unknown", "either hyper- or hypo-intense to"),

	/**
	 * Feature is hyperintense compared to the background.
	 */
	HYPERINTENSE("brighter", "hyperintense to"),

	/**
	 * Feature is hypointense compared to the background.
	 */
	HYPOINTENSE("darker", "hypointense to"),
	/**
	 * The order of these constants sets the order of values(), which main prints. A constant added
	 * here also needs a case in paintIcon's switch, or its icon paints nothing.
	 */
	;

	/**
	 * The default intensity relation. Same as that in {@link #UNKNOWN}.
	 */
	public static final IntensityRelation DEFAULT_INTENSITY_RELATION = UNKNOWN;

	/**
	 * The command line option for specifying the intensity relationship between each model and the image.
	 */
	public static final Option OPTION;

	/** Command line option for specifying intensity relationships. */
	static
	{
		// OptionBuilder keeps its settings in static state until create() builds the option from
		// them, so every setting has to come before the create call.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the relationship between the intensity of the feature " +
			" and the background");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("rel-list");
		OptionBuilder.withLongOpt("intensity");
		OPTION = OptionBuilder.create("i");
	}

	/**
	 * The one-word description of this intensity relation.
	 */
	private final String description;

	/**
	 * Longer description of this intensity relation.
	 */
	private final String longDescription;

	/**
	 * Constructor for an IntensityRelation.
	 *
	 * @param description     the one-word description of this intensity relation.
	 * @param longDescription the longer description of this intensity relation.
	 */
	IntensityRelation(String description, String longDescription)
	{
		this.description = description;
		this.longDescription = longDescription;
	} // end of constructor

	/**
	 * Gets the longer description of this intensity relation.
	 *
	 * @return the description.
	 */
	public final String getDescription()
	{
		// Returns the long phrase, such as "hyperintense to", not the one-word form that toString
		// gives.
		return this.longDescription;
	} // end of getDescription method.

	/**
	 * The toString method returns the one-word description of this intensity relationship.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}

	/**
	 * Given a String, returns the IntensityRelation which corresponds.
	 * <p>
	 * Case is ignored, and the String is interpreted as follows:
	 * <ul>
	 *   <li>b or brighter indicates HYPERINTENSE</li>
	 *   <li>d or darker indicates HYPOINTENSE</li>
	 *   <li>u or unknown indicates UNKNOWN</li>
	 * </ul>
	 * A null or empty String gives UNKNOWN. Any other input gives a {@link ParseException}.
	 *
	 * @param str the String to examine. This may have whitespace at the beginning and end, which is ignored.
	 */
	public static IntensityRelation getInstance(String str)
		throws ParseException
	{
		if (str == null || str.trim().length() == 0)
			return UNKNOWN;
		// The empty check looks at the trimmed string, so a blank-only string such as " " gives
		// UNKNOWN like an empty one.
		String runStr = str.trim();
		if (runStr.equalsIgnoreCase("b") || runStr.equalsIgnoreCase("brighter"))
			return HYPERINTENSE;
		else if (runStr.equalsIgnoreCase("d") || runStr.equalsIgnoreCase("darker"))
			return HYPOINTENSE;
		else if (runStr.equalsIgnoreCase("u") || runStr.equalsIgnoreCase("unknown"))
			return UNKNOWN;
		else
			throw new ParseException("unknown Intensity Relation: " + runStr, 0);
	} // end of getInstance method

	/**
	 * Given a String consisting of a comma-separated list of tissue intensity relationships, returns the corresponding array of IntensityRelations.
	 * <p>
	 * Entries specified by empty strings in the comma-separated list are set to {@link #UNKNOWN}.
	 * <p>
	 * Each entry can be one of:
	 * <p>
	 * <i>b</i> or <i>brighter</i>
	 * <br>
	 * <i>d</i> or <i>darker</i>
	 * <br>
	 * <i>u</i> or <i>unknown</i>
	 * <br>
	 * which may be specified with any case.
	 *
	 * @param str the comma-separated list of tissue intensity relations to be converted.
	 *
	 * @return an array of IntensityRelations, one for each entry in the list.
	 * @throws ParseException if an entry in the list is not a valid intensity relation.
	 */
	public static IntensityRelation[] parseRelations(String str)
		throws ParseException
	{
		List<IntensityRelation> relationList = new LinkedList<IntensityRelation>();
		// The loop consumes one entry per comma and leaves the text after the last comma for the
		// final add. So ",b," gives three entries: UNKNOWN, HYPERINTENSE, UNKNOWN. An empty string
		// gives a single UNKNOWN, never an empty array.
		int commaIndex = str.indexOf(',');
		// Offset in the original string of the entry being parsed. It is put into any
		// ParseException so the caller can locate the bad entry.
		int index = 0;
		try
		{
			while (str.length() > 0 && commaIndex >= 0)
			{ // parse the comma-separated list one at a time
				// A comma at position 0 means an empty entry, which maps to UNKNOWN.
				if (commaIndex==0)
					relationList.add(getInstance(null));
				else
					relationList.add(getInstance(str.substring(0, commaIndex)));
				str = str.substring(commaIndex + 1, str.length());
				// Advance past the consumed entry and its comma. With "b,x", index becomes 2
				// before "x" is parsed, and "x" starts at offset 2.
				index += commaIndex + 1;
				commaIndex = str.indexOf(',');
			} // end of while loop

			// any remaining string now holds the next, and last, intensity relation.
			relationList.add(getInstance(str));   // add the intensity relation

			return relationList.toArray(new IntensityRelation[relationList.size()]);
		}
		catch (ParseException e)
		{
			// Rethrown with the entry's offset in place of getInstance's offset of 0.
			throw new ParseException(e.getMessage(), index);
		}
	} // end of parseRelations method

	/**
	 * Converts an array of intensity relations to a String suitable for saving through the Preferences method.
	 *
	 * @param intensityRelations the intensity relations
	 * @return a comma-separated list of the one-word representations of the intensity relationships.
	 */
	public static String toPreferencesString(IntensityRelation[] intensityRelations)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < intensityRelations.length; i++)
		{
			// The one-word forms are exactly the long keywords that getInstance accepts, so a
			// non-empty array survives a round trip through parseRelations. An empty array gives
			// "", which parses back as one UNKNOWN.
			builder.append(intensityRelations[i].toString());
			if (i < (intensityRelations.length - 1))
				builder.append(",");
		}
		return builder.toString();
	} // end of toPreferencesString


	/**
	 * This main program is provided to allow testing of the IntensityRelation and IntensityRelation[] classes.
	 * If an error is found, System.exit() is called with an appropriate {@link ExitStatus}.
	 *
	 * @param args command line arguments - ignored
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + IntensityRelation.class);
		System.out.print("Known relationships are:");
		for (IntensityRelation relation : IntensityRelation.values())
			System.out.print(" " + relation.toString());
		System.out.println(".");

		try
		{
			// Expected parse: UNKNOWN, HYPERINTENSE, HYPERINTENSE, HYPOINTENSE, UNKNOWN, UNKNOWN,
			// UNKNOWN. The two trailing commas each add an empty entry.
			String runStr = ",b,brighter,d,u,,";
			System.out.print("Testing parsing of \"" + runStr + "\" ->");
			IntensityRelation[] relations = parseRelations(runStr);
			for(IntensityRelation relation: relations)
				System.out.print(" " + relation);
			System.out.println(".");
			System.out.print("Testing saving as preferences String: ");
			String preferencesStr = toPreferencesString(relations);
			System.out.print(preferencesStr + " -> ");
			relations = parseRelations(preferencesStr);
			for (IntensityRelation relation: relations)
				System.out.print(" " + relation);
			System.out.println(".");
			System.out.print("Testing parsing of empty String -> ");
			// The expected length is 1, not 0.
			relations = parseRelations("");
			System.out.println("IntensityRelation[] of length " + relations.length + ".");
		}
		catch (ParseException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println(IntensityRelation.class + ": PASSED");
	} // of main

	private static final int DESIGN_ICON_SIZE = 12;

	/**
	 * Gets the required height of this Icon, for use in {@link Component} display. Implements part of the {@link Icon} interface.
	 *
	 * @return the height in pixels.
	 */
	@Override
	public int getIconHeight()
	{
		return UIScaling.scaleInt(DESIGN_ICON_SIZE);
	}

	/**
	 * Gets the required width of this Icon, for use in {@link Component} display.  Implements part of the {@link Icon} interface.
	 *
	 * @return the width in pixels.
	 */
	@Override
	public int getIconWidth()
	{
		return UIScaling.scaleInt(DESIGN_ICON_SIZE);
	}

	/**
	 * Paints this Icon, for use in {@link Component} display.  Implements part of the {@link Icon} interface.
	 *
	 * @param c The component to which the icon is painted.
	 * @param g The graphics context.
	 * @param x The x position to place the icon.
	 * @param y The y position to place the icon.
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		final int width = this.getIconWidth();
		final int height = this.getIconHeight();

		final Graphics2D g2 = (Graphics2D) g;
		final Color grayVal;      // lighter color, dimmed when the component is disabled
		if (c.isEnabled())
			grayVal = Color.WHITE;
		else
			grayVal = Color.LIGHT_GRAY;

		g2.setPaintMode();
		g2.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		// Inset by a sixth of the size on each side. At a size of 12 the inset is 2 and the
		// ellipse is 8 by 8.
		Ellipse2D.Float ellipse = new Ellipse2D.Float(x + width/6, y + height/6,
			width - 2*width/6, height - 2*height/6);
		switch(this)
		{
			// Split icon: a black triangle at upper left over a light square. The ellipse is light
			// inside the black triangle and black inside the light triangle, so each half shows
			// the opposite contrast.
			case UNKNOWN:
				Polygon upperPolygon = new Polygon(new int[] {x, x+width, x}, new int[] {y, y, y+height}, 3);
				// The lower triangle is shifted by one pixel up and left relative to the upper
				// one.
				Polygon lowerPolygon = new Polygon(new int[] {x+width-1, x+width-1, x-1}, new int[] {y-1, y+height-1, y+height-1}, 3);
				g2.setColor(grayVal);
				g2.fillRect(x, y, width, height);
				g2.setColor(Color.BLACK);
				g2.fillPolygon(upperPolygon);
				// Each triangle is intersected with the component's clip, which is restored between
				// and after the fills, so the black fill is confined to the lower triangle only.
				final Shape oldClip = g2.getClip();
				g2.clip(upperPolygon);
				g2.setColor(grayVal);
				g2.fill(ellipse);
				g2.setClip(oldClip);
				g2.clip(lowerPolygon);
				g2.setColor(Color.BLACK);
				g2.fill(ellipse);
				g2.setClip(oldClip);

				break;
			// Dark ellipse on a light square. HYPERINTENSE below is the reverse.
			case HYPOINTENSE:
				g2.setColor(grayVal);
				g2.fillRect(x, y, width, height);
				g2.setColor(Color.BLACK);
				g2.fill(ellipse);
				break;

			case HYPERINTENSE:
				g2.setColor(Color.BLACK);
				g2.fillRect(x, y, width, height);
				g2.setColor(grayVal);
				g2.fill(ellipse);
				break;
		} // end of switch on display type
	} // end of paintIcon()
	/**
	 * Generates, for each image of an image selection group, a panel with which the user sets the
	 * intensity relation of the feature in that image.
	 */
	public static class PanelGenerator implements com.velsavia.image.ImageSelectionGroupPanel.ComponentGenerator
	{
		/**
		 * Gets a new panel for an image.
		 *
		 * @param imageNum the index of the image.
		 * @return a {@link Panel} showing the default intensity relation.
		 */
		@Override
		public Component getComponent(final int imageNum)
		{
			return new Panel();
		}

		/**
		 * A panel with which the user sets the intensity relation of the feature in one image.
		 */
		public static class Panel extends javax.swing.JPanel
		{
			private final javax.swing.JComboBox<IntensityRelation> relationBox =
				new javax.swing.JComboBox<IntensityRelation>(IntensityRelation.values());

			/**
			 * Constructs the panel, with the default intensity relation selected.
			 */
			public Panel()
			{
				this.relationBox.setSelectedItem(DEFAULT_INTENSITY_RELATION);
				this.relationBox.setToolTipText("Set whether the feature is brighter or darker than the background in this image");
				this.add(new javax.swing.JLabel("Feature is"));
				this.add(this.relationBox);
				this.add(new javax.swing.JLabel("than the background"));
			}

			/**
			 * Gets the selected intensity relation.
			 */
			public IntensityRelation getIntensityRelation()
			{
				return (IntensityRelation)this.relationBox.getSelectedItem();
			}

			/**
			 * Selects an intensity relation.
			 *
			 * @param relation the intensity relation.
			 */
			public void setIntensityRelation(final IntensityRelation relation)
			{
				this.relationBox.setSelectedItem(relation);
			}
		} // class Panel
	} // class PanelGenerator


	/**
	 * A button that shows an intensity relation as its icon; each click moves on to the next
	 * relation, which is saved in the given preferences node.
	 */
	public static class IntensityRelationButton extends javax.swing.JButton
	{
		/**
		 * The preference key for the relation.
		 */
		private static final String PREFERENCE_KEY = "intensityRelation";

		/**
		 * The preferences node in which the relation is saved.
		 */
		private final java.util.prefs.Preferences preferences;

		/**
		 * The relation shown.
		 */
		private IntensityRelation intensityRelation;

		/**
		 * Creates the button, showing the relation saved in the preferences node (or the default).
		 *
		 * @param preferences the preferences node in which the relation is saved.
		 */
		public IntensityRelationButton(final java.util.prefs.Preferences preferences)
		{
			this.preferences = preferences;
			IntensityRelation saved = DEFAULT_INTENSITY_RELATION;
			try
			{
				saved = IntensityRelation.getInstance(preferences.get(PREFERENCE_KEY, DEFAULT_INTENSITY_RELATION.toString()));
			}
			catch (ParseException e)
			{
				// an unreadable saved value leaves the default
			}
			this.showRelation(saved);
			this.addActionListener(e -> {
				final IntensityRelation[] relations = IntensityRelation.values();
				final IntensityRelation next = relations[(this.intensityRelation.ordinal() + 1) % relations.length];
				this.showRelation(next);
				this.preferences.put(PREFERENCE_KEY, next.toString());
			});
		}

		/**
		 * Shows a relation on the button.
		 */
		private void showRelation(final IntensityRelation relation)
		{
			this.intensityRelation = relation;
			this.setIcon(relation);
			this.setToolTipText("<html>The feature is " + relation.getDescription() + " the background.<br>Click to change.</html>");
		}

		/**
		 * Gets the relation shown.
		 *
		 * @return the intensity relation.
		 */
		public IntensityRelation getIntensityRelation()
		{
			return this.intensityRelation;
		}
	} // class IntensityRelationButton

} // end of IntensityRelation class
