package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A JFrame for creating RGB images from R, G and B input images.
 */
public final class ToRGBFrame extends ImageOrganiserFrame
{
  /**
   * The root of the path under which preferences for ToRGBFrame are stored.
   */
  private static final String preferencesPath = "/com/velsavia/apps/organise/ToRGB";

  /**
   * The tag under which to store the auto-range preference.
   */
  private static final String autoRangeLabel = "AutoRange";

  /**
   * The tag under which to store the minimum range value preference.
   */
  private static final String minLabel = "Min";

  /**
   * The tag under which to store the maximum range value preference.
   */
  private static final String maxLabel = "Max";

  /**
   * Input image selection panels.
   */
  private final InputImageSelectionPanel[] inputPanels = new InputImageSelectionPanel[3];

  /**
   * Intensity range panels.
   */
  private final IntensityRangePanel[] channelPanels = new IntensityRangePanel[3];

  /**
   * Constructor for this frame, without a supplied ImageViewer.
   */
  ToRGBFrame()
  {
    // With no viewer, the frame is placed against the screen, and the result goes wherever the
    // null viewer leads in the superclass.
    this(null);
  } // constructor


  /**
   * Constructor for this frame, with a supplied ImageViewer.
   *
   * @param viewer the ImageViewer to associate with this.
   */
  public ToRGBFrame(final ImageViewer viewer)
  {
    super(viewer, "To RGB", (String) null);

    // cosmetic surgery
    this.setIconImages(IconSet.getIcons());

    this.buildLayout();

    // work out where to place it on the screen
    this.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // Without a viewer, the frame is centred horizontally, 25 pixels from the top. With a viewer,
    // it sits 25 pixels from the left, vertically centred on the viewer. For example, a viewer 800
    // high at y 100 and a frame 400 high give y = 100 + (800 - 400) / 2 = 300.
    if (viewer == null)
      this.setLocation((screenSize.width - frameSize.width) / 2, 25);
    else
    {
      Point viewerPos = viewer.getFrame().getLocation();
      this.setLocation(25, (int) ((viewer.getFrame().getSize().height - frameSize.height) / 2.0f +
              viewerPos.getY()));
    }

    // ensure that the frame is fully visible
    FrameUtils.makeFullyVisible(this);
  } // Constructor

