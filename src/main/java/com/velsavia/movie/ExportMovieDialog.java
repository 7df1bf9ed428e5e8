/*
 * Builds the modeless dialog that collects movie export settings (format, time between frames,
 * optional frame count, loop flag and scale) and seeds each control from a per-user Preferences
 * node named by prefsNode. The constructor wires the Export and Cancel buttons to one
 * ExportButtonListener. That listener reads the package-visible controls and the two getters at
 * the end, hands the values to the MovieExporter and writes them back to the same node as next
 * time's defaults. The slider and text field are kept in step by SliderChangeListener and
 * TimeFieldListener, and LoopCheckBoxUpdater keeps the loop box usable only for GIF output.
 */
package com.velsavia.movie;

import com.velsavia.cinerecorder.CineIcons;
import com.velsavia.cinerecorder.FrameDataSource;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.media.protocol.FileTypeDescriptor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * A dialog to obtain parameters for creating a movie.
 */
public final class ExportMovieDialog extends JDialog
{
	/**
	 * The spinner model built from these accepts 1 to 360 frames in steps of 1, and 36 is shown
	 * when no count has been stored.
	 */
	private static final int DEFAULT_FRAME_COUNT = 36;
	private static final int MAX_FRAME_COUNT = 360;

	public static final String TITLE = "Export Movie ...";

	/**
	 * These keys must match the literal keys ExportButtonListener writes, or saved choices will
	 * not come back as defaults; the movie type key is written inline as movieType in both places.
	 */
	private static final String LOOP_CONTINUOUSLY_KEY = "loopContinuously";
	private static final String TIME_BETWEEN_FRAMES_KEY = "timeBetweenFrames";
	private static final String FRAME_COUNT_KEY = "nFrames";
	private static final String SCALE_KEY = "scale";

	/**
	 * Fallbacks used when the preferences node holds no entry for the matching key, as on first
	 * use.
	 */
	private static final boolean DEFAULT_LOOP_CONTINUOUSLY = false;
	private static final int DEFAULT_TIME_BETWEEN_FRAMES = 20;
	private static final float DEFAULT_SCALE = 1.0f;

	/**
	 * Any stored type string that matches neither QuickTime nor AVI also ends up selecting GIF.
	 */
	private static final FileTypeDescriptor DEFAULT_MOVIE_TYPE =
		com.velsavia.cinerecorder.FrameDataSource.GIF;
	private static final String EXPORT_LABEL = "Export";
	private static final String CANCEL_LABEL = "Cancel";

	/**
	 * Slider range in milliseconds; TimeFieldListener clamps typed values to 0 and 1000 with its
	 * own literals, so changing these alone puts the two out of step.
	 */
	private static final int SLIDER_MIN = 0;
	private static final int SLIDER_MAX = 1000;

	/**
	 * Starts at the minimum with the field showing 0; the constructor later moves it to the stored
	 * time.
	 */
	private final JSlider timeSlider = new JSlider(SLIDER_MIN, SLIDER_MAX, SLIDER_MIN);
	/**
	 * Package-visible because ExportButtonListener parses this text, not the slider value, when
	 * exporting.
	 */
	final JTextField timeField = new JTextField(Integer.toString(SLIDER_MIN), 6);
	/**
	 * Read by LoopCheckBoxUpdater and by the constructor to decide whether the loop box is
	 * enabled.
	 */
	final JCheckBox gifButton = new JCheckBox("Animated GIF");
	private final JCheckBox quickTimeButton = new JCheckBox("Quick Time");
	private final JCheckBox aviButton = new JCheckBox("AVI");
	final JCheckBox loopCheckBox = new JCheckBox("Loop continuously");

	/**
	 * ExportButtonListener maps these, in this order, to scales 0.25, 0.5, 1.0, 2.0 and 4.0.
	 */
	final JRadioButton quarterScaleButton = new JRadioButton("1:4");
	final JRadioButton halfScaleButton = new JRadioButton("1:2");
	final JRadioButton fullScaleButton = new JRadioButton("1:1");
	final JRadioButton doubleScaleButton = new JRadioButton("2:1");
	final JRadioButton quadrupleScaleButton = new JRadioButton("4:1");

	/**
	 * Null when showFrameCount is false; getFrameCount and ExportButtonListener both test for null
	 * before using it.
	 */
	final JSpinner frameCountSpinner;

