/*
 * Builds a Swing window that gathers settings for fat/water separation of one or more images and
 * passes them to a QFatWorker. The constructor reads stored values from the user Preferences node,
 * clamps each into its control's range, and stacks the option panels above the image list and the
 * bottom buttons. When Apply is pressed, doIt checks the B0, echo time and fat spectrum inputs,
 * converts them to Hz and seconds, gets the input images and starts the worker, closing the images
 * if that step fails. savePreferences runs the same checks before writing each setting back, and
 * setDefaults puts the controls back to their starting values.
 */
package com.velsavia.apps.qfat;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SingleOrMultipleInputImageSelectionPanel;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.TextFileIcon;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * GUI window for fat/water separation.
 */
public final class QFatFrame extends ImageOrganiserFrame
{
    // Preferences keys
    private final static String KEY_GET_B0_FROM_IMAGE = "getB0FromImage";
    /**
     * Stores the B0 text exactly as typed, in Tesla, not the frequency in Hz that getB0Field
     * returns.
     */
    private final static String KEY_B0 = "B0";
    private final static String KEY_GET_ECHO_TIMES_FROM_IMAGE = "getEchoTimesFromImage";
    /**
     * Stores the echo-times field text as typed, a comma-separated list in milliseconds.
     */
    private final static String KEY_ECHO_TIMES = "echoTimes";
    /**
     * Stored as a double in PPM; the constructor clamps it into the spinner's range before use.
     */
    private final static String KEY_DELTA_B_SEARCH_RANGE = "deltaBSearchRange";
    /**
     * Both T2* limits are stored in seconds while the spinners show milliseconds, so the
     * constructor multiplies by 1000 and savePreferences divides by 1000.
     */
    private final static String KEY_MIN_T2 = "minT2";
    private final static String KEY_MAX_T2 = "maxT2";
    private final static String KEY_USE_DEFAULT_SPECTRUM = "useDefaultSpectrum";
    /**
     * Stored as a path string, or an empty string when no file was chosen; the constructor reads
     * it only when the default spectrum is not selected.
     */
    private final static String KEY_SPECTRUM_FILE = "spectrumFile";
    /**
     * When one of these option keys is absent, its check box falls back to the matching DEFAULT_
     * constant, the same constant that setDefaults applies.
     */
    private final static String KEY_TWO_D = "twoD";
    private final static String KEY_MAGNITUDE_FITTING = "magnitudeFitting";
    private final static String KEY_REVERSE_ASSIGNMENTS = "reverseAssignments";
    private final static String KEY_ZERO_BACKGROUND = "zeroBackground";

    /**
     * Default value for reading the B0 field strength from the image
     */
    private static final boolean DEFAULT_GET_B0_FROM_IMAGE = true;

    /**
     * Default value for reading the echo times from the image
     */
    private static final boolean DEFAULT_GET_ECHO_TIMES_FROM_IMAGE = true;

    /**
     * Default value for using the default fat spectrum
     */
    private static final boolean DEFAULT_USE_DEFAULT_SPECTRUM = true;

    /**
     * Default value for slice-by-slice processing
     */
    private static final boolean DEFAULT_TWO_D = false;

    /**
     * Default value for hybrid complex/magnitude fitting
     */
    private static final boolean DEFAULT_MAGNITUDE_FITTING = false;

    /**
     * Default value for reversing fat/water assignments
     */
    private static final boolean DEFAULT_REVERSE_ASSIGNMENTS = false;

    /**
     * Default value for zeroing the image background
     */
    private static final boolean DEFAULT_ZERO_BACKGROUND = false;

    private final SingleOrMultipleInputImageSelectionPanel inputPanel; // panel for inputting one or more images

    /**
     * This check box decides whether getB0Field returns null or parses b0Field; the label, the
     * text field and the unit label are enabled together, and only while the box is clear.
     */
    final JCheckBox b0FromImageCheckBox = new JCheckBox("Get the B0 field strength from the image");
    final JLabel b0Label = new JLabel("B0:");
    final JTextField b0Field = new JTextField(5);
    final JLabel teslaLabel = new JLabel("Tesla");

    /**
     * This check box decides whether getEchoTimes returns null or parses echoTimesField; its
     * label, field and unit label are enabled only while the box is clear.
     */
    final JCheckBox echoTimesFromImageCheckBox = new JCheckBox("Get the echo times from the image");
    final JLabel echoTimesLabel = new JLabel("Echo times:");
    final JTextField echoTimesField = new JTextField(20);
    final JLabel msLabel = new JLabel("ms");

