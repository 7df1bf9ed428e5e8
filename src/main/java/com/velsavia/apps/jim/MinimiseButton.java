package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A button used to expand/contract either a control panel or a the ROI panel in the Jim window.
 */
class MinimiseButton extends JToggleButton
{

    /**
     * Horizontal icons are built with (7, 14) and the vertical variants swap these to (14, 7).
     */
    private final static int longSize = 14;
    private final static int shortSize = 7;
    private final static String contractPanelSvg = "svg/ContractPanel.svg";
    private final static String contractPanelVerticalSvg = "svg/ContractPanelVertical.svg";
    private final static String expandPanelSvg = "svg/ExpandPanel.svg";
    private final static String expandPanelVerticalSvg = "svg/ExpandPanelVertical.svg";
    /**
     * Built once when the class loads and shared by every button.
     */
    private final static Icon contractIcon = SVG.getIcon(MinimiseButton.class, contractPanelSvg, shortSize, longSize);
    private final static Icon contractVerticalIcon = SVG.getIcon(MinimiseButton.class, contractPanelVerticalSvg, longSize, shortSize);
    private final static Icon expandIcon = SVG.getIcon(MinimiseButton.class, expandPanelSvg, shortSize, longSize);
    private final static Icon expandVerticalIcon = SVG.getIcon(MinimiseButton.class, expandPanelVerticalSvg, longSize, shortSize);

    /**
     * Only one of these two is ever set, depending on which constructor was used.
     */
    ControlPanel controlPanel = null;
    ROIToolkitDialog roiToolkitDialog = null;

    private String expandTip;
    private String shrinkTip;

    /**
     * Constructor for the minimise button to minimise the control panel.
     *
     * @param controlPanel the control panel.
     */
    MinimiseButton(final ControlPanel controlPanel)
    {
        // Type 0 selects the horizontal contract and expand icons.
        this(0);
        this.controlPanel = controlPanel;
        this.expandTip = "Click to expand the control panel";
        this.shrinkTip = "Click to shrink the control panel";
        this.updateToolTip();

        this.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Selected means the control panel is minimised.
                MinimiseButton.this.controlPanel.setMinimised(MinimiseButton.this.isSelected());
                MinimiseButton.this.updateToolTip();
            }
        });
    } // MinimiseButton(ControlPanel)

    /**
     * Constructor for the minimise button to minimise the ROI panel in the ROI dialog.
     *
     * @param roiToolkitDialog the ROI dialog.
     */
    MinimiseButton(final ROIToolkitDialog roiToolkitDialog)
    {
        // Type 1 selects the vertical icons.
        this(1);
        this.roiToolkitDialog = roiToolkitDialog;
        this.expandTip = "Click to expand the ROI panel";
        this.shrinkTip = "Click to shrink the ROI panel";
        this.updateToolTip();

        this.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Selected turns the ROI dialog's stats mode on.
                MinimiseButton.this.roiToolkitDialog.setStatsMode(MinimiseButton.this.isSelected());
                MinimiseButton.this.updateToolTip();
            }
        });
    } // MinimiseButton(ROIToolkitDialog)

    /**
     * Constructor for the minimise button.
     *
     * @param buttonType Equal to 0 for a contract/expand control panel button, equal to 1 for a contract/expand
     *                   ROI panel button.
     */
    private MinimiseButton(int buttonType)
    {
        // Any type other than 0 gets the vertical icons. The button starts unselected, showing the
        // contract icon.
        super((buttonType == 0) ? contractIcon : contractVerticalIcon, false);
        // Zero margin keeps the button no larger than its icon.
        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setSelectedIcon((buttonType == 0) ? expandIcon : expandVerticalIcon);
        this.updateToolTip();
    } // MinimiseButton(int)

    /**
     * Set the selection state of the button.
     *
     * @param selected if true, sets the button selected.
     */
    public void setSelected(boolean selected)
    {
        // JToggleButton.setSelected fires no ActionEvent. A programmatic change therefore updates
        // the tool tip but does not minimise or expand the panel.
        super.setSelected(selected);
        this.updateToolTip();
    } // setSelected(boolean)

    /**
     * Update the tool tip text when the button state changes.
     */
    final void updateToolTip()
    {
        // Selected shows the expand icon, so the tip offers expanding.
        if (this.isSelected())
            this.setToolTipText(this.expandTip);
        else
            this.setToolTipText(this.shrinkTip);
    } // updateToolTip()

} // MinimiseButton class