	public ExportMovieDialog(final MovieExporter owner,   // who is exporting the movie
							 final boolean showFrameCount, // to show frame count spinner?
							 final String prefsNode)
	{
		// MODELESS lets the owner's window stay usable while the dialog is shown;
		// ExportButtonListener hides rather than disposes it.
		super(owner.getParentWindow(), "Export Movie", Dialog.ModalityType.MODELESS);

		// sort out the movie type buttons
		ButtonGroup movieTypeGroup = new ButtonGroup(); // to control selecting movie types with buttons
		// The group makes the three format check boxes mutually exclusive, so getMovieType sees at
		// most one selected.
		movieTypeGroup.add(this.gifButton);
		movieTypeGroup.add(this.quickTimeButton);
		movieTypeGroup.add(this.aviButton);

		// Preferences.node creates the node if it is absent, so a first run simply gets every
		// built-in default.
		Preferences dialogPrefs = Preferences.userRoot().node(prefsNode);

		// set button for previous movie type
		String movieTypeString = dialogPrefs.get("movieType", ExportMovieDialog.DEFAULT_MOVIE_TYPE.toString());
		// The stored value is the toString of the FileTypeDescriptor saved on the last export,
		// compared against the QuickTime and AVI descriptors; every other string selects GIF, so
		// exactly one format box starts selected.
		if (movieTypeString.equals(FrameDataSource.QUICKTIME.toString()))
			this.quickTimeButton.setSelected(true);
		else if (movieTypeString.equals(FrameDataSource.AVI.toString()))
			this.aviButton.setSelected(true);
		else
			this.gifButton.setSelected(true);
		this.quickTimeButton.setToolTipText("Select to create a Quick Time movie");
		this.aviButton.setToolTipText("Select to create an AVI movie");
		this.gifButton.setToolTipText("Select to create an animated GIF");

		JPanel movieTypePanel = new JPanel();
		movieTypePanel.setBorder(new TitledBorder("Movie format"));
		movieTypePanel.setLayout(new GridBagLayout());
		JLabel gifLabel = new JLabel(CineIcons.GIF_ICON, SwingConstants.CENTER);
		JLabel qtLabel = new JLabel(CineIcons.QUICKTIME_ICON, SwingConstants.CENTER);
		JLabel aviLabel = new JLabel(CineIcons.AVI_ICON, SwingConstants.CENTER);
		GridBagConstrainer.constrain(movieTypePanel, gifLabel, 0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, this.gifButton, 1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, qtLabel, 2, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, this.quickTimeButton, 3, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, aviLabel, 4, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 15, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, this.aviButton, 5, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(movieTypePanel, new JPanel(), 6, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			0, 5, 0, 0);

		// create the export scale buttons
		ButtonGroup scaleGroup = new ButtonGroup(); // to control which scale factor
		scaleGroup.add(this.quarterScaleButton);
		scaleGroup.add(this.halfScaleButton);
		scaleGroup.add(this.fullScaleButton);
		scaleGroup.add(this.doubleScaleButton);
		scaleGroup.add(this.quadrupleScaleButton);

		// default is the scale stored in the preferences
		float defaultScale = dialogPrefs.getFloat(ExportMovieDialog.SCALE_KEY, ExportMovieDialog.DEFAULT_SCALE);
		// Full scale is selected first so a stored value matching none of the four tests, such as
		// 1.0 or 3.0, leaves 1:1 chosen. Exact float comparison works because ExportButtonListener
		// stores these same float literals.
		this.fullScaleButton.setSelected(true);
		if (defaultScale == 0.25f)
			this.quarterScaleButton.setSelected(true);
		else if (defaultScale == 0.5f)
			this.halfScaleButton.setSelected(true);
		else if (defaultScale == 2.0f)
			this.doubleScaleButton.setSelected(true);
		else if (defaultScale == 4.0f)
			this.quadrupleScaleButton.setSelected(true);

		// create the buttons
		JButton exportButton = new JButton(EXPORT_LABEL);
		JButton cancelButton = new JButton(CANCEL_LABEL);

		// add listener which acts on button selection
		ExportButtonListener exportButtonListener = new ExportButtonListener(this, owner, dialogPrefs);
		exportButton.addActionListener(exportButtonListener);
		cancelButton.addActionListener(exportButtonListener);

		// Set grid bag layout manager
		Container exportMovieContentPane = this.getContentPane();
		exportMovieContentPane.setLayout(new GridBagLayout());

		// set the time between frames slider up
		this.timeSlider.setPaintTicks(true);
		this.timeSlider.setPaintLabels(true);
		// With the range 0 to 1000 this gives major ticks every 500 ms and minor ticks every 250
		// ms.
		this.timeSlider.setMajorTickSpacing(SLIDER_MAX / 2);
		this.timeSlider.setMinorTickSpacing(SLIDER_MAX / 4);
		// Added before the slider is moved to the stored time, so that move also writes the value
		// into the text field; a stored 0 fires no change, but the field already shows 0.
		this.timeSlider.addChangeListener(new SliderChangeListener(this.timeField));

		// set up a listener on the text field
		this.timeField.addActionListener(new TimeFieldListener(this.timeSlider, owner));

		// default is the time between frames stored in the preferences
		int defaultTimeBetweenFrames = dialogPrefs.getInt(ExportMovieDialog.TIME_BETWEEN_FRAMES_KEY,
			ExportMovieDialog.DEFAULT_TIME_BETWEEN_FRAMES);
		// JSlider clamps values outside its range, so a stored 1500 would show as 1000.
		this.timeSlider.setValue(defaultTimeBetweenFrames);

		// set up loop checkbox
		boolean defaultLoopContinuously = dialogPrefs.getBoolean(ExportMovieDialog.LOOP_CONTINUOUSLY_KEY,
			ExportMovieDialog.DEFAULT_LOOP_CONTINUOUSLY);
		this.loopCheckBox.setSelected(defaultLoopContinuously);
		// Initial enablement has to be set here because the updater only reacts to later clicks on
		// the format boxes.
		this.loopCheckBox.setEnabled(this.gifButton.isSelected());

		// set up loop checkbox to be enabled when gif movie selected
		LoopCheckBoxUpdater loopCheckBoxUpdater = new LoopCheckBoxUpdater(this, this);
		this.gifButton.addActionListener(loopCheckBoxUpdater);
		this.quickTimeButton.addActionListener(loopCheckBoxUpdater);
		this.aviButton.addActionListener(loopCheckBoxUpdater);

		// set up time between frames panel
		JPanel timePanel = new JPanel();
		timePanel.setLayout(new GridBagLayout());
		timePanel.setBorder(new TitledBorder("Time between frames"));

		GridBagConstrainer.constrain(timePanel, this.timeSlider, 0, 0, 3, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(timePanel, new JLabel("Time between frames "),
			0, 1, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(timePanel, this.timeField, 1, 1, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(timePanel, new JLabel("ms"), 2, 1, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);

		// set up loop and frame count panel
		JPanel framePanel = new JPanel();
		framePanel.setLayout(new GridBagLayout());
		// The final field is assigned on both branches, so the spinner either exists with its
		// widgets laid out or is null.
		if (showFrameCount)
		{
			this.frameCountSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_FRAME_COUNT, 1, MAX_FRAME_COUNT, 1));
			// A stored count replaces the model's starting value of 36.
			this.frameCountSpinner.setValue(dialogPrefs.getInt(ExportMovieDialog.FRAME_COUNT_KEY,
				ExportMovieDialog.DEFAULT_FRAME_COUNT));
			// show frame count widgets
			GridBagConstrainer.constrain(framePanel, new JLabel("Number of frames:"),
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0,
				0, 0, 0, UIScaling.scaleInt(2));
			GridBagConstrainer.constrain(framePanel, this.frameCountSpinner,
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0,
				0, 0, 0, UIScaling.scaleInt(10));
		}
		else
			this.frameCountSpinner = null;

		GridBagConstrainer.constrain(framePanel, this.loopCheckBox,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0,
			0, 0, 0, 0);

		// A blank panel with HORIZONTAL fill at the end of the row takes up spare width, keeping
		// the frame count and loop widgets packed to the left.
		GridBagConstrainer.constrain(framePanel, new JPanel(),
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 0);

		// set up scale panel
		JPanel scalePanel = new JPanel();
		scalePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(scalePanel, new JLabel("Scale: "),
			0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 2);
		GridBagConstrainer.constrain(scalePanel, this.quarterScaleButton,
			1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(scalePanel, this.halfScaleButton,
			2, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(scalePanel, this.fullScaleButton,
			3, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(scalePanel, this.doubleScaleButton,
			4, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(scalePanel, this.quadrupleScaleButton,
			5, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0,
			0, 0, 0, 10);

		// set up the button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		// Blank filler panels in columns 0 and 2 share the spare width, pushing Export toward the
		// middle and Cancel to the right edge.
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
			0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, exportButton,
			1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
			2, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, cancelButton,
			3, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
			0, 0, 0, 0);

		// set up the content pane
		GridBagConstrainer.constrain(exportMovieContentPane, movieTypePanel,
			0, 0, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(exportMovieContentPane, timePanel,
			0, 1, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(exportMovieContentPane, framePanel,
			0, 2, 1, 1,
			GridBagConstraints.VERTICAL, GridBagConstraints.WEST, 0.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(exportMovieContentPane, scalePanel,
			0, 3, 2, 1,
			GridBagConstraints.VERTICAL, GridBagConstraints.WEST, 0.0, 1.0,
			0, 0, 0, 0);
		// The button panel sits in the last row, below the format, time, frame and scale panels
		// stacked in rows 0 to 3.
		GridBagConstrainer.constrain(exportMovieContentPane, buttonPanel,
			0, 4, 2, 1,
			GridBagConstraints.BOTH, GridBagConstraints.SOUTHEAST, 1.0, 1.0,
			0, 0, 0, 0);

		// set everything up
		this.pack();

	}

	/**
	 * Because the constructor always selects one format box and the group keeps them exclusive,
	 * AVI is returned only when AVI is actually chosen.
	 */
	final FileTypeDescriptor getMovieType()
	{
		if (this.gifButton.isSelected())
		{
			return FrameDataSource.GIF;
		}
		else if (this.quickTimeButton.isSelected())
			return FrameDataSource.QUICKTIME;
		else
			return FrameDataSource.AVI;
	}

	/**
	 * A SpinnerNumberModel built from int arguments holds Integer values, so the cast holds; null
	 * tells the exporter that no frame count was offered.
	 */
	final Integer getFrameCount()
	{
		if (this.frameCountSpinner != null)
			return (Integer) this.frameCountSpinner.getValue();
		else
			return null;
	}

}
