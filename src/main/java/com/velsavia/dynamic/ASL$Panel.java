/*
 * Builds the Swing form for the ASL model's settings, fills it from a Preferences node and turns
 * it into an ASL instance. The constructor reads every stored value and lays out the control-first
 * check box, the acquisition radio buttons, the parameter spinners, and the PD, T1 map and
 * confounds panels. It then calls setupAcqType so that the visible fields match the loaded type.
 * Choosing a radio button reruns setupAcqType, which relabels the shared delay spinner and shows
 * either the tau row or the TI1 row. getModel reads the current values, queries the image panels,
 * saves everything with savePreferences and then calls the ASL GUI constructor.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A dynamic model specifier panel.
 */
class ASL$Panel extends DynamicModel$SpecifierPanel {

    /* Components */
    private final JCheckBox controlFirstCheckBox = new JCheckBox("Control image acquired first");
    /**
     * Button i stands for ASL.ACQ_TYPES[i]; getAcqType and setDefaults rely on this same order.
     */
    private final JRadioButton[] acqButtons = new JRadioButton[ASL.ACQ_TYPES.length];
    /**
     * The limits repeat ASL's constants as literals. The initial values are overwritten from
     * preferences in the constructor.
     */
    private final JSpinner lambdaSpinner = new JSpinner(new SpinnerNumberModel(0.9f,
            0.01f,
            0.99f,
            0.01f));
    /**
     * An integer model, so blood T1 is held in whole milliseconds and read back with intValue
     * before being widened to float for ASL.
     */
    private final JSpinner bloodT1Spinner = new JSpinner(new SpinnerNumberModel(1650,
            150,
            10000,
            1));
    /**
     * The starting 0.98 is replaced in the constructor by the stored alpha for the loaded type, or
     * by that type's default alpha. Its top of 0.99 is below the command line's upper limit of 1.
     */
    private final JSpinner alphaSpinner = new JSpinner(new SpinnerNumberModel(0.98f,
            0.01f,
            0.99f,
            0.01f));
    /**
     * Delay, tau and TI1 start at 1, so the GUI never passes the zero or negative values the
     * command line rejects.
     */
    private final JSpinner delaySpinner = new JSpinner(new SpinnerNumberModel(2000,
            1,
            10000,
            1));
    /**
     * Tops out at 5000 ms, the same as MAX_TAU_PCASL_MS, and is shown only while PCASL is
     * selected.
     */
    private final JSpinner tauSpinner = new JSpinner(new SpinnerNumberModel(1800,
            1,
            5000,
            1));
    /**
     * Tops out at 5000 ms, like MAX_TI1_PASL_MS, and is shown only while PASL is selected.
     */
    private final JSpinner ti1Spinner = new JSpinner(new SpinnerNumberModel(800,
            1,
            5000,
            1));
    /**
     * Starts with no text; setupAcqType sets the PCASL or PASL wording before the panel is first
     * shown.
     */
    private final JLabel delayNameLabel = new JLabel();
    /**
     * The tau label, units label and pad panel are fields rather than layout locals, so
     * setupAcqType can hide or show the whole row together with tauSpinner.
     */
    private final JLabel tauLabel = new JLabel("<html>&tau; (label duration):");
    private final JLabel tauUnitsLabel = new JLabel("ms");
    private final JPanel tauPadPanel = new JPanel();
    /**
     * The TI1 row mirrors the tau row and is always switched to the opposite visibility.
     */
    private final JLabel ti1Label = new JLabel("<html>TI<sub>1</sub>:");
    private final JLabel ti1UnitsLabel = new JLabel("ms");
    private final JPanel ti1PadPanel = new JPanel();

    private final FullyRelaxedImagePanel fullyRelaxedImagePanel;
    private final T1MapPanel t1MapPanel;
    private final GLMConfounds.Panel confoundsPanel;
    /**
     * Kept so that getModel can reopen the same node when it saves the current values.
     */
    private final String preferencesNodeName;

