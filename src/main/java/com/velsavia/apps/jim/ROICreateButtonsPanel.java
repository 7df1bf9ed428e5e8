package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A Panel that has a button for creating each ROI. Buttons automatically
 * have a tooltip which names the ROI type that they pertain to.
 */
final class ROICreateButtonsPanel extends JPanel
{
    /**
     * This holds one entry for each button actually created, in the order of ROI.getClasses().
     * setEnabled() uses it.
     */
    List<JButton> buttons = new LinkedList<JButton>();

    ROICreateButtonsPanel(final MainDisplayFrame mainFrame,
                          final ROIToolkitDialog toolkitDialog)
    {
        super();

        this.setLayout(new GridBagLayout());

        List<Class<? extends ROI>> roiClassList = ROI.getClasses();

        ActionListener listener = new ROICreateActionListener(mainFrame, toolkitDialog);

        Class<?> roiClass;
        String roiName;
        Icon roiIcon;
        int nButtons = 0;
        int row = 0;

        /*
         * Scan over the list of ROI types and create a button for each of them
         */
        for (Iterator<Class<? extends ROI>> it = roiClassList.iterator(); it.hasNext(); )
        {
            roiClass = it.next();
            try
            {
                // getDeclaredMethod only finds methods that this class declares itself. A class
                // that inherits getName() or getButtonIcon() without redeclaring it is therefore
                // skipped through NoSuchMethodException. The target argument is ignored for static
                // methods.
                roiName = (String)roiClass.getDeclaredMethod("getName").invoke(roiClass, (Object[])null); // call the static method getName() for this ROI class
                roiIcon = (Icon)roiClass.getDeclaredMethod("getButtonIcon").invoke(roiClass, (Object[])null); // call the static method getButtonIcon() for this ROI class
                JButton button = new JButton(roiIcon);
                // The listener compares against this fully qualified class name to choose the ROI
                // type.
                button.setActionCommand(roiClass.getName());
                button.setMargin(ComponentUtils.NULL_INSETS);
                button.setToolTipText("Create a new " + roiName + " ROI");
                button.addActionListener(listener);
                this.buttons.add(button);
                // Buttons are laid out five per row, so buttons 0-4 go on row 0 and 5-9 on row 1.
                // nButtons counts only the buttons created, so skipped classes leave no gaps.
                row = nButtons / 5;
                GridBagConstrainer.constrain(this, button,
                                             -1, row,
                                             1, 1,
                                             GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                             0.0, 0.0,
                                             0, 0, 0, 0);
                nButtons++;
            }
            catch (NoSuchMethodException ignored) // don't worry if it doesn't have the right methods
            {
            }
            catch (InvocationTargetException | IllegalAccessException e)
            {
                // Any other reflection failure means a listed ROI class cannot be used, so
                // construction fails outright.
                throw new InternalError("couldn't invoke method on " + roiClass.getSimpleName() + " in ROICreateButtonsPanel(<init>): " + e.getMessage());
            }
        } // for ...

    } // constructor

    /**
     * Get the list of buttons.
     *
     * @return the list of buttons.
     */
    List<JButton> getButtons()
    {
        return this.buttons;
    }


    /**
     * Enable or disable all buttons.
     *
     * @param enable whether all buttons should be enabled or disabled.
     */
    @Override
    public void setEnabled(final boolean enable)
    {
        // Only the buttons change state; the panel's own enabled flag is left as it is.
        for (Iterator<JButton> it = this.buttons.iterator(); it.hasNext(); )
        {
            JButton button = it.next();
            button.setEnabled(enable);
        }
    } // setEnabled()

} // ROICreateButtonsPanel
