/*
 * Builds a grid of icon buttons, one for each ROI class from ROI.getClasses() that declares both
 * getName and getButtonIcon, and connects them all to one shared ROICreateActionListener. Each
 * button's action command is the class's full name, which is how that listener tells which ROI to
 * create. setEnabled switches all the buttons on or off together.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel that holds buttons for creating ROIs.
 */
final class ROICreateButtonsPanel extends JPanel
{
    /**
     * Buttons in the order of ROI.getClasses(), leaving out classes without the two methods.
     */
    List<JButton> buttons = new LinkedList<JButton>();

    /**
     * Constructor.
     *
     * @param frame  the main JIM display frame.
     * @param dialog the parent dialog.
     */
    ROICreateButtonsPanel(final MainDisplayFrame frame, final ROIToolkitDialog dialog)
    {
        super();

        this.setLayout(new GridBagLayout());

        // populate panel with buttons
        Icon icon = null;

        List<Class<? extends ROI>> roiTypes = ROI.getClasses();

        ROICreateActionListener roiCreateActionListener = new ROICreateActionListener(frame, dialog);

        int nROIs = 0;

        for (Class<? extends ROI> c : roiTypes)
        {
            JButton button;
            try
            {
                // The methods are invoked reflectively with the class object as target, which
                // Method.invoke ignores for static methods. getDeclaredMethod only finds methods
                // declared in c itself, not inherited ones, so a class lacking either one raises
                // NoSuchMethodException and gets no button.
                String name = (String)(c.getDeclaredMethod("getName").invoke(c, (Object[])null));
                icon = (Icon)(c.getDeclaredMethod("getButtonIcon").invoke(c, (Object[])null));
                button = new JButton(icon);
                button.setActionCommand(c.getName()); // full class name, so the listener can identify the ROI type
                button.setMargin(ComponentUtils.NULL_INSETS);
                button.setToolTipText("Create a new " + name + " ROI");
                button.addActionListener(roiCreateActionListener);
                this.buttons.add(button);
                // gridy is nROIs / 5 and gridx is RELATIVE, so five buttons fill each row: the
                // sixth button (nROIs 5) starts row 1. nROIs counts only buttons actually added,
                // so skipped classes leave no gaps.
                GridBagConstrainer.constrain(this,
                                             button,
                                             GridBagConstraints.RELATIVE, nROIs / 5,
                                             1, 1,
                                             GridBagConstraints.NONE,
                                             GridBagConstraints.NORTHWEST,
                                             0.0, 0.0,
                                             0, 0, 0, 0);
                nROIs++;
            }
            catch (NoSuchMethodException ex)
            {
                ;		// does not have a getButtonIcon or getName class method - ignore
            }
            catch (InvocationTargetException ex)
            {
                // Reflection failures other than a missing method become InternalError and abort
                // building the panel.
                throw new InternalError("couldn't invoke method on " +
                                                c.getSimpleName() +
                                                " in ROICreateButtonsPanel(<init>): " + ex.getMessage());
            }
            catch (IllegalAccessException ex)
            {
                throw new InternalError("couldn't invoke method on " +
                                                c.getSimpleName() +
                                                " in ROICreateButtonsPanel(<init>): " + ex.getMessage());
            }
        }
    }

    List<JButton> getButtons()
    {
        return this.buttons;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the buttons change; super.setEnabled is not called, so the panel's own enabled flag
        // stays as it was.
        for (JButton button : this.buttons)
        {
            button.setEnabled(enabled);
        }
    }
}