    ASL$Panel(AbstractDynamicFrame parentFrame, final String preferencesNodeName) {
        super(parentFrame);
        this.preferencesNodeName = preferencesNodeName;
        // Preferences.node creates the node if it does not exist yet, and every get below then
        // falls back to its default.
        Preferences node = Preferences.userRoot().node(preferencesNodeName);

        // With nothing stored, the series is taken as labelled-first.
        this.controlFirstCheckBox.setSelected(node.getBoolean("aslControlFirst", false));
        this.controlFirstCheckBox.setToolTipText("<html>Select if the first image in the series is a<br>" +
                "control image, as opposed to a labelled image.");

        // An unrecognised stored name leaves the default type in place.
        AcqType acqType = ASL.DEFAULT_ACQ_TYPE;
        try {
            // savePreferences stores AcqType.name(), so a saved type comes back here under the
            // same name.
            acqType = AcqType.getInstance(node.get("aslAcqType", ASL.DEFAULT_ACQ_TYPE.name()));
        } catch (InvalidArgumentException e) {
            // swallow - use the default
        }
        // These fallbacks match DEFAULT_LAMBDA, DEFAULT_DELAY_MS, DEFAULT_TAU_PCASL_MS,
        // DEFAULT_TI1_PASL_MS and DEFAULT_BLOOD_T1_MS in ASL. If one side changes alone, a new
        // panel and the command line start from different values.
        float lambda = node.getFloat("aslLambda", 0.9F);
        this.lambdaSpinner.setValue(lambda);
        this.lambdaSpinner.setToolTipText("Set the blood-brain water partition coefficient");
        int delayMs = node.getInt("aslDelayTime", 2000);
        this.delaySpinner.setValue(delayMs);
        int tauMs = node.getInt("aslPcaslTau", 1800);
        this.tauSpinner.setValue(tauMs);
        this.tauSpinner.setToolTipText("Set the labelling period duration, in milliseconds");
        int ti1Ms = node.getInt("aslPaslTI1", 800);
        this.ti1Spinner.setValue(ti1Ms);
        this.ti1Spinner.setToolTipText("<html>Set TI<sub>1</sub>, in milliseconds");
        int bloodT1Ms = node.getInt("aslBloodT1", 1650);
        this.bloodT1Spinner.setValue(bloodT1Ms);
        this.bloodT1Spinner.setToolTipText("<html>Set the T<sub>1</sub> of blood, in milliseconds");
        // Alpha is stored under a separate key for each acquisition type. Only the key for the
        // type loaded here is read; a later radio button change keeps the spinner's current value.
        float alpha = node.getFloat(acqType == AcqType.PASL ? "aslAlphaPASL" : "aslAlphaPCASL",
                acqType.getDefaultAlpha());
        // With PCASL loaded and nothing stored, alpha comes from PCASL's default alpha rather than
        // from the 0.98 the spinner was built with.
        this.alphaSpinner.setValue(alpha);
        this.alphaSpinner.setToolTipText("Set the labelling efficiency");
        // Both image panels receive this panel and the same node. They must exist before the
        // layout below adds them.
        this.fullyRelaxedImagePanel = new FullyRelaxedImagePanel(this, node);
        this.t1MapPanel = new T1MapPanel(this, node);
        // The confounds panel is given the node name rather than the node object.
        this.confoundsPanel = new GLMConfounds.Panel(parentFrame, preferencesNodeName);
        this.confoundsPanel.setBorder(new TitledBorder("Confounds"));
        // Confounds edits trigger the same modelChangedListener that the acquisition buttons use.
        this.confoundsPanel.addActionListener(modelChangedListener);

        // lay out the panel
        this.setLayout(new GridBagLayout());

        // The check box sits in column 0 without stretch. The empty panel beside it has weightx
        // 1.0 and takes the spare width, so the box stays at the left edge.
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(controlPanel, this.controlFirstCheckBox,
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 5);
        GridBagConstrainer.constrain(controlPanel, new JPanel(),
                1, 0, GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // The group keeps the radio buttons mutually exclusive, and getAcqType relies on that.
        ButtonGroup bg = new ButtonGroup();
        JPanel acqPanel = new JPanel();
        acqPanel.setLayout(new GridBagLayout());

        // Index i links each button to ACQ_TYPES[i]. A new type added to that array also needs a
        // case in setupAcqType.
        for (int i = 0; i < ASL.ACQ_TYPES.length; i++) {
            JRadioButton button = new JRadioButton(ASL.ACQ_TYPES[i].toString() + " acquisition");
            button.setToolTipText("<html>Select if the images were acquired using <b>" +
                    ASL.ACQ_TYPES[i].toString());
            this.acqButtons[i] = button;
            bg.add(this.acqButtons[i]);
            // Selects the button whose type equals the loaded type.
            if (ASL.ACQ_TYPES[i] == acqType) {
                this.acqButtons[i].setSelected(true);
            }
            // Reports a model change to the parent whenever the type is switched.
            this.acqButtons[i].addActionListener(modelChangedListener);
            // Each button reports a model change and reruns setupAcqType to swap the delay label
            // and the tau and TI1 fields.
            this.acqButtons[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setupAcqType();
                }
            });
            // A relative gridy stacks each button below the previous one in column 0.
            GridBagConstrainer.constrain(acqPanel, this.acqButtons[i],
                    0, GridBagConstraints.RELATIVE, 1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 5, 0, 0);
        }

