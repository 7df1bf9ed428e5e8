package com.velsavia.apps.jim;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A panel for choosing a range of slices of an image. The spinners count slices from 1; the range
 * returned counts them from 0.
 */
final class SliceRangePanel extends JPanel
{
   /**
    * The spinner for the first slice of the range, counted from 1.
    */
   private final JSpinner firstSpinner;

   /**
    * The spinner for the last slice of the range, counted from 1.
    */
   private final JSpinner lastSpinner;

   /**
    * Constructor: the range starts as all the slices of the image.
    *
    * @param image the image whose slices are chosen.
    */
   SliceRangePanel(final ViewableImage image)
   {
      super(new FlowLayout(FlowLayout.LEFT));
      final int nSlices = Math.max(1, image.getTotalNSlices());
      this.firstSpinner = new JSpinner(new SpinnerNumberModel(1, 1, nSlices, 1));
      this.lastSpinner = new JSpinner(new SpinnerNumberModel(nSlices, 1, nSlices, 1));
      this.firstSpinner.setToolTipText("The first slice of the range");
      this.lastSpinner.setToolTipText("The last slice of the range");
      this.add(new JLabel("From slice"));
      this.add(this.firstSpinner);
      this.add(new JLabel("to slice"));
      this.add(this.lastSpinner);
   } // constructor

   /**
    * Gets the first slice of the range; the lower of the two slices entered.
    *
    * @return the first slice, counted from 0.
    */
   int getFirstSlice()
   {
      return Math.min(this.value(this.firstSpinner), this.value(this.lastSpinner)) - 1;
   }

   /**
    * Gets the last slice of the range; the higher of the two slices entered.
    *
    * @return the last slice, counted from 0.
    */
   int getLastSlice()
   {
      return Math.max(this.value(this.firstSpinner), this.value(this.lastSpinner)) - 1;
   }

   private int value(final JSpinner spinner)
   {
      return ((Integer) spinner.getValue()).intValue();
   }
} // class SliceRangePanel
