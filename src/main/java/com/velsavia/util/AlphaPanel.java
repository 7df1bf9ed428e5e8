package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * A panel with a slider to set the opacity (alpha) of a displayed object, from 0 (transparent) to
 * 1 (opaque). Listeners are told when the alpha changes.
 */
public class AlphaPanel extends JPanel
{
	/**
	 * The number of slider steps between transparent and opaque.
	 */
	private static final int STEPS = 100;

	/**
	 * The slider.
	 */
	private final JSlider slider;

	/**
	 * The listeners told of changes.
	 */
	private final List<AlphaChangeListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates the panel.
	 *
	 * @param orientation the orientation of the slider: SwingConstants.HORIZONTAL (0) or
	 *                    SwingConstants.VERTICAL (1).
	 */
	public AlphaPanel(final int orientation)
	{
		this.setLayout(new GridBagLayout());
		this.slider = new JSlider(orientation == SwingConstants.VERTICAL ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL,
		                          0, STEPS, STEPS);
		this.slider.setToolTipText("Set the opacity: left/bottom is transparent, right/top is opaque");
		this.slider.addChangeListener(e -> {
			final ChangeEvent event = new ChangeEvent(AlphaPanel.this);
			for (AlphaChangeListener listener : AlphaPanel.this.listeners)
				listener.alphaChanged(event);
		});
		GridBagConstrainer.constrain(this, new JLabel("Opacity:"), GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.slider, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the alpha.
	 *
	 * @return the alpha, from 0 (transparent) to 1 (opaque).
	 */
	public float getAlpha()
	{
		return (float) this.slider.getValue() / STEPS;
	}

	/**
	 * Sets the alpha. The listeners are told if it changes.
	 *
	 * @param alpha the alpha, from 0 (transparent) to 1 (opaque); clamped to that range.
	 */
	public void setAlpha(final float alpha)
	{
		this.slider.setValue(Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * STEPS));
	}

	/**
	 * Adds a listener to be told when the alpha changes.
	 *
	 * @param listener the listener.
	 */
	public void addAlphaChangeListener(final AlphaChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Enables or disables the slider.
	 *
	 * @param enabled true to enable.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.slider.setEnabled(enabled);
	}

	/**
	 * A listener for changes of the alpha.
	 */
	public interface AlphaChangeListener extends EventListener
	{
		/**
		 * Called when the alpha has changed.
		 *
		 * @param e the event, whose source is the AlphaPanel.
		 */
		void alphaChanged(ChangeEvent e);
	}
}
