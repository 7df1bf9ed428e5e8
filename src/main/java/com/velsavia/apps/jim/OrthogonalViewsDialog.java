/*
 * Builds a dialog showing two orthogonal views of the image in an ImageDisplayFrame, and keeps
 * those views, the frame's cursor and its current slice in step in both directions. The frame
 * pushes each new cursor position and its two cut-through slices in through updateOrthoViews,
 * which picks a transform and a cursor position for each OrthoViewPanel from the selected main
 * orientation and the flip flag. Clicks in either view come back through selectSliceAt, which
 * inverts the same mapping to set the frame's slice and cursor. The listener on the controls reads
 * the check boxes directly, syncs linked images, repaints the frame and stores the interpolate and
 * ROI flags in user preferences, which the constructor reads back. The dialog stores the last
 * slices, scales and cursor coordinates so that the coordinate labels can be recomputed when the
 * units change.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.MostLikePlane;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;

/**
 * A dialog to display orthogonal views of a slice clicked on by the user.
 */
final class OrthogonalViewsDialog extends JDialog
{

    /**
     * Label texts for pixel mode ("Row=", "Col=") and millimetre mode ("x=", "y="); updateLabels
     * swaps between the two pairs when the units setting changes.
     */
    private static final String rowPrefix = "Row=";
    private static final String colPrefix = "Col=";
    private static final String xPrefix = "x=";
    private static final String yPrefix = "y=";

    /**
     * Scaled through UIScaling so the split pane divider keeps the same apparent thickness on high
     * density screens.
     */
    private static final int dividerSize = UIScaling.scaleInt(3); // width of JSplitPane divider in pixels

    /**
     * The key to store the interpolated flag in the Java preferences.
     */
    private static final String interpolatedKey = "interpolatedSlices";

    /**
     * The key to store the show ROIs flag in the Java preferences.
     */
    private static final String showRoisKey = "showROIs";

    /**
     * The key to store the fill ROIs flag in the Java preferences.
     */
    private static final String fillRoisKey = "fillROIs";

    /**
     * The key to store the transparent ROIs flag in the Java preferences.
     */
    private static final String transparentRoisKey = "transparentROIs";

    // orthogonal views buttons
    private final UnitsButton unitsButton = new UnitsButton(this);
    /**
     * The three orientation buttons share one ButtonGroup, so at most one is selected;
     * getSelectedPlane reads the choice from them, and it decides which mapping updateOrthoViews
     * and selectSliceAt use.
     */
    private final JRadioButton axialButton = new JRadioButton("Axial");
    private final JRadioButton coronalButton = new JRadioButton("Coronal");
    private final JRadioButton sagittalButton = new JRadioButton("Sagittal");
    /**
     * Assigned in the constructor, after the check boxes are set up, because its constructor takes
     * this dialog.
     */
    private final CursorType$CursorTypePanel cursorTypePanel;
    /**
     * Not restored from preferences: it always starts cleared and is only read through isFlipped.
     */
    private final JCheckBox flipCheckBox = new JCheckBox("Flip");
    /**
     * Left package-visible because the view change listener reads these four boxes directly to
     * enable the fill and transparent boxes and to write their states to preferences.
     */
    final JCheckBox interpolateCheckBox = new JCheckBox("Interpolate");
    final JCheckBox showRoisCheckBox = new JCheckBox("Show ROIs");
    final JCheckBox fillRoisCheckBox = new JCheckBox("Fill ROIs");
    final JCheckBox transparentRoisCheckBox = new JCheckBox("Transparent");
    /**
     * The row and column name labels change text with the units, while the value labels beside
     * them hold the formatted numbers; the value labels start as a single space so the layout
     * reserves height before any value is known.
     */
    private final JLabel rowLabel = new JLabel(rowPrefix);
    private final JLabel rowValueLabel = new JLabel(" ");
    private final JLabel colLabel = new JLabel(colPrefix);
    private final JLabel colValueLabel = new JLabel(" ");
    /**
     * Shows the slice number counted from one, as set by updateOrthoViews.
     */
    private final JLabel sliceValueLabel = new JLabel(" ");


    /**
     * Package-visible so the listener can sync and repaint it; also the owner passed to the
     * JDialog super constructor.
     */
    final ImageDisplayFrame displayFrame; // the ImageDisplayFrame which this dialog is to supply orthogonal views for

    /**
     * The first orthogonal view panel.
     */
    final OrthoViewPanel firstViewPanel;

    /**
     * The second orthogonal view panel.
     */
    private final OrthoViewPanel secondViewPanel;

