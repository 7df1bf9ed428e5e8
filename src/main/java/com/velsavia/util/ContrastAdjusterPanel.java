package com.velsavia.util;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.PixelDataType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Swing class for adjusting contrast.
 */
public class ContrastAdjusterPanel extends JPanel
{

  /**
   * Resource path to svg/Expand.svg
   */
  private static final String EXPAND_RESOURCE_NAME = "svg/Expand.svg";

  /**
   * Resource path to svg/Contract.svg
   */
  private static final String CONTRACT_RESOURCE_NAME = "svg/Contract.svg";

  /**
   * Receives every range change from the Min and Max adjusters and the auto-contrast request.
   */
  final ChangeableContrast changeableContrast;

  /**
   * The "expand contrast range" button.
   */
  public final SVG$Button expandContrastRangeButton =
          new SVG$Button(ContrastAdjusterPanel.class,
                  EXPAND_RESOURCE_NAME,
                  12,
                  24,
                  "Expand the contrast range");

  /**
   * The "reset contrast range" button.
   */
  public final SVG$Button resetContrastRangeButton =
          new SVG$Button(ContrastAdjusterPanel.class,
                  CONTRACT_RESOURCE_NAME,
                  12,
                  24,
                  "Reset the contrast range");

  /**
   * The contrast minimum adjustor.
   */
  public final IntensitySliderPanel contrastMinAdj;

  /**
   * The contrast maximum adjustor.
   */
  public final IntensitySliderPanel contrastMaxAdj;

  /**
   * The Auto contrast button.
   */
  public final JButton autoContrastButton = new JButton("Auto", ColourMapping.MONOCHROME2);

  /**
   * Panel containing buttons.
   */
  public final JPanel buttonsPanel = new JPanel();


  /**
   * Constructor.
   *
   * @param changeableContrast the changeable contrast object to hold settings and register listeners.
   */
  public ContrastAdjusterPanel(final ChangeableContrast changeableContrast)
  {
    this(changeableContrast, SwingConstants.VERTICAL, true);
  }

