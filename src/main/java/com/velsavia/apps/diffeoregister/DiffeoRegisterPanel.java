/*
 * Builds the setup panel for a diffeomorphic registration as a vertical stack of sub-panels that
 * all read and write their settings under one shared preferences node. startRegistration collects
 * the fixed image and the images to register from the owning frame, reads the chosen settings from
 * the sub-panels, and passes them all to a DiffeoRegisterWorker that runs on another thread. When
 * a starting deformation image is supplied, most settings are not read and local defaults are used
 * instead. Saving preferences and restoring defaults are forwarded to all eight sub-panels, in the
 * order they were built.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.RELATIVE;
import static java.awt.GridBagConstraints.WEST;

/**
 * Panel for setting up and starting a diffeomorphic registration.
 *
 */
public class DiffeoRegisterPanel extends JPanel implements PreferencesSettable {
    /**
     * Node path used by both the constructor and savePreferences, so settings saved here are read
     * back the next time the panel is built.
     */
    final static String preferencesPath = "com/velsavia/apps/diffeoregister";

    private final ImageRegistrationFrame registerApp;
    public final DeformationPanel imagePanel;
    private final ThresholdMaskPanel maskPanel;
    private final AffineRegistrationPanel transformPanel;
    private final RegularisationPanel regularisationPanel;
    private final FidelityPanel fidelityPanel;
    private final CostFunctionPanel costFunctionPanel;
    private final BiasCorrectionPanel biasCorrectionPanel;
    private final OutputsPanel outputsPanel;


