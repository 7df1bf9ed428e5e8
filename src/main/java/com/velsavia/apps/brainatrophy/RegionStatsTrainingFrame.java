/*
 * Builds the Swing window for region stats training: three tag and name fields, an input folder
 * panel, a region stats file chooser, and a status line with Train and Done buttons. The tag and
 * base name fields are loaded from a user preferences node when the frame is built, and saved back
 * only after a training run starts. The Train button's listener calls startTraining, which checks
 * the inputs and then starts a RegionTrainWorker in the trainWorker field. That field is also
 * checked by setVisible, so a second run cannot start and the frame cannot close while a worker is
 * still running.
 */
package com.velsavia.apps.brainatrophy;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MultipleFolderSelectionPanel;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A GUI frame for the region stats trainer.
 */
class RegionStatsTrainingFrame extends JFrame implements MessageShower
	{
	/**
	 * Preference keys under the brainatrophy node; the constructor reads them and startTraining
	 * writes them, so renaming one drops any values already saved.
	 */
	private static final String t1TagKey = "t1Tag";
	private static final String flairTagKey = "flairTag";
	private static final String basenameKey = "basename";

	/**
	 * Fallback tags used when no preference has been stored yet.
	 */
	static final String defaultT1Tag = "t1";
	static final String defaultFlairTag = "flair";

	/**
	 * The field in which the T1-weighted image tag is specified.
	 */
	private final JTextField t1TagField = new JTextField(10);

	/**
	 * The field in which the FLAIR image tag is specified.
	 */
	private final JTextField flairTagField = new JTextField(10);

	/**
	 * The field in which the image base name is specified.
	 */
	private final JTextField baseNameField = new JTextField(10);

	/**
	 * The region stats data file chooser.
	 */
	private final RegionStatsFilePanel dataFileChooser;

	/**
	 * The "run" button.
	 */
	private final JButton trainButton = new JButton("Train");

	/**
	 * The status field.
	 */
	private final JTextField statusField = new JTextField();

	/**
	 * The "done" button.
	 */
	private final DoneButton doneButton;

	/**
	 * The folder panel that allows the user to select input folders from the filesystem.
	 */
	private final MultipleFolderSelectionPanel folderPanel;

	/**
	 * Worker from the most recent Train press, or null before the first one; its isDone state
	 * blocks both a new run and closing the frame.
	 */
	private RegionTrainWorker trainWorker = null;

	/**
	 * Flag to indicate that the user asked to close the frame.
	 */
	boolean closed = false;

	/**
	 * Instantiates a new Region Stats Training Frame.
	 */
	RegionStatsTrainingFrame()
		{
		super("Region Stats Training");
		
		this.setIconImages(IconImages.getImages());

		// This node path must match the one used in startTraining, or saved tags would not be read
		// back.
		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/brainatrophy");
		this.folderPanel = new MultipleFolderSelectionPanel(this);
		this.folderPanel.setTitle("Input folders");
		this.doneButton = new DoneButton(this, "Done", "Finish with region stats training");

		// set the tag and base name fields from the preferences
		this.t1TagField.setText(preferences.get(RegionStatsTrainingFrame.t1TagKey, RegionStatsTrainingFrame.defaultT1Tag));
		this.flairTagField.setText(preferences.get(RegionStatsTrainingFrame.flairTagKey, RegionStatsTrainingFrame.defaultFlairTag));
		// The base name has no default, so it starts empty until a run has saved one.
		this.baseNameField.setText(preferences.get(RegionStatsTrainingFrame.basenameKey, ""));

		// make sub-panel of labels and fields
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridBagLayout());

		// Each row puts a label in column 0 with no weight and a scaled 2-pixel right inset, then
		// a field in the next column with horizontal weight 1.0, so only the fields widen when the
		// frame is resized.
		GridBagConstrainer.constrain(fieldPanel,
			new JLabel("T1-weighted image tag:"),
			0, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(fieldPanel,
			t1TagField,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(fieldPanel,
			new JLabel("FLAIR image tag:"),
			0, 1,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(fieldPanel,
			flairTagField,
			GridBagConstraints.RELATIVE, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(fieldPanel,
			new JLabel("Image base name:"),
			0, 2,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(fieldPanel,
			baseNameField,
			GridBagConstraints.RELATIVE, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// create the file chooser
		this.dataFileChooser = new RegionStatsFilePanel(this, false, (Preferences) null);

		// tool tips
		this.t1TagField.setToolTipText(
			"<html>" +
				"Set the image tag for the T1-weighted image");

		// The "<html>" prefix makes Swing render the tooltip as HTML, which is why the base name
		// tooltip can break its line with <br>.
		this.flairTagField.setToolTipText(
			"<html>" +
				"Set the image tag for the FLAIR image");

		this.baseNameField.setToolTipText(
			"<html>" +
				"Set the image base name that was used when<br>" +
				"generating the training data");

		// configure the run button
		this.trainButton.setMargin(ComponentUtils.NULL_INSETS);
		this.trainButton.setToolTipText("Get the region stats using the selected image data");
		this.trainButton.addActionListener(new TrainActionListener(this));

		// set up the status panel
		statusField.setEditable(false);
		// The status field is read-only and given a white background.
		statusField.setBackground(Color.WHITE);
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		// The status field takes all the spare width, while the two buttons keep their preferred
		// sizes.
		GridBagConstrainer.constrain(statusPanel,
			statusField,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(statusPanel,
			trainButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2));
		GridBagConstrainer.constrain(statusPanel,
			doneButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		// set up the content pane
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane,
			fieldPanel,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, UIScaling.scaleInt(2), 0);
		// The folder panel is the only part with vertical weight and BOTH fill, so any extra frame
		// height goes to it.
		GridBagConstrainer.constrain(contentPane,
			this.folderPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, UIScaling.scaleInt(2), 0);
		GridBagConstrainer.constrain(contentPane,
			this.dataFileChooser,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, UIScaling.scaleInt(2), 0);
		GridBagConstrainer.constrain(contentPane,
			statusPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// Packing must happen before getSize, because the centring below uses the packed size.
		this.pack();

		// centre the frame
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// For example, with a 1920-pixel-wide screen and a 600-pixel-wide frame, x = (1920 - 600)
		// / 2 = 660.
		this.setLocation((screenSize.width - frameSize.width) / 2,
			(screenSize.height - frameSize.height) / 2);

		FrameUtils.makeFullyVisible(this);
		// An empty message leaves the status line showing just "Train: ".
		this.showStatus("");
		} // constructor

	/**
	 * Starts a train worker.
	 * <p>
	 * It gets the parameters from the user interface panel.
	 */
	final void startTraining()
		{
		try
			{
			// Only one worker may run at a time; a finished worker may be replaced.
			if ( this.trainWorker != null && !this.trainWorker.isDone() )
				{
				this.showError("training is in progress; cancel or wait for completion");
				return;
				}
			String t1Tag = t1TagField.getText().trim();
			String flairTag = flairTagField.getText().trim();
			String baseName = baseNameField.getText().trim();

			// A null result means no folders were chosen, and training stops here with an error.
			File[] inputDirs = this.folderPanel.getFiles();
			if ( inputDirs == null )
				{
				this.showError("no input folders have been selected");
				return;
				}
			// The worker receives absolute path strings, not File objects.
			String[] inputDirNames = new String[inputDirs.length];
			for ( int i = 0; i < inputDirs.length; i++ )
				{
				inputDirNames[i] = inputDirs[i].getAbsolutePath();
				}

			// A missing file name and an I/O failure each give their own message, and both return
			// before any worker is created.
			String regionStatsFileName = null;
			try
				{
				regionStatsFileName = dataFileChooser.getFilePath();
				}
			catch ( IOException ioe )
				{
				this.showError("could not get region stats data file: " + ioe.getMessage());
				return;
				}
			catch ( UnsetFileException ufe )
				{
				this.showError("set the region stats file name");
				return;
				}

			// The worker takes the FLAIR tag before the T1 tag, which is the reverse of the field
			// order on screen.
			this.trainWorker = new RegionTrainWorker(this,
				                                            regionStatsFileName,
				                                            inputDirNames,
				                                            flairTag, t1Tag, baseName,
			                                                false);
			this.trainWorker.execute();
			// The status changes to "training ..." only after the worker has been started.
			this.showStatus("training ...");

			// write the values to the preferences
			Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/brainatrophy");
			// The preferences are written only after a worker has started, so values from a
			// rejected attempt are never saved.
			preferences.put(RegionStatsTrainingFrame.t1TagKey, t1Tag);
			preferences.put(RegionStatsTrainingFrame.flairTagKey, flairTag);
			preferences.put(RegionStatsTrainingFrame.basenameKey, baseName);
			}
		catch ( InvalidArgumentException iae )
			{
			// The preference writes come last and cannot throw this exception, so a failure here
			// leaves the saved preferences unchanged.
			this.showError(iae.getMessage());
			}
		} // startTraining()

	@Override
	public void
	showError(final String message)
		{
		// Each error beeps, is mirrored on the status line, and is then shown in a modal dialog
		// that blocks until the user dismisses it.
		Beep.boop();
		this.showStatus("ERROR: " + message);
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error!", JOptionPane.ERROR_MESSAGE);
		} // showError()

	@Override
	public void
	showError(final String[] messages)
		{
		Beep.boop();
		// The caller's array is changed in place: for example, ["a", "b"] becomes ["Error: a",
		// "b."]. A one-element array gets both the prefix and the full stop on the same element.
		// Only the first line reaches the status field, followed by " ...".
		messages[0] = "Error: " + messages[0];
		messages[messages.length - 1] = messages[messages.length - 1] + ".";
		this.showStatus("ERROR: " + messages[0] + " ...");
		JOptionPane.showMessageDialog(this, messages, "Error!", JOptionPane.ERROR_MESSAGE);
		} // showError()

	@Override
	public boolean
	showSuppressibleError(String errorMessage)
		{
		return ImageOrganiserFrame.showSuppressibleError(this, errorMessage);
		} // showSuppressibleError()

	@Override
	public void
	busyCursors()
		{
		// Disabling the whole frame blocks user input until readyCursors enables it again.
		this.setEnabled(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} // busyCursors()

	@Override
	public void
	readyCursors()
		{
		this.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} // readyCursors()

	@Override
	public Window
	getParentWindow()
		{
		// The frame itself serves as the parent window for dialogs.
		return this;
		} // getParentWindow()

	@Override
	synchronized public void
	showStatus(String message)
		{
		// Calls are synchronized on the frame, so concurrent calls set the text one at a time. A
		// null message shows only the "Train: " prefix.
		if ( message != null )
			this.statusField.setText("Train: " + message);
		else
			this.statusField.setText("Train: ");
		} // showStatus

	@Override
	public void
	setVisible(boolean isVisible)
		{
		// Only hiding is guarded. While a worker is running, the early return skips
		// super.setVisible, so the frame stays open and closed stays false.
		if ( !isVisible ) // if the frame is about to be closed
			{
			if ( this.trainWorker != null && !this.trainWorker.isDone() )
				{
				this.showError("training is in progress; cancel or wait for completion");
				return;
				}
			else // not currently running
				{
				this.closed = true;
				}
			}

		super.setVisible(isVisible);
		} // setVisible()

	} // class RegionStatsTrainingFrame
