/*
 * Builds the window that collects the settings for a bias field correction and then starts a
 * background UnicorrWorker that does the work. The constructor reads saved settings from a
 * Preferences node, creates the spinners and panels, lays them out, packs the window and places it
 * on screen. ModeToggleListener, shared by both bias field check boxes, keeps reading and writing
 * a bias field mutually exclusive, and it turns the fitting options or the bias field image panel
 * on and off. doIt checks the input image and the options, then hands them all to the worker.
 * savePreferences stores the same keys that the constructor reads back.
 */
package com.velsavia.apps.uniformity;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A frame for correcting image bias fields.
 */
public final class BiasFieldCorrectionFrame extends ImageOrganiserFrame
{
    /**
     * The input image panel.
     */
    private final InputImageSelectionPanel inputImagePanel;

    /**
     * Check box to label selection of the write bias field option.
     */
    final JCheckBox writeBiasFieldCheckBox = new JCheckBox("Write bias field image");

    /**
     * Check box to label selection of the read bias field option.
     */
    final JCheckBox readBiasFieldCheckBox = new JCheckBox("Read and apply bias field image from file");

    /**
     * The bias field image panel.
     */
    final InputImageSelectionPanel biasFieldImagePanel;

    /**
     * The label for the levels-of-detail spinner.
     */
    final JLabel levelsOfDetailLabel = new JLabel("Number of levels-of-detail: ");

    /**
     * The levels-of-detail.
     */
    final JSpinner levelsSpinner;

    /**
     * The label for the maximum iterations selector.
     */
    final JLabel iterationsLabel = new JLabel("Max. iterations: ");

    /**
     * The maximum number of iterations.
     */
    final JSpinner iterationsSpinner;

    /**
     * The panel for masking the image.
     */
    final ThresholdMaskPanel maskOptions;

    /**
     * Constructs a <code>BiasFieldCorrectionFrame</code> object.
     */
    public BiasFieldCorrectionFrame()
    {
        // Passing a null viewer means the frame is placed by screen width alone, not next to a
        // viewer.
        this(null);
    }

    /**
     * Constructs a <code>BiasFieldCorrectionFrame</code> object associated with an image viewer.
     *
     * @param viewer the associated ImageViewer, or null.
     */
    public BiasFieldCorrectionFrame(final ImageViewer viewer)
    {
        // The superclass and the Preferences node below use the same "/com/velsavia/apps/unicorr"
        // path, so keep the two strings identical or saved settings will not be read back.
        super(viewer, "Image Bias Field Correction", "/com/velsavia/apps/unicorr");
        this.setIconImages(UniformityIcons.getImages());

        // Keys read here, such as maxIter, nLevelsOfDetail and writeBiasField, must match the keys
        // written in savePreferences, or saved values fall back to the defaults.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/unicorr");

        // create the input image panel
        this.inputImagePanel = new InputImageSelectionPanel(this);

        // The UnicorrWorker defaults apply only when the node has no stored value for the key.
        int levelsOfDetail     = prefs.getInt("nLevelsOfDetail", UnicorrWorker.DEFAULT_LEVELS_OF_DETAIL);
        int maxIterations      = prefs.getInt("maxIter", UnicorrWorker.DEFAULT_ITERATIONS);

        // create the bias field image panel
        this.biasFieldImagePanel = new InputImageSelectionPanel(this);
        // A second InputImageSelectionPanel of the same type as the input panel; only its name is
        // read later, and only in read mode.
        biasFieldImagePanel.setBorder(new TitledBorder("Bias field image"));

        // SpinnerNumberModel rejects a starting value outside min..max with an
        // IllegalArgumentException, so a stored maxIter outside 1..MAX_ITERATIONS makes
        // construction fail.
        this.iterationsSpinner = new JSpinner(new SpinnerNumberModel(maxIterations, 1, UnicorrWorker.MAX_ITERATIONS, 1));
        // The same range rule holds here: a stored nLevelsOfDetail must lie between
        // MIN_LEVELS_OF_DETAIL and MAX_LEVELS_OF_DETAIL.
        this.levelsSpinner = new JSpinner(new SpinnerNumberModel(levelsOfDetail, UnicorrWorker.MIN_LEVELS_OF_DETAIL, UnicorrWorker.MAX_LEVELS_OF_DETAIL, 1));
        // The mask panel gets the same preferences node, so it loads its own saved settings from
        // it and later saves them back through savePreferences.
        this.maskOptions = new ThresholdMaskPanel(this, prefs, false);

        // The spinners and mask panel must exist before layout, because layoutComponents adds them
        // to panels and fires the mode listener, which enables or disables them.
        this.layoutComponents(prefs);
        // pack sets the frame size from the laid-out components, and the positioning code below
        // reads that size.
        pack();

        // position the frame on the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        // With no viewer, the frame is centred across the screen width, 25 pixels from the top.
        if (viewer == null)
            this.setLocation((screenSize.width - frameSize.width) / 2, 25);
        else
        {
            Point viewerLocation = viewer.getFrame().getLocation();
            Dimension viewerSize = viewer.getFrame().getSize();
            // Example: with a screen 1920 wide, a viewer at x=100 that is 800 wide and a frame 400
            // wide, x = (1920 - (100 + 800 - 400)) / 2 = 1420 / 2 = 710.
            this.setLocation(((int) (screenSize.width - (viewerLocation.getX() + viewerSize.width - frameSize.width))) / 2, 25);
        }

        // Runs after setLocation, so it can pull back a frame that the formula above placed partly
        // off screen.
        FrameUtils.makeFullyVisible(this); // bring the frame fully onto the screen if it was off it

        // Puts the initial status text into the status line once all components exist.
        this.showStatus();
    }

