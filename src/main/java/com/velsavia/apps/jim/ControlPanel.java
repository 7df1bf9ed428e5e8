package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG$Button;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The control panel of an {@link ImageDisplayFrame}.
 *
 */
class ControlPanel extends JPanel
{
    private static final String CHAIN_ICON_PATH = "svg/Chain.svg";
    static final String SLICE_PLUS_ICON_PATH = "svg/SlicePlus.svg";
    static final String SLICE_MINUS_ICON_PATH = "svg/SliceMinus.svg";
    private static final String PAGE_PLUS_ICON_PATH = "svg/PagePlus.svg";
    private static final String PAGE_MINUS_ICON_PATH = "svg/PageMinus.svg";

    /**
     * Several methods and listeners cast this to MainDisplayFrame. Only setMinimised checks the
     * type first.
     */
    final ImageDisplayFrame frame;
    final ContrastAdjusterPanel contrastPanel;
    /**
     * The link, layout and zoom controls stay null until buildLayout runs, which is why
     * setMinimised tests them for null.
     */
    JButton linkButton = null;
    AutoLinkContrastToggleButton autoLinkButton = null;
    LayoutButtonsPanel layoutButtons;
    SVG$Button magLinkButton;
    ZoomLinkToggleButton zoomLinkButton;
    /**
     * The slice and page buttons exist from construction. buildLayout disables them and adds their
     * listeners.
     */
    SVG$Button nextSliceButton = new SVG$Button(ControlPanel.class, SLICE_PLUS_ICON_PATH, 32, 16, "Step to next slice");
    SVG$Button previousSliceButton = new SVG$Button(ControlPanel.class, SLICE_MINUS_ICON_PATH, 32, 16, "Step previous slice");
    SVG$Button nextPageButton = new SVG$Button(ControlPanel.class, PAGE_PLUS_ICON_PATH, 32, 16, "Show next page of slices");
    SVG$Button previousPageButton = new SVG$Button(ControlPanel.class, PAGE_MINUS_ICON_PATH, 32, 16, "Show previous page of slices");
    JPanel groupsPanel = null;


    /**
     * Constructor.
     *
     * @param frame the frame to which this control panel will be added.
     */
    ControlPanel(final ImageDisplayFrame frame)
    {
        super();
        this.frame = frame;

        // The contrast panel goes in row 0 with both weights 1, so it takes all extra space.
        // buildLayout stacks further rows beneath it.
        this.setLayout(new GridBagLayout());

        // add the ContrastAdjusterPanel
        this.contrastPanel = new ContrastAdjusterPanel(frame);
        GridBagConstrainer.constrain(this,
                                     this.contrastPanel,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.NORTH,
                                     1.0, 1.0,
                                     0, 0, 0, 0);

        /*
         * Expand contrast range button clicked. Set the contrast range to the current
         * contrast level values.
         */
        this.contrastPanel.expandContrastRangeButton.addActionListener(new ControlPanel$ExpandContrastRangeActionListener(this));

        /*
         * Reset contrast range button clicked. Set the contrast range to the min and max
         * pixel values in the image, keeping the current contrast levels.
         */
        this.contrastPanel.resetContrastRangeButton.addActionListener(new ControlPanel$ResetContrastRangeActionListener(this));

    } // ControlPanel constructor

