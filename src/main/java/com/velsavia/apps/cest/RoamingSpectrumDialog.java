package com.velsavia.apps.cest;

import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.RoamingResponseDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.util.List;

/**
 * A window for showing a roaming response spectrum.
 * Constructed on the event dispatch thread.
 */
public final class RoamingSpectrumDialog
        extends GraphWindow
{
   /**
    * Construct the roaming spectrum dialog.
    * Must be constructed on the event dispatching thread.
    *
    * @param tool the CEST tool that invoked this dialog.
    */
   RoamingSpectrumDialog(CestAnalysisFrame tool)
   {
      super("Roaming Z-spectrum", // title
            tool,
            null,
            false,
            true,
            true
      );
      this.tool = tool;

      // customize the GraphWindow interface
      this.graphPanel.setYLabel("Intensity");
      this.setReadout(GridMode.XY,
            "Freq. offset=",
            "Intensity=",
            "ppm",
            null);
      this.setDoneButtonToolTipText("Finish with roaming Z-spectrum");

      Dimension size = tool.getSize();
      Point location = tool.getLocation();
      // The dialog is placed 10 pixels right of the tool's right edge and 20 pixels below its top.
      // For example, a tool at (100, 50) that is 800 wide puts the dialog at (910, 70).
      int newX = (int) (location.getX() + size.getWidth() + 10);
      int newY = (int) (location.getY() + 20);

      // add extra elements to the extras panel
      this.extrasPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this.extrasPanel,
              this.plotModePanel,
              0, 0,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      this.setLocation(newX, newY);
      // This runs after setLocation() so a position past the screen edge can be pulled back into
      // view.
      FrameUtils.makeFullyVisible(this);
   }

   public void showSpectra(List<LineSeries> spectra)
   {
      int spectrumNumber = 0;
      for (LineSeries spectrum : spectra)
      {
         // The first spectrum replaces any existing data and later ones are overlaid. An empty
         // list leaves the old data in place.
         if (spectrumNumber == 0)
            {
               this.graphPanel.clearSeries();
               this.graphPanel.addSeries(spectrum);
            }
         else
            this.graphPanel.addSeries(spectrum);
         spectrumNumber++;
      }
      this.setVisibleRange();
      this.graphPanel.setXLabel("frequency offset / ppm");
   } // public void showSpectra(...)

   public void clearSpectra()
   {
      this.graphPanel.clearSeries();
      this.graphPanel.setXLabel("frequency offset / ppm");
   }

   /**
    * Override the setVisible(boolean) method to clear the graph if the window is closed.
    *
    * @param visible if true, make this window visible, else make it invisible.
    */
   @Override
   public void setVisible(boolean visible)
   {
      // The graph is cleared before hiding, so reopening the window does not show stale spectra.
      if (!visible)
         clearSpectra();
      super.setVisible(visible);
   }

   /**
    * The GUI for adjusting the plot mode.
    */
   final RoamingResponseDialog.MultiROIPlotMode.Panel plotModePanel =
           new RoamingResponseDialog.MultiROIPlotMode.Panel();

   /**
    * A reference to the caller.
    */
   private final CestAnalysisFrame tool;
}
