/*
 * Builds a window that shows the storage server settings as a ten-row grid of value labels and
 * Change buttons above an activity log, and starts or stops a ConvertThread from the Do It button.
 * The settings live in package-visible fields that button listeners such as AeTitleListener2 read
 * and write directly before calling restartIfRunning, so a running server can be rebuilt from the
 * new values. The Do It button's action command records whether the next click starts or stops the
 * server, and startServer and stopServer switch it. Hiding the window stops a live server after
 * confirmation and sets quitMe.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * A window for handling the Storage Server.
 */
public final class StorageServerFrame extends ImageOrganiserFrame
{
	/**
	 * The start and stop labels also serve as the Do It button's action commands, so doIt compares
	 * against them to decide what a click means.
	 */
	private static final String startButtonLabel = "Start Storage Server";
	private static final String stopButtonLabel = "Stop Storage Server";
	/**
	 * Text shown for the two-state database and logging settings.
	 */
	private static final String enabledLabel = "Enabled";
	private static final String disabledLabel = "Disabled";

	/**
	 * The field initialisers read the current global StorageServer and DbManager settings. The
	 * private constructor then overwrites them, but keeps these values for the database name,
	 * directory and port when its argument is null.
	 */
	String aeTitle = StorageServer.getAeTitle();
	int port = StorageServer.getPort();
	/**
	 * Held in seconds. startServer multiplies it by 1000, and stopServer quotes it as the possible
	 * wait.
	 */
	int timeout = StorageServer.getTimeout();
	File dataDirectory = StorageServer.getDataDirectory();
	boolean databaseEnabled = DbManager.isStoreToDatabase();
	String databaseName = DbManager.getDbName();
	File databaseDirectory = DbManager.getDbDirectory();
	int databasePort = DbManager.getPort();
	/**
	 * Starts false on every new frame. While it is false, startServer gives the server a null text
	 * area instead of logArea.
	 */
	boolean loggingEnabled = false;

	/**
	 * The value labels are package-visible so a listener can refresh the displayed setting after
	 * changing the matching field.
	 */
	final JLabel aeTitleLabel;
	final JLabel portLabel;
	final JLabel timeoutLabel;
	final JLabel directoryLabel;
	final JLabel databaseEnabledLabel;
	final JLabel databaseNameLabel;
	final JLabel databaseDirectoryLabel;
	final JLabel databasePortLabel;
	final JLabel loggingLabel;
	final JLabel debugLoggingLabel;

	// buttons
	private final JButton aeTitleButton = new JButton("Change");
	private final JButton portButton = new JButton("Change");
	private final JButton timeoutButton = new JButton("Change");
	private final JButton dirButton = new JButton("Change");
	private final JButton enableDbButton = new JButton("Change");
	/**
	 * Unlike the other Change buttons these three are not private, and like their labels they
	 * start enabled only if database storage was on at construction.
	 */
	final JButton dbNameButton = new JButton("Change");
	final JButton dbDirButton = new JButton("Change");
	final JButton dbPortButton = new JButton("Change");
	private final JButton loggingButton = new JButton("Change");
	private final JButton debugButton = new JButton("Change");

	/**
	 * Activity log of 24 rows by 60 columns. It is handed to the server only when logging is
	 * enabled, and ClearLogAction locks on it while clearing it.
	 */
	JTextArea logArea = new JTextArea(24, 60); // activity log

	JButton clearLogButton = new JButton("Clear log");

	/**
	 * Null until the first start. A finished thread stays referenced, so every check on it also
	 * tests isAlive.
	 */
	ConvertThread server = null;

	/**
	 * Constructor.
	 */
	public StorageServerFrame()
	{
		// Delegates with the current global server and database settings, which are the same
		// sources the field initialisers use.
		this(StorageServer.getAeTitle(),
			 StorageServer.getPort(),
			 StorageServer.getTimeout(),
			 StorageServer.getDataDirectory(),
			 DbManager.isStoreToDatabase(),
			 DbManager.getDbName(),
			 DbManager.getDbDirectory(),
			 DbManager.getPort());
	} // constructor

