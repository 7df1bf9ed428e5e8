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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A user interface to provide a contrast adjuster panel.
 */
public class ContrastAdjusterPanel extends JPanel
   {
   /**
    * Resource name for the "expand" image.
    */
   private static final String EXPAND_RESOURCE_NAME = "svg/Expand.svg";
   /**
    * Resource name for the "contract" image.
    */
   private static final String CONTRACT_RESOURCE_NAME = "svg/Contract.svg";
   /**
    * The image whose contrast is to be adjusted.
    */
   final ChangeableContrast changeableContrast;
   /**
    * Button to expand the contrast range.
    */
   public final SVG.Button expandContrastRangeButton =
         new SVG.Button(ContrastAdjusterPanel.class, EXPAND_RESOURCE_NAME,
                        12, 24,
                        "Expand the contrast range");
   /**
    * Button to reset the contrast range.
    */
   public final SVG.Button resetContrastRangeButton =
         new SVG.Button(ContrastAdjusterPanel.class, CONTRACT_RESOURCE_NAME,
                        12, 24,
                        "Reset the contrast range");
   /**
    * The minimum contrast adjuster.
    */
   public final IntensitySliderPanel contrastMinAdj;
   /**
    * The maximum contrast adjuster.
    */
   public final IntensitySliderPanel contrastMaxAdj;
   /**
    * Button for automatic reset of the contrast.
    */
   public final JButton autoContrastButton =
         new JButton("Auto", ColourMapping.MONOCHROME2);
   /**
    * Panel for icons and buttons.
    */
   public final JPanel buttonsPanel = new JPanel();

   /**
    * Creates the contrast panel with the default layout, and the reset buttons.
    *
    * @param contrast The {@link ChangeableContrast} object whose contrast is to be adjusted.
    */
   public ContrastAdjusterPanel(final ChangeableContrast contrast)
      {
      // Layout 1 with the expand and reset buttons is the default.
      this(contrast, 1, true);
      } // constructor

   /**
    * Creates the contrast panel.
    *
    * @param contrast    The {@link ChangeableContrast} object whose contrast is to be adjusted.
    * @param layout      The layout of the contrast adjuster, passed on to the {@link IntensitySliderPanel}s;
    *                    1 gives the default layout.
    * @param resetButton true if the reset buttons are required.
    */
   public ContrastAdjusterPanel(final ChangeableContrast contrast,
                                final int layout,
                                final boolean resetButton)
      {
      super();
      this.setBorder(new TitledBorder("Contrast"));
      this.changeableContrast = contrast;
      // Both sliders are given the same Auto button instance.
      this.contrastMinAdj =
            new IntensitySliderPanel("Min",
                                     this.autoContrastButton,
                                     layout);
      this.contrastMaxAdj =
            new IntensitySliderPanel("Max",
                                     this.autoContrastButton,
                                     layout);
      // A change on either slider recomputes the contrast from both sliders, so the min and max
      // listeners make the same call.
      this.contrastMinAdj.addChangeListener(new ChangeListener()
      {
      /**
       * Invoked when the target of the listener has changed its state.
       * This causes the contrast adjustments to take place.
       *
       * @param e a ChangeEvent object
       */
      @Override
      public void stateChanged(ChangeEvent e)
         {
         contrast.setContrastFromSliders();
         } // method stateChanged
      });
      this.contrastMaxAdj.addChangeListener(new ChangeListener()
      {
      /**
       * Invoked when the target of the listener has changed its state.
       * This causes the contrast adjustments to take place.
       *
       * @param e a ChangeEvent object
       */
      @Override
      public void stateChanged(ChangeEvent e)
         {
         contrast.setContrastFromSliders();
         } // method stateChanged
      });
      // set up the Auto contrast button
      this.autoContrastButton.setMargin(ComponentUtils.NULL_INSETS);
      this.autoContrastButton.setToolTipText("Automatically adjust the contrast");

      // The Auto button does nothing until an image is loaded.
      this.autoContrastButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
         {
         if (contrast.isImageLoaded())
            {
            // Busy cursors are set outside the try so that finally restores them even if
            // autoContrast throws.
            contrast.busyCursors();
            try
               {
               contrast.autoContrast();
               // The button is disabled only after a successful auto-contrast. Within this class
               // only setEnabled(true) re-enables it.
               autoContrastButton.setEnabled(false);
               contrast.showStatus("contrast set");
               }
            finally
               {
               contrast.readyCursors();
               } // finally
            } // if
         }
      });

      // The panel is created and added to the layout even when reset buttons are not wanted, so in
      // that case an empty cell is laid out.
      JPanel resetButtonPanel = new JPanel();
      if (resetButton)
         {
         // Layout 1 stacks expand and reset vertically (2 rows by 1 column); other layouts put
         // them side by side (1 row by 2 columns).
         if (layout == 1)
            resetButtonPanel.setLayout(new GridLayout(2, 1));
         else
            resetButtonPanel.setLayout(new GridLayout(1, 2));

         resetButtonPanel.add(this.expandContrastRangeButton);
         resetButtonPanel.add(this.resetContrastRangeButton);
         } // if

      // lay out the widgets
      this.setLayout(new GridBagLayout());
      this.buttonsPanel.setLayout(new GridBagLayout());
      // Layout 1 places min, reset buttons and max in one row. The buttons panel goes in the next
      // row with gridwidth 0 (REMAINDER), spanning the whole width. Other layouts use a 2x2 grid:
      // min and reset on row 0, max and the buttons panel on row 1.
      if (layout == 1)
         {
         GridBagConstrainer.constrain(this.buttonsPanel, this.autoContrastButton,
                                      0, 0, 1, 1,
                                      GridBagConstraints.NONE, GridBagConstraints.EAST,
                                      0.0, 0.0,
                                      0, 0, 0, 0);

         GridBagConstrainer.constrain(this, this.contrastMinAdj,
                                      0, 0, 1, 1,
                                      GridBagConstraints.BOTH, GridBagConstraints.EAST,
                                      1.0, 1.0,
                                      0, 0, 4, 0);
         GridBagConstrainer.constrain(this, resetButtonPanel,
                                      GridBagConstraints.RELATIVE, 0, 1, 1,
                                      GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                      0.0, 0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this, this.contrastMaxAdj,
                                      GridBagConstraints.RELATIVE, 0, 1, 1,
                                      GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                      1.0, 1.0,
                                      0, 0, 4, 0);
         GridBagConstrainer.constrain(this, this.buttonsPanel,
                                      0, GridBagConstraints.RELATIVE, 0, 1,
                                      GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                      0.0, 0.0,
                                      0, 0, 0, 0);
         }
      else
         {
         GridBagConstrainer.constrain(this.buttonsPanel, this.autoContrastButton,
                                      0, 0, 1, 1,
                                      GridBagConstraints.NONE, GridBagConstraints.SOUTH,
                                      0.0, 0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this, this.contrastMinAdj,
                                      0, 0, 1, 1,
                                      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                      1.0, 0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this, resetButtonPanel,
                                      1, 0, 1, 1,
                                      GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                      0.0, 0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this, this.contrastMaxAdj,
                                      0, 1, 1, 1,
                                      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                      1.0, 0.0,
                                      0, 0, 0, 0);
         // gridheight REMAINDER lets the buttons panel take all rows from row 1 down.
         GridBagConstrainer.constrain(this, this.buttonsPanel,
                                      1, 1, 1, GridBagConstraints.REMAINDER,
                                      GridBagConstraints.VERTICAL, GridBagConstraints.CENTER,
                                      0.0, 0.0,
                                      0, 0, 0, 0);
         } // else
      // The panel starts disabled until an image is available. The overridden setEnabled changes
      // only the child components, not the JPanel's own enabled flag.
      this.setEnabled(false);
      } // constructor

   /**
    * Reset the whole contrast window.
    *
    * @param minDataValue the image minimum data value.
    * @param maxDataValue the image maximum data value.
    * @param minContrast  the value for the minimum contrast adjuster.
    * @param maxContrast  the value for the maximum contrast adjuster.
    * @param type         the pixel data type.
    */
   public void reset(double minDataValue,
                     double maxDataValue,
                     double minContrast,
                     double maxContrast,
                     PixelDataType type)
      {
      // Both sliders get the same data range; each gets its own starting value.
      this.contrastMinAdj.reset(minDataValue, maxDataValue, minContrast, type);
      this.contrastMaxAdj.reset(minDataValue, maxDataValue, maxContrast, type);
      } // method reset

   /**
    * Enables (or disables) the components of the panel.
    *
    * @param enableIt true to enable, otherwise false.
    */
   @Override
   public void setEnabled(boolean enableIt)
      {
      this.contrastMinAdj.setEnabled(enableIt);
      this.contrastMaxAdj.setEnabled(enableIt);
      this.expandContrastRangeButton.setEnabled(enableIt);
      this.resetContrastRangeButton.setEnabled(enableIt);
      this.autoContrastButton.setEnabled(enableIt);
      } // method setEnabled

   /**
    * Minimises or maximises the panel.
    *
    * @param toMinimise true if the panel is to be minimised
    */
   public void setMinimised(boolean toMinimise)
      {
      // Minimising hides only the range buttons; the Auto button stays visible.
      this.contrastMinAdj.setMinimised(toMinimise);
      this.contrastMaxAdj.setMinimised(toMinimise);
      this.expandContrastRangeButton.setVisible(!toMinimise);
      this.resetContrastRangeButton.setVisible(!toMinimise);
      } // method setMinimised

   } // class ContrastAdjusterPanel
