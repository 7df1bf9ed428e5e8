/*
 * Provides a tool window for interleaving several images into one, with a single option that
 * controls the output slice spacing. The checkbox is restored from a per-user preferences node at
 * construction. KeepPixelZSizeListener writes its new state back on every toggle, so the stored
 * value follows the box immediately rather than waiting for a run. createWorker passes the input
 * images to an InterleaveWorker along with this frame, typed as Interleaver2, which gives the
 * worker access to isKeepPixelZSize.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A frame which allows users to select images to interleave to create a new image.
 */
public class Interleaver2 extends OrganiserToolFrame
{
   // Private constants
   /**
    * Preferences key for keep pixel z size.
    */
   private static final String KEEP_PIXEL_Z_SIZE_KEY = "keepPixelZSize";

   /**
    * By default, just divide by number of input images
    */
   private static final boolean DEFAULT_KEEP_PIXEL_Z_SIZE = false;

   /**
    * Package-visible so that KeepPixelZSizeListener can read its state; it is assigned once, in
    * the constructor.
    */
   final JCheckBox keepZSizeBox;

   /**
    * Package-private constructor for a frame with no associated viewer.
    */
   Interleaver2()
   {
      this(null);
   }

   /**
    * Constructs a new Image Interleaving frame.
    *
    * @param viewer the ImageViewer to attach this frame to, or null if no associated existing ImageViewer.
    */
   public Interleaver2(ImageViewer viewer)
   {
      super(viewer, "Image Interleaver");

      this.setIconImages(OrganiseIcons2.getImages());

      // The html prefix lets Swing render the label and tooltip with line breaks. As the tooltip
      // describes it, three inputs whose first image has a spacing of 1.5 would give an output
      // spacing of 0.5 when the box is unticked.
      this.keepZSizeBox = new JCheckBox("<html>Set slice spacing of output image<br>same as first input image");
      this.keepZSizeBox.setToolTipText("<html>Select to set the slice spacing for the output image<br>" +
                                          "the same as the slice spacing of the <em>first</em> input image." +
                                          "<p>" +
                                          "If not selected, the slice spacing of the output image will be<br>" +
                                          "the slice spacing of the of the <em>first</em> input image divided by<br>" +
                                          "the number of input images.");

      GridBagConstrainer.constrain(this.optionPanel,
                                   this.keepZSizeBox,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // The filler in column 1 has weight 1.0 and absorbs any extra width, so the checkbox keeps
      // its natural size at the left.
      GridBagConstrainer.constrain(this.optionPanel,
                                   new JPanel(),
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // Restores the last saved choice before the listener is attached; from then on, the listener
      // saves each change the user makes.
      this.keepZSizeBox.setSelected(this.getKeepPixelZSize());
      this.keepZSizeBox.addActionListener(new KeepPixelZSizeListener(this));

      this.pack();
   } // constructor

   /**
    * Reads the checkbox rather than the preferences, so it reflects the current on-screen choice.
    */
   boolean isKeepPixelZSize()
   {
      return this.keepZSizeBox.isSelected();
   }

   /**
    * Show a status string.
    *
    * @param message the status string to show. If null, reverts to blank.
    */
   @Override
   public synchronized void showStatus(String message)
   {
      // A null message yields just the prefix.
      if (message != null)
         this.statusText.setText("Interleaver: " + message);
      else
         this.statusText.setText("Interleaver: ");
   } // showStatus()

   /**
    * Uses a node separate from the dimensionality tool's node, so the two tools' settings do not
    * collide. The value is false when it has never been stored.
    */
   private boolean getKeepPixelZSize()
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/Interleaver");
      return prefs.getBoolean(KEEP_PIXEL_Z_SIZE_KEY, DEFAULT_KEEP_PIXEL_Z_SIZE);
   } // getKeepPixelZSize()

   /**
    * Package-visible so the listener can call it. The node is looked up again on each call.
    */
   final void setKeepPixelZSize(boolean keepPixelZSize)
   {
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/Interleaver");
      prefs.putBoolean(KEEP_PIXEL_Z_SIZE_KEY, keepPixelZSize);
   } // setKeepPixelZSize()


   @Override
   MonitorWorker createWorker(final ReadableImage[] inputImages,
                              final OrganiserToolFrame owner,
                              final ImageViewer presenter,
                              final boolean twentyTwoBitFlag)
      throws CancelledException, InvalidArgumentException
   {
      // The owner is cast to Interleaver2, so callers must pass an instance of this class or a
      // ClassCastException results.
      return new InterleaveWorker(inputImages, (Interleaver2)owner, presenter, twentyTwoBitFlag);
   } // createWorker()


   @Override
   String getProcessName()
   {
      return "interleaving";
   }

   @Override
   String getDoItText()
   {
      return "Interleave";
   }

   @Override
   String getDoItToolTip()
   {
      return "Interleave multiple images to create a new image";
   }

   @Override
   String getDoneToolTip()
   {
      return "Finish with Image Interleaving";
   }
   
} // class Interleaver2
