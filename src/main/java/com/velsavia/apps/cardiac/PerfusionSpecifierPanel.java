package com.velsavia.apps.cardiac;

import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.apps.perfusion.FermiModel;
import com.velsavia.apps.perfusion.OneCmptModel;
import com.velsavia.apps.perfusion.TissueLagPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Panel that lets the user specify the settings for a cardiac perfusion analysis.
 */
class PerfusionSpecifierPanel extends CardiacAnalysis.SpecifierPanel
{
    /**
     * Radio button to signify specifying the blood T1 value.
     */
    final JRadioButton bloodT1Radio = new JRadioButton("Specify the pre-contrast blood T1");
    /**
     * Label for the blood T1 value spinner.
     */
    final JLabel bloodT1Label = new JLabel("Assumed pre-contrast blood T1");
    /**
     * Spinner to get the blood T1 in milliseconds.
     */
    final JSpinner bloodT1Spinner;

    /**
     * Radio button to signify providing the intensity calibration factor.
     */
    private final JRadioButton calibrationRadio = new JRadioButton("Specify the intensity calibration factor");

    /**
     * Label for the calibration factor input field.
     */
    final JLabel calibrationLabel = new JLabel("Intensity calibration factor");
    /**
     * Text field to get the intensity calibration factor.
     */
    final JTextField calibrationField = new JTextField(8);


    /**
     * Spinner to get the recovery delay time, tRec, in milliseconds.
     */
    private final JSpinner tRecSpinner;
    /**
     * Spinner to get the time between frames, in milliseconds.
     */
    private final JSpinner frameIntervalSpinner;
    /**
     * Spinner to get the frame index (first frame is 1) of when contrast arrives in blood.
     */
    private final JSpinner arrivalFrameSpinner;

    /**
     * Check box to indicate that the tissue lag should be set manually.
     */
    final JCheckBox tissueLagCheckBox = new JCheckBox("Manually specify the tissue lag");

    /**
     * Label for the tissue lag.
     */
    private final JLabel tissueLagLabel = new JLabel("Lag between AIF and arrival in myocardium");

    /**
     * Panel used for specifying the tissue lag.
     */
    final TissueLagPanel tissueLagPanel;

    /**
     * Check box to indicate that to include saturation correction.
     */
    final JCheckBox saturationCheckBox = new JCheckBox("Correct signal saturation");

    /**
     * Panel to specify the saturation pulse sequence.
     */
    final JPanel saturationPanel = new JPanel();

    /**
     * Label for the flip angle spinner.
     */
    private final JLabel flipAngleLabel = new JLabel("Flip angle");

    /**
     * Label for units of degrees.
     */
    private final JLabel degreesLabel = new JLabel("degrees");

    /**
     * Spinner to specify the flip angle, in degrees.
     */
    private final JSpinner flipAngleSpinner;

    /**
     * Label for the num-lines-to-centre-of-kspace spinner.
     */
    private final JLabel linesLabel = new JLabel("Number of lines to centre of k-space");

    /**
     * Spinner to specify the number of lines from the saturation pulse to the centre of k-space.
     */
    private final JSpinner linesSpinner;

    /**
     * Radio button to choose a one-compartment model.
     */
    private final JRadioButton oneCompartmentRadio = new JRadioButton("One-compartment model");
    /**
     * Radio button to choose a Fermi model.
     */
    final JRadioButton fermiRadio = new JRadioButton("Fermi residue function model");

    /**
     * Spinner to specify the image frame when the signal intensity in the arterial input reaches a minimum.
     */
    final JSpinner aifMinFrameSpinner;
    /**
     * Label for the specifying the image frame when the signal intensity in the arterial input reaches a minimum.
     */
    final JLabel aifMinFrameLabel = new JLabel("Image frame at first-pass minimum");


