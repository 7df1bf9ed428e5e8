package com.velsavia.graph;

import com.velsavia.util.ColorSelectionButton;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The dialog for the graph preferences: the colours of the graph parts, the symbol size, the font
 * size and the tick length. Saved settings apply to graphs as they are next drawn.
 */
class PreferencesDialog2 extends JDialog
{
	/** The colour labels, preference keys and defaults, in display order. */
	private static final String[] COLOR_LABELS = {"Background", "Axes", "Text", "Highlight", "Lines", "Symbols"};
	private static final String[] COLOR_KEYS = {GraphWindow.BACKGROUND_COLOR_KEY, GraphWindow.AXIS_COLOR_KEY,
	                                            GraphWindow.TEXT_COLOR_KEY, GraphWindow.HIGHLIGHT_COLOR_KEY,
	                                            GraphWindow.LINE_COLOR_KEY, GraphWindow.SYMBOL_COLOR_KEY};
	private static final Color[] COLOR_DEFAULTS = {GraphWindow.DEFAULT_BACKGROUND_COLOR, GraphWindow.DEFAULT_AXIS_COLOR,
	                                               GraphWindow.DEFAULT_TEXT_COLOR, GraphWindow.DEFAULT_HIGHLIGHT_COLOR,
	                                               GraphWindow.DEFAULT_LINE_COLOR, GraphWindow.DEFAULT_SYMBOL_COLOR};

	/** The graph window whose graph is repainted when settings are saved. */
	private final GraphWindow owner;

	/** The colour buttons, one per colour. */
	private final ColorSelectionButton[] colorButtons = new ColorSelectionButton[COLOR_KEYS.length];

	/** The size spinners. */
	private final JSpinner symbolSizeSpinner, fontSizeSpinner, tickLengthSpinner;

	/**
	 * Creates the dialog, showing the saved preferences.
	 *
	 * @param owner the graph window that opened the dialog.
	 */
	PreferencesDialog2(final GraphWindow owner)
	{
		super(owner, "Graph preferences", true);
		this.owner = owner;
		final Color[] current = {GraphWindow.getPreferredBackgroundColor(), GraphWindow.getPreferredAxisColor(),
		                         GraphWindow.getPreferredTextColor(), GraphWindow.getPreferredHighlightColor(),
		                         GraphWindow.getPreferredLineColor(), GraphWindow.getPreferredSymbolColor()};

		JPanel panel = new JPanel(new GridBagLayout());
		for (int i = 0; i < COLOR_KEYS.length; i++)
		{
			this.colorButtons[i] = new ColorSelectionButton(current[i]);
			addRow(panel, i, COLOR_LABELS[i] + " colour:", this.colorButtons[i]);
		}
		this.symbolSizeSpinner = new JSpinner(new SpinnerNumberModel(GraphWindow.getPreferredSymbolSize(), 1, 50, 1));
		this.fontSizeSpinner = new JSpinner(new SpinnerNumberModel(GraphWindow.getPreferredFontSize(), 4, 72, 1));
		this.tickLengthSpinner = new JSpinner(new SpinnerNumberModel(GraphWindow.getPreferredTickLength(), 0, 50, 1));
		int row = COLOR_KEYS.length;
		addRow(panel, row++, "Symbol size:", this.symbolSizeSpinner);
		addRow(panel, row++, "Font size:", this.fontSizeSpinner);
		addRow(panel, row++, "Tick length:", this.tickLengthSpinner);

		JButton defaultsButton = new JButton("Defaults");
		defaultsButton.addActionListener(e -> this.setDefaults());
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(e -> this.save());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> this.setVisible(false));
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		for (JButton button : new JButton[] {defaultsButton, saveButton, cancelButton})
			GridBagConstrainer.constrain(buttonPanel, button, GridBagConstraints.RELATIVE, 0, 1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 2, 0, 2);
		GridBagConstrainer.constrain(panel, buttonPanel, 0, row, 2, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1.0, 0.0, 5, 0, 0, 0);

		this.getContentPane().add(panel);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Adds a labelled component as a row of the panel.
	 */
	private static void addRow(final JPanel panel, final int row, final String label, final java.awt.Component component)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label), 0, row, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
		GridBagConstrainer.constrain(panel, component, 1, row, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 2, 5, 2, 5);
	}

	/**
	 * Sets the controls to the default values (not saved until Save).
	 */
	private void setDefaults()
	{
		for (int i = 0; i < COLOR_KEYS.length; i++)
			this.colorButtons[i].setColor(COLOR_DEFAULTS[i]);
		this.symbolSizeSpinner.setValue(GraphWindow.DEFAULT_SYMBOL_SIZE);
		this.fontSizeSpinner.setValue(GraphWindow.DEFAULT_FONT_SIZE);
		this.tickLengthSpinner.setValue(GraphWindow.DEFAULT_TICK_LENGTH);
	}

	/**
	 * Saves the settings, repaints the owner's graph and closes the dialog.
	 */
	private void save()
	{
		Preferences prefs = Preferences.userRoot().node(GraphWindow.PREFERENCES_NODE);
		for (int i = 0; i < COLOR_KEYS.length; i++)
			prefs.putInt(COLOR_KEYS[i], this.colorButtons[i].getColor().getRGB());
		prefs.putInt(GraphWindow.SYMBOL_SIZE_KEY, (Integer) this.symbolSizeSpinner.getValue());
		prefs.putInt(GraphWindow.FONT_SIZE_KEY, (Integer) this.fontSizeSpinner.getValue());
		prefs.putInt(GraphWindow.TICK_LENGTH_KEY, (Integer) this.tickLengthSpinner.getValue());
		this.owner.graphPanel.setBackground(GraphWindow.getPreferredBackgroundColor());
		this.owner.graphPanel.repaint();
		this.setVisible(false);
	}
}