    /**
     * Builds the layout for the panel.
     *
     * @param frame the frame whose buttons are laid out.
     */
    void buildLayout(final MainDisplayFrame frame,
                     final JButton previousImageButton,
                     final JButton rotateButton,
                     final JButton nextImageButton)
    {
        // Call once after construction. Each call adds new buttons and listeners.
        this.autoLinkButton = new AutoLinkContrastToggleButton();
        this.linkButton = new JButton("Link", new GreyScaleImageIcon());
        this.linkButton.setMargin(ComponentUtils.NULL_INSETS);
        this.linkButton.setToolTipText("Make all slices have the same contrast");
        // Starts disabled until something else enables it.
        this.linkButton.setEnabled(false);
        this.magLinkButton = new SVG$Button(ControlPanel.class, CHAIN_ICON_PATH, 16, 16, "Set all slices to this magnification and scroll");
        this.zoomLinkButton = new ZoomLinkToggleButton();
        this.zoomLinkButton.addActionListener(new ControlPanel$ZoomLinkActionListener(this));

        // Both buttons use RELATIVE in row 0, so call order sets left-to-right order: auto-link
        // first, then link.
        GridBagConstrainer.constrain(this.contrastPanel.buttonsPanel,
                                     this.autoLinkButton,
                                     GridBagConstraints.RELATIVE, 0,        // add to right.
                                     1, 1,                                  // occupies 1 cell.
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,                              // x,y weights.
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.contrastPanel.buttonsPanel,         // add to contrast buttons panel
                                     this.linkButton,
                                     GridBagConstraints.RELATIVE, 0,        // add to right.
                                     1, 1,                                  // occupies 1 cell.
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,                              // x,y weights.
                                     0, 0, 0, 0);

        this.linkButton.addActionListener(new ControlPanel$LinkContrastActionListener(this));

        this.autoLinkButton.addActionListener(new ControlPanel$AutoLinkContrastActionListener(this));

        this.layoutButtons = new LayoutButtonsPanel(frame);

        // the magnify panel contains the given buttons, the magnification link (chain) button and the zoom link button
        JPanel magnifyPanel = new JPanel();
        magnifyPanel.setBorder(new TitledBorder("Magnify"));
        magnifyPanel.setLayout(new GridBagLayout());
        // Buttons passed in start disabled until image state enables them.
        previousImageButton.setEnabled(false);
        nextImageButton.setEnabled(false);
        rotateButton.setEnabled(false);
        this.magLinkButton.setEnabled(false);
        // Bound to the frame argument rather than this.frame, so it needs no cast.
        this.magLinkButton.addActionListener(new ControlPanel$MagLinkActionListener(frame));
        // The spacer columns 0 and 4 take all extra width (weight 1), keeping columns 1 to 3
        // centred. Previous and next image sit in row 0, with rotate and mag-link below them. The
        // zoom link spans both rows in column 3.
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     new JPanel(), // empty panel, so buttons are centred
                                     0, 0,
                                     1, 2,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     previousImageButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     nextImageButton,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     rotateButton,
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     this.magLinkButton,
                                     2, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     this.zoomLinkButton,
                                     3, 0,
                                     1, 2,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(magnifyPanel, // add to magnify panel
                                     new JPanel(),  // empty panel, so buttons are centred
                                     4, 0,
                                     1, 2,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // the paging panel contains the multiple-slice shift buttons
        this.nextSliceButton.setEnabled(false);
        // All paging buttons start disabled; updateButtonStates enables them later.
        this.nextPageButton.setEnabled(false);
        this.previousSliceButton.setEnabled(false);
        this.previousPageButton.setEnabled(false);

        // Page buttons step by the image's group size; slice buttons step by one.
        this.nextPageButton.addActionListener(new ControlPanel$NextPageActionListener(this));
        this.previousPageButton.addActionListener(new ControlPanel$PreviousPageActionListener(this));
        this.nextSliceButton.addActionListener(new ControlPanel$NextSliceActionListener(this));
        this.previousSliceButton.addActionListener(new ControlPanel$PreviousSliceActionListener(this));

        JPanel pagingPanel = new JPanel();
        pagingPanel.setBorder(new TitledBorder("Paging"));
        pagingPanel.setLayout(new GridBagLayout());
        // The spacers in columns 0 and 3 centre the buttons. Next slice and next page sit in row
        // 0, with the matching previous buttons in row 1.
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     new JPanel(),  // empty panel, so buttons are centred
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     this.nextSliceButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     this.nextPageButton,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     this.previousSliceButton,
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     this.previousPageButton,
                                     2, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(pagingPanel, // add to paging panel
                                     new JPanel(),  // empty panel, so buttons are centred
                                     3, 0,
                                     1, 2,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // add the magnify panel and paging panel to a group panel so they line up horizontally
        groupsPanel = new JPanel();
        groupsPanel.setLayout(new GridBagLayout());
        // The magnify and paging groups sit side by side in one row, in the order added.
        GridBagConstrainer.constrain(groupsPanel, // add to groups panel
                                     magnifyPanel,
                                     GridBagConstraints.RELATIVE, 0,  // add next to previous component
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(groupsPanel, // add to groups panel
                                     pagingPanel,
                                     GridBagConstraints.RELATIVE, 0,  // add next to previous component
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL, // fill horizontally.
                                     GridBagConstraints.WEST,
                                     1.0, 0,
                                     0, 0, 0, 0);

        // add the layout panel and button panel to the control panel
        GridBagConstrainer.constrain(this,
                                     this.layoutButtons,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // Both use RELATIVE y in column 0, so they stack below the contrast panel in call order.
        GridBagConstrainer.constrain(this,
                                     this.groupsPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
    } // buildLayout

    /**
     * Resets the limits of the contrast adjuster sliders, keeping the current contrast levels.
     *
     * @param min             the minimum limit for the contrast level adjuster sliders.
     * @param max             the maximum limit for the contrast level adjuster sliders.
     * @param pixelDataType    the pixel data type of the image.
     */
    void resetContrast(final double min, final double max, final PixelDataType pixelDataType)
    {
        // Passes the current slider values back as the levels, so only the slider limits change.
        this.contrastPanel.reset(min,
                                 max,
                                 this.contrastPanel.contrastMinAdj.getValue(),
                                 this.contrastPanel.contrastMaxAdj.getValue(),
                                 pixelDataType);
    } // resetContrast()

    /**
     * Updates the enabled state of the buttons, depending on the image.
     */
    void updateButtonStates()
    {
        // While the frame is busy, every paging and layout control is disabled whatever the image
        // state.
        if (((MainDisplayFrame)this.frame).isBusyWithRois())
        {
            setLayoutEnabled(false);
            this.nextSliceButton.setEnabled(false);
            this.previousSliceButton.setEnabled(false);
            this.nextPageButton.setEnabled(false);
            this.previousPageButton.setEnabled(false);
        }
        else
        {
            ViewableImage viewedImage = this.frame.getViewableImage();
            setLayoutEnabled(true);
            this.nextSliceButton.setEnabled(viewedImage != null && viewedImage.canShiftSlice(1));
            this.previousSliceButton.setEnabled(viewedImage != null && viewedImage.canShiftSlice(-1));
            // Stays 0 with no image; the null checks below disable the page buttons in that case
            // anyway.
            int groupSize = 0;
            if (viewedImage != null)
                groupSize = viewedImage.getGroupSize();
            // A page step is one group. For example, with a group size of 4, next page needs a
            // shift of 4 to be possible.
            this.nextPageButton.setEnabled(viewedImage != null && viewedImage.canShiftSlice(groupSize));
            this.previousPageButton.setEnabled(viewedImage != null && viewedImage.canShiftSlice(-groupSize));
        }
    } // updateButtonStates()

    /**
     * Updates the enabled state of the magnification linking button. The button is enabled
     * when a slice is selected, unless both zoom and window are the same for all slices.
     */
    void updateMagLinkState()
    {
        ViewableImage viewedImage = this.frame.getViewableImage();
        if (viewedImage == null)
            this.magLinkButton.setEnabled(false);
        else
        {
            boolean haveSelectedSlice = viewedImage.hasSelectedSlice();
            boolean uniformZoom = viewedImage.isZoomUniform();
            boolean uniformWindow = viewedImage.isWindowUniform();
            // If zoom and window are already the same on every slice, linking would change
            // nothing, so the button stays off.
            this.magLinkButton.setEnabled(haveSelectedSlice && (!uniformZoom || !uniformWindow));
        }
    } // updateMagLinkState()

    /**
     * Sets the enabled state of the controls associated with layout.
     */
    void setLayoutEnabled(boolean enabled)
    {
        this.layoutButtons.setEnabled(enabled);
    } // setLayoutEnabled()

    /**
     * Shows or hides all optional components to make the panel less wide when the {@link MainDisplayFrame} is minimised.
     * @param minimised if true, minimise the panel.
     */
    void setMinimised(boolean minimised)
    {
        // The contrast panel always exists; the other parts exist only after buildLayout.
        this.contrastPanel.setMinimised(minimised);
        if (this.groupsPanel != null)
            this.groupsPanel.setVisible(!minimised);
        if (this.layoutButtons != null)
            this.layoutButtons.setNarrow(minimised);
        if (this.autoLinkButton != null)
            this.autoLinkButton.setVisible(!minimised);
        if (this.linkButton != null)
            this.linkButton.setVisible(!minimised);
        // Keeps the minimise toggle in step when minimising is triggered from somewhere else.
        if (this.frame instanceof MainDisplayFrame)
            ((MainDisplayFrame)this.frame).minimiseButton.setSelected(minimised); // synchronise minimise button state
    } // setMinimised()

} // ControlPanel class
