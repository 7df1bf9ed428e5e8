package com.velsavia.apps.jim;

import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.Histogram;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;
import com.velsavia.util.WindowGeometry;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The "minimal" image display dialog is a JDialog, to be opened over an existing ImageDisplayFrame.  It is used
 * to offer a minimal image display capability (as opposed to the much more capable Jim ImageDisplayFrame).
 */
abstract class MinimalImageDisplayDialog extends JDialog
        implements CanLoadImage, ChangeableContrast, MessageShower
{
    /**
     * Default geometry for the layout panel.
     */
    private static final WindowGeometry geometry = new WindowGeometry(192, 192);

    /**
     * The owning frame.
     */
    protected final ImageDisplayFrame frame;

    /**
     * A committed file in this panel is loaded through startImageLoad, and loadImage writes the
     * loaded image's file name back into it.
     */
    final InputImageSelectionPanel imageSelectionPanel;
    final ContrastAdjusterPanel contrastPanel;
    /**
     * Empty row between the file selector and the image area. It stretches across but gets no
     * extra height, so it stays at its preferred size.
     */
    final JPanel holderPanel = new JPanel();

    /**
     * The layout panel - contains the image panel.
     */
    protected final LayoutPanel layoutPanel;

    /**
     * Both icons are looked up relative to ControlPanel, so these SVG paths resolve against that
     * class's package, not this one.
     */
    private final SVG$Button nextButton = new SVG$Button(ControlPanel.class,
                                                         "svg/SlicePlus.svg",
                                                         32,
                                                         16,
                                                         "Step to next slice");
    private final SVG$Button previousButton = new SVG$Button(ControlPanel.class,
                                                             "svg/SliceMinus.svg",
                                                             32,
                                                             16,
                                                             "Step to previous slice");

    final JMenu viewMenu = new JMenu("View");
    private final ColourScalesMenu colourScalesMenu;

    /**
     * The status field, for showing messages.
     */
    protected final JTextField statusField = new JTextField();

    /**
     * The currently loaded viewable image, or null if no image is loaded.
     */
    protected ViewableImage viewableImage = null;

    /**
     * The background worker object that loads images in the background.
     */
    private ImageLoaderWorker loaderWorker = null;

    /**
     * Used only for the Gaussian horizontal offset in positionWindow. The vertical offset uses
     * Math.random instead.
     */
    private Random random = new Random();

    /**
     * Constructor.
     *
     * @param frame the owning ImageDisplayFrame.
     * @param image an optional image for display in the dialog.
     */
    MinimalImageDisplayDialog(final ImageDisplayFrame frame,
                              final ReadableImage image)
    {
        // Non-modal, so the owning ImageDisplayFrame stays usable while this dialog is open.
        super(frame, "Minimal Viewer", false);
        this.holderPanel.setLayout(new GridBagLayout());

        this.frame = frame;
        // The default geometry here is 192 by 192.
        this.layoutPanel = new LayoutPanel(this, geometry);

        // create the input image selection panel
        this.imageSelectionPanel = new InputImageSelectionPanel(this, true);

        // create the contrast panel
        this.contrastPanel = new ContrastAdjusterPanel(this, 1, false);
        // Starts minimised. setContrast re-enables it and resets its limits from the image each
        // time it runs.
        this.contrastPanel.setMinimised(true);
        // A null from getReadableImage is passed straight on. startImageLoad then only unloads the
        // current image.
        this.imageSelectionPanel.addFileChangeCommitListener(new ChangeListener()
        {
            // pre: a file has been selected

            // post: if the file is a valid image that can be loaded, it is loaded
            @Override
            public void stateChanged(ChangeEvent event)
            {
                // An image that cannot be read is reported, and null is passed on.
                ReadableImage image = null;
                try
                {
                    image = MinimalImageDisplayDialog.this.imageSelectionPanel.getReadableImage();
                }
                catch (InvalidImageException | UnsetImageException e)
                {
                    MinimalImageDisplayDialog.this.showError(e.getMessage());
                }
                // load it into an ImageLoaderWorker
                MinimalImageDisplayDialog.this.startImageLoad(image);
            }
        });

        // Colour-map choices from the View menu go through a listener bound to this dialog.
        // loadImage disables the menu for colour pixel data.
        ColourMapActionListener colourMapActionListener = new ColourMapActionListener(this);
        colourScalesMenu = new ColourScalesMenu(colourMapActionListener);
        this.viewMenu.add(colourScalesMenu);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(viewMenu);
        this.setJMenuBar(menuBar);

        // make the status field
        this.statusField.setEditable(false);
        // The field is not editable, but it is kept white so the status text reads like an
        // ordinary field.
        this.statusField.setBackground(Color.white);

        JPanel statusPanel = new JPanel(); // create a panel for the status field
        statusPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(statusPanel,
                                     this.statusField,
                                     0,
                                     0,    // gridx, gridy
                                     1,
                                     1,    // gridwidth, gridheight
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,   // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0); // top, left, bottom, right

        // make the quit button for the status panel
        DoneButton doneButton = new DoneButton(this);

        // Column 1 with zero weight and a 2-pixel right inset, so the status field alone takes any
        // extra width.
        GridBagConstrainer.constrain(statusPanel,
                                     doneButton,
                                     1,
                                     0,    // gridx, gridy
                                     1,
                                     1,    // gridwidth, gridheight
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.EAST,
                                     0.0,
                                     0.0,   // weightx, weighty
                                     0, 0, 0, 2); // top, left, bottom, right

        // now assemble the buttons
        this.previousButton.addActionListener(new ActionListener()
        {
            /**
             * Handle selection of the previous slice button.
             *
             * @param e the action event
             */
            public void actionPerformed(ActionEvent e)
            {
                // Relative step of -1. With no image loaded, setSlice moves nothing and just
                // disables both paging buttons.
                MinimalImageDisplayDialog.this.setSlice(-1);
            } // actionPerformed()

        });

        this.nextButton.addActionListener(new ActionListener()
        {
            /**
             * Handle selection of the next slice button.
             *
             * @param e the action event
             */
            public void actionPerformed(ActionEvent e)
            {
                MinimalImageDisplayDialog.this.setSlice(1);
            } // actionPerformed()

        });

        // make a panel for the paging buttons
        JPanel pageButtonPanel = new JPanel();
        pageButtonPanel.setLayout(new GridBagLayout());

        // Empty fillers with weight 1.0 in columns 0 and 3 split the spare width equally, keeping
        // the two buttons centred between them.
        GridBagConstrainer.constrain(pageButtonPanel,
                                     new JPanel(),
                                     0,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0); // padding

        // From left to right the grid order is next, then previous.
        GridBagConstrainer.constrain(pageButtonPanel,
                                     this.nextButton,
                                     1,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0,
                                     0.0, // weightx, weighty
                                     2, 2, 2, 2); // top, left, bottom, right

        GridBagConstrainer.constrain(pageButtonPanel,
                                     this.previousButton,
                                     2,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0,
                                     0.0, // weightx, weighty
                                     2, 2, 2, 2); // top, left, bottom, right

        GridBagConstrainer.constrain(pageButtonPanel,
                                     new JPanel(),
                                     3,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0); // padding

        // make a panel for the contrast panel and paging buttons
        JPanel contrastPanelAndPageButtons = new JPanel();
        contrastPanelAndPageButtons.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contrastPanelAndPageButtons,
                                     this.contrastPanel,
                                     0,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0);  // padding
        // Row 1, under the contrast panel. NONE keeps the paging buttons at their preferred size.
        GridBagConstrainer.constrain(contrastPanelAndPageButtons,
                                     pageButtonPanel,
                                     0,
                                     1, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0,
                                     0.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0); // top, left, bottom, right

        // make a panel for the image panel and contrast panel and paging buttons
        JPanel imagePanelCpandPb = new JPanel();
        imagePanelCpandPb.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(imagePanelCpandPb,
                                     this.layoutPanel,
                                     0,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0);  // padding
        // Weight 0 across and 1 down, so the contrast column fills the height only and the layout
        // panel gets all spare width.
        GridBagConstrainer.constrain(imagePanelCpandPb,
                                     contrastPanelAndPageButtons,
                                     1,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.VERTICAL,
                                     GridBagConstraints.CENTER,
                                     0.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0); // padding


        // now stack: file selection panel + holder panel + imagePanelCpandPb + status panel
        Container ccp = this.getContentPane();
        ccp.setLayout(new GridBagLayout());
        // The stack uses rows 0 to 3. Only row 2, the image area, has vertical weight, so resizing
        // the dialog grows just the image.
        GridBagConstrainer.constrain(ccp,
                                     this.imageSelectionPanel,
                                     0,
                                     0, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     0.0, // weightx, weighty
                                     0,
                                     0, // top, left
                                     0,
                                     0); // bottom, right
        GridBagConstrainer.constrain(ccp,
                                     this.holderPanel,
                                     0,
                                     1, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     0.0, // weightx, weighty
                                     0,
                                     0, // top, left
                                     0,
                                     0); // bottom, right
        GridBagConstrainer.constrain(ccp,
                                     imagePanelCpandPb,
                                     0,
                                     2, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0, // weightx, weighty
                                     0,
                                     0,
                                     0,
                                     0);  // padding
        GridBagConstrainer.constrain(ccp,
                                     statusPanel,
                                     0,
                                     3, // gridx, gridy
                                     1,
                                     1, // gridwidth, gridheight
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.SOUTH,
                                     1.0,
                                     0.0, // weightx, weighty
                                     0, 0, 0, 0);  // padding

        // add key listeners to this dialog
        KeyListener keyListener = new MinimalImageDisplayDialog$PagingKeyListener(this);
        // Attached to every descendant, so the paging keys work whichever child has focus.
        ImageDisplayFrame.addKeyListenerRecursive(keyListener, this);

        // pack must run before positionWindow, which places the dialog from its packed size.
        this.pack();
        this.positionWindow();

        // Calls the overridden setVisible. With true it only repaints and unloads nothing.
        this.setVisible(true);

        this.showStatus("");

        // try to load image in
        if (image != null)
        {
            try
            {
                // Loads on the constructing thread with no worker, so the constructor returns only
                // after the load has finished. A cancellation is shown as status instead of
                // propagating out of the constructor.
                this.loadImage(image, (ImageLoaderWorker) null);
            }
            catch (CancelledException cE)
            {
                this.showStatus("image load cancelled");
            }
        }
    } // constructor

    /**
     * Starts an image load in the background. Any loaded image is unloaded first. If there is a ReadableImage
     * specified, start the new load calling an ImageLoaderWorker object in the background.
     *
     * @param image an image to be loaded.
     */
    private void startImageLoad(ReadableImage image)
    {
        // The current image is cleared before anything else. A null or failed load therefore
        // leaves the dialog empty rather than still showing the old image.
        if (!this.unloadImage())
        {
            return;
        }

        if (image != null)
            this.showStatus("loading from " + image.getSuggestedFileName());

        // see if we are already loading a file in the background
        if (this.loaderWorker != null && !this.loaderWorker.isDone())
        {
            // we are currently loading a file; wait for it to finish
            try
            {
                // Blocks the calling thread until the earlier worker ends, so two workers never
                // load at once. Interruption and cancellation are ignored, and an execution
                // failure is reported, but the new load still goes ahead.
                this.loaderWorker.get();
            }
            catch (InterruptedException iE)
            {
                // do nothing
            }
            catch (CancellationException cX)
            {
                // we were cancelled - do nothing
            }
            catch (ExecutionException eE)
            {
                this.showError(eE.getMessage());
            }
        }

        // OK, now load the new image
        try
        {
            // The finally block restores the cursor as soon as execute returns, not when the
            // background load finishes.
            this.busyCursors();
            if (image != null)
            {
                // A null image creates no worker. loaderWorker then still refers to the finished
                // previous one, which isLoadInProgress treats as idle.
                this.loaderWorker = new ImageLoaderWorker(this, image);
                this.loaderWorker.execute();
            }
        }
        catch (CancelledException cE)
        {
            this.showStatus("image load cancelled");
        }
        catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError while starting the worker is reported here instead of
            // propagating.
            this.showError("not enough memory to load image");
        }
        finally
        {
            this.readyCursors();
        }
    } // startImageLoad()


    /**
     * Load the image - DON'T start a ImageLoaderWorker, just load the image in the current thread.
     *
     * @param image  a ReadableImage to load.
     * @param worker an optional worker whose progress dialog needs to be updated and can be cancelled.
     * @return true if the image was loaded OK.
     * @throws CancelledException if the load was cancelled at some point.
     */
    public boolean loadImage(ReadableImage image,
                             ImageLoaderWorker worker) throws CancelledException
    {
        // The finally block runs on every path: the null return, an invalid image, and a
        // CancelledException thrown from below. Paging buttons, status and cursor are therefore
        // always refreshed.
        try
        {
            if (image == null)
                return false;
            this.busyCursors();
            ColourMapping nativeColourMapping = null;
            try
            {
                // A native colour mapping is optional. An invalid one leaves this null, and the
                // menu's selected mapping is used instead.
                nativeColourMapping = image.getNativeColourMapping();
            }
            catch (InvalidColourMappingException e)
            {
                // no worries
            }
            // Must be assigned before autoContrast and setColourMapping, which do nothing while
            // viewableImage is null. If this constructor throws, the field keeps its earlier
            // value.
            this.viewableImage = new ViewableImage(image,
                                                   worker,
                                                   nativeColourMapping,
                                                   this.colourScalesMenu.getInverted(),
                                                   false,
                                                   null);

            // set up the initial view
            PixelDataType dataType = image.getPresentationPixelDataType();

            // The native mapping is handed to the menu before the auto-contrast and the mapping
            // choice below.
            this.colourScalesMenu.setNativeColourMapping(nativeColourMapping);
            this.autoContrast();
            // Colour data keeps the mapping built into the ViewableImage and the menu is disabled.
            // Greyscale data gets the menu's current selection and inversion.
            if (dataType.isColourType())
            {
                // colour type
                this.colourScalesMenu.setEnabled(false);
            }
            else
            {
                this.setColourMapping(this.colourScalesMenu.getSelectedColourMapping(),
                                      this.colourScalesMenu.getInverted());
                this.colourScalesMenu.setEnabled(true);
            }
            // set the file name in the file chooser
            if (image instanceof ImportedImage)
            {
                // an imported image; let the selection panel load it
                this.imageSelectionPanel.loadImage(image, worker);
            }
            else
            {
                String imageFileName = image.getSuggestedFileName();
                this.imageSelectionPanel.setFileText(imageFileName);
                if (imageFileName != null) // may be null for some images
                    this.imageSelectionPanel.setWorkingDirectory(new File(image.getSuggestedFileName()));
            }
        }
        catch (InvalidImageException exc)
        {
            // An invalid image is reported in the status field, not in an error dialog, and the
            // method returns false.
            this.showStatus(exc.getMessage());
            return false;
        }
        finally
        {
            // A step of 0 keeps the current slice but refreshes the buttons, the contrast and the
            // slice number in the status field.
            this.setSlice(0); // go to first slice
            this.readyCursors();
        }

        return true;

    } // loadImage()

    /**
     * Gets an indication whether an image is loaded.
     *
     * @return true if an image is loaded.
     */
    public synchronized boolean isImageLoaded()
    {
        return this.viewableImage != null;
    } // isImageLoaded()

    /**
     * Gets the viewable image.
     *
     * @return the viewable image, or null if no image is loaded.
     */
    public ViewableImage getViewableImage()
    {
        return this.viewableImage;

    } // getViewableImage()

    /**
     * Gets an indication whether an image load is in progress.
     *
     * @return true if a load is in progress.
     */
    public boolean isLoadInProgress()
    {
        // Has a side effect: a finished worker reference is cleared here, not only reported.
        if (this.loaderWorker == null || this.loaderWorker.isDone())
        {
            this.loaderWorker = null;
            return false;
        }
        return true;
    } // isLoadInProgress()

    /**
     * Actions that need to be done after an image successfully loads.
     */
    public void doPostLoad()
    {
        // nothing to do
    } // doPostLoad()

    /**
     * Unloads a previously loaded image from the CanLoadImage.
     *
     * @return always true.
     */
    public boolean unloadImage()
    {
        try
        {
            this.busyCursors();
            // Cleared before setSlice(0) so that both paging buttons are disabled. The "no image
            // loaded" status that setSlice shows is then overwritten.
            this.viewableImage = null;
            this.setSlice(0);
            this.layoutPanel.repaint();
            this.showStatus("image unloaded");
            return true;
        }
        finally
        {
            this.readyCursors();
        }
    } // unloadImage()

    /**
     * Shows or hides the dialog.
     *
     * @param visibility true to make the visible, false to hide it.
     */
    public void setVisible(boolean visibility)
    {
        super.setVisible(visibility);

        // Hiding unloads the image and clears the file selection, so showing the dialog again
        // starts empty. super runs first, so the window is already hidden during the unload.
        if (visibility == false)
        {
            // window is no longer visible
            this.unloadImage();           // unload the image
            this.imageSelectionPanel.setFile((File) null);  // remove the file from the selection panel
        }
        this.layoutPanel.repaint();
    } // setVisible()

    /**
     * Steps the displayed slice by the specified number.
     *
     * @param step the step to take - can be negative.
     */
    protected void setSlice(int step)
    {
        if (this.viewableImage != null)
        {
            this.viewableImage.shiftSlice(step);
            this.previousButton.setEnabled(this.viewableImage.canShiftSlice(-1));
            this.nextButton.setEnabled(this.viewableImage.canShiftSlice(1));
            // Contrast is reapplied from the sliders after every step, so the new slice uses the
            // current slider range.
            this.setContrastFromSliders();
            this.layoutPanel.repaint();
            // The index is 0-based and shown 1-based, so index 0 displays as "slice 1".
            Integer slice = this.viewableImage.getSelectedSlice();
            if (slice != null)
                this.showStatus("slice " + Integer.toString(slice + 1));
            else
                this.showStatus("no slice selected");
        }
        else
        {
            this.previousButton.setEnabled(false); // disable both paging buttons
            this.nextButton.setEnabled(false);
            this.showStatus("no image loaded");
        }
    } // setSlice()

    /**
     * Positions this window in a sensible place on the screen.
     */
    private void positionWindow()
    {
        // x is screen width minus dialog width, minus |width/8 × Gaussian|. For example, with a
        // 1920 screen and a 400 dialog, the base is 1520 and a draw of 1.0 gives 1520 - 240 =
        // 1280. y is uniform in [0, screen height - dialog height).
        Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension dialogSize = this.getSize();
        // bias init position towards the display right, but use a normal distribution about that position
        this.setLocation((int) (rect.getWidth() - dialogSize.getWidth() -
                                Math.abs((rect.getWidth() / 8.0) * random.nextGaussian())),
                         (int) (Math.random() * (rect.getHeight() - dialogSize.getHeight())));
        // Runs after the random placement, because a large Gaussian draw can push x below zero; a
        // draw of 7 gives 1520 - 1680 = -160.
        FrameUtils.makeFullyVisible(this);

    } // positionWindow()

    /**
     * Refresh the the image, autoranging on slice.
     */
    private void refreshImage()
    {
        if (this.viewableImage != null)
        {
            this.viewableImage.autoWindow(true);
            this.layoutPanel.repaint();
        }

    } // refreshImage()

    /**
     * Shows the colour bar (if any) for the current image.
     */
    public void showColourBar()
    {
        // ignore - not implemented
    } // showColourBar()

    /**
     * Sets the image display range from the contrast panel view.
     */
    public void setContrastFromSliders()
    {
        if (this.viewableImage != null) // set contrast
        {
            this.busyCursors();
            try
            {
                // Slider values are pixel values. They are applied to the slices together with the
                // menu's current inversion.
                double roiMin = this.contrastPanel.contrastMinAdj.getValue();
                double roiMax = this.contrastPanel.contrastMaxAdj.getValue();
                this.viewableImage.setRangeInSlices(roiMin, roiMax, this.colourScalesMenu.getInverted());
                this.layoutPanel.repaint();
            }
            finally
            {
                this.readyCursors();
            }
        }
        else
        {
            this.showStatus("no image loaded");
        }
    } // setContrastFromSliders()


    /**
     * Gets the colour scales menu.
     *
     * @return the colour scales menu.
     */
    public ColourScalesMenu getColourScalesMenu()
    {
        return this.colourScalesMenu;

    } // getColourScalesMenu()

    /**
     * Autocontrasts the current slice.
     */
    public void autoContrast()
    {
        if (this.viewableImage != null)
        {
            this.viewableImage.autoWindow(true);
            // range[0] is the display minimum and range[1] the maximum, passed to setContrast in
            // that order.
            double[] range = this.viewableImage.getDisplayRange();

            this.setContrast(range[0], range[1]);
        }
    } // autoContrast()

    /**
     * Sets a new contrast range.
     * The contrast panel limits are taken from the image histogram, if there is one.
     *
     * @param min the minimum pixel value.
     * @param max the maximum pixel value.
     */
    @Override
    public void setContrast(double min, double max)
    {
        if (this.viewableImage != null)
        {
            // Without a histogram the panel limits default to 0 and 1, while min and max are still
            // passed through unchanged.
            double minimumImageValue = 0;
            double maximumImageValue = 1;
            PixelDataType imageDataType = this.viewableImage.getPresentationPixelDataType();
            Histogram histogram = this.viewableImage.getHistogram();
            if (histogram != null)
            {
                minimumImageValue = histogram.getHistoMin();
                // The upper limit depends on the presentation pixel data type, not only on the
                // binned data.
                maximumImageValue = histogram.getMaxBinnableValue(imageDataType);
            }
            this.contrastPanel.reset(minimumImageValue, maximumImageValue, min, max, imageDataType);
            this.contrastPanel.setEnabled(true);
        }
        else
        {
            this.showStatus("no image is loaded");
        }

    } // setContrast()

    /**
     * Sets a new colour mapping.
     *
     * @param colourMapping the colour map to be used to map image values to display values.
     * @param syncImageView whether the colour mapping is inverted.
     */
    public void setColourMapping(final ColourMapping colourMapping,
                                 final boolean syncImageView)
    {
        // The flag goes straight to ViewableImage.setColourMapping. loadImage passes the menu's
        // inverted state here.
        if (this.viewableImage != null)
        {
            this.busyCursors();
            try
            {
                this.viewableImage.setColourMapping(colourMapping, syncImageView);
                this.layoutPanel.repaint();
            }
            finally
            {
                this.readyCursors();
            }
        }
        else
        {
            this.showStatus("no image loaded");
        }
    } // setColourMapping()

    // implementation of the MessageShower interface methods

    /**
     * Shows an error dialog containing a message.
     *
     * @param message the message to be shown in the error dialog (should not contain "Error:").
     */
    public void showError(String message)
    {
        Beep.boop();
        // The caller's text gets "Error: " in front and a full stop after it, so it should carry
        // neither.
        JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error!",
                                      JOptionPane.ERROR_MESSAGE);
    } // showError()

    /**
     * Shows an error dialog containing a message.
     *
     * @param message the lines of the message to be shown in the error dialog (should not contain "Error:").
     */
    public void showError(String[] message)
    {
        Beep.boop();
        // Edits the caller's array in place. A one-line message gets both the prefix and the full
        // stop, and an empty array throws ArrayIndexOutOfBoundsException.
        message[0] = "Error: " + message[0];
        message[message.length - 1] = message[message.length - 1] + ".";
        JOptionPane.showMessageDialog(this,
                                      message,
                                      "Error!",
                                      JOptionPane.ERROR_MESSAGE);
    } // showError()

    /**
     * Shows a suppressible error dialog containing a message.
     *
     * @param message the message to be shown in the error dialog (should not contain "Error:").
     * @return the result of showing the suppressible error.
     */
    public boolean showSuppressibleError(String message)
    {
        return ImageOrganiserFrame.showSuppressibleError(this, message);
    } // showSuppressibleError()

    /**
     * Shows a status message.
     *
     * @param message the status message to be displayed. If null, clears the status field.
     */
    public synchronized void showStatus(String message)
    {
        // Every non-null message gets the "Msg: " prefix. Only null blanks the field completely.
        if (message != null)
            this.statusField.setText("Msg: " + message);
        else
            this.statusField.setText("");
    } // showStatus()

    /**
     * Gets the parent Window for this MessageShower.
     *
     * @return the parent Window object.
     */
    public Window getParentWindow()
    {
        // The dialog is its own parent window for any message dialogs.
        return this;
    } // getParentWindow()

    /**
     * Sets the cursor for the MessageShower to its unbusy default state.
     */
    public void readyCursors()
    {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // readyCursors()

    /**
     * Sets the cursor for the MessageShower to its "busy" (e.g. hourglass) state.
     */
    public void busyCursors()
    {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    } // busyCursors()

} // class MinimalImageDisplayDialog
