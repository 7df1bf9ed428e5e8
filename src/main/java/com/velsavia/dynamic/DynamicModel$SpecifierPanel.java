package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The panel with which the user specifies the parameters of a {@link DynamicModel}. One such
 * panel stands in each tab of the {@link DynamicModelSelection$Panel}.
 * <p>
 * A subclass adds {@link #modelChangedListener} to each of its components whose change alters
 * the model; the listeners registered with the panel are then told of the change.
 */
public abstract class DynamicModel$SpecifierPanel extends JPanel implements PreferencesSettable {

    /**
     * The dynamic frame that holds this panel.
     */
    protected final AbstractDynamicFrame parentFrame;

    /**
     * The listeners registered with this panel. The {@link #modelChangedListener} locks this list
     * while it passes an event on.
     */
    final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

    /**
     * Passes the model change events of this panel's components on to the registered listeners.
     */
    protected final ActionListener modelChangedListener = new DynamicModel$SpecifierPanel$ModelChangedListener(this);

    /**
     * Creates a specifier panel.
     *
     * @param parentFrame the dynamic frame that holds the panel.
     */
    protected DynamicModel$SpecifierPanel(final AbstractDynamicFrame parentFrame) {
        super();
        this.parentFrame = parentFrame;
    }

    /**
     * Creates the model with the parameters set in this panel.
     *
     * @param nTimePoints the number of time points in the dynamic series.
     * @param nSlices     the number of slice locations.
     * @param dt          the time between successive frames.
     * @param image       an image the model may use (e.g. a mask), or null.
     * @return the model.
     * @throws InvalidArgumentException if a parameter set in the panel is invalid.
     */
    public abstract DynamicModel getModel(int nTimePoints,
                                          int nSlices,
                                          float dt,
                                          ReadableImage image) throws InvalidArgumentException;

    /**
     * Adds a listener that is told when the model specified by this panel changes.
     *
     * @param listener the listener to add.
     */
    public void addActionListener(final ActionListener listener) {
        synchronized (this.actionListeners) {
            this.actionListeners.add(listener);
        }
    }

    /**
     * Removes a listener added by {@link #addActionListener(ActionListener)}.
     *
     * @param listener the listener to remove.
     */
    public void removeActionListener(final ActionListener listener) {
        synchronized (this.actionListeners) {
            this.actionListeners.remove(listener);
        }
    }

    /**
     * Shows an error message in the dynamic frame that holds this panel.
     *
     * @param message the error message.
     */
    @Override
    public void showError(final String message) {
        this.parentFrame.showError(message);
    }

} // class DynamicModel$SpecifierPanel
