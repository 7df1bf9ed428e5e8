/*
 * Builds the DCE-MRI analysis window on top of PerfusionAnalysisFrame by removing inherited panels
 * it does not use, relabelling the relaxivity and haematocrit fields, and adding a model selection
 * panel and an analysis type panel. doIt checks the timing inputs, gathers settings from the
 * panels, builds a DCEMRIWorker, registers it with the frame and executes it. Settings move both
 * ways through AnalysisOptions: getAnalysisSettings adds this frame's fields to the superclass's
 * options and applySettings writes back each field that is not null. Presets reuse both methods.
 * setDefaults and savePreferences run the superclass step first, then the ROI, model and analysis
 * type panels.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.preset.Preset;
import com.velsavia.preset.PresetHost;
import com.velsavia.preset.PresetMenu;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The DCE-MRI analysis frame.
 */
public final class DCEMRIFrame extends PerfusionAnalysisFrame
        implements PresetHost
{

    /**
     * The preferences node name, near the root,  used to store the program settings.
     */
    static final String resourcePath = "/com/velsavia/apps/DCEMRI";

    /**
     * Supplies the DCEMRIModel that doIt passes to the worker and getAnalysisSettings stores;
     * applySettings selects a model in it again.
     */
    private final ModelSelectionPanel dceModelPanel; // panel for DCE model selection
    /**
     * Chooses between pixel-by-pixel and ROI analysis and holds the ROI and AIF file paths used in
     * ROI mode.
     */
    final AnalysisTypePanel analysisTypePanel;


    /**
     * Presets share the node that the constructor also uses for preferences, the model panel and
     * the plugin menu.
     */
    @Override
    public String getPresetsNodeName()
    {
        return resourcePath;
    } // getPresetsNodeName()

    /**
     * Display the DCE-MRI analysis frame.
     */
    public DCEMRIFrame()
    {
        // A null viewer also makes the constructor centre the frame on the screen rather than put
        // it at the top-left corner.
        this((ImageViewer) null);
    } // main constructor

    /**
     * Display the DCE-MRI analysis frame.
     *
     * @param imageViewer an ImageViewer for displaying the ROI image on.
     */
    public DCEMRIFrame(final ImageViewer imageViewer)
    {
        super(imageViewer, "DCE-MRI", resourcePath);

        this.setIconImages(DCEMRIIcons.getIcons());

        this.dceModelPanel = new ModelSelectionPanel(this, resourcePath);

        this.analysisTypePanel = new AnalysisTypePanel(this, resourcePath);

        // Lists the plugins that implement DCEMRIModel, added to the menu bar the superclass
        // provides.
        final PluginMenu<DCEMRIModel> pluginsMenu = new PluginMenu<DCEMRIModel>(DCEMRIModel.class, this, resourcePath);
        this.getJMenuBar().add(pluginsMenu);

        // Removes the TE, tissue haematocrit and SVD panels from the inherited layout; doIt still
        // reads a lag from svdSettingsPanel.
        this.dynamicModelPanel.remove(this.scanTePanel);
        this.dynamicModelPanel.remove(this.tissueHaematocritPanel);
        this.dynamicModelPanel.remove(this.svdPanel);

        // The inherited arterial and tissue fields are relabelled for plasma and interstitium, and
        // their tooltips are set further down.
        this.arterialRelaxivityLabel.setText("Plasma relaxivity:");
        this.tissueRelaxivityLabel.setText("Interstitium relaxivity:");
        this.arterialHaematocritLabel.setText("Haematocrit:");

        // Action events from the ROI panel trigger a WindowRefreshListener on this frame.
        this.roiPanel.addActionListener(new WindowRefreshListener(this));
        // Starts the analysis type panel with the sequence type the ROI panel already shows.
        this.analysisTypePanel.setSequenceType(this.roiPanel.getImageType());

        // add the ROI-specific panel
        GridBagConstrainer.constrain(this.dynamicModelPanel, this.roiPanel,
                                     0, 6, 4, 1, GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        // Groups the model panel above the analysis type panel under one titled border.
        final JPanel analysisPanel = new JPanel();
        analysisPanel.setLayout(new GridBagLayout());
        analysisPanel.setBorder(new TitledBorder("Analysis type"));

        GridBagConstrainer.constrain(analysisPanel, this.dceModelPanel,
                                     0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(analysisPanel, this.analysisTypePanel,
                                     0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this.dynamicModelPanel, analysisPanel,
                                     0, -1, 1, 1, GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        this.registerCheckBox.setToolTipText("Select to register the images before calculating DCE-MRI parameters");
        this.arterialHaematocritField.setToolTipText("<html>Enter the blood haematocrit");
        this.tissueRelaxivityField.setToolTipText("<html>Enter the molar relaxivity in the <b>extra-vascular, extra-cellular space</b>");
        this.doItButton.setToolTipText("Perform DCE-MRI analysis");
        this.doneButton.setToolTipText("Finish with DCE-MRI");

        this.setActionDescription("DCE-MRI analysis");

        // Packing must come before getSize so that the centring below uses the packed size.
        this.pack();

        // centre or top-left the main frame in the screen
        final Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension mainDim = this.getSize();
        // For a 1920x1080 screen and an 800x600 frame the centred location is ((1920-800)/2,
        // (1080-600)/2) = (560, 240); with a viewer the frame goes to (0, 0).
        if (imageViewer == null)
            this.setLocation((screenDim.width - mainDim.width) / 2,
                             (screenDim.height - mainDim.height) / 2);
        else
            this.setLocation(0, 0);

        FrameUtils.makeFullyVisible(this);

        this.showStatus();

    } // main frame constructor


    @Override
    public PresetMenu<AnalysisOptions> getPresetMenu()
    {
        // The menu starts from an empty list plus the presets that DCEMRIPreset builds for this
        // frame.
        return new PresetMenu<AnalysisOptions>(this, new LinkedList<>(), DCEMRIPreset.getPresets(this));
    } // getPresetMenu()

    /**
     * Get the contrast modality type.
     *
     * @return the contrast modality type selected on this selector.
     */
    @Override
    SequenceType getSequenceType()
    {
        // doIt uses this value to choose whether a reference ROI is read, so it tracks whatever
        // the ROI panel currently shows.
        return roiPanel.getImageType();
    } // getSequenceType()

    /**
     * Show a status message.
     *
     * @param msg a message to append to the frame title in the message status box,
     *            or null to clear the status box.
     */
    @Override
    public synchronized void showStatus(final String msg)
    {
        // A null message leaves only the "DCE-MRI: " prefix in the status box.
        if (msg != null)
            this.statusText.setText("DCE-MRI: " + msg);
        else
            this.statusText.setText("DCE-MRI: ");
    } // showStatus

    @Override
    public void doIt() throws InvalidArgumentException
    {
        // The finally block restores the cursors both after execute returns and when any check
        // below throws.
        this.busyCursors();
        try
        {
            // The threshold is a boxed Double and may be null; the worker receives it as it is.
            final Double intensityThreshold = this.getThreshold();

            // validate parameters
            final int nSteadyStates = this.getNSteadyStates();
            final float timeBetweenImages = this.getTimeBetweenImages();
            final float contrastArrivalTime = this.getContrastArrivalTime();
            final Float analysisEndTime = this.getAnalysisEndTime(); // may be null
            // ceil(arrival / interval) is the index of the first image at or after arrival. With
            // an interval of 5 s and an arrival of 12 s it is ceil(2.4) = 3: 4 steady states give
            // -1 and fail here, 3 give 0 and fail the next test, 2 give 1 and pass.
            if (Math.ceil(contrastArrivalTime / timeBetweenImages) - nSteadyStates < 0.0)
            {
                String msg = "contrast arrival before steady state reached";
                this.showStatus("invalid contrast arrival time");
                throw new InvalidArgumentException(msg);
            } // if
            else if (Math.ceil(contrastArrivalTime / timeBetweenImages) - nSteadyStates < 1.0)
            {
                String msg = "not enough time between end of the steady states and contrast arrival";
                this.showStatus("invalid contrast arrival time");
                throw new InvalidArgumentException(msg);
            } // else if
            else if (analysisEndTime != null &&
                    Math.ceil((analysisEndTime - contrastArrivalTime) / timeBetweenImages) < 2.0)
            {
                String msg = "not enough time between contrast arrival and end of analysis";
                this.showStatus("invalid analysis end time");
                throw new InvalidArgumentException(msg);
            } // else if

            final DCEMRIModel model = this.dceModelPanel.getSelectedModel();
            final String aifAutoParams = this.aifSelectionPanel.getAifRoiFilePath();
            final String brainFinderParams = this.aifSelectionPanel.getReferenceAifRoiFilePath();
            final String aifVarPropParams = this.aifSelectionPanel.getAifFilePath();
            final SequenceType contrastModality = this.getSequenceType();
            final float relaxationDelay = this.roiPanel.getTR();
            final float alpha = this.roiPanel.getFlipAngle();
            final float arterialRelaxivity = this.getArterialRelaxivity();
            final float tissueRelaxivity = this.getTissueRelaxivity();
            final float arterialHaematocrit = this.getArterialHaematocrit();

            // A non-null AIF ROI path together with registration is rejected before any worker is
            // built.
            if (this.registerCheckBox.isSelected() && aifAutoParams != null)
                throw new InvalidArgumentException("definition of AIF from ROIs is not compatible with image registration");
            final ConversionParams brRefParams = this.roiPanel.getSequenceParameters();
            final ReadableImage refImage = this.roiPanel.getReferenceImage();

            final boolean contiguousContrasts = this.getContiguousContrasts();

            // Each of these stays null unless its analysis type sets it, so the worker gets an
            // output base name only for pixel-by-pixel analysis and ROI names only for ROI
            // analysis.
            String outputImagesBaseName = null;
            String roiFileName = null;
            String referenceRoiFileName = null;
            String aifFileName = null;
            switch (this.analysisTypePanel.getAnalysisType())
            {
                case PIXEL_BY_PIXEL:
                    outputImagesBaseName = this.getOutputImagesBaseName();
                    break;
                case ROI:
                    try
                    {
                        roiFileName = this.analysisTypePanel.getRoiFilePath();
                        // For SQ, T2 and CT sequences the reference ROI path stays null.
                        if (contrastModality != SequenceType.SQ && // no reference ROI for SQ
                                contrastModality != SequenceType.T2 && // no reference ROI for T2 Ratio
                                contrastModality != SequenceType.CT) // no reference ROI for CT
                            referenceRoiFileName = this.analysisTypePanel.getRefRoiFilePath();
                        // The AIF file is optional: an unset path leaves aifFileName null and does
                        // not fail, unlike an unset ROI path.
                        try
                        {
                            aifFileName = this.analysisTypePanel.getAifFilePath();
                        }
                        catch (UnsetFileException e)
                        {
                            ; // AIF file not set
                        } // catch
                    } // try
                    catch (UnsetFileException e)
                    {
                        this.showStatus(e.getMessage());
                        throw new InvalidArgumentException(e.getMessage(), e);
                    } // catch
                    catch (IOException e)
                    {
                        this.showStatus(e.getMessage());
                        throw new InvalidArgumentException(e.getMessage(), e);
                    } // catch
                    break;
                default:
                    // Only the two analysis types above are handled; any other value is treated as
                    // an internal error, not as bad user input.
                    throw new InternalError("unknown analysis type :" + this.analysisTypePanel.getAnalysisType());
            } // switch

            int nContrasts = this.getNContrasts();

            // Arguments are positional, so their order must match the DCEMRIWorker constructor
            // exactly; several come straight from the AIF selection panel without being checked
            // here.
            DCEMRIWorker worker = new DCEMRIWorker(this,
                                                   outputImagesBaseName,
                                                   roiFileName,
                                                   referenceRoiFileName,
                                                   aifFileName,
                                                   contiguousContrasts,
                                                   nContrasts,
                                                   nSteadyStates,
                                                   timeBetweenImages,
                                                   contrastArrivalTime,
                                                   analysisEndTime,
                                                   contrastModality,
                                                   brRefParams,
                                                   refImage,
                                                   relaxationDelay,
                                                   alpha,
                                                   arterialRelaxivity,
                                                   tissueRelaxivity,
                                                   arterialHaematocrit,
                                                   intensityThreshold,
                                                   model,
                                                   this.svdSettingsPanel.getLag(),
                                                   aifAutoParams,
                                                   brainFinderParams,
                                                   aifVarPropParams,
                                                   this.aifSelectionPanel.getCandidatePixels(),
                                                   this.aifSelectionPanel.getPixels(),
                                                   this.aifSelectionPanel.getWriteRois(),
                                                   this.aifSelectionPanel.getShowAif(),
                                                   this.getUseBrainFinder(),
                                                   this.getBT(),
                                                   this.getBinaryMask(),
                                                   this.getMaskROIFile(),
                                                   this.registerCheckBox.isSelected(),
                                                   this.getSmoothingFWHMmm());

            // The worker is registered with the frame before execute is called.
            this.addActionWorker(worker);

            this.showStatus("analysis started ...");
            worker.execute();
        } // try
        finally
        {
            this.readyCursors();
        } // finally
    } // doit()

    @Override
    public AnalysisOptions getAnalysisSettings() throws InvalidComponentStateException
    {
        // Starts from the superclass's options and adds model, analysis type, image type, flip
        // angle and reference sequence parameters.
        AnalysisOptions result = super.getAnalysisSettings();
        result.setAnalysisModel(this.dceModelPanel.getSelectedModel());
        result.setAnalysisType(this.analysisTypePanel.getAnalysisType());
        result.setImageType(roiPanel.getImageType());
        try
        {
            // An invalid flip angle is skipped, so settings can still be captured from a partly
            // filled form.
            result.setAlpha(this.roiPanel.getFlipAngle());
        } // try
        catch (InvalidArgumentException ignored)
        {
        } // catch
        result.setReferenceImageType(this.roiPanel.getSequenceParameters());

        return result;
    } // getAnalysisSettings()

    @Override
    public void applySettings(AnalysisOptions settings)
    {
        // The superclass applies its own settings first, then each field below is applied only
        // when it is not null, so a preset missing a field leaves that control unchanged.
        super.applySettings(settings);

        DCEMRIModel model = settings.getAnalysisModel();
        if (model != null)
            this.dceModelPanel.selectModel(model);

        AnalysisType analysisType = settings.getAnalysisType();
        if (analysisType != null)
            this.analysisTypePanel.setAnalysisType(analysisType);

        SequenceType contrastModality = settings.getImageType();
        if (contrastModality != null)
            this.roiPanel.setImageType(contrastModality);

        Float relaxationDelay = settings.getRelaxationDelay();
        if (relaxationDelay != null)
            this.roiPanel.setTR(relaxationDelay);

        Float alpha = settings.getAlpha();
        if (alpha != null)
            this.roiPanel.setFlipAngle(alpha);

        ConversionParams referenceImageType = settings.getReferenceImageType();
        if (referenceImageType != null)
            this.roiPanel.setSequenceParameters(referenceImageType);

        // Repacks because changing the model, analysis type or image type can change the panels'
        // preferred sizes.
        this.pack();
    } // applySettings()

    @Override
    public void setDefaults()
    {
        // The superclass is reset first, then the three panels this frame adds, and the status
        // shows "defaults set".
        super.setDefaults();

        this.roiPanel.setDefaults();
        this.dceModelPanel.setDefaults();
        this.analysisTypePanel.setDefaults();

        this.showStatus("defaults set");
    } // setDefaults()

    @Override
    public void savePreferences(final Preferences prefs) throws InvalidArgumentException
    {
        // All four calls write to the same Preferences node; a failure in the superclass step
        // stops the panel saves and the status message.
        super.savePreferences(prefs);

        this.roiPanel.savePreferences(prefs);
        this.dceModelPanel.savePreferences(prefs);
        this.analysisTypePanel.savePreferences(prefs);

        this.showStatus("settings saved");
    } // savePreferences()

    @Override
    public void setVisible(final boolean isVisible)
    {
        super.setVisible(isVisible);
        // The ROI panel's input file is cleared only when the frame really ended up hidden and the
        // user's preference asks for input fields to be cleared on close.
        if (!isVisible && !this.isVisible()  // this shouldn't be visible any more
                && Util.getPreferredClearInputFieldOnToolClose())
        {
            this.roiPanel.loadFromFile((File) null);
        } // if
    } // setVisible(boolean)

    @Override
    public void applyPreset(Preset preset)
    {
        // Presets for this host are expected to be AnalysisOptions, as createPreset produces; any
        // other Preset type fails the cast with ClassCastException.
        this.applySettings((AnalysisOptions) preset);
    } // applyPreset()

    @Override
    public Preset createPreset() throws InvalidComponentStateException
    {
        // A preset is the frame's current settings, so it fails with
        // InvalidComponentStateException whenever getAnalysisSettings does.
        return this.getAnalysisSettings();
    } // createPreset()
} // class DCEMRIFrame