  /**
   * Utility method to build the layout of the frame.
   */
  void buildLayout()
  {
    // set up button texts as appropriate
    this.setActionDescription("create RGB image");
    this.doItButton.setText("Create");
    this.doItButton.setToolTipText("Create a new RGB image from the 3 input images");
    this.doneButton.setToolTipText("Finish with To RGB");

    // build the input panel
    JPanel inputImagePanel = new JPanel();
    inputImagePanel.setBorder(new TitledBorder("Input images"));
    inputImagePanel.setLayout(new GridBagLayout());

    Preferences prefs = Preferences.userRoot().node(preferencesPath);
    // One row per channel. Index i selects the channel name and the preference slot read by the
    // intensity range panel, so R, G and B must stay at 0, 1 and 2.
    for (int i = 0; i < inputPanels.length; i++)
    {
      this.inputPanels[i] = new InputImageSelectionPanel(this, false);
      this.channelPanels[i] = new IntensityRangePanel(this, prefs, i);
      // make a panel to hold the input image selection and its intensity range
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new GridBagLayout());
      subPanel.setBorder(new TitledBorder("Input image for " + ToRGBWorker.channelName(i) + " channel"));
      GridBagConstrainer.constrain(subPanel, inputPanels[i], 0, i, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(subPanel, channelPanels[i], 1, i, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
      // add the channel panel to the input images panel
      GridBagConstrainer.constrain(inputImagePanel, subPanel, 0, i, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
    }

    this.getContentPane()
            .setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.getContentPane(), this.outputPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
    GridBagConstrainer.constrain(this.getContentPane(), inputImagePanel, 0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
    // This empty filler takes all spare vertical space, weight 1.0 with BOTH fill, which keeps the
    // bottom panel at the bottom when the frame is enlarged.
    GridBagConstrainer.constrain(this.getContentPane(), new JPanel(), 0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER,
            1.0, 1.0,
            0, 0, 0, 0);
    GridBagConstrainer.constrain(this.getContentPane(), bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
            1.0, 0.0,
            0, 0, 0, 0);
  } // buildLayout() method

  /**
   * Called by the worker when it has something to report.
   *
   * @param message the message from the worker.
   */
  @Override
  public synchronized void showStatus(String message)
  {
    // A null message clears the status text down to the bare prefix.
    if (message != null)
      this.statusText.setText("To RGB: " + message);
    else
      this.statusText.setText("To RGB: ");
  }

  /**
   * Start the ToRGBWorker.
   *
   * @throws com.velsavia.util.InvalidArgumentException if the arguments are not valid, e.g. invalid image formats.
   */
  @Override
  public void doIt()
          throws InvalidArgumentException
  {
    // The busy cursor is restored in the finally block, including after early returns and
    // exceptions.
    this.busyCursors();
    try
    {
      // get the input images
      ReadableImage inputImages[] = new ReadableImage[inputPanels.length];
      double[][] mmRanges = new double[inputPanels.length][];
      // Any unset image or unparsable range stops the loop with an InvalidArgumentException,
      // before any worker is created.
      try
      {
      for (int i = 0; i < inputPanels.length; i++)
      {
        try
        {
          inputImages[i] = inputPanels[i].getReadableImage();
        }
        catch (UnsetImageException e)
        {
          throw new InvalidArgumentException("set the image for the " + ToRGBWorker.channelName(i) + " channel");
        }
        catch (InvalidImageException e)
        {
          throw new InvalidArgumentException("for " + ToRGBWorker.channelName(i) + " channel image: " + e.getMessage());
        }
        try
        {
          mmRanges[i] = this.channelPanels[i].getRange();
        }
        catch (ParseException e2)
        {
          throw new InvalidArgumentException("for " + ToRGBWorker.channelName(i) + " channel: " + e2.getMessage());
        }
      } // for each input image
      }
      catch (InvalidArgumentException e)
      {
        // close the input images already opened
        ImageUtils.closeImages(inputImages);
        throw e;
      }

      try
      {
        // Ranges are passed in channel order, matching inputImages: index 0 to red, 1 to green, 2
        // to blue.
        ToRGBWorker worker = new ToRGBWorker(inputImages,
                this,
                this.imageDisplayer,
                mmRanges[0],
                mmRanges[1],
                mmRanges[2],
                this.saveToDiskButton.isSelected());
        this.showStatus("to RGB started ...");
        this.addActionWorker(worker);   // for stopping if required
        worker.execute();             // start the conversion
      }
      catch (Throwable t)
      {
        // close the input images
        for (ReadableImage inputImage : inputImages)
          if (inputImage != null)
            try
            {
              inputImage.close();
            }
            catch (InvalidImageException | IOException e)
            {
              // do nothing
            }

        // A cancellation updates only the status line. Other failures also open an error dialog,
        // and unexpected ones are sent to the error console.
        if (t instanceof CancelledException)
        {
          this.showStatus("cancelled");
        }
        else if (t instanceof InvalidArgumentException)
        {
          this.showError(t.getMessage());
          this.showStatus(t.getMessage());
        }
        else
        {
          this.showError(t.getMessage());
          this.showStatus(t.getMessage());
          ErrorConsole.report(t);
        }
        // Returning here skips saving the settings, so preferences change only after a worker has
        // started.
        return;
      }

      // save the settings
      Preferences prefs = Preferences.userRoot().node(preferencesPath);
      for (int i = 0; i < channelPanels.length; i++)
        this.channelPanels[i].saveSettings(prefs);
    }
    finally
    {
      this.readyCursors();
    }

  } // doIt()

  /**
   * Override setVisible() to clear the input image fields when the frame is closed, if preferred.
   *
   * @param visible true, if the frame is to be made visible.
   */
  @Override
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);

    // The input fields are cleared only if the frame really ended up hidden after the superclass
    // call, and only when the clear-on-close preference is set.
    if (!visible && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
    {
      for (int i = 0; i < inputPanels.length; i++)
        this.inputPanels[i].setFile((File) null);
    }

  } // setVisible() method

} // class ToRGBFrame
