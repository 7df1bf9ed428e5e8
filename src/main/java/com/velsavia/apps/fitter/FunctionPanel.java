package com.velsavia.apps.fitter;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel holding the GUI components that set up one {@link FittableFunction}. One such panel
 * stands in each tab of the {@link FunctionSelectorPanel}.
 * <p>
 * The ActionEvents of the buttons, text fields and combo boxes added to the panel are passed on
 * to the ActionListeners registered with the panel.
 */
abstract class FunctionPanel extends JPanel
{
    /**
     * The listeners registered with this panel. The {@link ForwardingListener} locks this list
     * while it passes an event on.
     */
    final List<ActionListener> listeners = new ArrayList<ActionListener>();

    /** The frame that holds this panel. */
    final ImageFitterFrame parentFrame;

    /** Passes the events of this panel's components on to the listeners. */
    private final ForwardingListener forwardingListener = new ForwardingListener(this);

    /**
     * Creates a FunctionPanel.
     *
     * @param parentFrame the frame that holds this panel.
     */
    FunctionPanel(final ImageFitterFrame parentFrame)
    {
        super();
        this.parentFrame = parentFrame;
    } // constructor

    /**
     * Gets the name of the function set up by this panel.
     *
     * @return the function name.
     */
    public abstract String getFunctionName();

    /**
     * Gets the function with the settings of this panel.
     *
     * @return the function to be fitted.
     * @throws InvalidArgumentException if a setting is invalid.
     */
    public abstract FittableFunction getFunction() throws InvalidArgumentException;

    /**
     * Gets the settings of this panel as a "name=value,name=value,..." string, suitable for a
     * preset. {@link #applyPreset(String)} sets the panel up again from it.
     *
     * @return the settings string.
     * @throws InvalidComponentStateException if a component is in an invalid state.
     */
    public abstract String toPresetString() throws InvalidComponentStateException;

    /**
     * Sets the panel up from a settings string made by {@link #toPresetString()}.
     *
     * @param presetString the settings string.
     */
    public abstract void applyPreset(String presetString);

    /**
     * Gets the name of the independent variable used when fitting (e.g. TE, TR).
     *
     * @return the name of the independent variable.
     */
    public abstract String getParameterName();

    /**
     * Gets the units of the independent variable used when fitting.
     *
     * @return the units of the independent variable.
     */
    public abstract String getUnits();

    /**
     * Gets the base name of the input images: the name of the independent variable.
     *
     * @return the base name of the input images, or null if there is none.
     */
    String getInputBaseName()
    {
        return this.getParameterName();
    }

    /**
     * Gets the suffix of the output image names: the function name, without the characters that
     * cannot stand in a file name.
     *
     * @return the suffix of the output image names.
     */
    String getOutputSuffix()
    {
        return "_" + this.getFunctionName().replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Adds an ActionListener to this panel.
     *
     * @param listener the ActionListener to add.
     */
    public void addActionListener(final ActionListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes an ActionListener from this panel.
     *
     * @param listener the ActionListener to remove.
     */
    public void removeActionListener(final ActionListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * Adds a component to this panel; the ActionEvents of a button, text field or combo box are
     * passed on to this panel's listeners.
     */
    @Override
    protected void addImpl(final Component comp, final Object constraints, final int index)
    {
        super.addImpl(comp, constraints, index);
        if (comp instanceof AbstractButton)
            ((AbstractButton)comp).addActionListener(this.forwardingListener);
        else if (comp instanceof JTextField)
            ((JTextField)comp).addActionListener(this.forwardingListener);
        else if (comp instanceof JComboBox)
            ((JComboBox<?>)comp).addActionListener(this.forwardingListener);
    }

} // class FunctionPanel