    // values that have currently been read by the orthogonal views
    private ViewableSlice firstSlice = null;
    /**
     * Together with the fields below, this holds the state last passed to updateOrthoViews.
     * updateLabels uses the slices, scales and coordinates to rebuild the value labels, and
     * selectSliceAt uses the slice sizes to invert flipped coordinates. clear resets the slices
     * and arrays to null.
     */
    private ViewableSlice secondSlice = null;
    /**
     * One entry for each time point, passed on to the view panels unchanged.
     */
    private ViewableSlice[] firstSlices = null; // one slice for each time point
    private ViewableSlice[] secondSlices = null;
    /**
     * Row and column are copied from the second and first cursor arguments of updateOrthoViews and
     * kept as floats so millimetre values keep their fractions.
     */
    private float rowCoordinate; // row position of the cursor
    private float colCoordinate; // column position of the cursor
    private float sliceIndex; // index of the slice displayed
    /**
     * Pixel sizes of the first and second view slices; updateLabels multiplies them by slice
     * widths to get real widths in millimetre mode.
     */
    private float firstScale;
    private float secondScale;

    /**
     * Create and initialise the dialog.
     *
     * @param displayFrame the frame for which the orthogonal views are to be displayed.
     */
    OrthogonalViewsDialog(final ImageDisplayFrame displayFrame)
    {
        // The frame's label goes into the title, so dialogs opened for different frames can be
        // told apart.
        super(displayFrame, "Orthogonal Views (" + displayFrame.getLabel() + ")");
        this.displayFrame = displayFrame;
        // The node path and the keys read here must match the literal strings the view change
        // listener writes, or saved choices will not come back on the next opening.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

        // Each key defaults to false when no preference has been stored yet.
        this.flipCheckBox.setSelected(false);
        this.interpolateCheckBox.setSelected(prefs.getBoolean(interpolatedKey, false));
        this.showRoisCheckBox.setSelected(prefs.getBoolean(showRoisKey, false));
        this.fillRoisCheckBox.setSelected(prefs.getBoolean(fillRoisKey, false));
        this.transparentRoisCheckBox.setSelected((prefs.getBoolean(transparentRoisKey, false)));
        // Fill and transparent only mean something when ROIs are shown, so they start disabled
        // unless Show ROIs was saved as selected; the listener applies the same rule after each
        // change.
        this.fillRoisCheckBox.setEnabled(this.showRoisCheckBox.isSelected());
        this.transparentRoisCheckBox.setEnabled(this.showRoisCheckBox.isSelected());
        (this.rowValueLabel).setForeground(Color.black);
        (this.colValueLabel).setForeground(Color.black);

        // contentPane is the panel we draw in
        Container contentPane = this.getContentPane();
        // Every panel below is placed through GridBagConstrainer, which takes the grid position,
        // span, fill, anchor and weights of each component.
        contentPane.setLayout(new GridBagLayout());

        // set up the orthogonal view buttons
        OrthogonalViewsDialog$ViewChangeListener viewChangeListener = new OrthogonalViewsDialog$ViewChangeListener(this);
        // One ButtonGroup makes the three orientation buttons exclusive, so choosing one deselects
        // the other two.
        ButtonGroup orthogonalViewGroup = new ButtonGroup();
        orthogonalViewGroup.add(this.axialButton);
        orthogonalViewGroup.add(this.coronalButton);
        orthogonalViewGroup.add(this.sagittalButton);

        // A JRadioButton is not a JCheckBox, so these buttons only cause a sync and repaint in the
        // listener and never a preferences write.
        this.axialButton.addActionListener(viewChangeListener);
        this.coronalButton.addActionListener(viewChangeListener);
        this.sagittalButton.addActionListener(viewChangeListener);

        // The tooltips describe the main image, not the views: the buttons say how the frame's
        // slices are oriented, and the dialog derives the two orthogonal planes from that.
        this.axialButton.setToolTipText("The main image is in axial orientation");
        this.coronalButton.setToolTipText("The main image is in coronal orientation");
        this.sagittalButton.setToolTipText("The main image is in sagittal orientation");

        // work out how our ImageDisplayFrame main image has been displayed
        this.setSelectedPlane(MostLikePlane.AXIAL);
        // Axial is selected first as a default; if the image reports its own plane it replaces
        // that, but null or UNKNOWN is ignored by setSelectedPlane, so axial stays. One
        // orientation button is therefore always selected once construction ends.
        ViewableImage viewableImage = displayFrame.getViewableImage();
        if (viewableImage != null)
            if (viewableImage.getMostLikePlane() != null)
                this.setSelectedPlane(viewableImage.getMostLikePlane());

        // set up the check boxes
        Insets checkBoxInsets = UIScaling.scaleInsets(new Insets(2, 0, 2, 0));
        // The ROI panel is only built and placed for a MainDisplayFrame; for other frames the ROI
        // check boxes still exist, keep their stored state and listeners, but are not shown.
        JPanel roiViewPanel = null;
        if (displayFrame instanceof MainDisplayFrame)
        {
            // The small scaled top and bottom margins keep the stacked check boxes and radio
            // buttons compact.
            this.showRoisCheckBox.setMargin(checkBoxInsets);
            this.fillRoisCheckBox.setMargin(checkBoxInsets);
            this.transparentRoisCheckBox.setMargin(checkBoxInsets);
            roiViewPanel = new JPanel(new GridBagLayout());
            roiViewPanel.setBorder(new TitledBorder("ROI view"));
            // The three ROI boxes stack in one column at rows 0, 1 and 2 of the titled panel.
            GridBagConstrainer.constrain(roiViewPanel,
                    this.showRoisCheckBox, 0, 0, 1, 1, GridBagConstraints.BOTH,
                    GridBagConstraints.WEST, 1.0, 1.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(roiViewPanel,
                    this.fillRoisCheckBox, 0, 1, 1, 1, GridBagConstraints.BOTH,
                    GridBagConstraints.WEST, 1.0, 1.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(roiViewPanel,
                    this.transparentRoisCheckBox, 0, 2, 1, 1, GridBagConstraints.BOTH,
                    GridBagConstraints.WEST, 1.0, 1.0,
                    0, 0, 0, 0);

        }
        // The same margins are applied to the orientation buttons, so they line up with the check
        // boxes in the neighbouring panels.
        this.axialButton.setMargin(checkBoxInsets);
        this.coronalButton.setMargin(checkBoxInsets);
        this.sagittalButton.setMargin(checkBoxInsets);
        // The orientation buttons stack in rows 0 to 2 of their own titled panel, in the same way
        // as the ROI boxes.
        JPanel orthogonalViewPanel = new JPanel(new GridBagLayout());
        orthogonalViewPanel.setBorder(new TitledBorder("Main orientation"));
        GridBagConstrainer.constrain(orthogonalViewPanel,
                this.axialButton, 0, 0, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(orthogonalViewPanel,
                this.coronalButton, 0, 1, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(orthogonalViewPanel,
                this.sagittalButton, 0, 2, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);

        // Tooltips are set for all ROI boxes even when the ROI panel is not built.
        this.flipCheckBox.setToolTipText("Select to reverse the slice direction");
        this.flipCheckBox.setMargin(checkBoxInsets);
        this.interpolateCheckBox.setToolTipText("Select to interpolate the ortho views");
        this.interpolateCheckBox.setMargin(checkBoxInsets);
        this.showRoisCheckBox.setToolTipText("Select to show ROIs on the orthogonal views");
        this.fillRoisCheckBox.setToolTipText("Select to fill ROIs on the orthogonal views");
        this.transparentRoisCheckBox.setToolTipText("Select to show ROIs transparently on the orthogonal views");

        // Constructed here rather than at the field so it can be given this dialog.
        this.cursorTypePanel = new CursorType$CursorTypePanel(this);

        // Every control shares the one listener. Because Flip is a JCheckBox, toggling it also
        // makes the listener write the interpolate and ROI flags, but the flip state itself is
        // never stored.
        this.flipCheckBox.addActionListener(viewChangeListener);
        this.interpolateCheckBox.addActionListener(viewChangeListener);
        this.cursorTypePanel.addActionListener(viewChangeListener);
        this.showRoisCheckBox.addActionListener(viewChangeListener);
        this.fillRoisCheckBox.addActionListener(viewChangeListener);
        this.transparentRoisCheckBox.addActionListener(viewChangeListener);

        // Units, Flip and Interpolate stack in column 0, rows 0 to 2.
        JPanel buttonAndSlicePanel = new JPanel();
        buttonAndSlicePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                this.unitsButton, 0, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                this.flipCheckBox, 0, 1, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                this.interpolateCheckBox, 0, 2, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);
        // An empty panel spanning rows 3 to 5 with vertical weight takes the extra height, pushing
        // the three controls above it to the top.
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                new JPanel(), 0, 3, 1, 3, GridBagConstraints.VERTICAL,
                GridBagConstraints.WEST, 0.0, 1.0,
                0, 0, 0, 0);
        // RELATIVE for the column places each panel to the right of the one before, and a height
        // of 0 (REMAINDER) makes each span every row, so orientation, ROI and cursor type panels
        // sit side by side to the right of the stacked controls.
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                orthogonalViewPanel, GridBagConstraints.RELATIVE,
                0, 1, 0, GridBagConstraints.BOTH,
                GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);
        // Skipped when the frame is not a MainDisplayFrame, so the cursor type panel moves up next
        // to the orientation panel.
        if (roiViewPanel != null)
            GridBagConstrainer.constrain(buttonAndSlicePanel,
                    roiViewPanel, GridBagConstraints.RELATIVE,
                    0, 1, 0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, 0.0, 0.0,
                    0, 0, 0, 0);
        // Added last, so it sits furthest to the right in the row.
        GridBagConstrainer.constrain(buttonAndSlicePanel,
                this.cursorTypePanel, GridBagConstraints.RELATIVE,
                0, 1, 0, GridBagConstraints.BOTH,
                GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);

        // create the two orthogonal view panels
        this.firstViewPanel = new OrthoViewPanel(displayFrame);
        // Both view panels are given the display frame.
        this.secondViewPanel = new OrthoViewPanel(displayFrame);

        // create the split pane which contains the two orthogonal panels
        JSplitPane allViewsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                true,
                this.firstViewPanel,
                this.secondViewPanel);
        // The split pane is vertical and continuously laid out, so the first view sits above the
        // second and both redraw while the divider is dragged.
        allViewsSplitPane.setDividerSize(dividerSize);
        // A weight of 0.5 shares any extra height equally between the two views when the dialog is
        // resized.
        allViewsSplitPane.setResizeWeight(0.5D); // give the same weight to both panels

        // create Finished button
        DoneButton doneButton = new DoneButton(this,
                "Done",
                "Finish with Orthogonal Views");
        // With its margins taken out, the Done button takes less room in the bottom row beside the
        // labels.
        doneButton.setMargin(ComponentUtils.NULL_INSETS);
        // Behaviour on pressing Done is left to DoneButtonActionListener, which is given this
        // dialog.
        doneButton.addActionListener(new DoneButtonActionListener(this));

        // set up the row,col & value labels
        JPanel labelAndValuePanel = new JPanel();
        // The labels sit in one row, in the order column name and value, row name and value, then
        // "Slice=" and its value.
        labelAndValuePanel.setLayout(new GridBagLayout());
        // The last inset number gives each label a small gap before the next one.
        GridBagConstrainer.constrain(labelAndValuePanel,
                this.colLabel, 0, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(labelAndValuePanel,
                this.colValueLabel, 1, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(labelAndValuePanel,
                this.rowLabel, 2, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(labelAndValuePanel,
                this.rowValueLabel, 3, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);
        // The "Slice=" caption never changes, so it is an anonymous label rather than a field.
        GridBagConstrainer.constrain(labelAndValuePanel,
                new JLabel("Slice="), 4, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);
        // Filled by updateOrthoViews as the slice number counted from one.
        GridBagConstrainer.constrain(labelAndValuePanel,
                this.sliceValueLabel, 5, 0, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 2);

        // place those various panels
        GridBagConstrainer.constrain(contentPane,
                buttonAndSlicePanel, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH, 0.0, 0.0,
                0, 0, 0, 0);
        // The controls row spans both columns at the top; the split pane has all the weight, so it
        // alone grows when the dialog is resized.
        GridBagConstrainer.constrain(contentPane,
                allViewsSplitPane, 0, 1, 2, 1, GridBagConstraints.BOTH,
                GridBagConstraints.CENTER, 1.0, 1.0,
                0, 0, 0, 0);
        // The labels take the bottom left cell and the Done button the bottom right cell, anchored
        // east.
        GridBagConstrainer.constrain(contentPane,
                labelAndValuePanel, 0, 2, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);
        // Anchored east in column 1 so it lines up with the right edge of the views.
        GridBagConstrainer.constrain(contentPane,
                doneButton, 1, 2, 1, 1, GridBagConstraints.NONE,
                GridBagConstraints.EAST, 0.0, 0.0,
                0, 0, 0, 2);

        // pack must run before positioning, since the dialog's height is used to set its vertical
        // position.
        this.pack();

        // position the dialog outside the ImageDisplayFrame edge
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog's left edge goes at the frame's right edge, and its bottom goes 40 pixels
        // above the bottom of the screen. For example, a frame at x 100 with width 600, a screen
        // 1080 high and a dialog 500 high give a location of (700, 540).
        Point framePosition = displayFrame.getLocation();
        Dimension frameDimensions = displayFrame.getSize();
        Dimension dialogDimensions = this.getSize();
        this.setLocation((int) (framePosition.getX() + frameDimensions.getWidth()),
                (int) (screenSize.getHeight() - dialogDimensions.getHeight() - 40));
        // This runs after pack and setLocation so it works on the final size and position, which
        // can lie off screen when the frame reaches the right edge.
        FrameUtils.makeFullyVisible(this);

    } // end of constructor

    /**
     * Updates the orthogonal views to reflect clicking on the given column and row.
     *
     * @param newFirstSlice    the slice shown in the first orthogonal view.
     * @param newSecondSlice   the slice shown in the second orthogonal view.
     * @param newFirstSlices   the first view slices, one for each time point.
     * @param newSecondSlices  the second view slices, one for each time point.
     * @param firstScale       the pixel size of the first view slice.
     * @param secondScale      the pixel size of the second view slice.
     * @param clickPointX      a further scale value passed to the view panels alongside the slice scale.
     * @param newFirstCursor   the column position of the cursor in the main image.
     * @param newSecondCursor  the row position of the cursor in the main image.
     * @param newSliceNumber   the index of the slice being viewed.
     * @param frgbColour       the foreground colour for the cursors.
     * @param refreshMainImage true if the main image should be marked for display refresh.
     */
    void updateOrthoViews(final ViewableSlice newFirstSlice,
                          final ViewableSlice newSecondSlice,
                          final ViewableSlice[] newFirstSlices,
                          final ViewableSlice[] newSecondSlices,
                          final float firstScale,
                          final float secondScale,
                          final float clickPointX,
                          final float newFirstCursor,
                          final float newSecondCursor,
                          final int newSliceNumber,
                          final Color frgbColour,
                          final boolean refreshMainImage)
    {
        // The orientation and the display flags are read once at the start, so both views in this
        // call use the same settings even if a control changes during the call.
        MostLikePlane plane = this.getSelectedPlane();
        // Flip changes both the transforms and the cursor position passed to each panel, and it
        // does so differently for each orientation.
        boolean bFlip = this.isFlipped();
        boolean bShowRois = this.isShowRois();
        boolean bFillRois = this.isFillRois();
        boolean bTransparentRois = this.isTransparentRois();
        // The cursor position along the slice axis is the slice index plus a half; for example,
        // slice 4 gives 4.5, halfway between 4 and 5.
        float viewAsFloat = (bFlip ? newSliceNumber + 0.5f : newSliceNumber + 0.5f);

        // Twelve coefficients are passed for each view. Flipping negates one coefficient and moves
        // the matching offset between 0 and the slice width or height, the usual way to reverse an
        // axis while keeping it inside 0 to that size.
        AffineTransform3D transform = null;

        // first orthogonal view
        if (plane == MostLikePlane.CORONAL) // coronal plane
        {
            // Coronal first view: not flipped, the slice position is drawn at height minus
            // viewAsFloat; flipped, it is drawn at viewAsFloat. For example, height 100 and slice
            // 9 give 90.5 unflipped and 9.5 flipped.
            transform = new AffineTransform3D(new float[]{1.0f, 0.0f, 0.0f, 0.0f,
                                                          0.0f, 0.0f, (bFlip ? -1 : 1), (bFlip ? newFirstSlice.height : 0),
                                                          0.0f, 1.0f, 0.0f, 0.0f}
            );

            // Here the scale argument comes before clickPointX, while in the sagittal branches
            // that follow the order is reversed; the panel receives the values in the order given.
            if (bFlip)
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        firstScale,
                        clickPointX,
                        newFirstCursor,
                        viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        firstScale,
                        clickPointX,
                        newFirstCursor,
                        newFirstSlice.height - viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
        } else if (plane == MostLikePlane.SAGITTAL)
        {
            // Sagittal first view: the slice position runs along the width, and the column cursor
            // is measured from the bottom. Flipped, it is drawn at width minus viewAsFloat and
            // height minus 1 minus the cursor; unflipped, at viewAsFloat and height minus the
            // cursor.
            transform = new AffineTransform3D(new float[]{0.0f, 0.0f, (bFlip ? -1 : 1), (bFlip ? newFirstSlice.width : 0),
                                                          1.0f, 0.0f,
                                                          0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f}
            );
            // The flipped branch subtracts one more than the unflipped branch when placing the
            // cursor, so the two branches differ by one pixel for the same input.
            if (bFlip)
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        clickPointX,
                        firstScale,
                        newFirstSlice.width - viewAsFloat,
                        newFirstSlice.height - 1 - newFirstCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        clickPointX,
                        firstScale,
                        viewAsFloat,
                        newFirstSlice.height - newFirstCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
        } else // axial plane
        {
            // Axial first view: the sign and offset pairing is the reverse of coronal, with -1 and
            // the height when not flipped and 1 and 0 when flipped. The slice position follows the
            // same reversal, viewAsFloat unflipped and height minus viewAsFloat flipped.
            transform = new AffineTransform3D(new float[]{1.0f, 0.0f, 0.0f, 0.0f,
                                                          0.0f, 0.0f, (bFlip ? 1 : -1), (bFlip ? 0 : newFirstSlice.height),
                                                          0.0f, 1.0f, 0.0f, 0.0f}
            );
            // Any plane other than coronal or sagittal lands here, so UNKNOWN is drawn as axial.
            if (bFlip)
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        firstScale,
                        clickPointX,
                        newFirstCursor,
                        newFirstSlice.height - viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.firstViewPanel.setImage(newFirstSlice,
                        newFirstSlices,
                        firstScale,
                        clickPointX,
                        newFirstCursor,
                        viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
        }

        // second orthogonal view
        if (plane == MostLikePlane.CORONAL) // coronal plane
        {
            // Coronal second view: the slice position lies along the width, and the row cursor is
            // always measured from the bottom as height minus 1 minus the cursor. Flip only
            // changes the slice position, from viewAsFloat to width minus viewAsFloat.
            transform = new AffineTransform3D(new float[]{0.0f, 0.0f, (bFlip ? -1 : 1), (bFlip ? newSecondSlice.width : 0),
                                                          0.0f, 1.0f,
                                                          0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f}
            );

            // The branch is chosen only by the flip flag; the row cursor expression is the same in
            // both.
            if (bFlip)
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        clickPointX,
                        secondScale,
                        newSecondSlice.width - viewAsFloat,
                        newSecondSlice.height - 1 - newSecondCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        clickPointX,
                        secondScale,
                        viewAsFloat,
                        newSecondSlice.height - 1 - newSecondCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);

        } else if (plane == MostLikePlane.SAGITTAL)
        {
            // Sagittal second view uses the same coefficients and cursor mapping as coronal second
            // view.
            transform = new AffineTransform3D(new float[]{0.0f, 0.0f, (bFlip ? -1 : 1), (bFlip ? newSecondSlice.width : 0),
                                                          0.0f, 1.0f,
                                                          0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f}
            );
            if (bFlip)
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        clickPointX,
                        secondScale,
                        newSecondSlice.width - viewAsFloat,
                        newSecondSlice.height - 1 - newSecondCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        clickPointX,
                        secondScale,
                        viewAsFloat,
                        newSecondSlice.height - 1 - newSecondCursor,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);

        } else // axial plane
        {
            // Axial second view: the first two coefficients of the first group are swapped
            // compared with the first view, and the sign and offset pairing matches the axial
            // first view.
            transform = new AffineTransform3D(new float[]{0.0f, 1.0f, 0.0f, 0.0f,
                                                          0.0f, 0.0f, (bFlip ? 1 : -1), (bFlip ? 0 : newSecondSlice.height),
                                                          1.0f, 0.0f, 0.0f, 0.0f}
            );
            // The order of the scale arguments matches the coronal and axial first views, with the
            // scale before clickPointX, not the order of the other second view branches.
            if (bFlip)
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        secondScale,
                        clickPointX,
                        newSecondCursor,
                        newSecondSlice.height - viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
            else
                this.secondViewPanel.setImage(newSecondSlice,
                        newSecondSlices,
                        secondScale,
                        clickPointX,
                        newSecondCursor,
                        viewAsFloat,
                        transform,
                        bShowRois,
                        bFillRois,
                        bTransparentRois,
                        frgbColour);
        }

        // The label counts from one: slice index 0 shows "1".
        this.sliceValueLabel.setText(Integer.toString(newSliceNumber + 1));
        // The arguments are stored after both panels are updated, so the stored state always
        // matches what the panels were last given; updateLabels then formats the coordinates from
        // this state.
        this.firstSlice = newFirstSlice;
        this.secondSlice = newSecondSlice;
        this.firstSlices = newFirstSlices;
        this.secondSlices = newSecondSlices;
        this.firstScale = firstScale;
        this.secondScale = secondScale;
        // The row comes from the second cursor and the column from the first, matching the views
        // they were passed to.
        this.rowCoordinate = newSecondCursor;
        this.colCoordinate = newFirstCursor;
        this.sliceIndex = newSliceNumber;
        this.updateLabels();
        // Only a MainDisplayFrame is asked to refresh, and only when the caller says so; other
        // frame types are never refreshed from here.
        if (this.displayFrame instanceof MainDisplayFrame)
            if (refreshMainImage)
                ((MainDisplayFrame) displayFrame).refreshDisplay();
    } // updateOrthoViews()

    /**
     * Clears (blanks out) the orthogonal view panels.
     */
    void clear()
    {
        // The view panels are emptied and the value labels blanked.
        this.firstViewPanel.clearImage();
        this.secondViewPanel.clearImage();
        this.colValueLabel.setText("");
        this.rowValueLabel.setText("");
        // With the slices null, a later updateLabels keeps the value labels blank. The slice
        // label, stored coordinates and scales keep their last values until the next
        // updateOrthoViews.
        this.firstSlice = null;
        this.secondSlice = null;
        this.firstSlices = null;
        this.secondSlices = null;
        return;
    } // clear()

    /**
     * This function takes cursor coordinates in an orthogonal view panel and updates the cursor coordinates for
     * the viewing plane (main image).
     *
     * @param sourcePanel the panel which the selection came from
     * @param x           the horizontal coordinate of the selection in the ortho view panel.
     * @param y           the vertical coordinate of the selection in the ortho view panel.
     */
    void selectSliceAt(OrthoViewPanel sourcePanel,
                       float x,
                       float y)
    {
        // Maps a click in one view back to a slice index and a cursor column or row in the main
        // image, inverting the mapping updateOrthoViews used for the same plane and flip state.
        // Coordinates are truncated to ints before use, and firstSlice or secondSlice must have
        // been stored by a previous updateOrthoViews.
        MostLikePlane plane = this.getSelectedPlane();
        boolean bFlip = this.isFlipped();
        ViewableImage viewableImage = this.displayFrame.getViewableImage();
        // Nothing is done when the frame has no image.
        if (viewableImage == null)
            return;

        // The slice change and the cursor update happen while holding the image's monitor, so
        // other code that synchronizes on the same image object sees both as one step.
        synchronized (viewableImage)
        {
            // A MainDisplayFrame changes slice through applySlice, a MovieFrame through
            // setPhysicalSlice; any other frame type is ignored.
            if (this.displayFrame instanceof MainDisplayFrame)
            {
                MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;

                // Any panel that is not the first view is treated as the second view.
                if (sourcePanel == this.firstViewPanel)
                {
                    if (plane == MostLikePlane.AXIAL)
                    {
                        // Axial first view: the vertical position picks the slice, reversed when
                        // flipped. For example, height 100 and y 30.7 give slice 30, or 100 - 1 -
                        // 30 = 69 when flipped.
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf(this.firstSlice.height - 1 - (int) y));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf((int) y));
                        // The horizontal position becomes the cursor column unchanged.
                        viewableImage.setCursorX((int) x);
                    } else if (plane == MostLikePlane.CORONAL)
                    {
                        // Coronal reverses the flip logic of axial: the unflipped case counts from
                        // the bottom, matching the height minus position used when drawing.
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf((int) y));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf(this.firstSlice.height - 1 - (int) y));
                        viewableImage.setCursorX((int) x);
                    } else if (plane == MostLikePlane.SAGITTAL)
                    {
                        // Sagittal first view: the slice comes from the horizontal position,
                        // reversed against the width when flipped, and the vertical position
                        // becomes the cursor column measured from the bottom.
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf(this.firstSlice.width - 1 - (int) x));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf((int) x));
                        viewableImage.setCursorX(this.firstSlice.height - 1 - (int) y);
                    }
                } else
                { // second orthogonal view
                    // In the second view the results set the cursor row instead of the cursor
                    // column; the slice is chosen the same way as in the first view for the same
                    // plane, except coronal, which uses the width.
                    if (plane == MostLikePlane.AXIAL)
                    {
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf(this.secondSlice.height - 1 - (int) y));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf((int) y));
                        viewableImage.setCursorY((int) x);
                    } else if (plane == MostLikePlane.CORONAL)
                    {
                        // Coronal and sagittal second views share one mapping: the slice from x,
                        // reversed against the width when flipped, and the row from height minus 1
                        // minus y.
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf(this.secondSlice.width - 1 - (int) x));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf((int) x));
                        viewableImage.setCursorY(this.secondSlice.height - 1 - (int) y);
                    } else if (plane == MostLikePlane.SAGITTAL)
                    {
                        if (bFlip)
                            mainDisplayFrame.applySlice(Integer.valueOf(this.secondSlice.width - 1 - (int) x));
                        else
                            mainDisplayFrame.applySlice(Integer.valueOf((int) x));
                        viewableImage.setCursorY(this.secondSlice.height - 1 - (int) y);
                    }
                }
            } else if (this.displayFrame instanceof MovieFrame)
            {
                // The movie branch repeats the main frame mappings with setPhysicalSlice; some
                // cursor updates go through movieImage, fetched again from the frame, and others
                // through viewableImage.
                MovieFrame movieFrame = (MovieFrame) this.displayFrame;
                ViewableImage movieImage = movieFrame.getViewableImage();

                // Chooses between the first and second view the same way as the main frame branch.
                if (sourcePanel == this.firstViewPanel)
                {
                    if (plane == MostLikePlane.AXIAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.firstSlice.height - 1 - (int) y));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) y));
                        viewableImage.setCursorX((int) x);
                    } else if (plane == MostLikePlane.CORONAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) y));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.firstSlice.height - 1 - (int) y));
                        movieImage.setCursorX((int) x);
                    } else if (plane == MostLikePlane.SAGITTAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.firstSlice.width - 1 - (int) x));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) x));
                        movieImage.setCursorX(this.firstSlice.height - 1 - (int) y);
                    }
                } else
                { // second orthogonal view
                    // The second view mappings follow those of the main frame branch, case by
                    // case.
                    if (plane == MostLikePlane.AXIAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.secondSlice.height - 1 - (int) y));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) y));
                        viewableImage.setCursorY((int) x);
                    } else if (plane == MostLikePlane.CORONAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.secondSlice.width - 1 - (int) x));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) x));
                        viewableImage.setCursorY(this.secondSlice.height - 1 - (int) y);
                    } else if (plane == MostLikePlane.SAGITTAL)
                    {
                        if (bFlip)
                            movieFrame.setPhysicalSlice(Integer.valueOf(this.secondSlice.width - 1 - (int) x));
                        else
                            movieFrame.setPhysicalSlice(Integer.valueOf((int) x));
                        viewableImage.setCursorY(this.secondSlice.height - 1 - (int) y);
                    }
                }
            }
        } // synchronized (viewableImage)
    }

    /**
     * Repaints the orthogonal view panels.
     */
    void repaintViews()
    {
        // Only asks the panels to redraw what they already hold; nothing is recomputed.
        this.firstViewPanel.repaint();
        this.secondViewPanel.repaint();
    }

    /**
     * Updates the labels on the Orthogonal display to reflect the column and row value at
     * the cursor position, given the real size of each slice.
     */
    public void updateLabels()
    {
        // The units setting is static on UnitsButton, so it is read at each call instead of being
        // stored here.
        if (UnitsButton.isMmSelected())
        {
            this.colLabel.setText(xPrefix);
            this.rowLabel.setText(yPrefix);

            // Values are only computed when both slices exist; otherwise the blanking step at the
            // end clears them.
            if (this.firstSlice != null && this.secondSlice != null)
            {
                // work out the real slice widths
                float firstSliceRealWidth = this.firstSlice.width * this.firstScale;
                float secondSliceRealWidth = this.secondSlice.width * this.secondScale;
                // update the current cursor position label
                float x = firstSliceRealWidth * ((this.colCoordinate / this.firstSlice.width) - 0.5f);
                float y = secondSliceRealWidth * ((this.rowCoordinate / this.secondSlice.width) - 0.5f);
                // A locale-independent format is used, so the decimal separator does not change
                // with the user's locale.
                this.colValueLabel.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(x));
                this.rowValueLabel.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(y));
            }

        } else // displaying pixels
        {
            this.colLabel.setText(colPrefix);
            this.rowLabel.setText(rowPrefix);

            if (this.firstSlice != null && this.secondSlice != null)
            {
                // Pixel values are truncated and shown counting from one, so a column of 63.7
                // displays as 64.
                this.colValueLabel.setText(Integer.toString(((int) this.colCoordinate) + 1));
                this.rowValueLabel.setText(Integer.toString(((int) this.rowCoordinate) + 1));
            }
        }
        // if there are no slices then blank the value labels
        if (this.firstSlice == null || this.secondSlice == null)
        {
            // This runs for either unit, so the labels never show stale numbers after clear.
            this.colValueLabel.setText("");
            this.rowValueLabel.setText("");
        }
    } // updateLabels()

    /**
     * Gets the selected orientation of the main image.
     *
     * @return the most like plane.
     */
    MostLikePlane getSelectedPlane()
    {
        // The buttons are checked in the order axial, coronal, sagittal; UNKNOWN is only returned
        // when none is selected.
        if (this.axialButton.isSelected())
            return MostLikePlane.AXIAL;
        if (this.coronalButton.isSelected())
            return MostLikePlane.CORONAL;
        if (this.sagittalButton.isSelected())
            return MostLikePlane.SAGITTAL;
        return MostLikePlane.UNKNOWN;
    }


    /**
     * Sets the selected orientation of the main image.
     *
     * @param ePlane the most like plane.
     */
    void setSelectedPlane(MostLikePlane ePlane)
    {
        // Null and UNKNOWN leave the current selection alone, which is why the constructor can
        // call this with whatever plane the image reports.
        if ((ePlane == null) || (ePlane == MostLikePlane.UNKNOWN))
            return;

        if (ePlane == MostLikePlane.AXIAL)
            this.axialButton.setSelected(true);
        else if (ePlane == MostLikePlane.CORONAL)
            this.coronalButton.setSelected(true);
        else if (ePlane == MostLikePlane.SAGITTAL)
            this.sagittalButton.setSelected(true);
    }

    /**
     * Gets the current cursor type.
     *
     * @return the cursor type.
     */
    CursorType getCursorType()
    {
        // The choice is left to the cursor type panel; nothing is stored in the dialog.
        return this.cursorTypePanel.getCursorType();
    }

    /**
     * Determine if the slices should be interpolated when viewing in orthogonal views.
     *
     * @return true if the slices are to be interpolated.
     */
    boolean isInterpolated()
    {
        // The state is read live from the check box, so callers always see the current setting.
        return this.interpolateCheckBox.isSelected();
    }

    /**
     * Determine if the slice direction should be reversed.
     *
     * @return true if the slice direction is to be reversed.
     */
    boolean isFlipped()
    {
        // updateOrthoViews and selectSliceAt both read this, so a click maps back correctly only
        // while the flip state matches the one used for drawing.
        return this.flipCheckBox.isSelected();
    }

    /**
     * Get whether to show ROIs in the orthogonal views.
     *
     * @return true if the ROIs are to shows in the orthoviews.
     */
    boolean isShowRois()
    {
        // Like the other ROI getters, this reads the box even when it is not shown, for a frame
        // that is not a MainDisplayFrame.
        return this.showRoisCheckBox.isSelected();
    }

    /**
     * Get whether to fill ROIs in the orthogonal views.
     *
     * @return true if the ROIs are to be filled in the orthoviews.
     */
    boolean isFillRois()
    {
        // The value can still be true while the box is disabled, for example when Show ROIs is
        // cleared after Fill was selected.
        return this.fillRoisCheckBox.isSelected();
    }

    /**
     * Get whether to show ROIs transparently in the orthogonal views.
     *
     * @return true if the ROIs are to be shown transparently in the orthoviews.
     */
    boolean isTransparentRois()
    {
        // Passed with the other two ROI flags to each view panel by updateOrthoViews.
        return this.transparentRoisCheckBox.isSelected();
    }

    /**
     * Set whether the dialog is visible or not.
     *
     * @param bVisible sets whether the dialog is visible; true for visible; false for hidden.
     */
    @Override
    public void setVisible(boolean bVisible)
    {
        // Hiding the dialog tells the frame first, with closeOrthogonalViews then
        // onOrthogonalViewsClosed, before the JDialog itself is hidden; showing it only calls the
        // superclass.
        if (!bVisible)
        {
            // closing this dialog
            this.displayFrame.closeOrthogonalViews();
            this.displayFrame.onOrthogonalViewsClosed();
        }
        // The superclass call runs in both cases, after the frame has been notified when hiding.
        super.setVisible(bVisible);
    } // setVisible()

}