    /**
     * Construct a PerfusionSpecifierPanel.
     *
     * @param parentFrame the CardiacAnalysisFrame that this panel is part of.
     * @param prefsName   the name of the node in the preferences store in which to save preferences.
     */
    PerfusionSpecifierPanel(final CardiacAnalysisFrame parentFrame, final String prefsName)
    {
        super(parentFrame);

        this.oneCompartmentRadio.setToolTipText("<html>Analyze using a one-compartment " +
                "(single-exponential residue function) model");
        this.fermiRadio.setToolTipText("<html>Analyze using a model that assumes that the residue function<br> " +
                "has the form of a Fermi function");

        // get previous user settings
        final Preferences prefs = Preferences.userRoot().node(prefsName);

        // radio buttons to choose how the pre-contrast blood T1 is set
        final ButtonGroup t1ButtonGroup = new ButtonGroup();
        // Both T1 radios share one group, so once the constructor has clicked one of them, exactly
        // one of getBloodT1 and getCalibrationFactor returns a value.
        t1ButtonGroup.add(this.bloodT1Radio);
        t1ButtonGroup.add(this.calibrationRadio);
        // The stored preference must lie within 1 to 3000, or the SpinnerNumberModel constructor
        // throws IllegalArgumentException and the panel cannot be built. The same applies to the
        // other spinners below.
        this.bloodT1Spinner = new JSpinner(new SpinnerNumberModel(
                loadBloodT1(prefs),             // initial value (previous or default value from user preferences)
                1,                              // minimum value (1 millisecond)
                3000,                           // maximum value (3 seconds)
                1));                            // step value (in milliseconds)
        // Listeners are added after the spinner exists and before doClick. doClick fires them, and
        // they enable or disable the spinner and the calibration field. Creating the spinner later
        // would leave the listener using a null field.
        this.bloodT1Radio.addActionListener(new BloodT1ActionListener(this));
        this.calibrationRadio.addActionListener(new CalibrationActionListener(this));
        // doClick both selects the radio and fires its listener, so the initial enabled states
        // match the stored choice. setSelected alone would not fire the listener.
        if (loadSpecifyBloodT1(prefs))
            this.bloodT1Radio.doClick();
        else
            this.calibrationRadio.doClick();

        // The recovery time is in milliseconds, from 1 to 3000, and is passed on unconverted.
        this.tRecSpinner = new JSpinner(new SpinnerNumberModel(
                loadTRec(prefs),                // initial value (previous or default value from user preferences)
                1,                              // minimum value (1 millisecond)
                3000,                           // maximum value (3 seconds)
                1));                            // step value (in milliseconds)
        // Degrees, from 1 to 90. createPerfusion converts the value to radians.
        this.flipAngleSpinner = new JSpinner(new SpinnerNumberModel(
                loadFlipAngle(prefs),           // initial value (previous or default value from user preferences)
                1,                              // minimum value (1 degree)
                90,                             // maximum value (90 degrees)
                1));                            // step value (1 degree)
        this.flipAngleSpinner.setToolTipText("<html>Set the excitation pulse flip angle for the SnapshotFLASH pulse sequence.");
        // From 1 to 256 k-space lines.
        this.linesSpinner = new JSpinner(new SpinnerNumberModel(
                loadNLines(prefs),              // initial value (previous or default value from user preferences)
                1,                              // minimum value (1 line)
                256,                            // maximum value (256 lines)
                1));                            // step value (in lines)
        this.linesSpinner.setToolTipText("<html>Set the number of k-space lines from the saturation pulse to the centre of k-space.");

        // Rows 0 to 3 hold the blood T1 and calibration choices, and rows 4 to 6 the pulse
        // sequence parameters. A cell at a RELATIVE column follows the previous cell in the same
        // row.
        this.saturationPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.saturationPanel,
                this.bloodT1Radio,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.bloodT1Label,
                0, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.bloodT1Spinner,
                GridBagConstraints.RELATIVE, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                new JLabel("ms"),
                GridBagConstraints.RELATIVE, 1,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.calibrationRadio,
                0, 2,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.calibrationLabel,
                0, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.calibrationField,
                GridBagConstraints.RELATIVE, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        // An empty panel fills column 2 of the calibration row, where the spinner rows have an ms
        // label, so the calibration field lines up with the spinners.
        GridBagConstrainer.constrain(this.saturationPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, 3,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                new JLabel("TRec (saturation recovery time)"),
                0, 4,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.tRecSpinner,
                GridBagConstraints.RELATIVE, 4,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                new JLabel("ms"),
                GridBagConstraints.RELATIVE, 4,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.flipAngleLabel,
                0, 5,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // Explicit column 1 with no fill and zero weight keeps this spinner at its preferred
        // width.
        GridBagConstrainer.constrain(this.saturationPanel,
                this.flipAngleSpinner,
                1, 5,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.degreesLabel,
                2, 5,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.linesLabel,
                0, 6,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                this.linesSpinner,
                1, 6,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.saturationPanel,
                new JPanel(),
                2, 6,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);


        // The frame interval always starts at 1000 ms. It is not read from preferences here, and
        // savePreferences does not store it.
        this.frameIntervalSpinner = new JSpinner(new SpinnerNumberModel(
                1000,  // initial value
                1,     // minimum value (1 millisecond)
                10000, // maximum value (10 seconds)
                1));   // step value (in milliseconds)
        // Frame numbers shown to the user start at 1. The minimum of 2 keeps the arrival index
        // passed on at least 1, so at least one frame precedes arrival. The default 8 becomes
        // index 7.
        this.arrivalFrameSpinner = new JSpinner(new SpinnerNumberModel(
                loadArrivalFrame(prefs),    // initial value (from user preferences)
                2,                          // minimum value (2nd image frame)
                1000,                       // maximum value (1000th image frame)
                1));                        // step value (1 frame)
        this.tissueLagCheckBox.addActionListener(new TissueLagActionListener(this));
        // setSelected does not fire ActionListeners, so the listener added above does not run
        // here. The lag panel's enabled state is set explicitly below.
        this.tissueLagCheckBox.setSelected(loadSpecifyLag(prefs));

        this.tissueLagPanel = new TissueLagPanel(prefs, 6);
        this.tissueLagPanel.setEnabled(this.tissueLagCheckBox.isSelected());

        // Also 1-based. The minimum of 4 keeps the index passed on at least 3, and the default 30
        // becomes index 29.
        this.aifMinFrameSpinner = new JSpinner(new SpinnerNumberModel(
                loadAifMinFrame(prefs),    // initial value (from user preferences)
                4,                         // minimum value (4th image frame)
                1000,                      // maximum value (1000th image frame)
                1));                       // step value (1 frame)

        this.bloodT1Radio.setToolTipText("<html>Select to specify the assumed pre-contrast blood T<sub>1</sub> value<br> " +
                "to allow calculation of dynamic R<sub>1</sub> values.");
        this.calibrationRadio.setToolTipText("<html>Select to specify the intensity calibration factor (M<sub>0</sub>)<br>" +
                "to allow calculation of dynamic R<sub>1</sub> values.");
        this.bloodT1Spinner.setToolTipText("<html>Specifies an assumed T<sub>1</sub> value (in milliseconds)<br>" +
                "for the blood before any contrast agent has arrived.");
        this.calibrationField.setToolTipText("<html>If you don't know the pre-contast blood T1 value (because<br>" +
                "there is already contrast agent in the blood), you can enter<br>" +
                "the calibration factor found from a previous analysis here.");
        this.tRecSpinner.setToolTipText("<html>Specifies the recovery delay time (in milliseconds)<br>" +
                "from the saturation pulse to the centre of k-space,<br>" +
                "for the saturation-recovery pulse sequence.");
        this.aifMinFrameSpinner.setToolTipText("<html>Specifies the movie frame number after the first-pass peak at which the<br>" +
                "signal intensity in the arterial input reaches a minimum.");
        this.frameIntervalSpinner.setToolTipText("<html>Specifies the time between successive movie image frames (in milliseconds).");
        this.arrivalFrameSpinner.setToolTipText("<html>Specifies the movie frame number when the contrast agent is first seen<br>" +
                "in the blood pool.");
        this.tissueLagCheckBox.setToolTipText("<html>Select to manually set the lag between the contrast agent appearing in the blood<br>" +
                "where the AIF is measured, and the contrast agent arriving in the myocardium.<br>" +
                "Otherwise, the lag will be estimated automatically.");
        this.saturationCheckBox.setToolTipText("<html>Select to correct signal saturation, using pulse sequence parameters.");
        this.tissueLagPanel.setToolTipText("<html>If there is a clear lag between the contrast agent appearing in the blood<br>" +
                "where the AIF is measured, and the contrast agent arriving in the myocardium, then<br>" +
                "set the lag here.");

        // group for radio buttons
        final ButtonGroup modelButtonGroup = new ButtonGroup();
        modelButtonGroup.add(this.oneCompartmentRadio);
        modelButtonGroup.add(this.fermiRadio);
        // The enabled states are set by hand because setSelected fires no ActionListener, and the
        // model listeners are only attached afterwards.
        if (loadModelClass(prefs) == FermiModel.class)
        {
            this.fermiRadio.setSelected(true);
            this.aifMinFrameLabel.setEnabled(true);
            this.aifMinFrameSpinner.setEnabled(true);

        }
        else
        {
            this.oneCompartmentRadio.setSelected(true);
            this.aifMinFrameLabel.setEnabled(false);
            this.aifMinFrameSpinner.setEnabled(false);
        }
        this.oneCompartmentRadio.addActionListener(new ModelActionListener(this));
        this.fermiRadio.addActionListener(new ModelActionListener(this));

        final JPanel modelPanel = new JPanel();
        modelPanel.setLayout(new GridBagLayout());
        modelPanel.setBorder(new TitledBorder("Model"));
        GridBagConstrainer.constrain(modelPanel,
                this.oneCompartmentRadio,
                0, 0,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(modelPanel,
                this.fermiRadio,
                0, 1,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(modelPanel,
                this.aifMinFrameLabel,
                0, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(modelPanel,
                this.aifMinFrameSpinner,
                GridBagConstraints.RELATIVE, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);

        // lay out the panel
        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder("Analysis settings"));

        GridBagConstrainer.constrain(this,
                this.saturationCheckBox,
                0, 4,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // This panel, which also holds the blood T1 and calibration choices, spans the full width.
        GridBagConstrainer.constrain(this,
                this.saturationPanel,
                0, 5,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                new JLabel("Time between image frames"),
                0, 6,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this,
                this.frameIntervalSpinner,
                GridBagConstraints.RELATIVE, 6,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                new JLabel("ms"),
                GridBagConstraints.RELATIVE, 6,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);

        GridBagConstrainer.constrain(this,
                new JLabel("Image frame at contrast arrival"),
                0, 7,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(this,
                this.arrivalFrameSpinner,
                GridBagConstraints.RELATIVE, 7,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                0.5, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                new JPanel(),
                GridBagConstraints.RELATIVE, 7,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 2, 0, 0);

        GridBagConstrainer.constrain(this,
                modelPanel,
                0, 8,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.tissueLagCheckBox,
                0, 9,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.tissueLagPanel,
                0, 10,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // The saturation check box starts unselected and is not restored from preferences, so the
        // panel starts hidden. Its radio buttons still decide what getBloodT1 and
        // getCalibrationFactor return while it is hidden.
        this.saturationCheckBox.addActionListener(new ToggleVisibilityListener(this));
        this.saturationPanel.setVisible(this.saturationCheckBox.isSelected());
    }

    /**
     * Builds the analysis from the current control values. Frame numbers are converted from the
     * 1-based values shown to 0-based indices. An invalid calibration factor throws before the
     * CardiacPerfusion is constructed.
     */
    public CardiacPerfusion createPerfusion()
            throws InvalidArgumentException
    {
        // Exactly one of the blood T1 and the calibration factor is non-null, following the
        // selected radio. The flip angle conversion turns 15 degrees into about 0.2618 radians.
        return new CardiacPerfusion(
                parentFrame.getContiguousContrasts(),   // image movie frames
                parentFrame.getNContrasts(),            // the number of image frames
                Boolean.FALSE,
                getBloodT1(),                           // the blood T1, in milliseconds, or null
                getCalibrationFactor(),                 // the intensity calibration factor, or null
                getTRec(),                              // the saturation recovery time, in milliseconds
                getFrameInterval(),                     // the time interval between successive frames, in milliseconds
                getArrivalFrameIndex(),                 // the frame index (starting at 0) when the contrast arrives
                getModelClass(),                        // the model class to instantiate
                getAifMinFrame(),                       // the movie frame after the first-pass peak when the signal is at a minimum
                getTissueLag(),                         // a tissue lag value, or null
                this.saturationCheckBox.isSelected(),   // Whether to correct for saturation
                getFlipAngle() * Math.PI / 180.0,       // The excitation pulse flip angle, in radians
                getNLines()                             // the number of lines from the saturation pulse to the centre of k-space
        );
    }

    /**
     * Gets the blood T1 value input by the user.
     *
     * @return the blood T1value input by the user, or null if the user has not specified it..
     */
    private Double getBloodT1()
    {
        // The integer spinner value in milliseconds is widened to double, so 1435 gives 1435.0.
        if (this.bloodT1Radio.isSelected())
            return (double) ((Integer) this.bloodT1Spinner.getValue()).intValue();
        else
            return null;
    }

    /**
     * Gets the intensity calibration factor.
     *
     * @return an intensity calibration factor, or null if the user has not specified it.
     * @throws InvalidArgumentException if the calibration factor is missing or invalid.
     */
    private Double getCalibrationFactor() throws InvalidArgumentException
    {
        // The field is read only when the calibration radio is selected. Any text in it is ignored
        // otherwise.
        if (this.calibrationRadio.isSelected())
        {
            String text = this.calibrationField.getText();
            if (text == null)
                throw new InvalidArgumentException("enter the intensity calibration factor");
            // Surrounding whitespace is trimmed before parsing, so " 2.5 " is accepted, while an
            // empty or blank field is rejected.
            text = text.trim();
            if (text.length() == 0)
                throw new InvalidArgumentException("enter the intensity calibration factor");
            try
            {
                final double m0 = Double.parseDouble(text);
                // Zero and negative factors are rejected.
                if (m0 <= 0.0)
                    throw new InvalidArgumentException("intensity calibration factor must be positive");
                return m0;
            }
            catch (NumberFormatException ex)
            {
                // Parse failures are rethrown as InvalidArgumentException with the parser's
                // message appended, so callers handle a single exception type.
                throw new InvalidArgumentException("could not get the intensity calibration factor: " + ex.getMessage());
            }
        }
        else
            return null;
    }

    /**
     * Gets the saturation recovery time from the spinner.
     *
     * @return the saturation recovery time, in milliseconds.
     */
    private int getTRec()
    {
        return ((Integer) this.tRecSpinner.getValue()).intValue();
    }

    /**
     * Gets the excitation pulse flip angle from the spinner.
     *
     * @return the excitation pulse flip angle, in degrees.
     */
    private int getFlipAngle()
    {
        return ((Integer) this.flipAngleSpinner.getValue()).intValue();
    }

    /**
     * Gets the number of lines from the saturation pulse to the centre of k-space from the spinner.
     *
     * @return the number of lines from the saturation pulse to the centre of k-space.
     */
    private int getNLines()
    {
        return ((Integer) this.linesSpinner.getValue()).intValue();
    }

    /**
     * Gets the time between image frames from the spinner.
     *
     * @return the time between image frames, in milliseconds.
     */
    private int getFrameInterval()
    {
        return ((Integer) this.frameIntervalSpinner.getValue()).intValue();
    }

    /**
     * Gets the frame index (starting at 0) when the contrast arrives from the spinner.
     *
     * @return the frame index (starting at 0) when the contrast arrives.
     */
    private int getArrivalFrameIndex()
    {
        // The spinner shows 1-based frame numbers, and subtracting 1 gives the 0-based index:
        // frame 8 gives 7. The spinner minimum of 2 keeps the result at least 1.
        return ((Integer) this.arrivalFrameSpinner.getValue()).intValue() - 1;
    }

    /**
     * Gets the model to use, from the radio buttons.
     *
     * @return the model class, OneCmptModel.class or FermiModel.class.
     */
    private Class<? extends DCEMRIModel> getModelClass()
    {
        // The constructor and setDefaults always leave one of the two grouped buttons selected, so
        // the error is reached only if that rule is broken.
        if (this.oneCompartmentRadio.isSelected())
            return OneCmptModel.class;
        else if (this.fermiRadio.isSelected())
            return FermiModel.class;
        else
            throw new InternalError("unknown model");
    }

    /**
     * Gets the frame (starting at 0) when the signal intensity in the arterial input reaches a minimum.
     *
     * @return the minimum frame (starting at 0), or null if a Fermi model is not being used.
     */
    private Integer getAifMinFrame()
    {
        // Only the Fermi model uses the first-pass minimum, and null is passed otherwise. Frame 30
        // gives index 29.
        if (this.fermiRadio.isSelected())
            return ((Integer) this.aifMinFrameSpinner.getValue()).intValue() - 1;
        else
            return null;
    }

    /**
     * Get the tissue lag, in frames.
     *
     * @return the tissue lag, in frames, or null if automatic estimation is wanted.
     */
    private Integer getTissueLag()
    {
        // A null lag asks for automatic estimation. The panel's value is used only while the check
        // box is ticked.
        if (this.tissueLagCheckBox.isSelected())
            return this.tissueLagPanel.getLag();

        return null;
    }

    /**
     * Load user prefs for whether to specify blood T1.
     *
     * @param prefs user prefs.
     * @return whether to specify blood T1.
     */
    private boolean loadSpecifyBloodT1(final Preferences prefs)
    {
        return prefs.getBoolean("specifyBloodT1", true);
    }

    /**
     * Load user prefs for the pre-contrast blood T1.
     *
     * @param prefs user prefs.
     * @return the pre-contrast blood T1.
     */
    private int loadBloodT1(final Preferences prefs)
    {
        // This default must stay within the spinner range and match the value set in setDefaults.
        return prefs.getInt("bloodT1ms", 1435);
    }

    /**
     * Load user prefs for the TRec.
     *
     * @param prefs user prefs.
     * @return the TRec.
     */
    private int loadTRec(final Preferences prefs)
    {
        // Must match the value set in setDefaults.
        return prefs.getInt("tRec", 100);
    }

    /**
     * Load user prefs for the flip angle.
     *
     * @param prefs user prefs.
     * @return the flip angle.
     */
    private int loadFlipAngle(final Preferences prefs)
    {
        // Must match the value set in setDefaults and lie within 1 to 90.
        return prefs.getInt("flipAngle", 15);
    }

    /**
     * Load user prefs for the number of lines from the saturation pulse to the centre of k-space.
     *
     * @param prefs user prefs.
     * @return the number of lines.
     */
    private int loadNLines(final Preferences prefs)
    {
        // Must match the value set in setDefaults and lie within 1 to 256.
        return prefs.getInt("nLines", 64);
    }

    /**
     * Load user prefs for the arrival frame.
     *
     * @param prefs user prefs.
     * @return the arrival frame.
     */
    private int loadArrivalFrame(final Preferences prefs)
    {
        // A 1-based frame number. It must match setDefaults and be at least 2.
        return prefs.getInt("arrivalFrame", 8);
    }

    private Class<? extends DCEMRIModel> loadModelClass(final Preferences prefs)
    {
        // The model is stored by simple class name and compared ignoring case. Any other stored
        // name, including an unrecognised one, yields OneCmptModel.
        if (prefs.get("model",
                CardiacPerfusion.DEFAULT_MODEL_CLASS.getSimpleName()).equalsIgnoreCase(FermiModel.class.getSimpleName()))
            return FermiModel.class;
        else
            return OneCmptModel.class;
    }

    /**
     * Load user prefs for the aif minimum frame.
     *
     * @param prefs user prefs.
     * @return the aif minimum frame.
     */
    private int loadAifMinFrame(final Preferences prefs)
    {
        // A 1-based frame number. It must match setDefaults and be at least 4.
        return prefs.getInt("aifMinFrame", 30);
    }

    /**
     * Load user prefs for the specifying the tissue lag.
     *
     * @param prefs user prefs.
     * @return the specifying the tissue lag.
     */
    private boolean loadSpecifyLag(final Preferences prefs)
    {
        // The default is automatic lag estimation.
        return prefs.getBoolean("specifyLag", false);
    }

    /**
     * Resets the controls to the same defaults the load methods use when no preference is stored.
     * The T1 or calibration choice itself is kept, and only its enabled states are refreshed. The
     * saturation check box is left unchanged.
     */
    @Override
    public void setDefaults()
    {
        this.bloodT1Spinner.setValue(1435);
        this.tRecSpinner.setValue(100);
        this.flipAngleSpinner.setValue(15);
        this.linesSpinner.setValue(64);
        this.bloodT1Label.setEnabled(this.bloodT1Radio.isSelected());
        this.bloodT1Spinner.setEnabled(this.bloodT1Radio.isSelected());
        this.calibrationLabel.setEnabled(!this.bloodT1Radio.isSelected());
        this.calibrationField.setEnabled(!this.bloodT1Radio.isSelected());
        this.frameIntervalSpinner.setValue(1000);
        this.arrivalFrameSpinner.setValue(8);
        // doClick rather than setSelected, so the model buttons' listeners run and update the
        // dependent controls.
        if (CardiacPerfusion.DEFAULT_MODEL_CLASS.equals(FermiModel.class))
            this.fermiRadio.doClick();
        else
            this.oneCompartmentRadio.doClick();
        // The minimum frame is set after the click, whichever model the click selected.
        this.aifMinFrameSpinner.setValue(30);
        this.tissueLagCheckBox.setSelected(false);
        // setSelected on the check box does not fire TissueLagActionListener, so the lag panel's
        // enabled state is updated here.
        this.tissueLagPanel.setEnabled(this.tissueLagCheckBox.isSelected());
        this.tissueLagPanel.resetLag();
    }

    @Override
    public void savePreferences(final Preferences prefs)
    {
        // Blood T1 is stored only when it is the selected input, so a value in a disabled spinner
        // never overwrites the stored one.
        if (this.bloodT1Radio.isSelected())
            prefs.putInt("bloodT1ms", ((Integer) this.bloodT1Spinner.getValue()).intValue());
        prefs.putBoolean("specifyBloodT1", this.bloodT1Radio.isSelected());
        // Pulse sequence parameters are stored only while saturation correction is selected.
        // Otherwise the previously stored values are kept.
        if (this.saturationCheckBox.isSelected())
        {
            prefs.putInt("tRec", this.getTRec());
            prefs.putInt("flipAngle", this.getFlipAngle());
            prefs.putInt("nLines", this.getNLines());
        }
        // 1-based frame number, as loadArrivalFrame expects
        prefs.putInt("arrivalFrame", this.getArrivalFrameIndex() + 1);
        // now models
        if (this.fermiRadio.isSelected())
        {
            // getAifMinFrame is non-null here because the Fermi radio is selected. Adding 1 turns
            // the 0-based index back into the 1-based number loadAifMinFrame expects, so index 29
            // is stored as 30.
            prefs.put("model", FermiModel.class.getSimpleName());
            // note on 1 based frame numbering
            prefs.putInt("aifMinFrame", this.getAifMinFrame().intValue() + 1);
        }
        else // one-compartment model selected
        {
            prefs.put("model", OneCmptModel.class.getSimpleName());
        }
        // The flag is always stored, but the lag value only when a manual lag is chosen.
        prefs.putBoolean("specifyLag", this.tissueLagCheckBox.isSelected());
        if (this.tissueLagCheckBox.isSelected())
            this.tissueLagPanel.savePreferences(prefs);
    }

    @Override
    public void showError(String errorMsg)
    {
        this.parentFrame.showError(errorMsg);
    }

    @Override
    public CardiacAnalysis getAnalysis() throws InvalidArgumentException
    {
        // Throws InvalidArgumentException when the calibration factor is selected but missing,
        // unparseable or not positive.
        return createPerfusion();
    }
}