    /**
     * The constructor.
     *
     * @param parent the registration frame that owns this panel.
     */
    public DiffeoRegisterPanel(final ImageRegistrationFrame parent) {
        super();

        this.registerApp = parent;

        // Every sub-panel receives this same node, so all of the panel's settings live under one
        // preferences path.
        Preferences prefs = Preferences.userRoot().node(preferencesPath);

        this.imagePanel = new DeformationPanel(parent, prefs);
        this.maskPanel = new ThresholdMaskPanel(parent, prefs, false);
        this.maskPanel.setBorder(new TitledBorder("Fixed image mask"));
        this.transformPanel = new AffineRegistrationPanel(parent, prefs);
        this.regularisationPanel = new RegularisationPanel(parent, prefs);
        this.fidelityPanel = new FidelityPanel(parent, prefs);
        this.costFunctionPanel = new CostFunctionPanel(parent, prefs);
        this.biasCorrectionPanel = new BiasCorrectionPanel(parent, prefs);
        this.outputsPanel = new OutputsPanel(parent, prefs);

        // Each sub-panel goes in column 0 with a RELATIVE row, so they stack top to bottom in the
        // order added. The x weight of 1.0 and HORIZONTAL fill stretch them to the panel width,
        // and the zero y weight keeps each at its natural height.
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, this.imagePanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.maskPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.transformPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.regularisationPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.fidelityPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.costFunctionPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.biasCorrectionPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.outputsPanel,
                0, RELATIVE,
                1, 1,
                HORIZONTAL, WEST,
                1.0, 0.0,
                0, 0, 0, 0);
    }


    /**
     * Enable or disable the optional panels.
     *
     * @param enabled true if the panels are to be enabled, otherwise false.
     */
    public void setOptionalsEnabled(final boolean enabled) {
        // The image, affine transform and bias correction panels are not touched here, so they
        // stay usable in both states. The outputs panel toggles only its own optional controls
        // rather than being disabled as a whole.
        this.maskPanel.setEnabled(enabled);
        this.regularisationPanel.setEnabled(enabled);
        this.fidelityPanel.setEnabled(enabled);
        this.costFunctionPanel.setEnabled(enabled);
        this.outputsPanel.setOptionalsEnabled(enabled);
    }


    /**
     * Initiate the registration.
     *
     * @throws InvalidArgumentException if any of the arguments for the registration are invalid.
     */
    public void startRegistration() throws InvalidArgumentException {
        WritableImage fixedImage = this.registerApp.getFixedImage();
        ReadableImage[] imagesToRegister = this.registerApp.getImagesToRegister();

        boolean applyAffine = this.transformPanel.isApplyAffineSelected();
        com.velsavia.apps.register.CostFunction affineCostFunction = this.transformPanel.getCostFunction();
        AffineTransform3D affineTransform = this.transformPanel.loadAffineTransform();
        // These initial values are what the worker receives when a starting deformation is loaded.
        // In that case the mask, mask file, threshold, tolerance and cost function stay null, and
        // fields and Jacobian determinants are not saved.
        MaskBitSet fixedBinaryMask = null;
        File fixedMask = null;
        Double maskThreshold = null;
        boolean multiResolution = false;
        int samplesPerLevel = 256;
        int timeSteps = 16;
        double membraneEnergy = 0.5;
        double bendingEnergy = 0.5;
        double linearElasticity = 0.5;
        double divergence = 0.5;
        Float tolerance = null;
        CostFunction modalityCostFunction = null;
        int maxIterations = 100;
        boolean longitudinal = false;
        boolean saveFields = false;
        boolean saveJDets = false;

        InterpolationType interpolation;
        boolean writeRegistered;
        ReadableImage startingFields = null;
        boolean startingInverse = false;
        Integer movieFrames = null;

        // A null result means no starting deformation was chosen, which selects the branch below
        // that reads the full settings.
        startingFields = this.imagePanel.getDeformationImage();
        startingInverse = this.imagePanel.isInvertDeformation();

        // if we are not starting from a previous registration...
        if (startingFields == null) {
            // Only in this branch are the mask, multi-resolution flag, sampling, time steps,
            // regularisation weights, cost function, tolerance, iteration limit, intra-subject
            // flag and field outputs taken from the panels.
            fixedBinaryMask = this.maskPanel.getBinaryMask();
            fixedMask = this.maskPanel.getMaskROIFile();
            maskThreshold = this.maskPanel.getThreshold();
            multiResolution = (this.registerApp).isMultiResolution();
            samplesPerLevel = this.fidelityPanel.getMaxSamples();
            timeSteps = this.fidelityPanel.getTimeSteps();
            membraneEnergy = this.regularisationPanel.getMembraneEnergy();
            bendingEnergy = this.regularisationPanel.getBendingEnergy();
            linearElasticity = this.regularisationPanel.getLinearElasticity();
            divergence = this.regularisationPanel.getDivergence();
            modalityCostFunction = this.costFunctionPanel.getSelectedFunction();
            tolerance = this.registerApp.optionsPanel.getTolerance();
            maxIterations = this.fidelityPanel.getMaxIter();
            longitudinal = this.fidelityPanel.isIntraSubject();
            saveFields = this.outputsPanel.isWriteFields();
            saveJDets = this.outputsPanel.isWriteDeterminant();
        }
        // Bias correction, intensity rescaling, halfway images, movie frames and final
        // interpolation are read whether or not a starting deformation was given.
        boolean bias = this.biasCorrectionPanel.isBiasCorrectSelected();
        boolean rescaleIntensities = this.outputsPanel.isRescaleIntensities();
        boolean halfwayImages = this.outputsPanel.isHalfWayImages();
        movieFrames = this.outputsPanel.getMovieFrames();
        interpolation = this.registerApp.getFinalInterpolationType();
        // Both this flag and closeAfterWrite take the state of the same save-to-disk button.
        writeRegistered = this.registerApp.saveToDiskButton.isSelected();
        boolean closeAfterWrite = this.registerApp.saveToDiskButton.isSelected();

        try {
            // The worker takes its arguments by position, so this order must match its constructor
            // exactly. The null argument and the trailing false are fixed for every run started
            // from this panel.
            DiffeoRegisterWorker worker =
                    new DiffeoRegisterWorker(fixedImage,
                            imagesToRegister,
                            applyAffine,
                            affineCostFunction,
                            affineTransform,
                            rescaleIntensities,
                            fixedBinaryMask,
                            fixedMask,
                            multiResolution,
                            samplesPerLevel,
                            maskThreshold,
                            timeSteps,
                            membraneEnergy,
                            bendingEnergy,
                            linearElasticity,
                            divergence,
                            tolerance,
                            interpolation,
                            saveFields,
                            startingFields,
                            startingInverse,
                            writeRegistered,
                            this.registerApp,
                            null,
                            longitudinal,
                            movieFrames,
                            halfwayImages,
                            saveJDets,
                            bias,
                            modalityCostFunction,
                            maxIterations,
                            closeAfterWrite,
                            false);

            // The worker is registered with the frame before execute starts it on a background
            // thread. The status message is shown at once, without waiting for the registration to
            // finish.
            this.registerApp.addActionWorker(worker);
            worker.execute(); // on a different thread
            this.registerApp.showStatus("registration started ...");
        } catch (InvalidImageException iie) {
            // An InvalidImageException raised while building the worker is rethrown as
            // InvalidArgumentException, keeping its message and cause, so callers handle only the
            // one declared exception.
            throw new InvalidArgumentException(iie.getMessage(), iie);
        }
    }


    /**
     * The parameter is ignored; preferences are always written to the node at preferencesPath, the
     * same node the constructor read from, and each sub-panel saves into it in turn.
     */
    @Override
    public void savePreferences(Preferences ignored) throws InvalidArgumentException {
        Preferences prefs = Preferences.userRoot().node(preferencesPath);
        this.imagePanel.savePreferences(prefs);
        this.maskPanel.savePreferences(prefs);
        this.transformPanel.savePreferences(prefs);
        this.regularisationPanel.savePreferences(prefs);
        this.fidelityPanel.savePreferences(prefs);
        this.costFunctionPanel.savePreferences(prefs);
        this.biasCorrectionPanel.savePreferences(prefs);
        this.outputsPanel.savePreferences(prefs);
    }

    /**
     * Forwards to every sub-panel in construction order, so each one resets its own controls.
     */
    @Override
    public void setDefaults() {
        this.imagePanel.setDefaults();
        this.maskPanel.setDefaults();
        this.transformPanel.setDefaults();
        this.regularisationPanel.setDefaults();
        this.fidelityPanel.setDefaults();
        this.costFunctionPanel.setDefaults();
        this.biasCorrectionPanel.setDefaults();
        this.outputsPanel.setDefaults();
    }

    @Override
    public void showError(String message) {
        // Errors are reported through the owning registration frame rather than shown by this
        // panel.
        this.registerApp.showError(message);
    }
}