        JPanel paramPanel = new JPanel();
        paramPanel.setLayout(new GridBagLayout());
        // Each parameter row holds a label, a spinner, a units label and an expanding empty panel.
        // The left inset of 25 indents the labels further than the radio buttons, which use 5.
        GridBagConstrainer.constrain(paramPanel, new JLabel("<html>&lambda; (blood-brain partition coefficient):"),
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        GridBagConstrainer.constrain(paramPanel, this.lambdaSpinner,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // Lambda has no units, but an empty label still fills the units column, so the stretch
        // panel lines up with the other rows.
        GridBagConstrainer.constrain(paramPanel, new JLabel(""),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // blood T1
        GridBagConstrainer.constrain(paramPanel, new JLabel("<html><i>T</i><sub>1</sub> of blood: "),
                0, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        GridBagConstrainer.constrain(paramPanel, this.bloodT1Spinner,
                GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JLabel("ms"),
                GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // alpha
        GridBagConstrainer.constrain(paramPanel, new JLabel("<html>&alpha; (labelling efficiency):"),
                0, 2, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        GridBagConstrainer.constrain(paramPanel, this.alphaSpinner,
                GridBagConstraints.RELATIVE, 2, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // Alpha is also unitless; the empty label keeps this row's columns the same as the
        // millisecond rows.
        GridBagConstrainer.constrain(paramPanel, new JLabel(""),
                GridBagConstraints.RELATIVE, 2, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 2, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // delay
        GridBagConstrainer.constrain(paramPanel, this.delayNameLabel,
                0, 3, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        // One spinner serves both acquisition types in row 3; only the name label in front of it
        // changes.
        GridBagConstrainer.constrain(paramPanel, this.delaySpinner,
                GridBagConstraints.RELATIVE, 3, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JLabel("ms"),
                GridBagConstraints.RELATIVE, 3, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 3, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // Tau
        GridBagConstrainer.constrain(paramPanel, this.tauLabel,
                0, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        // The tau and TI1 components are both placed in row 4. GridBagLayout skips components that
        // are not visible, so after setupAcqType only one set occupies that row.
        GridBagConstrainer.constrain(paramPanel, this.tauSpinner,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(paramPanel, this.tauUnitsLabel,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, this.tauPadPanel,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // TI1
        GridBagConstrainer.constrain(paramPanel, this.ti1Label,
                0, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 25, 0, 5);
        GridBagConstrainer.constrain(paramPanel, this.ti1Spinner,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(paramPanel, this.ti1UnitsLabel,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 0);
        GridBagConstrainer.constrain(paramPanel, this.ti1PadPanel,
                GridBagConstraints.RELATIVE, 4, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // The sub-panels are stacked one per row in column 0, and each is stretched across the
        // full width.
        GridBagConstrainer.constrain(this, controlPanel,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, acqPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, paramPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.fullyRelaxedImagePanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.t1MapPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.confoundsPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // This last empty panel takes all spare height through weighty 1.0 and fill BOTH, which
        // pushes the controls above it to the top.
        GridBagConstrainer.constrain(this, new JPanel(),
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 0);

        // Runs last so the delay label and the tau or TI1 fields match the acquisition type loaded
        // from preferences before first display.
        this.setupAcqType();
    } // constructor

    /**
     * Gets the currently-selected acquisition type.
     *
     * @return the acquisition type.
     */
    private AcqType getAcqType() {
        // Falls back to the default type when no button is selected; the ButtonGroup allows at
        // most one selection.
        AcqType acqType = ASL.DEFAULT_ACQ_TYPE;
        // Returns the type of the selected button. Because the group allows at most one selection,
        // the last assignment is the only one.
        for (int i = 0; i < this.acqButtons.length; i++) {
            if (this.acqButtons[i].isSelected()) {
                acqType = ASL.ACQ_TYPES[i];
            }
        }
        return acqType;
    } // getAcqType()

    /**
     * Legitimises the various GUI options based on the current acq type.
     */
    final void setupAcqType() {
        // The single delay spinner serves as the post-labelling delay for PCASL and as TI for
        // PASL. Only its label and tooltip change, and its value is kept.
        AcqType acqType = this.getAcqType();
        // Runs at construction, on each radio button action and in setDefaults. It changes only
        // labels, tooltips and visibility, never spinner values.
        switch (acqType) {
            case PCASL:
                this.delayNameLabel.setText("Post-labelling delay:");
                this.delaySpinner.setToolTipText("Set the post-labelling delay time, in milliseconds");
                this.tauLabel.setVisible(true);
                this.tauSpinner.setVisible(true);
                this.tauUnitsLabel.setVisible(true);
                this.tauPadPanel.setVisible(true);
                this.ti1Label.setVisible(false);
                this.ti1Spinner.setVisible(false);
                this.ti1UnitsLabel.setVisible(false);
                this.ti1PadPanel.setVisible(false);
                break;

            case PASL:
                this.delayNameLabel.setText("TI:");
                this.delaySpinner.setToolTipText("Set the inversion time, in milliseconds");
                this.tauLabel.setVisible(false);
                this.tauSpinner.setVisible(false);
                this.tauUnitsLabel.setVisible(false);
                this.tauPadPanel.setVisible(false);
                this.ti1Label.setVisible(true);
                this.ti1Spinner.setVisible(true);
                this.ti1UnitsLabel.setVisible(true);
                this.ti1PadPanel.setVisible(true);
                break;

            // A type with no case here fails as soon as it is selected, including at construction
            // when it is loaded from preferences.
            default:
                throw new InternalError("unimplemented ASL acquisition type: " + acqType);
        }
    } // setupAcqType()

    /**
     * Integer spinner values are widened to float for the constructor. Both tau and TI1 are
     * passed, but ASL uses only the one for the chosen acquisition type.
     */
    @Override
    public ASL getModel(int nTimePoints, int nSlices, float dt, ReadableImage img) throws InvalidArgumentException {

        // Each value is read from the spinner model as a Number. Lambda and alpha are taken as
        // floats and the millisecond values as ints.
        boolean controlFirst = this.controlFirstCheckBox.isSelected();
        AcqType acqType = this.getAcqType();
        float lambda = ((SpinnerNumberModel) this.lambdaSpinner.getModel()).getNumber().floatValue();
        int bloodT1Ms = ((SpinnerNumberModel) this.bloodT1Spinner.getModel()).getNumber().intValue();
        float alpha = ((SpinnerNumberModel) this.alphaSpinner.getModel()).getNumber().floatValue();
        int delayMs = ((SpinnerNumberModel) this.delaySpinner.getModel()).getNumber().intValue();
        int tauMs = ((SpinnerNumberModel) this.tauSpinner.getModel()).getNumber().intValue();
        int ti1Ms = ((SpinnerNumberModel) this.ti1Spinner.getModel()).getNumber().intValue();
        GLMConfounds confounds = this.confoundsPanel.getConfounds();
        // This is the same node the constructor read, so the values saved here are the ones the
        // next panel loads.
        Preferences node = Preferences.userRoot().node(preferencesNodeName);
        // These getters store their checkbox state and throw if a ticked box has no image. In that
        // case savePreferences below is not reached.
        String fullyRelaxedImageName = this.fullyRelaxedImagePanel.getFullyRelaxedImageName(node);
        String t1MapName = this.t1MapPanel.getT1MapName(node);
        // Saved before the model is built, so values that fail ASL's own checks are still stored.
        this.savePreferences(node);
        // The steady-state count comes from the parent frame, not from this panel. Any
        // InvalidArgumentException from ASL, such as an unreadable PD image or too few time
        // points, reaches the caller after the preferences have already been saved.
        return new ASL(nTimePoints,
                dt,
                acqType,
                this.parentFrame.getNSteadyStates(),
                controlFirst,
                lambda,
                bloodT1Ms,
                alpha,
                delayMs,
                tauMs,
                ti1Ms,
                fullyRelaxedImageName,
                t1MapName,
                img,
                confounds,
                nSlices);
    } // getModel()

    @Override
    public void setDefaults() {
        // Resets the controls only; nothing is written to preferences until savePreferences runs.
        this.controlFirstCheckBox.setSelected(false);
        // The image panels' check boxes and selection panels are set directly through their
        // fields, and the selection panels are hidden to match the unticked boxes.
        this.fullyRelaxedImagePanel.useFullyRelaxedScalingCheckBox.setSelected(false);
        this.fullyRelaxedImagePanel.fullyRelaxedImageSelectionPanel.setVisible(false);
        this.t1MapPanel.useT1MapCheckBox.setSelected(false);
        this.t1MapPanel.t1MapSelectionPanel.setVisible(false);
        // Selecting the default button unselects the other one through the group.
        for (int i = 0; i < ASL.ACQ_TYPES.length; i++) {
            if (ASL.ACQ_TYPES[i] == ASL.DEFAULT_ACQ_TYPE) {
                this.acqButtons[i].setSelected(true);
            }
        }
        // setSelected fires no action event, so the listener that reruns setupAcqType does not
        // run. This call updates the labels and rows instead.
        this.setupAcqType();
        // These values equal ASL's DEFAULT_LAMBDA, DEFAULT_BLOOD_T1_MS and DEFAULT_DELAY_MS.
        this.lambdaSpinner.setValue(0.9F);
        this.bloodT1Spinner.setValue(1650);
        this.delaySpinner.setValue(2000);
        int oldTauMs = ((SpinnerNumberModel) this.tauSpinner.getModel()).getNumber().intValue();
        int oldTi1Ms = ((SpinnerNumberModel) this.ti1Spinner.getModel()).getNumber().intValue();

        // Only the default type's fields are reset. With PCASL as the default, TI1 keeps its
        // current value.
        if (ASL.DEFAULT_ACQ_TYPE == AcqType.PCASL) {
            // 0.85 and 1800 are ASL's PCASL defaults; the PASL branch uses 0.98 and 800 instead.
            this.alphaSpinner.setValue(0.85F);
            this.tauSpinner.setValue(1800);
        } else if (ASL.DEFAULT_ACQ_TYPE == AcqType.PASL) {
            this.alphaSpinner.setValue(0.98F);
            this.ti1Spinner.setValue(800);
        }

        // The confounds panel resets its own controls.
        this.confoundsPanel.setDefaults();
    }

    /**
     * Writes each key the constructor reads back, plus the two image checkbox keys that the image
     * panels are built from.
     */
    @Override
    public void savePreferences(Preferences node) {

        // save the preference settings for next time
        node.putBoolean("aslControlFirst", this.controlFirstCheckBox.isSelected());
        // The key must match USE_FULLY_RELAXED_SCALING_PREFERENCE_NAME in ASL exactly.
        node.putBoolean("aslUseFullyRelaxedAScaling",
                this.fullyRelaxedImagePanel.useFullyRelaxedScalingCheckBox.isSelected());
        // This literal must equal USE_T1_MAP_PREFERENCE_NAME in ASL.
        node.putBoolean("aslUseT1Map",
                this.t1MapPanel.useT1MapCheckBox.isSelected());
        AcqType acqType = this.getAcqType();
        // The enum name is what the constructor passes to AcqType.getInstance on the next load.
        node.put("aslAcqType", acqType.name());
        float lambda = ((SpinnerNumberModel) this.lambdaSpinner.getModel()).getNumber().floatValue();
        int bloodT1Ms = ((SpinnerNumberModel) this.bloodT1Spinner.getModel()).getNumber().intValue();
        float alpha = ((SpinnerNumberModel) this.alphaSpinner.getModel()).getNumber().floatValue();
        int delayMs = ((SpinnerNumberModel) this.delaySpinner.getModel()).getNumber().intValue();
        int tauMs = ((SpinnerNumberModel) this.tauSpinner.getModel()).getNumber().intValue();
        int ti1Ms = ((SpinnerNumberModel) this.ti1Spinner.getModel()).getNumber().intValue();
        // Lambda, blood T1 and delay each use one key for both types, so switching type keeps
        // their values.
        node.putFloat("aslLambda", lambda);
        node.putInt("aslBloodT1", bloodT1Ms);
        node.putInt("aslDelayTime", delayMs);
        // Alpha, tau and TI1 are saved only for the selected type. The other type's stored values
        // stay as they were until that type is selected again.
        if (acqType == AcqType.PCASL) {
            node.putFloat("aslAlphaPCASL", alpha);
            node.putInt("aslPcaslTau", tauMs);
        } else if (acqType == AcqType.PASL) {
            node.putFloat("aslAlphaPASL", alpha);
            node.putInt("aslPaslTI1", ti1Ms);
        }
        // The confounds panel writes its own settings into the same node.
        this.confoundsPanel.savePreferences(node);
    } // savePreferences()

}
