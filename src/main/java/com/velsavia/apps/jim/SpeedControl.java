package com.velsavia.apps.jim;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The control for the speed at which a movie is played, in frames per second.
 */
final class SpeedControl extends JPanel
{
	/**
	 * The slowest and fastest speeds, in frames per second.
	 */
	private static final int MIN_FPS = 1;
	private static final int MAX_FPS = 60;

	/**
	 * The speed when the control is made.
	 */
	private static final int DEFAULT_FPS = 10;

	/**
	 * The slider holding the speed.
	 */
	private final JSlider slider = new JSlider(MIN_FPS, MAX_FPS, DEFAULT_FPS);

	/**
	 * The label showing the speed.
	 */
	private final JLabel label = new JLabel();

	/**
	 * Constructor.
	 */
	SpeedControl()
	{
		super(new BorderLayout(4, 0));
		this.slider.setToolTipText("The speed of the movie, in frames per second");
		this.slider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				SpeedControl.this.updateLabel();
			}
		});
		this.updateLabel();
		this.add(this.slider, BorderLayout.CENTER);
		this.add(this.label, BorderLayout.EAST);
	} // constructor

	/**
	 * Gets the speed.
	 *
	 * @return the speed, in frames per second.
	 */
	int getFramesPerSecond()
	{
		return this.slider.getValue();
	}

	/**
	 * Sets the speed, rounded to whole frames per second and kept within the range of the control.
	 *
	 * @param fps the speed, in frames per second.
	 */
	void setFramesPerSecond(final float fps)
	{
		this.slider.setValue(Math.max(MIN_FPS, Math.min(MAX_FPS, Math.round(fps))));
	}

	private void updateLabel()
	{
		this.label.setText(this.slider.getValue() + " f.p.s.");
	}
} // class SpeedControl