  /**
   * Constructor.
   *
   * @param changeableContrast the changeable contrast object to hold settings and register listeners.
   * @param orientation        the orientation of the panel (SwingConstants.HORIZONTAL or SwingConstants.VERTICAL).
   * @param showResetButtons   true to show the "expand" and "reset" buttons.
   */
  public ContrastAdjusterPanel(final ChangeableContrast changeableContrast, final int orientation, final boolean showResetButtons)
  {
    this.setBorder(new TitledBorder("Contrast"));
    this.changeableContrast = changeableContrast;
    // Both adjusters are given the same Auto button.
    this.contrastMinAdj = new IntensitySliderPanel("Min", this.autoContrastButton, orientation);
    this.contrastMaxAdj = new IntensitySliderPanel("Max", this.autoContrastButton, orientation);

    // add listeners to the Min and Max editors
    this.contrastMinAdj.addChangeListener(new ChangeListener()
    {
      public void stateChanged(final ChangeEvent e)
      {
        // Moving Min above Max drags Max up with it. For example, Min 120 and Max 100 give a range
        // of 120 to 120, so the range passed on is never inverted.
        double min = contrastMinAdj.getValue();
        double max = contrastMaxAdj.getValue();

        // minimum cannot exceed max
        if (min > max)
        {
          contrastMaxAdj.setValue(min);
          max = min;
        }

        ContrastAdjusterPanel.this.changeableContrast.setContrast(min, max);
      } // stateChanged()
    }); // addChangeListener()

    this.contrastMaxAdj.addChangeListener(new ChangeListener()
    {
      public void stateChanged(final ChangeEvent e)
      {
        double min = contrastMinAdj.getValue();
        double max = contrastMaxAdj.getValue();

        // maximum cannot be less than min
        if (max < min)
        {
          // Mirror of the Min listener. Max 80 with Min 100 gives a range of 80 to 80.
          contrastMinAdj.setValue(max);
          min = max;
        }

        ContrastAdjusterPanel.this.changeableContrast.setContrast(min, max);
      }
    });

    this.autoContrastButton.setMargin(ComponentUtils.NULL_INSETS);
    this.autoContrastButton.setToolTipText("Automatically adjust the contrast");
    this.autoContrastButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent e)
      {
        // auto contrast adjustment
        ContrastAdjusterPanel.this.changeableContrast.autoContrast();
      }
    });

    // panel holding the expand and reset buttons
    JPanel resetButtons = new JPanel();
    // When the buttons are not shown, the empty panel still takes its cell in the layout.
    if (showResetButtons)
    {
      if (orientation == SwingConstants.VERTICAL)
        resetButtons.setLayout(new GridLayout(2, 1));
      else
        resetButtons.setLayout(new GridLayout(1, 2));
      resetButtons.add(this.expandContrastRangeButton);
      resetButtons.add(this.resetContrastRangeButton);
    }

    // Vertical: Min, the reset buttons and Max sit along the first row, with the Auto button panel
    // on the row below. Horizontal: Min and Max are stacked in column 0, with the reset buttons
    // and Auto panel beside them.
    this.setLayout(new GridBagLayout());
    this.buttonsPanel.setLayout(new GridBagLayout());
    if (orientation == SwingConstants.VERTICAL)
    {
      GridBagConstrainer.constrain(this.buttonsPanel,
              this.autoContrastButton,
              0,
              0,
              1,
              1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              this.contrastMinAdj,
              0,
              0,
              1,
              1,
              GridBagConstraints.BOTH,
              GridBagConstraints.EAST,
              1.0,
              1.0,
              0,
              0,
              4,
              0);
      GridBagConstrainer.constrain(this,
              resetButtons,
              GridBagConstraints.RELATIVE,
              0,
              1,
              1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              this.contrastMaxAdj,
              GridBagConstraints.RELATIVE,
              0,
              1,
              1,
              GridBagConstraints.BOTH,
              GridBagConstraints.WEST,
              1.0,
              1.0,
              0,
              0,
              4,
              0);
      GridBagConstrainer.constrain(this,
              this.buttonsPanel,
              0,
              GridBagConstraints.RELATIVE,
              0,
              1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
    }
    else // horizontal orientation
    {
      GridBagConstrainer.constrain(this.buttonsPanel,
              this.autoContrastButton,
              0,
              0,
              1,
              1,
              GridBagConstraints.NONE,
              GridBagConstraints.SOUTH,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              this.contrastMinAdj,
              0,
              0,
              1,
              1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              resetButtons,
              1,
              0,
              1,
              1,
              GridBagConstraints.NONE,
              GridBagConstraints.CENTER,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              this.contrastMaxAdj,
              0,
              1,
              1,
              1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0,
              0.0,
              0,
              0,
              0,
              0);
      GridBagConstrainer.constrain(this,
              this.buttonsPanel,
              1,
              1,
              1,
              0,
              GridBagConstraints.VERTICAL,
              GridBagConstraints.CENTER,
              0.0,
              0.0,
              0,
              0,
              0,
              0);
    } // panel is horizontal
    // The panel starts disabled. reset() does not enable it, so callers must call
    // setEnabled(true).
    this.setEnabled(false);
  } // constructor

  /**
   * Reset the range and values of the min and max adjusters.
   *
   * @param min            minimum allowed value.
   * @param max            maximum allowed value.
   * @param minSliderValue the value for the minimum adjuster.
   * @param maxSliderValue the value for the maximum adjuster.
   * @param type           pixel data type.
   */
  public void reset(final double min, final double max, final double minSliderValue, final double maxSliderValue,
                    final PixelDataType type)
  {
    // Both adjusters share the same allowed range and differ only in their starting values.
    this.contrastMinAdj.reset(min, max, minSliderValue, type);
    this.contrastMaxAdj.reset(min, max, maxSliderValue, type);
  } // reset()

  /**
   * Sets the enabled status of the panel and all of its children.
   *
   * @param enabled true or false.
   */
  @Override
  public void setEnabled(final boolean enabled)
  {
    // super.setEnabled is not called, so only these children change. The panel's own enabled flag
    // stays as it was.
    this.contrastMinAdj.setEnabled(enabled);
    this.contrastMaxAdj.setEnabled(enabled);
    this.expandContrastRangeButton.setEnabled(enabled);
    this.resetContrastRangeButton.setEnabled(enabled);
    this.autoContrastButton.setEnabled(enabled);
  }

  /**
   * Minimise or maximise this panel.
   * <p>
   * In the minimised state, the expand and reset buttons are hidden.
   *
   * @param minimised true to minimise, otherwise false to maximise.
   */
  public void setMinimised(final boolean minimised)
  {
    this.contrastMinAdj.setMinimised(minimised);
    this.contrastMaxAdj.setMinimised(minimised);
    // Only the two buttons are hidden. Their holder panel stays in the layout.
    this.expandContrastRangeButton.setVisible(!minimised);
    this.resetContrastRangeButton.setVisible(!minimised);
  } // setMinimised()


} // class ContrastAdjusterPanel
