/*
 * Modal dialog that gathers five preference panels into tabs above a row holding a status line and
 * buttons for Set Defaults, Revert, Save Settings and Done. The revert, setDefaults and
 * savePreferences methods act only on the panel in the selected tab. Each finds that panel by
 * comparing the selected component with the panel fields by identity, and then calls that panel's
 * own method. Each method reports its outcome through showStatus. The save path reports failures
 * through showError instead.
 */
package com.velsavia.util.prefs;

import com.velsavia.apps.jim.AcceleratorMapping$TablePanel;
import com.velsavia.dicom.DicomPreferencesPanel;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * A dialog for defining preferences.
 *
 */
public class PreferencesDialog extends JDialog implements PreferencesSettable
{
	/**
	 * The selected component of this pane decides which panel revert, setDefaults and
	 * savePreferences act on.
	 */
	private final JTabbedPane tabs = new JTabbedPane();
	private final AppearancePreferencesPanel appearancePanel;
	private final AcceleratorMapping$TablePanel acceleratorPanel;
	private final MiscPreferencesPanel miscPanel;
	private final InteroperabilityPanel interoperabilityPanel;
	private final DicomPreferencesPanel dicomPanel;
	private final JTextArea statusArea = new JTextArea();

	/**
	 * Constructor.
	 *
	 * @param parent frame in which this component will be centred
	 */
	public PreferencesDialog(final JFrame parent)
	{
		// The true argument makes the dialog modal, so input to the parent frame is blocked while
		// it is shown.
		super(parent, "Preferences", true);

		statusArea.setEditable(false); // only used for display, not editing

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// create the panels which comprise this dialog
		this.appearancePanel = new AppearancePreferencesPanel(this);
		this.acceleratorPanel = new AcceleratorMapping$TablePanel(this);
		this.miscPanel = new MiscPreferencesPanel(this);
		this.interoperabilityPanel = new InteroperabilityPanel(this);
		this.dicomPanel = new DicomPreferencesPanel(this);

		// The panels must be added as they are, not wrapped in another container, because dispatch
		// compares getSelectedComponent() with these fields by identity. A wrapped panel would
		// match no branch, so its buttons would silently do nothing.
		tabs.addTab("Appearance & GUI", appearancePanel);
		tabs.addTab("Keyboard Accelerators", acceleratorPanel);
		tabs.addTab("Misc", miscPanel);
		tabs.addTab("Interoperability", interoperabilityPanel);
		tabs.addTab("DICOM Settings", dicomPanel);

		// position the tabbed pane
		GridBagConstrainer.constrain(contentPane,
			new JScrollPane(tabs, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			0, 0,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		// define Done, defaults, save and restore buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

		JButton defaults = new JButton("Set Defaults");
		defaults.setToolTipText("Set to default values");
		defaults.setMargin(ComponentUtils.NULL_INSETS);
		defaults.addActionListener(new SetDefaultsListener(this));

		JButton restore = new JButton("Revert");
		restore.setToolTipText("Revert to current preferences");
		restore.setMargin(ComponentUtils.NULL_INSETS);
		restore.addActionListener(new RevertListener(this));

		JButton save = new JButton("Save Settings");
		save.setToolTipText("Save these setting to user Preferences");
		save.setMargin(ComponentUtils.NULL_INSETS);
		save.addActionListener(new SavePreferencesListener(this));

		DoneButton done = new DoneButton(this, "Done", "Finish with preferences");

		// The status area sits at column 0 with horizontal weight 1.0, so it takes up all spare
		// width. Each button uses RELATIVE x, so it is placed to the right of the previous one in
		// the order they are added here.
		GridBagConstrainer.constrain(buttonPanel,
			statusArea,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(buttonPanel,
			defaults,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
			restore,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
			save,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
			done,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 2);

		// RELATIVE y places the button row below the tabs. Its vertical weight of 0.0 leaves all
		// extra height to the tabbed pane.
		GridBagConstrainer.constrain(contentPane,
			buttonPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);

		// An initial message of "" still displays "Prefs: ", giving the area a line of text before
		// pack computes its preferred size.
		this.showStatus("");

		// The dialog is packed before it is centred, so its final size is known when the position
		// is worked out.
		this.pack();
		FrameUtils.centreComponent(this, parent);
	} // PreferencesDialog() constructor


	// -------------- package-private methods

	// reverts the selected tab to the saved settings
	final void revert()
	{
		// If the selected tab matches none of the panels, nothing is reverted, but the status
		// still says "reverted to saved settings".
		Component c = tabs.getSelectedComponent();
		if (c == appearancePanel)
		{
			appearancePanel.revert();
		} // if
		else if (c == acceleratorPanel)
		{
			acceleratorPanel.revert();
		} // if
		else if (c == miscPanel)
		{
			miscPanel.revert();
		} // else if
		else if (c == interoperabilityPanel)
		{
			interoperabilityPanel.revertSettings();
		} // else if
		else if (c == dicomPanel)
		{
			dicomPanel.revert();
		} // else if

		this.showStatus("reverted to saved settings");
	} // method revert()

	// ------------------ methods to implement PreferencesSettable

	/**
	 * Set the default values.
	 */
	@Override
	public void setDefaults()
	{
		// The status text depends on the tab: the accelerator tab reports "all accelerator
		// remapping removed" and the others report "defaults set". If no tab matches, the status
		// is left unchanged.
		Component c = tabs.getSelectedComponent();
		if (c == appearancePanel)
		{
			appearancePanel.setDefaults();
			this.showStatus("defaults set");
		} // if
		else if (c == acceleratorPanel)
		{
			acceleratorPanel.setDefaults();
			this.showStatus("all accelerator remapping removed");
		} // if
		else if (c == miscPanel)
		{
			miscPanel.setDefaults();
			this.showStatus("defaults set");
		} // if
		else if (c == interoperabilityPanel)
		{
			interoperabilityPanel.resetToDefaults();
			this.showStatus("defaults set");
		} // else if
		else if (c == dicomPanel)
		{
			dicomPanel.setDefaults();
			this.showStatus("defaults set");
		} // else if
	} // public void setDefaults()


	/**
	 * Save preferences to user Preferences.
	 */
	@Override
	public void savePreferences(Preferences prefs)
	{
		// One try block covers every branch. An InvalidArgumentException from any panel's save
		// goes to showError and skips the "settings saved" status, so the previous status text
		// stays.
		try
		{
			Component c = tabs.getSelectedComponent();
			if (c == appearancePanel)
			{
				appearancePanel.save();
			} // if
			else if (c == acceleratorPanel)
			{
				acceleratorPanel.save();
			} // if
			else if (c == miscPanel)
			{
				miscPanel.savePreferences();
			} // else if
			else if (c == interoperabilityPanel)
			{
				interoperabilityPanel.savePreferences();
			} // else if
			else if (c == dicomPanel)
			{
				dicomPanel.save();
			} // else if

			this.showStatus("settings saved");
		} // try
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		} // catch
	} // savePreferences() method

	// ------------------ error reporting

	/**
	 * Shows an error message dialog to the user.
	 *
	 * @param message the message to display.
	 */
	@Override
	public void showError(String message)
	{
		// The beep comes before showMessageDialog because that call blocks until the user
		// dismisses the message.
		Beep.boop();
		JOptionPane.showMessageDialog(this,
			"Error: " + message,
			"Error!", JOptionPane.ERROR_MESSAGE);
	} // showError() method

	// ----------------------- public methods

	// set the text on the status area
	public void showStatus(String message)
	{
		// Every message gets the "Prefs: " prefix; for example, showStatus("settings saved")
		// displays "Prefs: settings saved".
		statusArea.setText("Prefs: " + message);
	} // showStatus() method

} // class PreferencesDialog
