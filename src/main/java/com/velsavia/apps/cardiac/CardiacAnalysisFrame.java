package com.velsavia.apps.cardiac;

import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContiguousPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;
import com.velsavia.util.UndoButton;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * The frame for cardiac analyses. Cardiac analyses typically require multiple image contrasts.
 */
@SuppressWarnings("serial")
public final class CardiacAnalysisFrame extends MultiContrastAnalysisFrame
                                        implements PreferencesSettable {
    /** The preferences key for dividing the myocardium. */
    private final static String divideMyocardiumKey = "divideMyocardium";

    /** The preferences key for the endo-epicardium split. */
    private final static String endoEpicardiumSplitKey = "endoEpicardiumSplitPercent";

    /** The default split percent. */
    private final static int defaultSplitPercent = 50;

    /** The 'copy backwards' icon file. */
    private static final String copyBackwardsIcon = "svg/CopyBackwards.svg";

    /** The 'copy to all time-points' icon file. */
    private static final String copyToAllIcon = "svg/CopyToAll.svg";

    /** The 'copy forwards' icon file. */
    private static final String copyForwardsIcon = "svg/CopyForwards.svg";

    /** The ROI file selection panel. */
    private final ROIFileSelectionPanel roiFilePanel;

    /** The contiguous panel. */
    private final ContiguousPanel contiguousPanel;

    /** The automatic propagation button. */
    private final JButton autoPropagateButton =
            new JButton("Automatic propagation",
                        SVG.getIcon(CardiacAnalysisFrame.class, copyToAllIcon, 16, 16));

    /** The 'undo' button. */
    private final JButton undoButton = new UndoButton();

    /** The 'copy backwards' button. */
    private final JButton copyBackwardsButton;

    /** The 'copy to all time-points' button. */
    private final JButton copyToAllButton;

    /** The 'copy forwards' button. */
    private final JButton copyForwardsButton;

    /** The analysis selection panel. */
    private final CardiacAnalysisSelection.Panel analysisSelectionPanel;

    /** The analyse button. */
    private final JButton analyseButton;

    /** The divide endocardium and epicardium checkbox. */
    final JCheckBox divideCheckBox;

    /** The endo-epicardium split position slider. */
    JSlider splitSlider;

    /** The endo-epicardium split label. */
    final JLabel splitLabel;

    /** The ROI panel. */
    final SliceRoiPanel roiPanel;

    /**
     * ROIs saved before propagation.
     * We need these so that the propagation can be "undone".
     */
    List<ROI> propagatedROIs;

   /** 
     * Populates the GUI components and lays out the frame.
    */
    public CardiacAnalysisFrame() {
        this(null);
    }

   /** 
     * Populates the GUI components and lays out the frame.
     * @param imageDisplayer the image displayer
    */
    public CardiacAnalysisFrame(final MainDisplayFrame imageDisplayer) {
        // The same preferences path is used for the node at line 153, the plugin menu and the
        // analysis selection panel, so all settings of this frame share one node.
        super(imageDisplayer, "Cardiac Analysis", "time point", 1, "/com/velsavia/apps/active/Cardiac");

        // Stays disabled until propagateROIs has saved the ROIs that an undo can restore.
        this.undoButton.setEnabled(false);
        this.copyBackwardsButton = new JButton("Copy backwards",
                                               SVG.getIcon(CardiacAnalysisFrame.class, copyBackwardsIcon, 16, 16));
        this.copyToAllButton = new JButton("Copy ROIs to all time-points",
                                           SVG.getIcon(CardiacAnalysisFrame.class, copyToAllIcon, 16, 16));
        this.copyForwardsButton = new JButton("Copy forwards",
                                              SVG.getIcon(CardiacAnalysisFrame.class, copyForwardsIcon, 16, 16));
        this.analyseButton = new JButton("Analyse");
        this.divideCheckBox = new JCheckBox("Divide into endo- and epicardium");
        this.undoButton.setToolTipText("<html>Undo the propagation of ROIs and<br>" +
                                                        "revert to the pre-propagated ROIs");
        this.divideCheckBox.setToolTipText("<html>Select if you want split into endocardium and epicardium.");
        // The slider value is the split percent divided by 5, so 1..19 maps to 5%..95%. The
        // initial 10 is 50%, and a value of 7 is 35%.
        this.splitSlider = new JSlider(1, 19, 10);
        this.splitLabel = new JLabel();
        // introduce % labels
        final Hashtable<Integer, JLabel> hashtable = new Hashtable<>();
        hashtable.put(1, new JLabel("Endo"));
        // Labels go at slider values 4, 8, 12 and 16, which read 20%, 40%, 60% and 80%. The two
        // end values are labelled Endo and Epi instead.
        for (int percent = 4; percent <= 16; percent+=4)
            hashtable.put(percent, new JLabel(Integer.toString(percent * 5) + "%"));
        hashtable.put(19, new JLabel("Epi"));
        this.splitSlider.setLabelTable(hashtable);
        this.splitSlider.setPaintLabels(true);
        this.splitSlider.setSnapToTicks(true);
        this.propagatedROIs = null;

        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/active/Cardiac");

        PluginMenu menu = new PluginMenu<SelectableCardiacAnalysis>(
                SelectableCardiacAnalysis.class,
                this,
                "/com/velsavia/apps/active/Cardiac");
        this.getJMenuBar().add(menu);

        // Stays null when there is no image displayer. The frame layout below adds it only when
        // non-null.
        JPanel propagationPanel = null;
        // construct the GUI components
        if (imageDisplayer != null) {
            // With a displayer the image comes from the display, so the file input panel is taken
            // out of the frame.
            this.remove(this.imageInputPanel); // remove these irrevocably
            this.contiguousPanel = new ContiguousPanel("time point", this, prefs);

            propagationPanel = new JPanel();
            propagationPanel.setLayout(new GridBagLayout());
            propagationPanel.setBorder(new TitledBorder("ROI Propagation"));
            this.autoPropagateButton.setMargin(ComponentUtils.NULL_INSETS);
            this.autoPropagateButton.setToolTipText("Propagate ROIs across all time points");
            this.autoPropagateButton.addActionListener(new AutoPropagateListener(this));
            this.copyBackwardsButton.setMargin(ComponentUtils.NULL_INSETS);
            this.copyBackwardsButton.setToolTipText("Copy ROIs in this slice to all earlier time points");
            this.copyBackwardsButton.addActionListener(new CopyBackwardsListener(this));
            this.copyToAllButton.setMargin(ComponentUtils.NULL_INSETS);
            this.copyToAllButton.setToolTipText("Copy ROIs in this slice to all time points");
            this.copyToAllButton.addActionListener(new CopyToAllListener(this));
            this.copyForwardsButton.setMargin(ComponentUtils.NULL_INSETS);
            this.copyForwardsButton.setToolTipText("Copy ROIs in this slice to all later time points");
            this.copyForwardsButton.addActionListener(new CopyForwardsListener(this));
            // roiPanel exists only in this branch. Methods that use it without a null check need a
            // frame built with a displayer.
            this.roiPanel = new SliceRoiPanel(this, this, prefs);
            this.roiFilePanel = null;
        }
        else {
            // Without a displayer the contours are read from an ROI file instead of the display.
            this.roiFilePanel = new ROIFileSelectionPanel(this, "cardiac");
            this.contiguousPanel = null;
            this.roiPanel = null;
        }

        this.setActionDescription("Analyse");
        this.doneButton.setToolTipText("Finish with Cardiac Analysis");
        // The generic action button is removed because analyseButton starts the analysis. doIt()
        // does nothing.
        this.bottomPanel.remove(this.doItButton);

        this.setIconImages(CardiacIcons.getIcons());

        // Must be set before updateImageState and setEnabled run, because both branch on this
        // field.
        this.imageDisplayer = imageDisplayer;

        this.undoButton.addActionListener(new UndoListener(this));

        this.analyseButton.setMargin(ComponentUtils.NULL_INSETS);
        this.analyseButton.setToolTipText("Perform the selected cardiac analysis");
        this.analyseButton.addActionListener(new AnalyseListener(this));

        this.analysisSelectionPanel = new CardiacAnalysisSelection.Panel(this, "/com/velsavia/apps/active/Cardiac");

        // Must come before setSplitPercent, which enables the slider and label from the checkbox
        // state.
        this.divideCheckBox.setSelected(this.loadDivideMyocardium(prefs));
        this.divideCheckBox.addActionListener(new DivideCheckListener(this));

        int splitPercent = this.loadSplitPercent(prefs);
        this.setSplitPercent(splitPercent);
        this.splitSlider.setEnabled(this.divideCheckBox.isSelected());
        // Added after the initial value is set, so setValue does not run a listener that reaches
        // into roiPanel during construction.
        this.splitSlider.addChangeListener(new SplitSliderListener(this));

        // loadSplitPercent returns a multiple of 5. The slider then gives back the same value, so
        // when division is on, the text rewritten below matches this one (50 gives "50%
        // endocardium / 50% epicardium").
        this.splitLabel.setText("Split = " + splitPercent + "% endocardium / " +
                                        (100 - splitPercent) + "% epicardium");
        this.splitLabel.setEnabled(this.divideCheckBox.isSelected());
        if (this.divideCheckBox.isSelected())
            this.splitLabel.setText("Split = " +
                                            this.getEndoEpicardiumSplitPercent() + "% endocardium / " +
                                            (100 - this.getEndoEpicardiumSplitPercent()) + "% epicardium");

        // construct the GUI
        final JPanel analysisPanel = new JPanel();
        analysisPanel.setLayout(new GridBagLayout());
        analysisPanel.setBorder(new TitledBorder("Cardiac analysis"));
        GridBagConstrainer.constrain(analysisPanel,
                                     this.divideCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(analysisPanel,
                                     this.splitSlider,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(analysisPanel,
                                     this.splitLabel,
                                     0, 2,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(analysisPanel,
                                     this.analysisSelectionPanel,
                                     0, 3,
                                     1, 1,
                                     GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(analysisPanel,
                                     this.analyseButton,
                                     0, 4,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        if (this.imageDisplayer != null) {
            JPanel propagationButtonsPanel = new JPanel();
            propagationButtonsPanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(propagationButtonsPanel,
                                         this.autoPropagateButton,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, UIScaling.scaleInt(6));
            GridBagConstrainer.constrain(propagationButtonsPanel,
                                         this.undoButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(propagationButtonsPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                         1.0, 1.0,
                                         0, 0, 0, 0);

            JPanel copyButtonsPanel = new JPanel();
            copyButtonsPanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(copyButtonsPanel,
                                         this.copyBackwardsButton,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.CENTER, GridBagConstraints.NORTH,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(copyButtonsPanel,
                                         this.copyToAllButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.CENTER, GridBagConstraints.NORTH,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(copyButtonsPanel,
                                         this.copyForwardsButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.CENTER, GridBagConstraints.NORTH,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(copyButtonsPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            GridBagConstrainer.constrain(propagationPanel,
                                         this.contiguousPanel,
                                         0, 0,
                                         0, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                         0.0, 1.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(propagationPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(propagationPanel,
                                         propagationButtonsPanel,
                                         0, 1,
                                         0, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(propagationPanel,
                                         copyButtonsPanel,
                                         0, 2,
                                         0, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
        }

        // updateImageState dereferences imageDisplayer, so it is only called when there is one.
        if (this.imageDisplayer != null)
            this.updateImageState(); // update component settings according to image

        // construct the frame
        final Container contentPane = this.getContentPane();
        // Rows use GridBagConstraints.RELATIVE, so panels stack top to bottom in the order added:
        // ROI file, propagation, ROI panel, analysis, bottom panel.
        if (this.roiFilePanel != null) {
            this.roiFilePanel.setBorder(new TitledBorder("Input ROI file"));
            GridBagConstrainer.constrain(contentPane,
                                         this.roiFilePanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
        }
        if (propagationPanel != null)
            GridBagConstrainer.constrain(contentPane,
                                         propagationPanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
        if (this.roiPanel != null)
            GridBagConstrainer.constrain(contentPane,
                                         this.roiPanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                         1.0, 1.0,
                                         0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     analysisPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     this.bottomPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        this.pack();
        this.setLocation(25, 50);
        FrameUtils.makeFullyVisible(this);
    }

    /**
     * Get the radial divider for modification, at a particular slice location.
     * @param location      the slice location.
     * @param contrastIndex index number of the contrast [0..nContrasts-1].
     * @return the RadialDivider for that slice, or null if none exists.
     */
    public RadialDivider getRadialDivider(final int location, final int contrastIndex) {
        // Needs a frame built with an image displayer, because roiPanel is null otherwise.
        return this.roiPanel.getRadialDivider(location, contrastIndex);
    }

    /**
     * Get the radial divider for modification, at a particular slice location.
     * @param location      the slice location.
     * @return the RadialDivider for that slice, or null if none exists.
     */
    public RadialDivider getRadialDividerForSlice(final int location) {
        // Needs a frame built with an image displayer, because roiPanel is null otherwise.
        return this.roiPanel.getRadialDivider(location);
    }

    /**
     * Get the radial divider for a slice of the image stack.
     * @param sliceIndex   the index of the slice in the whole stack.
     * @param nTotalSlices the number of slices in the whole stack.
     * @return the RadialDivider for the slice location of that slice, or null if none exists.
     */
    public RadialDivider getDividerForSlice(final int sliceIndex, final int nTotalSlices) {
        if (this.roiPanel == null)
            return null;
        final int nSliceLocations = this.roiPanel.getNSliceLocations();
        // contiguous time points: the time points of one location follow each other in the stack
        final int location = this.getContiguousContrasts() ?
                             sliceIndex / Math.max(1, nTotalSlices / nSliceLocations) :
                             sliceIndex % nSliceLocations;
        return this.roiPanel.getRadialDivider(location);
    }

    /**
     * Set the radial divider for a slice location.
     * @param radialDivider              the RadialDivider to use.
     * @param location                   the slice location.
     */
    public void setRadialDivider(final RadialDivider radialDivider,
                                 final int location) {
        // Needs a frame built with an image displayer, because roiPanel is null otherwise.
        this.roiPanel.setRadialDivider(radialDivider, location);
    }

    /**
     * Returns the local slice index for a given overall slice index,
     * bearing in mind that a multi-time-point stack will have more
     * than one contrast.
     */
    public int getLocalSliceIndex(final int index, final int nTotalSlices) {
        // nTotalSlices / nSliceLocations is the number of contrasts per location. With 40 slices
        // and 4 locations there are 10, so index 23 gives 3.
        return index % (nTotalSlices / this.roiPanel.getNSliceLocations());
    }

    /**
     * Get the number of slice locations.
     *
     * @return the number of slice locations
     * @throws InvalidArgumentException if the number of slice locations cannot be determined
     */
    public int getSliceLocations() throws InvalidArgumentException {
        // Falls back to the image input panel when the frame was built without a displayer.
        if (this.roiPanel != null)
            return this.roiPanel.getNSliceLocations();
        else
            return this.imageInputPanel.getNSliceLocations();
    }

    /**
     * Sets the slice locations in the ROI panel.
     *
     * @param selectedSlice the value passed to the ROI panel.
     */
    public void selectSlice(final int selectedSlice) {
        // Needs a frame built with an image displayer, because roiPanel is null otherwise.
        this.roiPanel.setSliceLocations(selectedSlice, true);
    }

    /* The analysis is started by analyse(). */
    @Override
    public void doIt() {
    }

    /**
     * Copies all the ROIs in the current slice to other slices.
     *
     * @param direction the direction to copy the ROIs in.
     */
    void copyROIs(final CopyDirection direction) {
        // The ROIs are copied only from the selected slice. With no image or no selected slice an
        // error is shown and nothing is copied.
        DisplayableImage displayable = imageDisplayer.getDisplayableImage();
        if (displayable != null) {
            boolean contiguousContrasts = this.getContiguousContrasts();
            Integer sliceIndex = displayable.getSelectedSlice();
            if (sliceIndex == null) {
                this.showError("no slice selected: can only copy ROIs from the selected slice");
                return;
            }

            try {
                // The displayer must implement CanAddROIToFrame, or this cast throws.
                List<ROI> roiList = ((CanAddROIToFrame) imageDisplayer).getROIs(sliceIndex);

                if (roiList == null || roiList.size() == 0) {
                    this.showError("selected slice has no ROIs");
                } else {
                    int nSliceLocations = this.getNSliceLocations();
                    // Integer division: 60 stack slices at 3 locations gives 20 contrasts (time
                    // points).
                    int nContrasts = displayable.getTotalNSlices() / nSliceLocations;

                    ROICopyWorker copier = new ROICopyWorker(this,
                                                             displayable,
                                                             roiList,
                                                             direction,
                                                             this.imageDisplayer,
                                                             nContrasts,
                                                             contiguousContrasts);
                    // Registered with the frame's action workers, which unloadImage stops.
                    this.addActionWorker(copier);
                    this.showStatus("ROI copy started ...");
                    copier.execute();
                }

            } catch (final InvalidArgumentException iae) {
                this.showError(iae.getMessage());
            } catch (final ROIException roie) {
                this.showError(roie.getMessage());
            }
        } else
            this.showError("no image is loaded");
    }

    /**
     * Propagate the ROIs from the current displayed slice across time.
     */
    final void propagateROIs() {
        DisplayableImage displayable = this.imageDisplayer.getDisplayableImage();
        if (displayable != null) {
            boolean contiguousContrasts = this.getContiguousContrasts();
            Integer sliceIndex = displayable.getSelectedSlice();

            try {
                final int nSliceLocations = this.getNSliceLocations();
                final int nContrasts = displayable.getTotalNSlices() / nSliceLocations;

                final CanAddROIToFrame roiFrame = (CanAddROIToFrame) this.imageDisplayer;
                // Each propagation replaces the saved list, so undo only reverts the most recent
                // propagation.
                this.propagatedROIs = new LinkedList<>();
                this.propagatedROIs.addAll(roiFrame.getROIs()); // save the original ROIs

                List<ROI> roiList;
                if (sliceIndex != null) { // get the ROIs from the slice
                    int sliceIndexInt;
                    if (contiguousContrasts) {
                        // When contrasts are contiguous, each location holds a block of nContrasts
                        // slices. With 20 contrasts, slice 45 is location 2.
                        sliceIndexInt = sliceIndex / nContrasts;
                    } else { // interleaved contrasts
                        // When contrasts are interleaved, locations repeat every nSliceLocations
                        // slices. With 3 locations, slice 7 is location 1.
                        sliceIndexInt = sliceIndex % nSliceLocations;
                    }

                    roiList = new LinkedList<>();

                    for (int contrast = 0; contrast < nContrasts; contrast++) {
                        int i; // stack index
                        // This is the reverse of the mapping above. Contiguous, location 2,
                        // contrast 5, 20 contrasts gives 45. Interleaved, contrast 5, location 1,
                        // 3 locations gives 16.
                        if (contiguousContrasts)
                            i = sliceIndexInt * nContrasts + contrast;
                        else
                            i = contrast * nSliceLocations + sliceIndexInt;

                        List<ROI> contrastROIs = roiFrame.getROIs(i);
                        if (contrastROIs != null && contrastROIs.size() > 0)
                            roiList.addAll(contrastROIs);
                    }
                    if (roiList == null || roiList.size() == 0) {
                        // The location is shown 1-based.
                        this.showError("no ROIs to propagate for selected slice (slice " +
                                               (sliceIndexInt + 1) + ")");
                        return;
                    }
                } else { // get all of the ROIs across all the time points
                    // With no slice selected, every ROI in the stack is propagated.
                    roiList = roiFrame.getROIs();

                    if (roiList == null || roiList.size() == 0) {
                        this.showError("no ROIs to propagate");
                        return;
                    }
                }
                ROIPropagator propagator = new ROIPropagator(this,
                                                             displayable,
                                                             roiList,
                                                             this.imageDisplayer,
                                                             nContrasts,
                                                             contiguousContrasts);
                this.addActionWorker(propagator);
                this.showStatus("ROI propagation started ...");
                // Enabled before the worker starts, so the saved ROIs can be restored even while
                // it runs.
                this.undoButton.setEnabled(true);
                propagator.execute();
            } catch (final Throwable wow) {
                this.showError(wow.getMessage());
                this.restorePrePropagatedROIs();
            }
        } else
            this.showError("no image is loaded");
    }

    /**
     * Get the state of the contiguous checkbox.
     *
     * @return true if contiguous time-points will be in a contiguous block,
     *         false otherwise.
     */
    @Override
    public boolean getContiguousContrasts() {
        // cardiac data is organized by "contiguous time-points":
        return (this.contiguousPanel != null) ?
               !this.contiguousPanel.getContiguousSlices() :
               this.imageInputPanel.getContiguousContrasts();
    }

    /**
     * Get the number of contrasts for this particular plugin and class of data.
     *
     * @return the number of contrasts given the number of slice locations set.
     * @throws InvalidArgumentException if the number of contrasts cannot be determined,
     *                                  or if there is no image loaded.
     */
    @Override
    public int getNContrasts() throws InvalidArgumentException {
        if (this.imageDisplayer != null) {
            DisplayableImage displayable = this.imageDisplayer.getDisplayableImage();
            if (displayable != null) {
                final int nSliceLocations = this.getNSliceLocations();
                // Integer division, so a total that is not a multiple of the locations loses the
                // remainder. updateImageState only reports this as a status message.
                return displayable.getTotalNSlices() / nSliceLocations;
            } else
                throw new InvalidArgumentException("no image is loaded");
        } else
            return this.imageInputPanel.getNContrasts();
    }

    /**
     * Get the number slice locations specified.
     *
     * @return the number of slice locations.
     * @throws InvalidArgumentException if the number of slice locations cannot be determined.
     */
    @Override
    public int getNSliceLocations() throws InvalidArgumentException {
        // Needs roiPanel whenever a displayer is present. It is created in exactly that case.
        if (this.imageDisplayer != null)
            return this.roiPanel.getNSliceLocations();
        else
            return this.imageInputPanel.getNSliceLocations();
    }

    /**
     * Retrieve the image(s) to be analysed.
     * If an image is displayed, a single element ReadableImage[] array is returned.
     *
     * @param allowImageEditing passed to the image input panel when no image is displayed.
     */
    @Override
    public ReadableImage[] getInputImages(boolean allowImageEditing)
    throws InvalidArgumentException {
        if (this.imageDisplayer != null) {
            // The displayed image is returned as a one-element array. allowImageEditing is used
            // only on the file-input path.
            if (imageDisplayer.getDisplayableImage() != null)
                return new ReadableImage[]{imageDisplayer.getDisplayableImage()};
            else
                throw new InvalidArgumentException("no image is loaded");
        } else // image file was input
            return this.imageInputPanel.getInputImages(allowImageEditing);
    }

    /**
     * Restore pre-propagated ROIs loaded in this DisplayableImage's frame.
     */
    void restorePrePropagatedROIs() {
        // Does nothing unless a propagation has saved ROIs and the displayer can hold ROIs.
        if (this.propagatedROIs != null && this.imageDisplayer instanceof CanAddROIToFrame) {
            CanAddROIToFrame roiFrame = (CanAddROIToFrame) this.imageDisplayer;
            // If the current ROIs are not unloaded, the saved list and the undo button are left as
            // they are, so undo can be tried again.
            if (!roiFrame.unloadROIs(this, true)) { // unload all ROIs
                this.imageDisplayer.showError("cannot proceed without unloading current ROIs");
                return;
            }
            try {
                roiFrame.addROIs(this.propagatedROIs);
                // Cleared only after a successful add. On ROIException the saved ROIs are kept and
                // undo stays enabled.
                this.propagatedROIs = null;
                this.undoButton.setEnabled(false);
            } catch (ROIException e) {
                this.imageDisplayer.showError(e.getMessage());
            }
        }
    }

    /**
     * Do the analysis.
     */
    final void analyse() {
        try {
            // The finally block always restores the cursors, including on the early returns.
            this.busyCursors();

            final CardiacAnalysis selectedAnalysis = this.analysisSelectionPanel.getAnalysis();
            int nSliceLocations = this.getSliceLocations();
            int nContrasts = this.getNContrasts();
            boolean contiguousContrasts = this.getContiguousContrasts();

            List<ROI> inputROIs;
            if (this.imageDisplayer != null) { // there is an image loaded
                // With an image loaded, the ROIs of every slice are analysed, not just the
                // selected one.
                inputROIs = ((CanAddROIToFrame) this.imageDisplayer).getROIs();
                if (inputROIs == null || inputROIs.size() == 0) {
                    this.showError("image has no ROIs");
                    return;
                }
            } else { // an ROI file has been selected
                try {
                    inputROIs = this.roiFilePanel.getROIs();
                    if (inputROIs == null || inputROIs.size() == 0) {
                        this.showError("no ROIs in file");
                        return;
                    }
                } catch (FileNotFoundException e) {
                    this.showError("could not open ROI file: file not found");
                    return;
                } catch (IOException e) {
                    this.showError("could not read ROIs: " + e.getMessage());
                    return;
                } catch (UnsetFileException e) {
                    this.showError("the ROI file containing the cardiac contours is not set");
                    return;
                }
            }

            // getInputImages(true) may throw InvalidArgumentException, which is reported below
            // like the other setup errors.
            CardiacAnalysisWorker analyser = new CardiacAnalysisWorker(this,
                                                                       this.getInputImages(true),
                                                                       inputROIs,
                                                                       nSliceLocations,
                                                                       nContrasts,
                                                                       contiguousContrasts,
                                                                       selectedAnalysis,
                                                                       this.imageDisplayer);
            // Disabling the frame also re-enables the displayer's image controls (see setEnabled).
            this.setEnabled(false);
            this.addActionWorker(analyser);
            this.showStatus("cardiac analysis started ...");
            analyser.execute();
        } catch (final InvalidArgumentException iae) {
            this.showError(iae.getMessage());
        } catch (final ROIException roie) {
            this.showError(roie.getMessage());
        }
        finally {
            this.readyCursors();
        }

    }

    /**
     * Update the state of the image. Must be called when the image changes.
     *
     * @return true if an image is loaded, false otherwise.
     */
    public boolean updateImageState() {
        // Needs a non-null imageDisplayer.
        DisplayableImage displayable = imageDisplayer.getDisplayableImage();
        if (displayable != null) {
            this.setEnabled(true);

            // there is an image loaded
            // set the settings for number of slice locations:
            int nSlices = displayable.getNSlices();
            int nFrames = displayable.getNFrames();

            // A single frame holding several slices is treated as one location whose slices are
            // time points. For example, 30 slices in 1 frame gives 1 location.
            if (nSlices > nFrames && nFrames == 1) // a single frame: the slices are the time points
                this.roiPanel.setSliceLocations(nFrames, false);
            else
                this.roiPanel.setSliceLocations(nSlices, false);

            try {
                // A mismatch is only reported in the status line and does not stop anything. For
                // example, 30 slices at 4 locations leaves a remainder of 2.
                if (displayable.getTotalNSlices() % this.getSliceLocations() != 0) {
                    this.showStatus(this.getSliceLocations() + " is an incompatible number of slice locations");
                } else {
                    this.showStatus(this.getSliceLocations() + " slice locations set");
                }
            } catch (InvalidArgumentException iae) {
                this.showStatus(iae.getMessage());
            }
            return true;
        } else {
            this.setEnabled(false);
            return false;
        }
    }

    /**
     * Unload the image.
     */
    @Override
    public void unloadImage() {
        // Running workers are stopped before the controls are disabled.
        this.stopActionWorkers();
        this.setEnabled(false);
        this.showStatus();
    }

    /**
     * Load the setting of the "divide myocardium" check box.
     *
     * @param prefs the Preferences node to load from.
     * @return the "divide myocardium" check box setting.
     */
    private boolean loadDivideMyocardium(final Preferences prefs) {
        return prefs.getBoolean(CardiacAnalysisFrame.divideMyocardiumKey, false);
    }

    /**
     * Load the endo-epicardial split percent preference.
     *
     * @param prefs the Preferences node to load from.
     * @return the split percent: an integer in intervals of 5 between 5 and 95 inclusive.
     */
    private int loadSplitPercent(final Preferences prefs) {
        int splitPercent = prefs.getInt(endoEpicardiumSplitKey, defaultSplitPercent);
        // Examples: 47 becomes 45. 3 becomes 0 and is then raised to 5. 120 becomes 95 after the
        // range check.
        splitPercent = 5 * (splitPercent / 5); // round down to a multiple of 5

        // check range:
        if (splitPercent < 5) splitPercent = 5;
        if (splitPercent > 95) splitPercent = 95;

        return splitPercent;
    }

    private void setSplitPercent(int splitPercent) {
        // Slider value is percent / 5, so 50 gives 10. A value that is not a multiple of 5 is
        // rounded down. Once the change listener is registered, a changed value also runs it.
        this.splitSlider.setValue(splitPercent / 5);
        this.splitSlider.setEnabled(this.divideCheckBox.isSelected());
        this.splitLabel.setEnabled(this.divideCheckBox.isSelected());
    }

    /**
     * Gets the percentage split between the endocardium and epicardium.
     *
     * @return the percentage split between the endocardium and epicardium, or null if the checkbox to split
     * between the endocardium and epicardium was not selected.
     */
    Integer getEndoEpicardiumSplitPercent() {
        // The slider value is multiplied by 5, so 7 gives 35.
        if (this.divideCheckBox.isSelected())
            return 5 * this.splitSlider.getValue();
        else
            return null;
    }

    /**
     * Sets all the settings to sensible defaults.
     */
    @Override
    public void setDefaults() {
        super.setDefaults();

        // setSelected does not fire the checkbox's action listener, so only setSplitPercent below
        // updates the slider and label enabling.
        this.divideCheckBox.setSelected(false);
        this.setSplitPercent(CardiacAnalysisFrame.defaultSplitPercent);
        if (this.contiguousPanel != null) this.contiguousPanel.setDefaults();
        if (this.roiPanel != null) this.roiPanel.setDefaults();
        this.analysisSelectionPanel.setDefaults();
        this.showStatus("defaults set");
    }

    /**
     * Saves the settings to the preferences store.
     *
     * @param prefs The node in the preferences tree where we can put our user-specific settings.
     * @throws InvalidArgumentException If a setting is invalid.
     */
    @Override
    public void savePreferences(Preferences prefs)
    throws InvalidArgumentException {
        super.savePreferences(prefs);
        prefs.putBoolean(divideMyocardiumKey, this.divideCheckBox.isSelected());
        // The split is stored only while division is on. Otherwise the previously stored value is
        // left in place.
        if (this.getEndoEpicardiumSplitPercent() != null)
            prefs.putInt(endoEpicardiumSplitKey, this.getEndoEpicardiumSplitPercent());

        if (this.roiPanel != null) this.roiPanel.savePreferences(prefs);

        this.analysisSelectionPanel.savePreferences(prefs);

        this.showStatus("settings saved");
    }

    /**
     * Override setVisible().
     *
     * @param makeVisible true to make it visible, false otherwise.
     */
    @Override
    public void setVisible(boolean makeVisible) {
        super.setVisible(makeVisible);
        if (this.imageDisplayer != null)
            this.imageDisplayer.refreshDisplay();

        // Hiding sets quitMe. Showing the frame never clears it.
        if (!makeVisible)
            this.quitMe = true;
    }

    /**
     * Override setEnabled(),
     * Enable/disable components according to whether an image is loaded or not.
     *
     * @param enabled true if the frame is to be enabled, false otherwise.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The propagation and copy buttons are only laid out when there is a displayer.
        if (this.imageDisplayer != null) { // there is a displayable image
            this.autoPropagateButton.setEnabled(enabled);
            this.copyBackwardsButton.setEnabled(enabled);
            this.copyToAllButton.setEnabled(enabled);
            this.copyForwardsButton.setEnabled(enabled);
            this.undoButton.setEnabled(enabled);
        }
        this.analyseButton.setEnabled(enabled);
        if (this.imageDisplayer != null) {
            // This is the inverse of the frame state: while the frame is enabled, the displayer's
            // image controls are disabled, and the reverse.
            this.imageDisplayer.setSliceEnabled(!enabled);

            this.roiPanel.setEnabled(enabled);
        }
    }

    /**
     * Display status information.
     *
     * @param status a string to display.
     */
    @Override
    public synchronized void showStatus(final String status) {
        // Every status message is prefixed with "Cardiac: ".
        this.statusText.setText("Cardiac: " + status);
    }

    /**
     * Get the x-axis start label.
     * In this case, time-points start at T1=1.
     * @return the x-axis start label
     */
    @Override
    public float getXStart() { return 1.0F; }

    /**
     * Get the delta-X for the x-axis labels.
     * In this case, time-points increment by 1, i.e., T1 = 1, T2 = 2, etc.
     * @return the delta-X
     */
    @Override
    public float getDeltaX() { return 1.0F; }

    /**
     * Get the label for the X-axis.
     * @return the label, "time point"
     */
    @Override
    public String getXAxisLabel() {
        return "time point";
    }
}