    /**
     * Holds a Double in PPM between the float value 0.1 and 12; doIt and savePreferences both cast
     * its value to Double.
     */
    private final JSpinner deltaBSpinner;
    /**
     * Both T2* spinners hold Integer milliseconds from 1 to 3000; doIt and savePreferences cast to
     * Integer and divide by 1000 to get seconds.
     */
    final JSpinner t2MinSpinner;
    final JSpinner t2MaxSpinner;

    final JCheckBox defaultSpectrumCheckBox = new JCheckBox("Use default fat spectrum");
    /**
     * Enabled only while the default spectrum check box is clear; getFatSpectrum reads its file
     * and savePreferences checks it.
     */
    final FileSelectionPanel spectrumFileSelector;

    private final SmoothnessComboBox smoothnessControl;

    /**
     * Holds an Integer count in millions, from 1 to 20, stored under the literal key
     * nNodesMillions.
     */
    private final JSpinner maxNodesSpinner;

    private final JCheckBox twoDCheckBox = new JCheckBox("Process slice-by-slice, rather than in 3-D");
    private final JCheckBox magnitudeFittingCheckBox = new JCheckBox("Perform hybrid complex/magnitude fitting");
    private final JCheckBox reverseAssignmentsCheckBox = new JCheckBox("Reverse fat/water assignments");
    private final JCheckBox zeroBackgroundCheckBox = new JCheckBox("Zero the image background");

    /**
     * Construct a fat/water separation GUI.
     */
    public QFatFrame()
    {
        // Passes a null viewer, so the window is placed centred horizontally near the top of the
        // screen instead of relative to a parent frame.
        this((ImageViewer)null);
    }

