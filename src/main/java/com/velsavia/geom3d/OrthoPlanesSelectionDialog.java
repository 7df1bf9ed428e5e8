package com.velsavia.geom3d;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.AlphaPanel;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensitySliderPanel;
import com.velsavia.util.MessageShower;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class to display a dialog that selects the orthogonal planes to be shown.
 */
class OrthoPlanesSelectionDialog extends ThreeDObjectDialog
        implements CanLoadImage, ChangeableContrast, MessageShower
{
    static final String DESCRIPTION = "Orthogonal Planes";

    /** The parent frame. */
    final ImageDisplayFrame3D parentFrame;

    /** The panel we use to select the input image. */
    final InputImageSelectionPanel inputImageSelectionPanel;

    /** The panel we use to adjust the contrast. */
    private final ContrastAdjusterPanel contrastAdjusterPanel;

    /** The check box used to add a transparent background */
    final JCheckBox transparentBackgroundCheckBox = new JCheckBox("Transparent background");

    /** The slider panel used to set the background intensity threshold */
    final IntensitySliderPanel thresholdSliderPanel = new IntensitySliderPanel("Background threshold", (JButton) null, 0);

    /** The text box that displays a status message. */
    private final JTextField statusText = new JTextField(" ");

    /** The done button that removes the dialog. */
    private final DoneButton doneButton;

    /** The alpha panel, for setting the geometry opacity. */
    final AlphaPanel alphaPanel = new AlphaPanel(0);

    /** The data type of the pixels for presentation to the user (gets set when the image is loaded). */
    PixelDataType presentationDataType;

    /** The min value found in the image (gets set when the image is loaded). */
    double dataMin = 0.0D;
    /** The max value found in the image (gets set when the image is loaded). */
    double dataMax = 1.0D;
    /** The min intensity reported to the user when contrast enhancing the image. */
    double autoMin = 0.0D;
    /** The max intensity reported to the user when contrast enhancing the image. */
    double autoMax = 1.0D;

    OrthoPlanesGenerator orthoPlanesGenerator = null;

    /** The menu on which to put colour mapping items. */
    private final ColourScalesMenu colourScalesMenu;

    /** The image loader. */
    ImageLoaderWorker imageLoaderWorker = null;

    /** Used for cancelling contrast setting. */
    private ContrastSetterThread contrastSetterThread = null;

    /**
     * Constructs a dialog to enter the parameters for orthogonal planes.
     *
     * @param parentFrame the parent frame.
     */
    OrthoPlanesSelectionDialog(final ImageDisplayFrame3D parentFrame)
    {
        super(parentFrame, "Othogonal Planes Selector");

        this.parentFrame = parentFrame;
        /* create the components */
        this.inputImageSelectionPanel = new InputImageSelectionPanel(this);

        this.colourScalesMenu = new ColourScalesMenu(new ColourMapActionListener(this));
        JMenuBar menuBar = new JMenuBar();
        JMenu viewMenu = new JMenu("View");
        viewMenu.add(this.colourScalesMenu);
        menuBar.add(viewMenu);
        this.setJMenuBar(menuBar);

        this.transparentBackgroundCheckBox.setToolTipText("Select to make the image background transparent");
        this.thresholdSliderPanel.setToolTipText("Sets the background threshold");

        this.contrastAdjusterPanel = new ContrastAdjusterPanel(this, 0, false);

        this.alphaPanel.setAlpha(1.0f); // start completely opaque

        /* listen to both components to establish correct behaviour */
        this.alphaPanel.addAlphaChangeListener(new AlphaPanel.AlphaChangeListener()
        {
            /**
             * Returns an indication of the alpha value change.
             *
             * @param e the associated change event.
             */
            public void alphaChanged(ChangeEvent e)
            {
                // Before an image is loaded there is no generator, and opacity changes are not
                // forwarded.
                if (orthoPlanesGenerator != null)
                    orthoPlanesGenerator.setGeometryOpacity(alphaPanel.getAlpha());
            }
        });

        this.inputImageSelectionPanel.addFileChangeCommitListener(new ImageChangedListener(this));

        this.transparentBackgroundCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                thresholdSliderPanel.setEnabled(transparentBackgroundCheckBox.isSelected());
                // Toggling transparency re-applies contrast so the threshold is added or dropped
                // at once.
                setContrastFromSliders();
            }
        });
        // Starts unchecked, and the slider's enabled state is synced to match.
        this.transparentBackgroundCheckBox.setSelected(false); // start disabled
        this.thresholdSliderPanel.setEnabled(this.transparentBackgroundCheckBox.isSelected());
        this.thresholdSliderPanel.addChangeListener(new ChangeListener()
        {
            public void stateChanged(final ChangeEvent event)
            {
                setContrastFromSliders();
            }
        });

        this.statusText.setEditable(false);

        this.doneButton = new DoneButton(this, "Done", "Close and unload the ortho planes");

        /* lay out panels and frame */
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(statusPanel, this.statusText, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        // The Done button sits right of the status text, which takes all spare width.
        GridBagConstrainer.constrain(statusPanel, this.doneButton, GridBagConstraints.RELATIVE,
                0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 2);

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        JPanel backgroundColourPanel = new JPanel();
        backgroundColourPanel.setLayout(new GridBagLayout());
        backgroundColourPanel.setBorder(new TitledBorder("Background"));
        GridBagConstrainer.constrain(backgroundColourPanel, this.transparentBackgroundCheckBox, 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(backgroundColourPanel, this.thresholdSliderPanel, 0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        // assemble them into the dialog
        GridBagConstrainer.constrain(contentPane, this.inputImageSelectionPanel, 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.contrastAdjusterPanel, 0, GridBagConstraints.RELATIVE,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, backgroundColourPanel, 0, GridBagConstraints.RELATIVE,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.alphaPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        // This empty filler takes all extra height (weighty 1.0), keeping the controls at the top
        // and the status bar at the bottom.
        GridBagConstrainer.constrain(contentPane, new JPanel(), 0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, statusPanel, 0, GridBagConstraints.RELATIVE,
                1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                0, 0, 0, 0);

        this.pack();
        final Point parentFrameLocation = this.parentFrame.getLocation();
        final Dimension parentFrameSize = this.parentFrame.getSize();
        // Place the dialog against the right edge of the parent at a random height, e.g. parent at
        // (100, 50) sized 800x600 gives x = 900 and y between 50 and 650; makeFullyVisible then
        // keeps it on screen.
        this.setLocation((int) (parentFrameLocation.getX() + parentFrameSize.getWidth()),
                (int) (parentFrameLocation.getY() + Math.random() * parentFrameSize.getHeight()));
        FrameUtils.makeFullyVisible(this);
        // Shows just the "Ortho: " prefix until a real status arrives.
        this.showStatus("");
    }

    @Override
    public void setVisible(boolean state)
    {
        if (state == false)
        {
            // A false request must not return while a load is still running; block until the
            // worker finishes, reporting a failed load but ignoring interruption or cancellation.
            if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
            {
                /* don't let the user quit in the middle of loading the image */
                try
                {
                    this.imageLoaderWorker.get(); // wait for loading to finish
                }
                catch (InterruptedException ignored)
                {
                }
                catch (ExecutionException e)
                {
                    this.showError(e.getMessage());
                }
                catch (CancellationException ignore)
                {
                }
            }
            // unloadImage waits for any load still running and always returns true here, so hiding
            // always goes ahead.
            if (!this.unloadImage()) // if the image was not sucessfully unloaded
                return;              // don't set the state to false

            this.parentFrame.removeDialog(this);

            this.colourScalesMenu.deregister();
        }
        // Only reached for a true request, or for a false one once the image is unloaded and the
        // dialog deregistered.
        super.setVisible(state);   // this is the bit that actually makes the Dialog visible, or not
    }

    // --------------------------------------------------------------
    // Implementation of CanLoadImage interface
    // --------------------------------------------------------------

    /**
     * Unloads the image, if there is one.
     * The Frame is still available for loading another image after calling this method.
     *
     * @return true.
     */
    public boolean unloadImage()
    {
        // Unloading waits for a running load so the generator it creates is the one removed below.
        if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
        {
            /* don't let the user quit in the middle of loading the image */
            try
            {
                this.imageLoaderWorker.get(); // wait for loading to finish
            }
            catch (InterruptedException ignored)
            {
            }
            catch (ExecutionException e)
            {
                this.showError(e.getMessage());
            }
            catch (CancellationException ignore)
            {
            }
        }

        // Clearing the data type makes isImageLoaded false and turns autoContrast and setContrast
        // into no-ops until the next load.
        this.presentationDataType = null;
        this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(this.orthoPlanesGenerator);
        this.orthoPlanesGenerator = null;
        this.contrastAdjusterPanel.setEnabled(false);
        // The panel goes back to a 0..1 range with no data type while no image is loaded.
        this.contrastAdjusterPanel.reset(0.0d, 1.0d, 0.0d, 0.0d, null);

        return true;
    }

    /**
     * Loads the image.
     *
     * @param image             The image to be displayed.
     * @param imageLoaderWorker the worker that is handling the loading of images.
     * @return true if the image was successfully loaded, otherwise returns false.
     */
    public boolean loadImage(final ReadableImage image,
                             final ImageLoaderWorker imageLoaderWorker)
    {
        // Without a 3D canvas there is nowhere to add the geometry, so the load is refused before
        // the cursors change.
        if (this.parentFrame.imageDisplayCanvas3D == null)
            return false;

        this.busyCursors();
        try
        {
            // Only imported images are passed back to the selection panel.
            if (image instanceof com.velsavia.dicomdir.ImportedImage)
                this.inputImageSelectionPanel.loadImage(image, imageLoaderWorker);

            /* get the pixel data type for presentation */
            this.presentationDataType = image.getPresentationPixelDataType();

            /* get the raw data */
            final Object specimenData = image.getPix(false);

            // Pixel count limits the histogram to the whole pixel array.
            int nPixels = this.presentationDataType.getNPixels(specimenData);

            // calculate the statistics for the image
            final double[] stats = this.presentationDataType.getMinMax(specimenData);
            this.dataMin = stats[0];
            this.dataMax = stats[1];

            Histogram hist =
                    new Histogram(
                            specimenData,
                            0,
                            nPixels,
                            this.presentationDataType,
                            this.dataMin, this.dataMax,
                            1024, // number of bins to use for histogram
                            ComplexMode.MAGNITUDE);
            // Auto contrast spans the 2% to 98% cumulative points of a 1024-bin histogram over
            // dataMin..dataMax; for data 0..4096 each bin is 4 wide, so limits are found to about
            // 4 units.
            this.autoMin = hist.getCumulativeIntensity(0.02f, true);
            this.autoMax = hist.getCumulativeIntensity(0.98f, true);
            // When the intensity at the 0.5 cumulative point is zero, most pixels sit at zero and
            // the 0.98 point may still lie in that background, so the upper limit moves out to the
            // 0.999 point.
            if (hist.getCumulativeIntensity(0.5f, false) == 0.0D)
            {
                this.autoMax = hist.getCumulativeIntensity(0.999f, true);
            }
            // This runs before the generator below exists, so the contrast thread it starts may
            // find no generator; the generator is built with the same auto limits through
            // getMinMax() instead.
            this.autoContrast();

            this.contrastAdjusterPanel.setEnabled(true);
            // The threshold slider spans the data range and starts at dataMin.
            this.thresholdSliderPanel.reset(this.dataMin, this.dataMax, this.dataMin, this.presentationDataType);
            this.thresholdSliderPanel.setEnabled(this.transparentBackgroundCheckBox.isSelected());

            // finally, create the dataset to display
            this.orthoPlanesGenerator = new OrthoPlanesGenerator(image, this,
                    this.colourScalesMenu.getSelectedColourMapping(),
                    this.colourScalesMenu.getInverted(),
                    this.getMinMax(),
                    this.parentFrame.controlPanel3D.getCutOutPoint(), this.parentFrame.controlPanel3D.getFlip());
            this.parentFrame.imageDisplayCanvas3D.addGeometryGenerator(this.orthoPlanesGenerator, true);

            return true;
        }
        catch (InvalidImageException e)
        {
            // Falls through to the final return false; the finally block restores the cursors on
            // every path.
            this.showError(e.getMessage());
        }
        catch (InstantiationException e)
        {
            this.showError(e.getMessage());
            return false;
        }
        finally
        {
            this.readyCursors();
        }

        return false;
    }

    public void doPostLoad()
    {
    }

    /**
     * Reports if an image load is in progress.
     *
     * @return true if an image load is in progress.
     */
    public boolean isLoadInProgress()
    {
        if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
            return true;  // image worker is still running
        else
        {
            // A finished worker is dropped here, so a later check starts from no worker.
            this.imageLoaderWorker = null;
            return false;   // image worker is not running
        }
    }

    /**
     * Auto contrast enhance the image.
     */
    public void autoContrast()
    {
        if (this.presentationDataType != null)
        {
            this.setContrast(this.autoMin, this.autoMax);
            // setContrast re-enables this button, so it must be disabled afterwards, showing that
            // the auto limits are the ones in use.
            this.contrastAdjusterPanel.autoContrastButton.setEnabled(false);
        }
    }

    /**
     * Returns the automatic minimum and maximum contrast values.
     *
     * @return the automatic minimum and maximum contrast values.
     */
    double[] getMinMax()
    {
        return new double[]{this.autoMin, this.autoMax};
    }

    // --------------------------------------------------------------
    // Implementation of MessageShower interface
    // --------------------------------------------------------------

    /**
     * Sets cursors to busy.
     */
    public void busyCursors()
    {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.parentFrame.busyCursors();
    }

    /**
     * Sets cursors to ready.
     */
    public void readyCursors()
    {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        this.parentFrame.readyCursors();
    }

    /**
     * Raises an error dialog box to a user.
     *
     * @param message The message to be displayed in the error message.
     */
    public void showError(final String message)
    {
        Beep.boop();
        JOptionPane.showMessageDialog(this,
                "Error: " + message + ".",
                "Error!",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Raise an error dialog box to a user, with a multi-line message.
     *
     * @param messages The messages to be displayed, one on each line.
     */
    public void showError(final String[] messages)
    {
        Beep.boop();
        // The caller's array is changed in place, and it must hold at least one message.
        messages[0] = "Error: " + messages[0];
        messages[messages.length - 1] = messages[messages.length - 1] + ".";
        JOptionPane.showMessageDialog(this,
                messages,
                "Error!",
                JOptionPane.ERROR_MESSAGE);
    }

    public boolean showSuppressibleError(final String message)
    {
        return ImageOrganiserFrame.showSuppressibleError(this, message);
    }

    public synchronized void showStatus(String message)
    {
        // Every status message carries the "Ortho: " prefix.
        this.statusText.setText("Ortho: " + message);
    }

    public java.awt.Window getParentWindow()
    {
        return this;
    }

    public boolean isImageLoaded()
    {
        // A data type is set only by a load that reached it and cleared on unload.
        return this.presentationDataType != null;
    }

    // --------------------------------------------------------------
    // Implementation of ChangeableContrast interface
    // --------------------------------------------------------------

    /**
     * Sets the minimum and maximum pixel values to be displayed to the use (contrast enhancement).
     *
     * @param min The minimum pixel value to be displayed.
     * @param max The maximum pixel value to be displayed.
     */
    public void setContrast(double min, double max)
    {
        if (this.presentationDataType != null)
        {
            if (this.presentationDataType.isColourType())
            {
                // Colour pixel types are adjusted on a fixed 0..255 scale; other types use the
                // data range found at load.
                this.contrastAdjusterPanel.reset(0, 255, min, max, this.presentationDataType);
            }
            else
            {
                this.contrastAdjusterPanel.reset(this.dataMin, this.dataMax, min, max, this.presentationDataType);
            }
            this.setContrastFromSliders();
            this.contrastAdjusterPanel.autoContrastButton.setEnabled(true);
        }
    }

    /**
     * Called when the sliders have been altered by the user.
     */
    public void setContrastFromSliders()
    {
        final double minIntensity = this.contrastAdjusterPanel.contrastMinAdj.getValue();
        final double maxIntensity = this.contrastAdjusterPanel.contrastMaxAdj.getValue();
        // A null background means no transparency: the threshold only counts while the check box
        // is selected.
        Double backgroundIntensity = null;
        if (this.transparentBackgroundCheckBox.isSelected())
            backgroundIntensity = this.thresholdSliderPanel.getValue();
        this.setMinMax(minIntensity, maxIntensity, backgroundIntensity);
        this.contrastAdjusterPanel.autoContrastButton.setEnabled(true);
    }

    /**
     * Kicks off a separate thread to set the minimum, maximum, and
     * (optionally) background intensities of the image, in the voxel geometry.
     * If another contrast setting thread is running, then it is cancelled.
     *
     * @param inputMin            the minumum intensity to show.
     * @param inputMax            the maximum intensity to show.
     * @param backgroundThreshold the intensity of the background to be removed.
     */
    void setMinMax(final double inputMin, final double inputMax, final Double backgroundThreshold)
    {
        // Only one contrast thread may work on the generator at a time: the running one is
        // cancelled and joined before the next starts. If the join is interrupted, the new thread
        // is started anyway.
        if (this.contrastSetterThread != null && this.contrastSetterThread.isAlive())
        { // there is a contrast setter thread running - kill it
            this.contrastSetterThread.cancel();
            // and wait for it to finish
            try
            {
                this.contrastSetterThread.join();
            }
            catch (InterruptedException ignore)
            {
            }
        }
        // now start another contrast setter thread
        this.contrastSetterThread = new ContrastSetterThread(this, inputMin, inputMax, backgroundThreshold);
        this.contrastSetterThread.start();
    }

    /**
     * Gets the opacity of the geometry
     *
     * @return the opacity as a float, in the range 0 (invisible) to 1 (completely opaque).
     */
    float getGeometryOpacity()
    {
        return this.alphaPanel.getAlpha();
    }

    /**
     * Gets the background threshold.
     *
     * @return the background threshold, or null if there is no background threshold.
     */
    Double getBackgroundThreshold()
    {
        // Null means no background suppression, matching what setContrastFromSliders passes on.
        if (this.transparentBackgroundCheckBox.isSelected())
            return Double.valueOf(this.thresholdSliderPanel.getValue());
        return null;
    }

    /**
     * Sets the colour mapping.
     *
     * @param mapping  The colour mapping.
     * @param inverted true if the colour mapping is inverted (has minimum displayed value on the right).
     */
    public void setColourMapping(final ColourMapping mapping, final boolean inverted)
    {
        // With no image loaded the mapping is not applied; the menu keeps the selection for the
        // next load.
        if (this.orthoPlanesGenerator != null)
            this.orthoPlanesGenerator.setColourMapping(mapping, inverted);
    }

    // --------------------------------------------------------------
    // Colour scales menu support
    // --------------------------------------------------------------

    public void showColourBar()
    {
    }

    public ColourScalesMenu getColourScalesMenu()
    {
        return this.colourScalesMenu;
    }

}