	/**
	 * Private constructor to create a StorageServerFrame.
	 */
	private StorageServerFrame(String aeTitle,
							   int port,
							   int timeout,
							   File dataDirectory,
							   boolean databaseEnabled,
							   String databaseName,
							   File databaseDirectory,
							   Integer databasePort)
	{
		// The cast gives the null second argument a type, so the call resolves to a single
		// superclass constructor.
		super("DICOM Storage Server",
			  (String)null);

		this.setIconImages(ConvertIcons.getIcons());

		this.aeTitle = aeTitle;
		this.port = port;
		this.timeout = timeout;
		this.dataDirectory = dataDirectory;

		this.databaseEnabled = databaseEnabled;
		// A null name, directory or port leaves the value from the field initialiser in place.
		if (databaseName != null)
			this.databaseName = databaseName;
		if (databaseDirectory != null)
			this.databaseDirectory = databaseDirectory;
		if (databasePort != null)
			this.databasePort = databasePort.intValue();

		this.logArea.setTransferHandler(null); // disable DnD function of JTextArea

		final JScrollPane pane = new JScrollPane(logArea);

		this.setActionDescription("storage server"); // sets name of action.

		// put labels on buttons
		this.doItButton.setText(startButtonLabel);
		// doIt checks the action command, not the visible text, so both are set together.
		this.doItButton.setActionCommand(startButtonLabel);
		this.doItButton.setToolTipText("Start the storage server");
		this.doneButton.setToolTipText("Finish with Storage Server");

		// make a Panel showing the current configuration
		final JPanel servicesPanel = new JPanel(); // the panel for details
		servicesPanel.setLayout(new GridBagLayout());
		final TitledBorder border = new TitledBorder("Current configuration");
		servicesPanel.setBorder(border);

		// labels showing the current settings
		this.aeTitleLabel = new JLabel(aeTitle);
		this.aeTitleLabel.setForeground(Color.blue);
		this.aeTitleLabel.setToolTipText("Shows this application's AE Title");
		this.portLabel = new JLabel(Integer.toString(port));
		this.portLabel.setForeground(Color.blue);
		this.portLabel.setToolTipText("Shows the current Port");
		this.timeoutLabel = new JLabel(Integer.toString(timeout));
		this.timeoutLabel.setForeground(Color.blue);
		this.timeoutLabel.setToolTipText("Shows the current timeout in seconds");
		// getPath is called directly on the argument, so this constructor requires a non-null data
		// directory.
		this.directoryLabel = new JLabel(dataDirectory.getPath());
		this.directoryLabel.setForeground(Color.blue);
		this.directoryLabel.setToolTipText("Shows the root directory where images will be stored");
		this.databaseEnabledLabel = new JLabel(databaseEnabled ?
											   StorageServerFrame.enabledLabel :
											   StorageServerFrame.disabledLabel);
		this.databaseEnabledLabel.setForeground(Color.blue);
		this.databaseEnabledLabel.setToolTipText("Shows whether image details will be stored in a database");
		// Uses the field rather than the parameter, so a null database name argument shows the
		// DbManager default; the directory and port labels below do the same.
		this.databaseNameLabel = new JLabel(this.databaseName);
		this.databaseNameLabel.setForeground(Color.blue);
		this.databaseNameLabel.setToolTipText("<html>Shows the name of the database into which<br>" +
			"image details will be stored");
		this.databaseDirectoryLabel = new JLabel(this.databaseDirectory.getPath());
		this.databaseDirectoryLabel.setForeground(Color.blue);
		this.databaseDirectoryLabel.setToolTipText("Shows the root directory where the database will be stored");
		this.databasePortLabel = new JLabel(Integer.toString(this.databasePort));
		this.databasePortLabel.setForeground(Color.blue);
		this.databasePortLabel.setToolTipText("Shows the current Port number used to connect to the database");
		// Always shows Disabled on a new frame, because loggingEnabled starts false.
		this.loggingLabel = new JLabel(this.loggingEnabled ?
									   StorageServerFrame.enabledLabel :
									   StorageServerFrame.disabledLabel);
		this.loggingLabel.setForeground(Color.blue);
		this.loggingLabel.setToolTipText("Shows whether logging is enabled");
		// The text comes from describeDebugLogging, which reads DicomDebug's global flags once, at
		// construction time.
		this.debugLoggingLabel = new JLabel(this.describeDebugLogging());
        this.debugLoggingLabel.setForeground(Color.blue);
        this.debugLoggingLabel.setToolTipText("Shows what sort of Debug logging enabled");

		// put a small border round the buttons
		final Insets insets = UIScaling.scaleInsets(new Insets(1, 1, 1, 1));
		// One scaled Insets object supplies the margin for all eleven buttons, including Clear log
		// further down.
		this.aeTitleButton.setMargin(insets);
		this.aeTitleButton.setToolTipText("Click to change this application's AE title");
		this.portButton.setMargin(insets);
		this.portButton.setToolTipText("Click to change the port number");
		this.timeoutButton.setMargin(insets);
		this.timeoutButton.setToolTipText("Click to change the timeout");
		this.dirButton.setMargin(insets);
		this.dirButton.setToolTipText("Click to change the data storage directory");
		this.enableDbButton.setMargin(insets);
		this.enableDbButton.setToolTipText("Click to change whether image details are stored in a databse");
		this.dbNameButton.setMargin(insets);
		this.dbNameButton.setToolTipText("Click to change the name of the database into which image " +
												"details will be stored");
		this.dbDirButton.setMargin(insets);
		this.dbDirButton.setToolTipText("Click to change the root directory where the database will be stored");
		this.dbPortButton.setMargin(insets);
		this.dbPortButton.setToolTipText("Click to change the port number used to connect to the database");
		this.loggingButton.setMargin(insets);
		this.loggingButton.setToolTipText("Click to change logging state");
		this.debugButton.setMargin(insets);
		this.debugButton.setToolTipText("Click to change debug logging");

		// The database name, directory and port controls are greyed out when database storage is
		// off. The Store to database label and its button stay active.
		this.databaseNameLabel.setEnabled(databaseEnabled);
		this.dbNameButton.setEnabled(databaseEnabled);
		this.databaseDirectoryLabel.setEnabled(databaseEnabled);
		this.dbDirButton.setEnabled(databaseEnabled);
		this.databasePortLabel.setEnabled(databaseEnabled);
		this.dbPortButton.setEnabled(databaseEnabled);

		// add ActionListeners for the buttons
		this.aeTitleButton.addActionListener(new AeTitleListener2(this));
		// Each listener is given this frame. AeTitleListener2, for example, writes aeTitle and
		// aeTitleLabel and then calls restartIfRunning.
		this.portButton.addActionListener(new EditPortAction(this));
		this.timeoutButton.addActionListener(new EditTimeoutAction(this));
		this.dirButton.addActionListener(new SelectDataDirAction(this));
		this.enableDbButton.addActionListener(new ToggleDbStorageAction(this));
		this.dbNameButton.addActionListener(new EditDatabaseNameAction(this));
		this.dbDirButton.addActionListener(new SelectDatabaseDirAction(this));
		this.dbPortButton.addActionListener(new EditDatabasePortAction(this));
		this.loggingButton.addActionListener(new ToggleLoggingAction(this));
		this.debugButton.addActionListener(new DebugLoggingAction(this));

		// lay out the configuration panel
		// row 0: listening AE Title label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("AE Title: "),
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 aeTitleLabel,
									 1, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		// Buttons use no fill and zero weight, so they keep their preferred size.
		GridBagConstrainer.constrain(servicesPanel,
									 aeTitleButton,
									 2, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		// Columns 0, 1 and 3 each have weight 1.0 and column 2 has 0, so spare width is split
		// three ways. With 300 extra pixels, each of those columns gains 100 and the button column
		// none.
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 1: port number label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Port: "),
									 0, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 portLabel,
									 1, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 portButton,
									 2, 1,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 2: timeout label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Timeout: "),
									 0, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 timeoutLabel,
									 1, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 timeoutButton,
									 2, 2,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 3: image directory label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Image storage directory: "),
									 0, 3,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 directoryLabel,
									 1, 3,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 dirButton,
									 2, 3,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 3,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 4: database enabled label and enable/disable button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Store to database: "),
									 0, 4,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		// Rows 4 to 7 follow the same four-column pattern. Rows 5 to 7 hold the controls greyed
		// out when database storage is off.
		GridBagConstrainer.constrain(servicesPanel,
									 this.databaseEnabledLabel,
									 1, 4,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.enableDbButton,
									 2, 4,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 4,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 5: database name label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Database name: "),
									 0, 5,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 this.databaseNameLabel,
									 1, 5,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.dbNameButton,
									 2, 5,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		// Spacer for row 5, placed the same way as in the other rows despite its different
		// indentation.
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									3, 5,
									1, 1,
									GridBagConstraints.HORIZONTAL,
									GridBagConstraints.CENTER,
									1.0, 0.0,
									0, 0, 0, 5);

		// row 6: database directory label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Database directory: "),
									 0, 6,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 this.databaseDirectoryLabel,
									 1, 6,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.dbDirButton,
									 2, 6,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 6,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 7: database port label and change button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Database port: "),
									 0, 7,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 this.databasePortLabel,
									 1, 7,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.dbPortButton,
									 2, 7,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 7,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 8: logging enabled label and enable/disable button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Logging: "),
									 0, 8,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		GridBagConstrainer.constrain(servicesPanel,
									 this.loggingLabel,
									 1, 8,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.loggingButton,
									 2, 8,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 new JPanel(),
									 3, 8,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);

		// row 9: debug logging enabled label and enable/disable button
		GridBagConstrainer.constrain(servicesPanel,
									 new JLabel("Debug logging: "),
									 0, 9,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 5, 0, 0);
		// The text in this label is set once in the constructor. Nothing in this class refreshes
		// it afterwards.
		GridBagConstrainer.constrain(servicesPanel,
									 this.debugLoggingLabel,
									 1, 9,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(servicesPanel,
									 this.debugButton,
									 2, 9,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 5);
        // Final row. Every cell in rows 0 to 9 has zero vertical weight, so the settings grid
        // never stretches vertically inside its panel.
        GridBagConstrainer.constrain(servicesPanel,
                      new JPanel(),
                      3, 9,
                      1, 1,
                      GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.CENTER,
                      1.0, 0.0,
                      0, 0, 0, 5);

		// set up Clear Log button
		this.clearLogButton.setMargin(insets);
		this.clearLogButton.setToolTipText("Click to clear the log of activity");
		this.clearLogButton.addActionListener(new ClearLogAction(this));

		// lay out output log text box
		final JPanel logPanel = new JPanel();
		logPanel.setLayout(new GridBagLayout());
		// Grid of the log panel: row 0 holds the Log label and a spacer spanning two columns, row
		// 1 the scroll pane across all three columns, and row 2 the Clear log button between two
		// spacers.
		GridBagConstrainer.constrain(logPanel,
									 new JLabel("Log: "),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(logPanel,
									 new JPanel(),
									 1, 0,
									 2, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTH,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// This is the only cell with vertical weight and BOTH fill, so all extra height in the log
		// panel goes to the scrolling log.
		GridBagConstrainer.constrain(logPanel,
									 pane,
									 0, 1,
									 3, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(logPanel,
									 new JPanel(),
									 0, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTH,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// The weighted spacers in columns 0 and 2 take equal shares of the spare width, which
		// keeps the button centred in row 2.
		GridBagConstrainer.constrain(logPanel,
									 this.clearLogButton,
									 1, 2,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(logPanel,
									 new JPanel(),
									 2, 2,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTH,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// constrain all the panels within the frame
		final Container c = this.getContentPane();
		// The three panels are stacked in column 0 using RELATIVE rows, so each is placed below
		// the one added before it. The order of these calls is therefore the order on screen.
		c.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(c,
									 servicesPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// Only the log panel has vertical weight, so resizing the window grows the log while the
		// settings and bottom panels keep their preferred height.
		GridBagConstrainer.constrain(c,
									 logPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		// The inherited bottomPanel is added last, below the log.
		GridBagConstrainer.constrain(c,
									 this.bottomPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// Packing after every component is added sizes the window to their preferred sizes before
		// it is positioned.
		this.pack();

		FrameUtils.centreComponent(this,
								   (JFrame)null);
	} // constructor


	/**
	 * The Do It button has been clicked - start or stop the server.
	 */
	@Override
	public void doIt()
	{
		// A command that matches neither label does nothing.
		if (this.doItButton.getActionCommand().equals(StorageServerFrame.startButtonLabel))
		{
			this.startServer();
		}
		else if (this.doItButton.getActionCommand().equals(StorageServerFrame.stopButtonLabel))
		{
			this.stopServer();
		} // if
	} // doIt()

	/**
	 * Overridden to stop services first.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Only hiding is intercepted; showing goes straight to the superclass.
		if (!visible)
		{
			if ((this.server != null) && this.server.isAlive())
			{
				// showConfirmDialog returns 1 (NO_OPTION) for No, which returns without hiding the
				// frame. Closing the dialog returns -1, which is not 1, so it proceeds as for Yes.
				if (JOptionPane.showConfirmDialog(this,
												  "Storage server is running. Really Quit?",
												  "Stop Storage Server?",
												  JOptionPane.YES_NO_OPTION) ==
					1) // they do not want to stop
					return;
				// stopServer waits for the thread to end, so this status appears only after the
				// server has stopped.
				this.stopServer();
				this.showStatus("quitting storage server");
			} // if
			// Set on every accepted hide, whether or not a server was running.
			this.quitMe = true;
		} // if
		super.setVisible(visible);
	} // setVisible()

	/**
	 * Overridden to prefix the status with the server name.
	 */
	@Override
	public synchronized void showStatus(String status)
	{
		// Being synchronized, concurrent callers take turns on the frame's lock. Every message
		// gets the prefix, so showStatus("cancelled") displays "StorageServer: cancelled".
		super.statusText.setText("StorageServer: " + status);
	} // showStatus()

	/**
	 * Restarts the server if it is running, given the new settings.
	 * <p>
	 * Pops up a dialog asking whether to restart, if server running.
	 */
	final void restartIfRunning()
	{
		// When no server thread is alive nothing happens here. The new setting is picked up at the
		// next start, because startServer reads the fields.
		if ((this.server != null) && this.server.isAlive())
		{
			// Yes restarts at once. No, or closing the dialog, keeps the old server running and
			// only warns the user.
			if (JOptionPane.showConfirmDialog(this,
											  "Restart Storage Server?",
											  "Restart required",
											  JOptionPane.YES_NO_OPTION) ==
				JOptionPane.YES_OPTION)
				restartServer();
			else
			{
				JOptionPane.showMessageDialog(this,
											  "This change will not take effect until the Storage Server " +
												  "is restarted.");
			} // if
		} // if
	} // restartIfRunning()

	/**
	 * Start the storage server.
	 */
	private void startServer()
	{
		// Stops any live server first, so a start never leaves two server threads created here
		// running at once.
		if ((this.server != null) && this.server.isAlive())
			this.stopServer();

		try
		{
			// Built from the frame's current fields, so changes made by the listeners take effect
			// here. The timeout of 30 seconds becomes 30000 ms, and the log area is passed only
			// while logging is enabled.
			this.server = new ConvertThread(this.aeTitle,
											this.port,
											this.timeout * 1000, // convert timeout to ms
											this.dataDirectory,
											this.databaseEnabled,
											this.databaseName,
											this.databaseDirectory,
											this.databasePort,
											(RetrieveImageHandler)null,
											this.loggingEnabled ? this.logArea : (JTextArea)null,
											false);
		}
		catch (AbstractDicomException ex)
		{
			// On a failed construction the server field keeps its previous thread, and the Do It
			// button is left as it was.
			this.showError("couldn't create Dicom Socket on port " + this.port +
							   ": " + ex.getMessage());
			return;
		}
		catch (InvalidArgumentException ex)
		{
			this.showError(ex.getMessage());
			return;
		}

		// The thread is started only after construction succeeded, and the button is switched to
		// Stop only after that.
		this.server.start();
		this.showStatus("storage server started ...");

		// change Do It button into a Stop button
		this.doItButton.setText(StorageServerFrame.stopButtonLabel);
		this.doItButton.setActionCommand(StorageServerFrame.stopButtonLabel);
		this.doItButton.setToolTipText("Stop the storage server");
	} // startServer()

	/**
	 * Stop the storage server.
	 */
	private void stopServer()
	{
		// Returns early when there is no thread or it has already finished, which leaves the
		// button label unchanged.
		if ((this.server == null) || !this.server.isAlive())
			return;

		try
		{
			// This modal message must be dismissed before the interrupt is sent. The wait it
			// quotes equals the configured timeout in seconds.
			JOptionPane.showMessageDialog(this,
										  "Stopping Storage Server - this may take up to " + this.timeout +
											  " seconds",
										  "Stopping Storage Server",
										  JOptionPane.WARNING_MESSAGE);

			this.showStatus("stopping storage server ...");
			this.busyCursors();
			// Stopping depends on the thread reacting to the interrupt, and join then waits with
			// no time limit for it to end.
			this.server.interrupt();
			try
			{
				// If the waiting thread is itself interrupted, the wait ends early, the exception
				// is ignored and the status still reports stopped.
				this.server.join();
			}
			catch (InterruptedException ex)
			{
			} // catch
			this.showStatus("storage server stopped");
		}
		finally
		{
			// Restores the normal cursors even if the dialog, the interrupt or the join throws.
			this.readyCursors();
		}

		// change Stop button into a Start button
		this.doItButton.setText(StorageServerFrame.startButtonLabel);
		this.doItButton.setActionCommand(StorageServerFrame.startButtonLabel);
		this.doItButton.setToolTipText("Start the storage server");
	} // stopServer()

	/**
	 * Restart the storage server.
	 */
	private void restartServer()
	{
		// stopServer waits for the old thread to end, so the new thread is created only
		// afterwards.
		this.stopServer();
		this.startServer();
	} // restartServer()

	/**
	 * Describe the current state of the debugging logging in this GUI.
	 *
	 * @return a String describing the debugging
	 */
	String describeDebugLogging()
	{
		String description;

		// Lists details only if at least one of the three DicomDebug flags is set.
		if (DicomDebug.isDebugDisabled() ||
			DicomDebug.isServicesDebug() ||
			DicomDebug.isUpperLayerDebug())
		{
            // Tokens are appended in a fixed order, each followed by a space. With only the second
            // and third flags set, the result is "Debugging: DUL SRV ".
            description = "Debugging: ";
        	if (DicomDebug.isDebugDisabled())
                description += "DCM ";
			if (DicomDebug.isServicesDebug())
                description += "DUL ";
			if (DicomDebug.isUpperLayerDebug())
                description += "SRV ";
		}
		else
			description = "No debug logging";

		// Called by the constructor to set debugLoggingLabel; its package access lets other code
		// in this package call it too.
		return description;
	}

} // class StorageServerFrame