    /**
     * Construct a fat/water separation GUI with the specified parent image displayer.
     *
     * @param imageDisplayer the parent image displayer, or null.
     */
    public QFatFrame(ImageViewer imageDisplayer)
    {
        // Passes the same path string used below to open the Preferences node and to build the
        // input panel.
        super(imageDisplayer, "Fat/water separation", "/com/velsavia/apps/qfat");
        this.setIconImages(IconImages.getImages());

        // Each control below takes its starting value from this node, with a literal default when
        // the key is missing.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/qfat");

        // doIt takes the images from this panel, busyCursors and readyCursors toggle it, and
        // setVisible may clear its files.
        this.inputPanel = new SingleOrMultipleInputImageSelectionPanel(this, "/com/velsavia/apps/qfat");

        this.setActionDescription("fat/water separation");
        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Perform fat/water separation");
        this.doneButton.setToolTipText("Finish with fat/water separation");
        // An empty menu bar, installed after layout through setJMenuBar.
        final JMenuBar menuBar = new JMenuBar();

        //-----------------------------

        JPanel b0Panel = new JPanel();
        b0Panel.setLayout(new GridBagLayout());
        // setSelected further down does not fire action events, so the enabled flags of the B0
        // entry components are set directly after it instead of by this listener.
        B0CheckListener b0CheckListener = new B0CheckListener(this);
        this.b0FromImageCheckBox.addActionListener(b0CheckListener);
        if (!this.b0FromImageCheckBox.isSelected())
            this.b0Field.setText(prefs.get(KEY_B0, ""));

        JPanel b0Panel2 = new JPanel(); // holds the B0 entry components
        b0Panel2.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(b0Panel2,
            this.b0Label,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 20, 0, 0);
        GridBagConstrainer.constrain(b0Panel2,
            this.b0Field,
            1, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(b0Panel2,
            this.teslaLabel,
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);

        // With no stored value, B0 is read from the image; the three entry components are enabled
        // only when this flag is false.
        final boolean getB0FromImage = prefs.getBoolean(KEY_GET_B0_FROM_IMAGE, true);
        this.b0FromImageCheckBox.setSelected(getB0FromImage);
        this.b0Label.setEnabled(!getB0FromImage);
        this.b0Field.setEnabled(!getB0FromImage);
        this.teslaLabel.setEnabled(!getB0FromImage);

        GridBagConstrainer.constrain(b0Panel,
            this.b0FromImageCheckBox,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(b0Panel,
            b0Panel2,
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(b0Panel,
            new JPanel(), // filler
            1, 0,
            1, 2,
            GridBagConstraints.BOTH,
            GridBagConstraints.WEST,
            1.0, 1.0,
            0, 5, 0, 0);

        //-----------------------------

        JPanel echoTimesPanel = new JPanel();
        echoTimesPanel.setLayout(new GridBagLayout());
        // As with B0, the later setSelected fires no action event, so the enabled flags of the
        // echo-times components are set by hand.
        EchoTimesCheckListener echoTimesCheckListener = new EchoTimesCheckListener(this);
        this.echoTimesFromImageCheckBox.addActionListener(echoTimesCheckListener);

        JPanel echoTimesPanel2 = new JPanel(); // holds the echo times entry components
        echoTimesPanel2.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(echoTimesPanel2,
            this.echoTimesLabel,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 20, 0, 0);
        GridBagConstrainer.constrain(echoTimesPanel2,
            this.echoTimesField,
            1, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(echoTimesPanel2,
            this.msLabel,
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);

        // With no stored value, the echo times are read from the image.
        final boolean getEchoTimesFromImage = prefs.getBoolean(KEY_GET_ECHO_TIMES_FROM_IMAGE, true);
        this.echoTimesFromImageCheckBox.setSelected(getEchoTimesFromImage);
        this.echoTimesLabel.setEnabled(!getEchoTimesFromImage);
        this.echoTimesField.setEnabled(!getEchoTimesFromImage);
        // The stored text is loaded even while the field is disabled, so it is already there if
        // the box is cleared later; a missing key gives an empty field.
        final String echoTimesStr = prefs.get(KEY_ECHO_TIMES, "");
        this.echoTimesField.setText(echoTimesStr);
        this.msLabel.setEnabled(!getEchoTimesFromImage);


        GridBagConstrainer.constrain(echoTimesPanel,
            this.echoTimesFromImageCheckBox,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(echoTimesPanel,
            echoTimesPanel2,
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(echoTimesPanel,
            new JPanel(), // filler
            1, 0,
            1, 2,
            GridBagConstraints.BOTH,
            GridBagConstraints.WEST,
            1.0, 1.0,
            0, 5, 0, 0);

        //-----------------------------

        double deltaBSearchRange = prefs.getDouble(KEY_DELTA_B_SEARCH_RANGE, 6.0);
        // SpinnerNumberModel throws IllegalArgumentException when its starting value lies outside
        // its minimum and maximum, so the stored value is clamped first; for example, a stored
        // 15.0 becomes 12.0.
        if (deltaBSearchRange < 0.10000000149011612)
            deltaBSearchRange = 0.10000000149011612;
        if (deltaBSearchRange > 12.0)
            deltaBSearchRange = 12.0;
        // Steps by 0.1 PPM; the value stays a Double, which the later casts in doIt and
        // savePreferences depend on.
        this.deltaBSpinner = new JSpinner(new SpinnerNumberModel(deltaBSearchRange,
            0.10000000149011612,
            12.0,
            0.1));
        JPanel deltaBPanel = new JPanel();
        deltaBPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(deltaBPanel,
            new JLabel("<html>&Delta;B search range: &plusmn;"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(deltaBPanel,
            this.deltaBSpinner,
            GridBagConstraints.RELATIVE, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(deltaBPanel,
            new JLabel("PPM"),
            GridBagConstraints.RELATIVE, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(deltaBPanel,
            new JPanel(), // dummy filler panel
            GridBagConstraints.RELATIVE, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 5, 0, 0);

        //--------------------------------

        // get T2* search range (seconds)
        double minT2 = prefs.getDouble(KEY_MIN_T2, 0.01);
        // Both limits are clamped to 1 ms through 3 s, and then the minimum is pulled down to the
        // maximum if they cross; for example, stored values of 0.8 and 0.2 both end up as 0.2.
        double maxT2 = prefs.getDouble(KEY_MAX_T2, 0.5);
        if (minT2 < 0.001)
            minT2 = 0.001;
        if (minT2 > 3.0)
            minT2 = 3.0;
        if (maxT2 < 0.001)
            maxT2 = 0.001;
        if (maxT2 > 3.0)
            maxT2 = 3.0;
        if (minT2 > maxT2)
            minT2 = maxT2;

        // spinners show the T2* range in milliseconds
        this.t2MinSpinner = new JSpinner(new SpinnerNumberModel((int)(minT2 * 1000.0),
            1,
            3000,
            1));
        // The cast truncates toward zero, so 0.5 s becomes 500 ms; the model's limits of 1 to 3000
        // match the clamping above, so the constructor accepts any clamped value.
        this.t2MaxSpinner = new JSpinner(new SpinnerNumberModel((int)(maxT2 * 1000.0),
            1,
            3000,
            1));

        // A single listener instance receives change events from both spinners, so an edit to
        // either limit reaches the same handler.
        SearchRangeListener searchRangeListener = new SearchRangeListener(this);
        t2MinSpinner.addChangeListener(searchRangeListener);
        t2MaxSpinner.addChangeListener(searchRangeListener);

        JPanel t2Panel = new JPanel();
        t2Panel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(t2Panel,
            new JLabel("<html>T<sub>2</sub>* search range minimum:"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(t2Panel,
            this.t2MinSpinner,
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(t2Panel,
            new JLabel("ms"),
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);

        GridBagConstrainer.constrain(t2Panel,
            new JLabel("<html>T<sub>2</sub>* search range maximum:"),
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(t2Panel,
            this.t2MaxSpinner,
            1, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(t2Panel,
            new JLabel("ms"),
            2, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);

        GridBagConstrainer.constrain(t2Panel,
            new JPanel(), // dummy filler panel
            3, 0,
            1, 2,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 5, 0, 0);

        //-----------------------------
        JPanel fatSpectrumPanel = new JPanel();
        fatSpectrumPanel.setLayout(new GridBagLayout());
        DefaultSpectrumListener defaultSpectrumListener = new DefaultSpectrumListener(this);
        this.defaultSpectrumCheckBox.addActionListener(defaultSpectrumListener);
        // Selecting the box here fires no action event, so the file selector's enabled state is
        // set explicitly a few lines down.
        this.defaultSpectrumCheckBox.setSelected(prefs.getBoolean(KEY_USE_DEFAULT_SPECTRUM, true));

        this.spectrumFileSelector = new FileSelectionPanel(this,
            new String[]{"txt"},
            TextFileIcon.INSTANCE,
            "fat spectrum file", "contains the details of the fat spectral peaks", true);
        // The stored path is loaded only when a file spectrum is in use; a blank or
        // whitespace-only path clears the selector with a null file, and getFatSpectrum turns an
        // unset file into the default spectrum.
        if (!this.defaultSpectrumCheckBox.isSelected())
        {
            String fatSpectrumFileStr = prefs.get(KEY_SPECTRUM_FILE, "");
            if (!fatSpectrumFileStr.trim().isEmpty())
                this.spectrumFileSelector.setFile(new File(fatSpectrumFileStr));
            else
                this.spectrumFileSelector.setFile((File) null);
        }
        // Ties the selector to the check box at start-up, so a file can be chosen only while the
        // default spectrum is off.
        this.spectrumFileSelector.setEnabled(!this.defaultSpectrumCheckBox.isSelected());

        GridBagConstrainer.constrain(fatSpectrumPanel,
            defaultSpectrumCheckBox,
            0, 0,
            2, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);

        GridBagConstrainer.constrain(fatSpectrumPanel,
            new JLabel("Spectrum file:"),
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(fatSpectrumPanel,
            spectrumFileSelector,
            1, 1,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);

        //-----------------------------

        int nNodes = prefs.getInt("nNodesMillions", 5);
        // Clamped to the 1 to 20 range of maxNodesSpinner, which is built further down, so its
        // model accepts the value.
        if (nNodes < 1)
            nNodes = 1;
        if (nNodes > 20)
            nNodes = 20;

        // The combo box receives the Preferences node; savePreferences later hands it the same
        // kind of node, and setDefaults calls resetToDefault on it.
        this.smoothnessControl = new SmoothnessComboBox(prefs);
        JPanel smoothnessPanel = new JPanel();
        smoothnessPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(smoothnessPanel,
            new JLabel("<html>B<sub>0</sub> field smoothness:"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(smoothnessPanel,
            this.smoothnessControl,
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(smoothnessPanel,
            new JPanel(), // dummy filler panel
            2, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 5, 0, 0);

        //-----------------------------

        this.maxNodesSpinner = new JSpinner(new SpinnerNumberModel(nNodes,
            1,
            20,
            1));
        // The spinner value is a count in millions, as the unit label shows, and doIt passes it to
        // the worker unchanged.
        JPanel nodesPanel = new JPanel();
        nodesPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(nodesPanel,
            new JLabel("<html>Max. nodes in B<sub>0</sub> inhomogeneity search:"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(nodesPanel,
            this.maxNodesSpinner,
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(nodesPanel,
            new JLabel("million"),
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 5, 0, 0);
        GridBagConstrainer.constrain(nodesPanel,
            new JPanel(), // dummy filler panel
            3, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);

        //-----------------------------

        this.twoDCheckBox.setSelected(prefs.getBoolean(KEY_TWO_D, DEFAULT_TWO_D));
        // Each of these four check boxes starts from its stored flag, or from its DEFAULT_
        // constant when the key is absent.
        this.magnitudeFittingCheckBox.setSelected(prefs.getBoolean(KEY_MAGNITUDE_FITTING, DEFAULT_MAGNITUDE_FITTING));
        this.reverseAssignmentsCheckBox.setSelected(prefs.getBoolean(KEY_REVERSE_ASSIGNMENTS, DEFAULT_REVERSE_ASSIGNMENTS));
        this.zeroBackgroundCheckBox.setSelected(prefs.getBoolean(KEY_ZERO_BACKGROUND, DEFAULT_ZERO_BACKGROUND));

        //-----------------------------

        this.b0FromImageCheckBox.setToolTipText("<html>Select if you want to read the B<sub>0</sub> field<br>strength from the image header");
        this.b0Field.setToolTipText("<html>Enter the B<sub>0</sub> field strength in Teslas");
        this.echoTimesFromImageCheckBox.setToolTipText("<html>Select if you want to read the echo times from the image header");
        this.echoTimesField.setToolTipText("<html>Enter the echo times as a comma-separated list, in milliseconds");
        this.deltaBSpinner.setToolTipText("<html>Set the search range for B<sub>0</sub>inhomogeneity,<br>in parts per million");
        this.t2MinSpinner.setToolTipText("<html>Set the minimum T<sub>2</sub>* value in the search range");
        this.t2MaxSpinner.setToolTipText("<html>Set the maximum T<sub>2</sub>* value in the search range");
        // The tooltip is built from the peak description of FatSpectrum.DEFAULT, so it always
        // matches what getFatSpectrum returns for the default case.
        this.defaultSpectrumCheckBox.setToolTipText("<html>Select to use the default fat spectrum, which consists of the<br>following peaks:<br>" + FatSpectrum.DEFAULT.getPeaksDescription());
        this.maxNodesSpinner.setToolTipText("<html>Set the maximum number of graph nodes in the B<sub>0</sub> inhomogeneity<br>optimisation search");
        this.twoDCheckBox.setToolTipText("<html>Select to process the image slice-by-slice, rather than<br>taking advantage of 3-D continuity of the B<sub>0</sub> inhomogeneity");
        this.magnitudeFittingCheckBox.setToolTipText("<html>Select to perform a hybrid phase-sensitive/magnitude fitting<br>in order to improve robustness to phase errors caused by eddy-currents");
        this.reverseAssignmentsCheckBox.setToolTipText("<html>Select if water and fat are completely mis-assigned");
        this.zeroBackgroundCheckBox.setToolTipText("<html>Select to automatically threshold out the background noise");

        // finish off by laying out components on the panel
        this.setScrollableContent(this.inputPanel);
        // The scrollable content is set before the scroll pane is placed in the grid further down.
        final Container contentPane = this.getContentPane();
        // Every row after the first uses a RELATIVE row, so rows follow the order of the constrain
        // calls, and moving a call moves that row in the window.
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane,
            b0Panel,
            0, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
            echoTimesPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
            deltaBPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            t2Panel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST, 1.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            fatSpectrumPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
            smoothnessPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST, 1.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            nodesPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST, 1.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            this.twoDCheckBox,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            this.magnitudeFittingCheckBox,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            this.reverseAssignmentsCheckBox,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            2, 0, 2, 0);
        GridBagConstrainer.constrain(contentPane,
            this.zeroBackgroundCheckBox,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            2, 0, 2, 0);
        // The scroll pane holding the input panel is the only row given weight in both directions,
        // so it takes the extra height when the window is resized.
        GridBagConstrainer.constrain(contentPane,
            this.getScrollPane(),
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            1.0, 1.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
            this.bottomPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.SOUTH,
            1.0, 0.0,
            0, 0, 0, 0);

        this.setJMenuBar(menuBar);
        // pack must run before getSize below, because the position is worked out from the packed
        // size.
        this.pack();

        // position this frame near the top of the screen, offset according to the parent frame if there is one
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension qFatDimensions = this.getSize();
        // With no parent, the window is centred horizontally; for example, a 1920-pixel screen and
        // a 600-pixel window give x = 660, with y fixed at 25.
        if (imageDisplayer == null)
            this.setLocation((screenSize.width - qFatDimensions.width) / 2, 25);
        else
        {
            Point parentLocation = imageDisplayer.getFrame().getLocation();
            Dimension parentSize = imageDisplayer.getFrame().getSize();
            // The whole difference is cast to int before halving; for example, a 1920-pixel
            // screen, a parent at x 0 that is 800 wide, and a 600-pixel window give (1920 - 200) /
            // 2 = 860.
            this.setLocation((int) (screenSize.width - (parentLocation.getX() + parentSize.width - qFatDimensions.width)) / 2, 25);
        }

        FrameUtils.makeFullyVisible(this);
        this.showStatus();
    }

    @Override
    public synchronized void showStatus(String statusMessage)
    {
        // Every message gets the QFat: prefix, and a null message leaves only the prefix.
        if (statusMessage != null)
            this.statusText.setText("QFat: " + statusMessage);
        else
            this.statusText.setText("QFat: ");
    }

    /**
     * Button event handler for "Do It" button.
     *
     * @throws com.velsavia.util.InvalidArgumentException
     *          if there is an invalid parameter.
     */
    @Override
    public void doIt()
        throws InvalidArgumentException
    {
        // Inputs are locked before validation and unlocked in the finally block, whether a
        // parameter is rejected, the worker fails, or the worker starts.
        this.busyCursors();
        try
        {
            // check the input parameters
            Double b0 = this.getB0Field();
            // All three parameter checks run before any image is requested, so a bad parameter
            // throws straight out with no images opened; a null B0 or null echo times means those
            // values come from the image.
            float[] echoTimes = this.getEchoTimes();
            FatSpectrum spectrum = this.getFatSpectrum();

            // An exception raised while getting the images is outside the inner try, so it
            // propagates as it is, without the closing step.
            ReadableImage[] inputImages = this.inputPanel.getInputImages();
            // From here on, any Throwable makes the code close the input images and rethrow it as
            // InvalidArgumentException with the original as cause; the T2* spinner values are
            // passed in seconds, for example 10 ms becomes 0.01f.
            try
            {
            // finally, create and start the execution worker
			QFatWorker worker = new QFatWorker(inputImages,
                this,
                this.imageDisplayer,
                b0,
                echoTimes,
                spectrum,
                (Double)(deltaBSpinner.getValue()),
                this.smoothnessControl.getSmoothness(),
                (Integer)(this.maxNodesSpinner.getValue()),
                (float)((Integer)(this.t2MinSpinner.getValue())) / 1000f,
                (float)((Integer)(this.t2MaxSpinner.getValue())) / 1000f,
                this.magnitudeFittingCheckBox.isSelected(),
                this.reverseAssignmentsCheckBox.isSelected(),
                this.twoDCheckBox.isSelected(),
                this.zeroBackgroundCheckBox.isSelected(),
                false);

			// The worker is registered with the frame and the status is updated before execute is
			// called.
			this.addActionWorker(worker);

			this.showStatus("fat/water separation started ...");

			worker.execute();
            }
            catch (Throwable t)
            {
                // Each image is closed in turn, and close failures are ignored so that the
                // original failure is the one reported.
                if (inputImages != null)
                    for (ReadableImage inputImage : inputImages)
                    {
                        try
                        {
                            inputImage.close();
                        }
                        catch (InvalidImageException e2)
                        {
                        } catch (IOException e) {
                        
						}
                    }
                // When t has no message, the new exception's message is null, but t is still
                // attached as its cause.
                throw new InvalidArgumentException(t.getMessage(), t);
            }
        }
        finally
        {
            this.readyCursors();
        }
    }

    /**
     * Gets the B0 field strength, from the b0 text field.
     *
     * @return the proton resonance frequency in Hz, or null if the field strength is to be read from the image.
     * @throws InvalidArgumentException if the B0 field is invalid.
     */
    Double getB0Field()
        throws InvalidArgumentException
    {
        // Returning null tells callers to take B0 from the image; savePreferences calls this only
        // when the box is clear.
        if (this.b0FromImageCheckBox.isSelected())
            return null;

        // An accepted value is multiplied by 4.2576E07 Hz per Tesla, the proton gyromagnetic
        // ratio, so 3.0 T gives 1.27728E08 Hz.
        try
        {
            // Double.valueOf accepts surrounding whitespace and exponent forms; empty or
            // non-numeric text throws NumberFormatException, which is caught below.
            Double b0Field = Double.valueOf(this.b0Field.getText());

            // validate the field strength
            if (b0Field <= 0.0)
                throw new InvalidArgumentException("invalid non-positive field strength: " + b0Field);
            // Positive values below 0.01 T are rejected on their own, so 0.005 fails with the
            // infeasibly-small message while -1 fails as non-positive.
            if (b0Field < 0.01)
                throw new InvalidArgumentException("infeasibly small field strength: " + b0Field);

            // field strength OK, convert Tesla to proton resonance frequency in Hz
            return b0Field * 4.2576E07;
        }
        catch (NumberFormatException e)
        {
            // field strength invalid
            throw new InvalidArgumentException("invalid field strength: " + e.getMessage());
        }
    }

    /**
     * Gets the echo times, from the echo times text field.
     *
     * @return an array containing the echo times in seconds, or null if the echo times are to be read from the image.
     * @throws InvalidArgumentException if the echo times text field contains an invalid value.
     */
    float[] getEchoTimes()
        throws InvalidArgumentException
    {
        // Returning null tells callers to take the echo times from the image; savePreferences
        // calls this only when the box is clear.
        if (this.echoTimesFromImageCheckBox.isSelected())
            return null;

        final String valueString = this.echoTimesField.getText();
        float[] echoTimes;
        try
        {
            echoTimes = (new FloatListParser(valueString)).getList(0f, 3000f); // echo times must lie in the range 0 to 3000 ms
            // Each parsed millisecond value is divided in place, so the array returned is the
            // parser's list in seconds; for example, 2.3, 4.6 gives about {0.0023, 0.0046}.
            for (int i = 0; i < echoTimes.length; i++)
                echoTimes[i] /= 1000f; // convert to seconds
            return echoTimes;
        }
        catch (InvalidArgumentException | ParseException ex)
        {
            // Parser range errors and syntax errors share one message prefix.
            throw new InvalidArgumentException("invalid echo times: " + ex.getMessage());
        }
    }

    /**
     * Gets the fat spectrum, either the default one or the one read from the selected file.
     *
     * @return the fat spectrum to use.
     * @throws InvalidArgumentException if the fat spectrum file could not be read.
     */
    FatSpectrum getFatSpectrum()
        throws InvalidArgumentException
    {
        // The shared constant itself is returned, so the default case never touches the file
        // selector.
        if (this.defaultSpectrumCheckBox.isSelected())
            return FatSpectrum.DEFAULT;

        // must be setup to use a file spectrum
        try
        {
            // The selected file is passed to FatSpectrum.fromFile on every call rather than being
            // cached, so each run reads the file as it is at that moment.
            return FatSpectrum.fromFile(this.spectrumFileSelector.getFile());
        }
        catch (UnsetFileException e) // no file selected: fall back to the default spectrum
        {
            return FatSpectrum.DEFAULT;
        }
        catch (InvalidArgumentException e)
        {
            // spectrum file contents invalid
            throw new InvalidArgumentException("could not read fat spectrum: " + e.getMessage());
        }
        catch (IOException e)
        {
            // could not read the file
            throw new InvalidArgumentException("could not read fat spectrum: " + e.getMessage());
        }
    }

    /**
     * Sets the visibility of the window.
     *
     * @param visible true for visible, false for invisible
     */
    @Override
    public void setVisible(boolean visible)
    {
        // The superclass call runs first, so isVisible shows the result; the file list is cleared
        // only when the window is really hidden and the user setting asks for it.
        super.setVisible(visible);
        if (!visible && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
            this.inputPanel.clearFiles(); // clear the selected files
    }

    /**
     * Sets all components to "busy".
     */
    @Override
    public void busyCursors()
    {
        // The input panel is disabled before the superclass switches the other components.
        this.inputPanel.setEnabled(false);
        super.busyCursors();
    }

    /**
     * Sets all components to be not "busy".
     */
    @Override
    public void readyCursors()
    {
        // Re-enabled before the superclass call, mirroring busyCursors; doIt calls this from a
        // finally block.
        this.inputPanel.setEnabled(true);
        super.readyCursors();
    }

    /**
     * Button event handler for "Set Defaults" button.
     */
    @Override
    public void setDefaults()
    {
        // doClick is used instead of setSelected so the registered action listener runs just as it
        // would for a user click.
        if (!this.b0FromImageCheckBox.isSelected())
            this.b0FromImageCheckBox.doClick();
        if (!this.echoTimesFromImageCheckBox.isSelected())
            this.echoTimesFromImageCheckBox.doClick();

        // delta B search range set to default value
        this.deltaBSpinner.setValue(6.0);

        // set T2* range (ms) to default
        this.t2MinSpinner.setValue(10);
        // The literals 10 and 500 autobox to Integer, and 6.0 above to Double, which are the types
        // doIt and savePreferences cast to; they match the constructor's defaults of 0.01 s and
        // 0.5 s.
        this.t2MaxSpinner.setValue(500);

        // set spectrum to default
        if (!this.defaultSpectrumCheckBox.isSelected())
            this.defaultSpectrumCheckBox.doClick();

        this.smoothnessControl.resetToDefault();

        // These four check boxes have no listeners here, so setSelected is enough.
        this.twoDCheckBox.setSelected(DEFAULT_TWO_D);

        this.magnitudeFittingCheckBox.setSelected(DEFAULT_MAGNITUDE_FITTING);

        this.reverseAssignmentsCheckBox.setSelected(DEFAULT_REVERSE_ASSIGNMENTS);

        this.zeroBackgroundCheckBox.setSelected(DEFAULT_ZERO_BACKGROUND);

        // All controls are changed, but nothing is written to Preferences until savePreferences is
        // called.
        this.showStatus("defaults set");
    }

    /**
     * Save the current preferences.
     *
     * @param prefs A Preferences object for saving the preferences.
     * @throws com.velsavia.util.InvalidArgumentException
     *          if an invalid argument was selected
     */
    @Override
    public void savePreferences(Preferences prefs)
        throws InvalidArgumentException
    {
        // check the input parameters (if necessary)
        Double b0Value = null;
        // Validation happens before any key is written, so an invalid B0 or echo-times entry
        // leaves every stored key untouched.
        if (!this.b0FromImageCheckBox.isSelected())
            b0Value = this.getB0Field(); // will throw an Exception here if the b0 field is invalid

        float[] echoTimes = null;
        if (!this.echoTimesFromImageCheckBox.isSelected())
            echoTimes = this.getEchoTimes(); // will throw an Exception here if the echo times field is invalid

        // preferences okay, save them
        if (b0Value != null)
            prefs.put(KEY_B0, this.b0Field.getText());
        // Text for a field that is not in use is not written, so the last stored text survives; B0
        // is saved as the typed Tesla text, not as the Hz value.
        if (echoTimes != null)
            prefs.put(KEY_ECHO_TIMES, this.echoTimesField.getText());
        prefs.putBoolean(KEY_GET_B0_FROM_IMAGE, this.b0FromImageCheckBox.isSelected());
        prefs.putDouble(KEY_DELTA_B_SEARCH_RANGE, (Double)(this.deltaBSpinner.getValue()));
        // Milliseconds are turned back into seconds to match how the constructor reads them; 500
        // ms is stored as 0.5.
        prefs.putDouble(KEY_MIN_T2, (double)((Integer)(this.t2MinSpinner.getValue())) / 1000.0);
        prefs.putDouble(KEY_MAX_T2, (double)((Integer)(this.t2MaxSpinner.getValue())) / 1000.0);
        // Uses the same literal key that the constructor reads.
        prefs.putInt("nNodesMillions", (Integer)(this.maxNodesSpinner.getValue()));
        prefs.putBoolean(KEY_GET_ECHO_TIMES_FROM_IMAGE, this.echoTimesFromImageCheckBox.isSelected());
        prefs.putBoolean(KEY_USE_DEFAULT_SPECTRUM, this.defaultSpectrumCheckBox.isSelected());
        // The spectrum file is checked and stored only when the default spectrum is not selected. Keys
        // written above are already stored when this block throws.
        if (!this.defaultSpectrumCheckBox.isSelected())
        try
        {
            File fatSpectrumFile = this.spectrumFileSelector.getFile();
            // The parsed spectrum is thrown away; the call only confirms that the file can be read
            // before its path is stored.
            FatSpectrum.fromFile(fatSpectrumFile); // make sure it can be read
            prefs.put(KEY_SPECTRUM_FILE, fatSpectrumFile.toString());
        }
        catch (UnsetFileException e) // can be reached if no spectrum file was specified
        {
            // An unset selector stores an empty string, which the constructor treats as no file.
            prefs.put(KEY_SPECTRUM_FILE, "");
        }
        catch (InvalidArgumentException e)
        {
            // spectrum file contents invalid
            throw new InvalidArgumentException("could not save fat spectrum: " + e.getMessage());
        }
        catch (IOException e)
        {
            // could not read the file
            throw new InvalidArgumentException("could not save fat spectrum: " + e.getMessage());
        }

        // This runs after the spectrum check, so an unreadable spectrum file stops the save before
        // the smoothness setting and the four option flags are written.
        this.smoothnessControl.savePreferences(prefs);

        prefs.putBoolean(KEY_TWO_D, this.twoDCheckBox.isSelected());

        prefs.putBoolean(KEY_MAGNITUDE_FITTING, this.magnitudeFittingCheckBox.isSelected());

        prefs.putBoolean(KEY_REVERSE_ASSIGNMENTS, this.reverseAssignmentsCheckBox.isSelected());

        prefs.putBoolean(KEY_ZERO_BACKGROUND, this.zeroBackgroundCheckBox.isSelected());

        // Reached only when every check above passed and every key has been written.
        this.showStatus("settings saved");
    }
}
