/*
 * Collects the images of two time points and the cord-finding settings, then measures the change
 * in cord cross-sectional area between them in a background worker. The constructor fills the
 * controls from the user's stored preferences, and falls back to the defaults where nothing is
 * stored. It then lays out the two image panels and a settings panel in a scrollable area above
 * the frame's bottom panel. On Calculate, doIt checks the diameter and then opens the two images,
 * in that order, and hands them with the control values to a CordFollowUpWorker. setDefaults and
 * savePreferences reset the same controls or write them back under the keys the constructor reads.
 */
package com.velsavia.apps.cord;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The frame of the spinal cord follow-up tool: the user selects the images of the two time points
 * and the cord-finding settings, and the change in cord cross-sectional area between the time
 * points is measured.
 */
public class CordFollowUpFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    /** The preferences node of the cord tools. */
    private static final String PREFERENCES_NODE = "/com/velsavia/apps/cord";

    /**
     * Keys under PREFERENCES_NODE. The constructor reads them and savePreferences writes them, so
     * renaming a key drops the value the user has stored under it.
     */
    private static final String DIAMETER_KEY = "followUpCordDiameter";
    private static final String N_COEFFS_KEY = "followUpNCoeffs";
    private static final String ORDER_KEY = "followUpLongitudinalOrder";
    private static final String HYPOINTENSE_KEY = "followUpHypointense";
    private static final String INITIAL_SEARCH_KEY = "followUpInitialSearch";
    private static final String SKIP_SPLINE_KEY = "followUpSkipSplineRegistration";
    private static final String BOTH_DIRECTIONS_KEY = "followUpWriteBothDirections";

    /** The defaults, as for the command-line program. */
    private static final float DEFAULT_DIAMETER = 8.0f;
    /**
     * This default lies inside the spinner's range of 1 to 32, and the longitudinal order default
     * below lies inside 0 to 12.
     */
    private static final int DEFAULT_N_COEFFS = 24;
    private static final int DEFAULT_ORDER = 8;

    /**
     * Read only in doIt, through getImage, which reports a problem by its time point, 1 or 2.
     */
    private final InputImageSelectionPanel image1Panel;
    private final InputImageSelectionPanel image2Panel;
    private final JTextField diameterField = new JTextField(6);
    /**
     * The model holds Integers stepping by 1 from the default. The constructor then replaces the
     * value with any stored preference, and doIt and savePreferences cast it back to Integer.
     */
    private final JSpinner coeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_N_COEFFS, 1, 32, 1));
    private final JSpinner orderSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_ORDER, 0, 12, 1));
    private final JCheckBox hypointenseCheckBox = new JCheckBox("Cord is hypointense to CSF");
    private final JCheckBox initialSearchCheckBox = new JCheckBox("Search for the cord in the preliminary cord finding");
    private final JCheckBox skipSplineCheckBox = new JCheckBox("Skip the spline registration");
    private final JCheckBox bothDirectionsCheckBox = new JCheckBox("Write the aligned images and cord ROIs for both directions");

    /**
     * Creates a stand-alone cord follow-up frame.
     */
    public CordFollowUpFrame()
    {
        // Passes no launching viewer, so the packed frame is centred on the screen rather than
        // placed at the corner.
        this((ImageViewer) null);
    }

    /**
     * Creates a cord follow-up frame.
     *
     * @param displayer the image display frame from which the tool was started, or null.
     */
    public CordFollowUpFrame(final ImageViewer displayer)
    {
        super(displayer, "Cord Follow-Up", false, PREFERENCES_NODE);

        this.setActionDescription("Cord follow-up");
        this.setIconImages(IconImages.getIcons());
        this.doItButton.setText("Calculate");
        this.doItButton.setToolTipText("Measure the change in cord area between the time points");
        this.doneButton.setToolTipText("Finish with Cord Follow-Up");

        // Each getter returns its default when the key has no stored value. The diameter shows in
        // Float.toString form, so the default appears as "8.0".
        final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        this.diameterField.setText(Float.toString(prefs.getFloat(DIAMETER_KEY, DEFAULT_DIAMETER)));
        this.coeffsSpinner.setValue(prefs.getInt(N_COEFFS_KEY, DEFAULT_N_COEFFS));
        this.orderSpinner.setValue(prefs.getInt(ORDER_KEY, DEFAULT_ORDER));
        this.hypointenseCheckBox.setSelected(prefs.getBoolean(HYPOINTENSE_KEY, false));
        this.initialSearchCheckBox.setSelected(prefs.getBoolean(INITIAL_SEARCH_KEY, true));
        this.skipSplineCheckBox.setSelected(prefs.getBoolean(SKIP_SPLINE_KEY, false));
        this.bothDirectionsCheckBox.setSelected(prefs.getBoolean(BOTH_DIRECTIONS_KEY, false));

        this.image1Panel = new InputImageSelectionPanel(this);
        this.image1Panel.setBorder(new TitledBorder("Image at time point 1"));
        this.image2Panel = new InputImageSelectionPanel(this);
        this.image2Panel.setBorder(new TitledBorder("Image at time point 2"));

        this.diameterField.setToolTipText("Enter the nominal diameter of the cord, in mm");
        this.coeffsSpinner.setToolTipText("The maximum number of coefficients of the cord cross-section shape");
        this.orderSpinner.setToolTipText("The order of the longitudinal smoothing of the cord");

        final JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new GridBagLayout());
        settingsPanel.setBorder(new TitledBorder("Settings"));
        // The labelled rows take grid rows 0 to 2, so the check boxes below start at row 3.
        addRow(settingsPanel, 0, "Nominal cord diameter (mm)", this.diameterField);
        addRow(settingsPanel, 1, "Number of shape coefficients", this.coeffsSpinner);
        addRow(settingsPanel, 2, "Longitudinal order", this.orderSpinner);
        // The post-increment gives the four check boxes rows 3, 4, 5 and 6, in array order. Each
        // spans both columns.
        int row = 3;
        for (JCheckBox box : new JCheckBox[]{this.hypointenseCheckBox,
                                             this.initialSearchCheckBox,
                                             this.skipSplineCheckBox,
                                             this.bothDirectionsCheckBox})
            GridBagConstrainer.constrain(settingsPanel, box,
                                         0, row++, 2, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

        final JPanel contents = new JPanel();
        contents.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contents, this.image1Panel,
                                     0, 0, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contents, this.image2Panel,
                                     0, 1, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contents, settingsPanel,
                                     0, 2, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // The settings and image panels scroll together. The content pane gives the scroll pane
        // all spare space in both directions, with the bottom panel in a fixed-height row beneath
        // it.
        this.setScrollableContent(contents);

        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contentPane, this.getScrollPane(),
                                     0, 0, 1, 1,
                                     GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.bottomPanel,
                                     0, 1, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // Packing comes before getSize, so the centring uses the packed size. A 600 by 500 frame
        // on a 1920 by 1080 screen is placed at (660, 290).
        this.pack();

        final Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension size = this.getSize();
        // When launched from a viewer, the frame goes at a fixed offset of (10, 10) instead of
        // being centred.
        if (displayer == null)
            this.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
        else
            this.setLocation(10, 10);
    }

    /**
     * Lays out a labelled component.
     */
    private static void addRow(final JPanel panel, final int row, final String label, final java.awt.Component component)
    {
        // The label column has a weight of 1.0 and the component column 0.0, so any spare width
        // goes to the labels.
        GridBagConstrainer.constrain(panel, new JLabel(label),
                                     0, row, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(panel, component,
                                     1, row, 1, 1,
                                     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
    }

    /**
     * Gets the nominal cord diameter.
     *
     * @return the diameter, in mm.
     * @throws InvalidArgumentException if the diameter is not a positive number.
     */
    float getCordDiameter() throws InvalidArgumentException
    {
        // Trimming lets surrounding spaces through. An empty or non-numeric entry makes parseFloat
        // throw, and the message then quotes the trimmed text.
        final String text = this.diameterField.getText().trim();
        final float diameter;
        try
        {
            diameter = Float.parseFloat(text);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid cord diameter: " + text);
        }
        // Zero and negative values such as "-3" are rejected here, after parsing succeeds.
        if (diameter <= 0.0f)
            throw new InvalidArgumentException("the cord diameter must be positive");
        return diameter;
    }

    /**
     * Gets an input image.
     */
    private static ReadableImage getImage(final InputImageSelectionPanel panel, final int timePoint)
        throws InvalidArgumentException
    {
        // Turns the panel's exceptions into InvalidArgumentException naming the time point. An
        // unset image asks the user to set it, and an unreadable one adds the underlying message.
        try
        {
            return panel.getReadableImage();
        }
        catch (UnsetImageException e)
        {
            throw new InvalidArgumentException("set the image at time point " + timePoint);
        }
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException("could not open the image at time point " + timePoint + ": " + e.getMessage());
        }
    }

    /**
     * Starts the cord follow-up analysis of the two images.
     *
     * @throws InvalidArgumentException if a setting or an image is invalid.
     */
    @Override
    public void doIt() throws InvalidArgumentException
    {
        // Paired with readyCursors in the finally block, so the cursor is restored whether the
        // worker starts or a check fails.
        this.busyCursors();
        // Declared outside the try so the catch can close it when a later step fails. The diameter
        // is checked first, so a bad diameter fails before any image is opened.
        ReadableImage image1 = null;
        try
        {
            final float diameter = this.getCordDiameter();
            image1 = getImage(this.image1Panel, 1);
            final ReadableImage image2 = getImage(this.image2Panel, 2);
            // Passes the radius, half the entered diameter, so 8.0 mm becomes 4.0. The spinner
            // values are cast to Integer because their number models hold Integers.
            final CordFollowUpWorker worker = new CordFollowUpWorker(this,
                                                                     image1,
                                                                     image2,
                                                                     diameter / 2.0f,
                                                                     this.hypointenseCheckBox.isSelected(),
                                                                     (Integer) this.coeffsSpinner.getValue(),
                                                                     (Integer) this.orderSpinner.getValue(),
                                                                     this.initialSearchCheckBox.isSelected(),
                                                                     this.skipSplineCheckBox.isSelected(),
                                                                     this.bothDirectionsCheckBox.isSelected(),
                                                                     false, // don't write transforms
                                                                     false, // don't read transforms
                                                                     null,
                                                                     false, // the report is chosen in a dialog
                                                                     false);
            // The worker is registered with the frame before it starts. execute returns at once,
            // so doIt ends while the analysis still runs.
            this.addActionWorker(worker);
            this.showStatus("cord follow-up started ...");
            worker.execute();
        }
        catch (InvalidArgumentException e)
        {
            // Closes the first image when a later step throws, such as a missing second image. Any
            // error from closing is ignored, so the original exception is the one rethrown.
            if (image1 != null)
                try
                {
                    image1.close();
                }
                catch (InvalidImageException | IOException ignored)
                {
                }
            // Rethrown so the caller can report the invalid setting or image to the user.
            throw e;
        }
        finally
        {
            // Runs straight after execute returns, so the busy cursor lasts only for the checks
            // and the start of the worker, not for the analysis.
            this.readyCursors();
        }
    }

    @Override
    public void setDefaults()
    {
        // After the superclass resets its own settings, the controls take the same values the
        // constructor uses when nothing is stored.
        super.setDefaults();
        this.diameterField.setText(Float.toString(DEFAULT_DIAMETER));
        this.coeffsSpinner.setValue(DEFAULT_N_COEFFS);
        this.orderSpinner.setValue(DEFAULT_ORDER);
        this.hypointenseCheckBox.setSelected(false);
        this.initialSearchCheckBox.setSelected(true);
        this.skipSplineCheckBox.setSelected(false);
        this.bothDirectionsCheckBox.setSelected(false);
    }

    @Override
    public void savePreferences(final Preferences prefs) throws InvalidArgumentException
    {
        super.savePreferences(prefs);
        // getCordDiameter validates the field before anything is written here. An invalid diameter
        // throws after super.savePreferences has run but before any of this frame's keys are
        // stored.
        prefs.putFloat(DIAMETER_KEY, this.getCordDiameter());
        prefs.putInt(N_COEFFS_KEY, (Integer) this.coeffsSpinner.getValue());
        prefs.putInt(ORDER_KEY, (Integer) this.orderSpinner.getValue());
        prefs.putBoolean(HYPOINTENSE_KEY, this.hypointenseCheckBox.isSelected());
        prefs.putBoolean(INITIAL_SEARCH_KEY, this.initialSearchCheckBox.isSelected());
        prefs.putBoolean(SKIP_SPLINE_KEY, this.skipSplineCheckBox.isSelected());
        prefs.putBoolean(BOTH_DIRECTIONS_KEY, this.bothDirectionsCheckBox.isSelected());
        // Reached only when every key has been written without an exception.
        this.showStatus("settings saved");
    }

    @Override
    public synchronized void showStatus(final String message)
    {
        // Every status message gets the tool's name in front, for example "Cord Follow-Up:
        // settings saved".
        this.statusText.setText("Cord Follow-Up: " + message);
    }
}