    /**
     * Lays out the bias field correction frame.
     *
     * @param prefs The preferences for this frame.
     */
    private void layoutComponents(final Preferences prefs)
    {
        
        writeBiasFieldCheckBox.setToolTipText("Select if you want to write a bias field image to disk");

        
        // The html tags let the tooltip break over two lines.
        readBiasFieldCheckBox.setToolTipText("<html>Select if you want to read the bias field from disk, and apply it<br>" +
                                             "rather than calculating the bias field");

        
        biasFieldImagePanel.setToolTipText("Select the bias field image");

        // One listener serves both check boxes; it uses the event source to tell which box was
        // clicked.
        ModeToggleListener modeToggleListener = new ModeToggleListener(this);
        
        writeBiasFieldCheckBox.addActionListener(modeToggleListener);
        
        readBiasFieldCheckBox.addActionListener(modeToggleListener);

        // Only the write option is restored from preferences, so the read option always starts
        // unselected in a new frame.
        final boolean writeBiasField = prefs.getBoolean("writeBiasField", false);
        // The box is set to the opposite of the stored value because doClick below toggles it
        // back. Example: stored true, so the box is set false and the click makes it true.
        this.writeBiasFieldCheckBox.setSelected(!writeBiasField);
        // setSelected fires no action event, so doClick is needed to make ModeToggleListener set
        // the enabled states. With read unselected, it enables the fitting options and disables
        // the bias field image panel.
        writeBiasFieldCheckBox.doClick(); // to ensure that listener is invoked

        // layout the components
        // panel for the North component
        JPanel northPanel = new JPanel();
        northPanel.setBorder(new TitledBorder("Correction scheme"));
        northPanel.setLayout(new GridBagLayout());
        // Label, spinner and filler sit in one row, and the filler's 0.5 horizontal weight takes
        // the spare width, so the label and spinner stay packed at the left.
        JPanel lodPanel = new JPanel();
        lodPanel.setLayout(new GridBagLayout());
        lodPanel.setToolTipText("Set the number fitting levels");
        levelsSpinner.setToolTipText("Set the number fitting levels");
        // Column 0 and row 0 start the row; the two components after it use RELATIVE so they
        // follow to the right.
        GridBagConstrainer.constrain(lodPanel,
                                     this.levelsOfDetailLabel,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(lodPanel,
                                     this.levelsSpinner,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        // A fresh JPanel is used as the filler here because one component cannot sit in two
        // containers.
        GridBagConstrainer.constrain(lodPanel,
                                     new JPanel(), // filler panel
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        // Built like lodPanel, with the iterations label, spinner and filler in one row.
        JPanel iterationsPanel = new JPanel();
        iterationsPanel.setLayout(new GridBagLayout());
        iterationsPanel.setToolTipText("Set the maximum number of iterations");
        iterationsSpinner.setToolTipText("Set the maximum number of iterations");
        GridBagConstrainer.constrain(iterationsPanel,
                                     this.iterationsLabel,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(iterationsPanel,
                                     this.iterationsSpinner,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(iterationsPanel,
                                     new JPanel(), // filler panel
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        // From here on, each component in northPanel uses column 0 with RELATIVE rows, so they
        // stack top to bottom in the order they are added: write box, read box, bias field panel,
        // levels row, iterations row.
        GridBagConstrainer.constrain(northPanel,
                                     this.writeBiasFieldCheckBox,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     5,
                                     0,
                                     0);
        GridBagConstrainer.constrain(northPanel,
                                     this.readBiasFieldCheckBox,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     5,
                                     5,
                                     0);
        // Placed just below the read box, which enables or disables it through the listener.
        GridBagConstrainer.constrain(northPanel,
                                     this.biasFieldImagePanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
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
        GridBagConstrainer.constrain(northPanel,
                                     lodPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     5,
                                     0,
                                     0);
        GridBagConstrainer.constrain(northPanel,
                                     iterationsPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     5,
                                     0,
                                     0);

        // doItButton, doneButton, outputPanel, bottomPanel, saveToDiskButton, statusText and
        // imageDisplayer are used here without being declared in this class.
        this.setActionDescription("uniformity correction");
        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Correct uniformity");
        this.doneButton.setToolTipText("Finish with image uniformity correction");

        // The input panel gets its border here, while its placement in the content pane happens
        // below.
        this.inputImagePanel.setBorder(new TitledBorder("Input image"));

        // create the center component
        // fillerPanel will just be used to fill out the space
        JPanel fillerPanel = new JPanel();

        // the top-level panel
        Container cp = this.getContentPane();
        // The content pane stacks, top to bottom: output panel, input image, correction scheme,
        // mask options, filler, bottom panel.
        cp.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(cp,
                                     this.outputPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(cp,
                                     this.inputImagePanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(cp,
                                     northPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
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
        GridBagConstrainer.constrain(cp,
                                     this.maskOptions,
                                     0,
                                     GridBagConstraints.RELATIVE,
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
        // The filler is the only content pane component with a vertical weight of 1.0, so it takes
        // all extra height and keeps the bottom panel at the bottom edge.
        GridBagConstrainer.constrain(cp,
                                     fillerPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     1.0,
                                     0,
                                     0,
                                     0,
                                     0);
        GridBagConstrainer.constrain(cp,
                                     this.bottomPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
    } // layoutComponents() method

    @Override
    public void setDefaults()
    {
        // The superclass defaults are reset first, then the fields this frame adds.
        super.setDefaults();
        // These calls change selection without firing action events, so ModeToggleListener does
        // not run here.
        this.writeBiasFieldCheckBox.setSelected(false);
        this.readBiasFieldCheckBox.setSelected(false);
        // The default values must lie within each spinner's model range, or setValue rejects them.
        this.iterationsSpinner.setValue(UnicorrWorker.DEFAULT_ITERATIONS);
        this.levelsSpinner.setValue(UnicorrWorker.DEFAULT_LEVELS_OF_DETAIL);
        this.maskOptions.setDefaults();
        this.showStatus("defaults set");
    }

    @Override
    public void savePreferences(final Preferences prefs) throws InvalidArgumentException
    {
        super.savePreferences(prefs);

        // Only the write option is saved; the read option and the bias field image are not stored.
        prefs.putBoolean("writeBiasField", this.writeBiasFieldCheckBox.isSelected());
        prefs.putInt("maxIter", this.getMaxIterations());
        prefs.putInt("nLevelsOfDetail", this.getLevelsOfDetail());
        this.maskOptions.savePreferences(prefs);

        this.showStatus("settings saved");

    } // savePreferences() method

    @Override
    public synchronized void showStatus(final String message)
    {
        // A null message still leaves the "Unicorr: " prefix in the status line instead of
        // clearing it.
        if (message != null)
            this.statusText.setText("Unicorr: " + message);
        else
            this.statusText.setText("Unicorr: ");
    }

    @Override
    public void doIt() throws InvalidArgumentException
    {
        // Disables the input panel while the job is being set up; the finally block below undoes
        // this on every exit path.
        this.busyCursors();

        // Declared outside the try so that the catch block can close an image that was opened
        // before a later step failed.
        ReadableImage image = null;
        try
        {

            // try and open the input file
            try
            {
                // Each failure to get the image is reported in the status line and turned into an
                // InvalidArgumentException.
                image = this.inputImagePanel.getReadableImage();
            }
            catch (UnsetImageException e1)
            {
                this.showStatus("set input image");
                // Thrown inside the outer try, so the catch Throwable below catches it and wraps
                // it again in a new InvalidArgumentException with the same message.
                throw new InvalidArgumentException("the input image is not set");
            }
            catch (InvalidImageException e1)
            {
                this.showStatus("couldn't open input image");
                // The InvalidImageException is kept as the cause, and the outer catch wraps it
                // once more.
                throw new InvalidArgumentException("could not open input image: " + e1.getMessage(), e1);
            }

            String biasFieldImageName = null;
            // biasFieldImageName stays null unless read mode is selected, so a null name goes to
            // the worker in write or compute mode.
            if (this.readBiasFieldCheckBox.isSelected())
            {
                try
                {
                    biasFieldImageName = this.biasFieldImagePanel.getImageName();
                }
                catch (UnsetImageException e)
                {
                    // This path reports the error and returns normally rather than throwing, so
                    // the caller sees no exception.
                    this.showError("the bias field image is not set");
                    this.showStatus("set the bias field image");
                    // The image is closed here because the early return skips the outer catch, and
                    // the worker that would otherwise take it is never made.
                    ImageUtils.closeImages(image);
                    return;
                }
            }

            // try and get the mask
            MaskBitSet binaryMask = this.maskOptions.getBinaryMask();
            // Mask, atlas file and threshold are read even in read mode, where the listener has
            // disabled the mask panel; the worker still receives them.
            File atlasImageFile = this.maskOptions.getMaskROIFile();
            Double thresholdLevel = this.maskOptions.getThreshold();

            // Spinner values are passed even when read mode has disabled the spinners.
            int levelsOfDetail = this.getLevelsOfDetail();
            int maxIter = this.getMaxIterations();

            // worker threads run in the background
            UnicorrWorker worker =
                new UnicorrWorker(image,
                                  this, // notification target
                                  this.imageDisplayer,
                                  this.writeBiasFieldCheckBox.isSelected(),
                                  biasFieldImageName,
                                  levelsOfDetail,
                                  thresholdLevel, // level
                                  binaryMask,     // the binary mask
                                  atlasImageFile, // atlas image
                                  maxIter,
                                  this.saveToDiskButton.isSelected());

            // Registered before execute, so the worker can be stopped as soon as it has started.
            this.addActionWorker(worker); // register the worker so that we can stop it if required
            this.showStatus("uniformity correction started ...");
            // execute returns once the worker is started, and then the finally block restores the
            // cursors and re-enables the input panel before the work is done.
            worker.execute();
        }
        catch (Throwable t)
        {
            // Close failures are ignored so that the original Throwable is what gets rethrown.
            if (image != null)
                try
                {
                    image.close();
                }
                catch (InvalidImageException e)
                {
                }
                catch (IOException e)
                {
                }
            // Every Throwable, including an InvalidArgumentException thrown above, leaves as a new
            // InvalidArgumentException with the original as its cause.
            throw new InvalidArgumentException(t.getMessage(), t);
        }
        finally
        {
            // Runs on normal completion, on the early return and on exceptions.
            this.readyCursors();
        }
    } // doIt() method

    /**
     * Gets the maximum number of iterations in calculation of the bias field.
     *
     * @return the maximum number of iterations.
     */
    private int getMaxIterations()
    {
        // The spinner model was built from int values, so getValue returns an Integer and this
        // cast holds.
        return ((Integer)this.iterationsSpinner.getValue()).intValue();
    }

    /**
     * Gets the desired number of levels of detail.
     *
     * @return The number of levels of detail.
     */
    private int getLevelsOfDetail()
    {
        // Same Integer cast as getMaxIterations, based on the int-built model of levelsSpinner.
        return ((Integer)this.levelsSpinner.getValue()).intValue();
    }

    /**
     * Set the visibility of this frame and, if it is made invisible, clear the input image field
     * when that is the preferred behaviour.
     *
     * @param isVisible Set to true to make this frame visible.
     */
    @Override
    public void setVisible(final boolean isVisible)
    {
        // The superclass call comes first so that isVisible below reflects the new state.
        super.setVisible(isVisible);
        // The input field is cleared only when the frame is hidden and the user preference asks
        // for it; a null File empties the panel.
        if (!isVisible && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
            this.inputImagePanel.setFile((File)null);
    }

    @Override
    public void busyCursors()
    {
        // Disabling the input panel stops the image from being changed while doIt reads it, before
        // the superclass sets the busy cursors.
        this.inputImagePanel.setEnabled(false);
        super.busyCursors();
    }

    @Override
    public void readyCursors()
    {
        // Mirrors busyCursors by re-enabling the input panel before the superclass restores the
        // normal cursors.
        this.inputImagePanel.setEnabled(true);
        super.readyCursors();
    }

} // class BiasFieldCorrectionFrame
