package com.velsavia.cinerecorder;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Dialog for request preferences when a movie recording is made.
 */
@SuppressWarnings("serial")

public class VideoRecorderDialog extends JDialog
        implements CineIcons, MessageShower {

    /**
     * Preferences node for this dialog.
     */
    static final String PREFERENCES_NODE = "/com/velsavia/recorder";

    /**
     * dialog title.
     */
    public static final String TITLE = "Record cine ...";

    /**
     * Key for a preference for the movieType.
     */
    public static final String MOVIE_TYPE_KEY = "movieType";

    /**
     * Preference key for frames per second.
     */
    private static final String FPS_KEY = "fps";

    /**
     * Minimum frames per second.
     */
    private static final int MIN_FPS = 1;

    /**
     * Maximum frames per second.
     */
    private static final int MAX_FPS = 30;

    /**
     * Default frames per second.
     */
    private static final int DEFAULT_FPS = 10;

    /**
     * Label for Record button.
     */
    private static final String RECORD_LABEL = "Record";

    /**
     * Label for Pause button.
     */
    private static final String PAUSE_LABEL = "Pause";
    /**
     * The ImageDisplayFrame3D that manages the 3D image display.
     */
    private final ImageDisplayFrame3D imageFrame;
    /**
     * The slider for selecting the frames per second.
     */
    private final JSlider frameRateSlider;
    /**
     * The record button.
     */
    final JToggleButton recordButton = new JToggleButton(RECORD_LABEL, RECORD_ICON);
    /**
     * The save button.
     */
    private final JButton saveButton;
    /**
     * The cancel button.
     */
    private final JButton cancelButton;
    /**
     * The done button.
     */
    private final DoneButton doneButton;
    /**
     * The status field.
     */
    private final JTextField statusField;
    /**
     * The recording indicator.
     */
    RecordLabel indicator;
    /**
     * The QuickTime file selector.
     */
    final FileSelectionPanel quickTimeSelector;
    /**
     * The AVI file selector.
     */
    final FileSelectionPanel aviSelector;
    /**
     * The Quick time selector check box.
     */
    private final JCheckBox quickTimeCheckBox;
    /**
     * The AVI selector check box.
     */
    private final JCheckBox aviCheckBox;
    /**
     * The recorder object which performs video creation.
     */
    Recorder recorder;


    /**
     * Constructor.
     *
     * @param frame the frame which this dialog belongs to.
     */
    public VideoRecorderDialog(final ImageDisplayFrame3D frame) {
        // The dialog is owned by the image frame it records from.
        super(frame, "Create Video");

        this.quickTimeCheckBox = new JCheckBox("Quick Time");
        this.aviCheckBox = new JCheckBox("AVI");
        this.recordButton.setMargin(ComponentUtils.NULL_INSETS);
        // The group makes the two check boxes mutually exclusive. It still allows neither to be
        // selected, which getMovieType handles.
        ButtonGroup movieTypeButtons = new ButtonGroup();
        movieTypeButtons.add(this.quickTimeCheckBox);
        movieTypeButtons.add(this.aviCheckBox);
        this.saveButton = new JButton("Save", SAVE_ICON);
        this.cancelButton = new JButton("Cancel", CANCEL_ICON);
        // Save and Cancel stay disabled until a recording has started.
        this.saveButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        this.indicator = new RecordLabel();
        this.statusField = new JTextField();
        // A null recorder means no recording exists. RecordToggleListener relies on this to choose
        // between starting and resuming.
        this.recorder = null;

        this.imageFrame = frame;

        // Get the user's default prefs node
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);

        // A stored rate outside MIN_FPS..MAX_FPS makes the JSlider constructor throw
        // IllegalArgumentException.
        int fps = prefs.getInt(FPS_KEY, DEFAULT_FPS);
        this.frameRateSlider = new JSlider(JSlider.HORIZONTAL, MIN_FPS, MAX_FPS, fps);
        this.frameRateSlider.setPaintLabels(true);
        // Keys must be slider values. Only the last label carries the "fps" unit.
        final Dictionary<Integer, JLabel> dictionary = new Hashtable<Integer, JLabel>();
        dictionary.put(MIN_FPS, new JLabel(Integer.toString(MIN_FPS)));
        dictionary.put(5, new JLabel(Integer.toString(5)));
        dictionary.put(10, new JLabel(Integer.toString(10)));
        dictionary.put(20, new JLabel(Integer.toString(20)));
        dictionary.put(MAX_FPS, new JLabel(Integer.toString(MAX_FPS) + "fps"));
        this.frameRateSlider.setLabelTable(dictionary);
        this.frameRateSlider.addChangeListener(new FrameRateListener(this));

        // file type selector
        this.quickTimeSelector =
                new FileSelectionPanel(this,
                        new String[]{"mov"},
                        QUICKTIME_ICON,
                        "Quick Time Video",
                        "is for saving a Quick Time movie",
                        false);
        this.aviSelector =
                new FileSelectionPanel(this,
                        new String[]{"avi"},
                        AVI_ICON,
                        "Microsoft AVI",
                        "is for saving an AVI movie",
                        false);

        // The stored type is compared case-insensitively with the descriptor strings.
        String movieType = prefs.get(MOVIE_TYPE_KEY,
                FrameDataSource.DEFAULT_TYPE.toString());

        // Any stored value that matches neither descriptor falls back to QuickTime, not
        // DEFAULT_TYPE.
        FileTypeDescriptor fileType = FrameDataSource.QUICKTIME;
        if (movieType.equalsIgnoreCase(FrameDataSource.QUICKTIME.toString()))
            fileType = FrameDataSource.QUICKTIME;
        if (movieType.equalsIgnoreCase(FrameDataSource.AVI.toString()))
            fileType = FrameDataSource.AVI;
        // Only the file panel for the selected format is visible.
        this.quickTimeCheckBox.setSelected(fileType == FrameDataSource.QUICKTIME);
        this.quickTimeSelector.setVisible(fileType == FrameDataSource.QUICKTIME);
        this.aviCheckBox.setSelected(fileType == FrameDataSource.AVI);
        this.aviSelector.setVisible(fileType == FrameDataSource.AVI);

        // set action listeners
        this.quickTimeCheckBox.addActionListener(new QuickTimeSelectedListener(this));
        this.aviCheckBox.addActionListener(new AviSelectedListener(this));

        this.doneButton = new DoneButton(this);

        this.saveButton.setMargin(ComponentUtils.NULL_INSETS);
        this.cancelButton.setMargin(ComponentUtils.NULL_INSETS);

        // set action listeners
        this.recordButton.addActionListener(new RecordToggleListener(this));
        this.saveButton.addActionListener(new SaveMovieListener(this));
        this.cancelButton.addActionListener(new CancelRecordingListener(this));
        // The field is read-only, but the white background keeps it looking like a text display.
        this.statusField.setEditable(false);
        this.statusField.setBackground(Color.white);

        // set tooltips
        this.frameRateSlider.setToolTipText("Set the target frame rate for the video recording");
        this.quickTimeCheckBox.setToolTipText("Select to create a Quick Time movie (recommended)");
        this.aviCheckBox.setToolTipText("Select to create an AVI movie");
        this.indicator.setToolTipText("Indicates recording activity");
        this.recordButton.setToolTipText("Click to start recording");
        this.saveButton.setToolTipText("Click to stop recording and save the movie to disk");
        this.cancelButton.setToolTipText("Click to stop recording and discard the movie");
        this.doneButton.setToolTipText("Click to cancel any recording and close this dialog");

        // lay out the dialog
        JPanel qtavi = new JPanel();
        qtavi.setBorder(new TitledBorder("Video format"));
        qtavi.setLayout(new GridBagLayout());
        JLabel quickTimeImage = new JLabel(QUICKTIME_ICON, SwingConstants.CENTER);
        JLabel aviImage = new JLabel(AVI_ICON, SwingConstants.CENTER);
        // Row 0 holds the icons and check boxes. The spacer in column 4 has weightx 1, so it
        // pushes them to the left.
        GridBagConstrainer.constrain(qtavi, quickTimeImage,
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(qtavi, this.quickTimeCheckBox,
                1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(qtavi, aviImage,
                2, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 15, 0, 0);
        GridBagConstrainer.constrain(qtavi, this.aviCheckBox,
                3, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(qtavi, new JPanel(),
                4, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 5, 0, 0);
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each file panel spans the whole
        // row.
        GridBagConstrainer.constrain(qtavi, this.quickTimeSelector,
                0, 1, 0, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(qtavi, this.aviSelector,
                0, 2, 0, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        final JPanel donePanel = new JPanel();
        donePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(donePanel, this.statusField,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(donePanel, this.doneButton,
                1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 2);

        final JPanel control = new JPanel();
        control.setLayout(new GridBagLayout());
        control.setBorder(new TitledBorder("Recording frames per second"));
        GridBagConstrainer.constrain(control, this.frameRateSlider,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        final JPanel recordPanel = new JPanel();
        recordPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(recordPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(recordPanel, this.indicator,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(recordPanel, this.recordButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 2, 0, 2);
        GridBagConstrainer.constrain(recordPanel, this.saveButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 2, 0, 2);
        GridBagConstrainer.constrain(recordPanel, this.cancelButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 10, 0, 0);
        GridBagConstrainer.constrain(recordPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0, 0, 0);

        final Container dialogContentPane = this.getContentPane();
        // JDialog forwards setLayout to its content pane, which is the container laid out below.
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(dialogContentPane, qtavi,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(dialogContentPane, new VideoSizePanel(this, frame),
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(dialogContentPane, control,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);
        // This filler takes all extra vertical space, which keeps the record and done rows at the
        // bottom.
        GridBagConstrainer.constrain(dialogContentPane, new JPanel(),
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(dialogContentPane, recordPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                2, 0, 2, 0);
        GridBagConstrainer.constrain(dialogContentPane, donePanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        // The first pack gives the record button a real size. Before packing, getSize would return
        // 0 by 0.
        this.pack();
        this.clearStatus();

        // set size of buttons to be same as record button
        Dimension s = this.recordButton.getSize();
        // Fixing the size measured with the "Record" label stops the button resizing when its text
        // changes to "Pause".
        this.recordButton.setPreferredSize(s);

        this.saveButton.setPreferredSize(s);
        this.saveButton.setSize(s);
        this.cancelButton.setPreferredSize(s);
        this.cancelButton.setSize(s);
        // Packs again so the new preferred sizes take effect.
        this.pack();

        // position the frame just to the right of the image frame
        Point imageFrameLocation = frame.getLocation();
        Dimension imageFrameSize = frame.getSize();
        // The dialog's left edge is placed at the image frame's right edge, level with its top.
        this.setLocation(imageFrameLocation.x + imageFrameSize.width, imageFrameLocation.y);
        // make sure all of the frame fits on the screen
        FrameUtils.makeFullyVisible(this);
    } // constructor

    /**
     * Sets the visibility of the frame.
     *
     * @param isVisible true if the frame is to be made visible.
     */
    @Override
    public void setVisible(boolean isVisible) {
        // Hiding the dialog, for example with the done button, discards any unsaved recording.
        // With no recording, it still resets the controls and the status.
        super.setVisible(isVisible);
        if (!isVisible) // then make sure recording is cancelled
            this.cancelRecording();
    }

    /**
     * Automates setting the enabled state of various components in the dialog.
     */
    private void setControlsEnabled(boolean enabled) {
        // Format, file and rate are locked while a recorder exists, because the Recorder receives
        // them only once, at construction.
        this.frameRateSlider.setEnabled(enabled);
        this.quickTimeSelector.setEnabled(enabled);
        this.aviSelector.setEnabled(enabled);
        this.quickTimeCheckBox.setEnabled(enabled);
        this.aviCheckBox.setEnabled(enabled);
    } // setControlsEnabled()

    /**
     * Gets the target movie frame rate in frames per second as indicated by this dialog's slider.
     *
     * @return the target movie frame rate in frames per second.
     */
    final int getFps() {
        return this.frameRateSlider.getValue();
    } // getFps()

    /**
     * Gets the movie file type as indicated by this dialog's radio buttons.
     *
     * @return the target movie file type.
     */
    private FileTypeDescriptor getMovieType() {
        // With neither box selected, DEFAULT_TYPE is returned.
        if (this.quickTimeCheckBox.isSelected())
            return FrameDataSource.QUICKTIME;
        else if (this.aviCheckBox.isSelected())
            return FrameDataSource.AVI;
        else
            return FrameDataSource.DEFAULT_TYPE;
    } // getMovieType()

    /**
     * Gets the name of the movie file as indicated by this dialog's file selection panels.
     *
     * @return the target movie file name.
     */
    private String getMovieFile() throws UnsetFileException, IOException {
        // Any state other than QuickTime selected reads the AVI panel, including neither box
        // selected.
        if (this.quickTimeCheckBox.isSelected())
            return this.quickTimeSelector.getFile().toString();
        else
            return this.aviSelector.getFile().toString();
    } // getMovieFile()

    /**
     * Starts a new recording.
     */
    void startRecording() {
        // UnsetFileException from getMovieFile is thrown before any control changes.
        try {
            // construct a new recorder object
            this.recorder = new Recorder(this.imageFrame.getCanvas3D(),
                    this,
                    this.getFps(),
                    this.getMovieType(),
                    this.getMovieFile(),
                    this.indicator);

            // The button, the controls and the preferences change only after this call returns.
            this.recorder.startRecording();

            // switch the button to Pause mode
            this.recordButton.setIcon(PAUSE_ICON);
            this.recordButton.setText(PAUSE_LABEL);
            this.saveButton.setEnabled(true);
            this.cancelButton.setEnabled(true);
            this.setControlsEnabled(false); // don't want anything changing while recording in progress
            this.recordButton.setToolTipText("Click to pause recording");

            // got this far - set preferences
            Preferences prefs = Preferences.userRoot().node(VideoRecorderDialog.PREFERENCES_NODE);
            // Preferences are stored only after a successful start, so failed attempts leave the
            // old values.
            prefs.putInt(FPS_KEY, this.getFps());
            prefs.put(MOVIE_TYPE_KEY, this.getMovieType().toString());
        } catch (UnsetFileException e) {
            // Clears the toggle so it does not show a recording that never started.
            this.recordButton.setSelected(false);
            this.showStatus("set the movie file name");
            this.showError("the movie file name is not set");
        } catch (NoProcessorException | NoDataSinkException | IOException e) {
            this.recordButton.setSelected(false);
            this.showStatus(e.getMessage());
            this.showError(e.getMessage());
        }
    } // startRecording()

    /**
     * Pauses recording and switches the button back to Record mode.
     */
    void resumeRecording() {
        // This runs when the toggle is deselected during a recording. The recorder stays non-null,
        // so the next selection resumes it through pauseRecording.
        this.recordButton.setSelected(false);
        this.recordButton.setIcon(RECORD_ICON);
        this.recordButton.setText(RECORD_LABEL);
        this.saveButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
        if (this.recorder != null)
            this.recorder.pauseRecording();
        this.recordButton.setToolTipText("Click to resume recording");
    } // resumeRecording()

    /**
     * Resumes recording and switches the button to Pause mode.
     */
    void pauseRecording() {
        // Reached when the toggle is selected while a recorder exists. Setting the selection keeps
        // the toggle consistent if this is called directly.
        this.recordButton.setSelected(true);
        this.recordButton.setIcon(PAUSE_ICON);
        this.recordButton.setText(PAUSE_LABEL);
        this.saveButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
        if (this.recorder != null)
            this.recorder.resumeRecording();
        this.recordButton.setToolTipText("Click to pause recording");
    } // pauseRecording()

    /**
     * Stops recording and saves the movie to disk.
     */
    void saveMovie() {
        this.recordButton.setSelected(false);
        this.recordButton.setIcon(RECORD_ICON);
        this.recordButton.setText(RECORD_LABEL);
        this.saveButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        if (this.recorder != null) {
            // Clearing the recorder makes the next Record press build a new Recorder, and with it
            // a new file.
            this.recorder.stopRecording();
            this.recorder = null;
        }
        this.setControlsEnabled(true); // OK to change the frame rate again now
        this.recordButton.setToolTipText("Click to start recording");
    } // saveMovie()

    /**
     * Stops recording and discards the movie.
     */
    void cancelRecording() {
        this.recordButton.setSelected(false);
        this.recordButton.setIcon(RECORD_ICON);
        this.recordButton.setText(RECORD_LABEL);
        this.saveButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        if (this.recorder != null) {
            // With no recorder, only the controls and the status are reset.
            this.recorder.cancelRecording();
            this.recorder = null;
        }
        this.setControlsEnabled(true); // OK to change the frame rate again now
        this.recordButton.setToolTipText("Click to start recording");
        this.showStatus("recording cancelled");
    } // cancelRecording()

    @Override
    public synchronized void showStatus(String message) {
        // Every status line carries the "Recorder: " prefix. clearStatus therefore shows the
        // prefix alone.
        this.statusField.setText("Recorder: " + message);
    } // showStatus()

    /**
     * Clears the status message.
     */
    public synchronized void clearStatus() {
        this.showStatus("");
    } // clearStatus()

    @Override
    public Window getParentWindow() {
        // Error dialogs raised through this shower are parented on the recorder dialog.
        return this;
    } // getParentWindow()

    /**
     * Beeps and pops up a dialog containing an error string.
     *
     * @param msg the error string.
     */
    @Override
    public void showError(String msg) {
        // Only pops up a dialog. The status field is not updated, unlike the array form.
        Beep.boop();
        JOptionPane.showMessageDialog(this, "Error: " + msg + ".",
                "Error!", JOptionPane.ERROR_MESSAGE);
    } // showError()

    @Override
    public void showError(String[] msg) {
        Beep.boop();
        // Changes the caller's array in place, and needs at least one element. {"a","b"} shows
        // "Error: a" and "b.", and sets the status to "Recorder: ERROR: Error: a ...".
        msg[0] = "Error: " + msg[0];
        msg[msg.length - 1] += ".";
        JOptionPane.showMessageDialog(this, msg, "Error!", JOptionPane.ERROR_MESSAGE);
        this.showStatus("ERROR: " + msg[0] + " ...");
    } // showError()

    /**
     * Shows an error string which can be suppressed.
     *
     * @param msg the error string.
     * @return the result of the suppressible error dialog.
     */
    @Override
    public boolean showSuppressibleError(String msg) {
        return ImageOrganiserFrame.showSuppressibleError(this, msg);
    } // showSuppressibleError()

    @Override
    public void busyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    } // busyCursors()

    @Override
    public void readyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // readyCursors()
} // VideoRecorderDialog class
