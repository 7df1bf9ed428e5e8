package com.velsavia.apps.cord;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The top level window for Finding the Spinal Cord in Axial images.
 */
public final class CordFinderFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    /**
     * These key strings are shared by the constructor, which reads them, and savePreferences,
     * which writes them. Renaming one orphans any value already stored under the old name. The
     * first five are package-visible; the last three are private.
     */
    static final String cordDiameterKey = "cordDiameter";
    static final String nCoeffsKey = "nCoeffs";
    static final String longitudinalOrderKey = "longitudinalOrder";
    static final String refineCentreLineKey = "refineCentreLine";
    static final String hypointenseKey = "hypointense";
    private static final String straightenedImageKey = "straightenedImage";
    private static final String fullFoVStraightenedImageKey = "fullFoVStraightenedImage";
    private static final String writeVRMLKey = "writeVRML";

    // diagnostic switches
    static final boolean debug = false,
                         verbose = false,
                         trace = false,
                         profile = false,
                         selfCheck = false;

    private final InputImageSelectionPanel imagePanel;
    private final ROIFileSelectionPanel centroidRoiPanel;
    private final JTextField diameterField = new JTextField();
    /**
     * The spinner holds Integer values between 1 and 32, starting at 24. getCoeffCount casts the
     * value to Integer, so anything passed to setValue must be an Integer.
     */
    private final JSpinner coeffsSpinner = new JSpinner(new SpinnerNumberModel(24, 1, 32, 1));
    /**
     * The order may be 0 to 12, starting at 8. As with the coefficient spinner, the value must
     * stay an Integer for the cast in getLongitudinalOrder.
     */
    private final JSpinner orderSpinner = new JSpinner(new SpinnerNumberModel(8, 0, 12, 1));
    private final JCheckBox refineCheckBox = new JCheckBox("Refine centre-line marker positions");
    private final JCheckBox hypointenseCheckBox = new JCheckBox("Cord is hypointense to CSF");
    private final JTextField firstSliceField = new JTextField(4);
    private final JTextField lastSliceField = new JTextField(4);
    private final JButton findButton = new JButton("Find Cord");
    private final JButton calculateButton = new JButton("Calculate");
    private final JCheckBox straightenedCheckBox = new JCheckBox("Create a straightened image of the spinal cord");
    private final JCheckBox fullFoVCheckBox = new JCheckBox("Straightened image should have full field-of-view");
    private final JCheckBox vrmlCheckBox = new JCheckBox("Write cord shape to a VRML (virtual reality modelling language) file");

    /**
     * This is set by every chooseOutputRoiFile call, and is null when a display is attached.
     * chooseOutlineRois passes it to its file chooser.
     */
    private String outputRoiPath = null;

    /**
     * Constructs the frame when run from the command line.
     *
     */
    public CordFinderFrame()
    {
        // A null displayer selects command-line mode. In that mode the frame shows its own image
        // selection panel and asks for an output ROI file.
        this(null);
    } // constructor


    /**
     * Constructs the frame with an optional image display.
     *
     * @param displayer the optional image display frame.
     */
    public CordFinderFrame(ImageViewer displayer)
    {
        super("Cord Finder", "/com/velsavia/apps/cord");

        // Only a frame attached to a display gets the displayer's slice number in its title.
        if (displayer != null)
            this.setTitle("Cord Finder (" + displayer.getSliceNumber() + ")");

        this.setActionDescription("Cord finding");
        this.doneButton.setToolTipText("Finish with Cord Finder");

        this.setIconImages(IconImages.getIcons());
        // This must be set before anything below tests imageDisplayer. Which panels are built,
        // where the frame is placed, and how the cord is found all depend on it.
        this.imageDisplayer = displayer;

        // get preferences for this class
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/cord");
        // The fallback values here match those in setDefaults. The diameter is stored in mm, not
        // the radius that getCordRadius returns.
        float cordDiameter = prefs.getFloat(cordDiameterKey, 8.0f);
        int nCoeffs = prefs.getInt(nCoeffsKey, 24);
        int longitudinalOrder = prefs.getInt(longitudinalOrderKey, 8);
        boolean refineCentreLine = prefs.getBoolean(refineCentreLineKey, false);
        boolean hypointense = prefs.getBoolean(hypointenseKey, false);
        boolean straightenedImage = prefs.getBoolean(straightenedImageKey, false);
        boolean fullFoVStraightenedImage = prefs.getBoolean(fullFoVStraightenedImageKey, false);
        boolean writeVRML = prefs.getBoolean(writeVRMLKey, false);

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // component panel
        JPanel componentPanel = new JPanel();
        componentPanel.setBorder(new TitledBorder("Axial cord image"));
        componentPanel.setLayout(new GridBagLayout());

        this.centroidRoiPanel = new ROIFileSelectionPanel(this,
                                                          "contains the centroid Marker ROIs");
        this.centroidRoiPanel.setBorder(new TitledBorder("Centroid Marker ROIs"));
        this.centroidRoiPanel.setToolTipText("contains the marker ROIs that mark the centroids of the cord");
        this.refineCheckBox.setSelected(refineCentreLine);

        // imagePanel is final and is null exactly when a displayer was supplied. Methods that
        // touch it test it for null first.
        if (this.imageDisplayer == null)
        {
            this.imagePanel = new InputImageSelectionPanel(this);
            GridBagConstrainer.constrain(componentPanel,
                                         this.imagePanel,
                                         GridBagConstraints.RELATIVE, 0, // xpos, ypos
                                         1, 1,                           // width, height
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0, 0.0,                       // xweight, yweight
                                         0, 0, 0, 0);                    // top, left, bottom, right insets
        }
        else
        {
            this.imagePanel = null;
        }

        this.findButton.setMargin(ComponentUtils.NULL_INSETS);
        this.findButton.setToolTipText("Find the spinal cord in this image");
        this.findButton.addActionListener(new FindCordListener(this));

        this.calculateButton.setMargin(ComponentUtils.NULL_INSETS);
        this.calculateButton.setToolTipText("Calculate the spinal cord area and volume");
        this.calculateButton.addActionListener(new CalculateListener(this));

        // settings panel
        JPanel settingsPanel = new JPanel();
        settingsPanel.setBorder(new TitledBorder("Cord finding settings"));
        settingsPanel.setLayout(new GridBagLayout());

        JLabel diameterLabel = new JLabel("Nominal cord diameter:");
        diameterLabel.setToolTipText("Set the nominal cord diameter");

        // nominal diameter field
        this.diameterField.setText(Float.toString(cordDiameter));

        JPanel diameterPanel = new JPanel();
        diameterPanel.setLayout(new GridBagLayout());

        // left aligned in its field
        GridBagConstrainer.constrain(diameterPanel,
                                     diameterLabel,
                                     0, 0,                                   // xpos, ypos
                                     1, 1,                                   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,                               // xweight, yweight
                                     0, 0, 0, 5);                            // top, left, bottom, right insets
        GridBagConstrainer.constrain(diameterPanel,
                                     this.diameterField,
                                     1, 0,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets
        GridBagConstrainer.constrain(diameterPanel,
                                     new JLabel("mm"),
                                     2, 0,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets

        // just to push the diameter labels/text field to the left of the container ...
        GridBagConstrainer.constrain(diameterPanel,
                                     new JPanel(),
                                     3, 0,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     2.0, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets

        this.hypointenseCheckBox.setSelected(hypointense);
        this.straightenedCheckBox.setSelected(straightenedImage);
        this.fullFoVCheckBox.setSelected(fullFoVStraightenedImage);
        // The listener fires only on user clicks, not on setSelected. The direct call on the next
        // line makes the enabled state match the restored preference.
        this.straightenedCheckBox.addActionListener(new StraightenedToggleListener(this));
        this.updateFullFoVEnabled();
        this.vrmlCheckBox.setSelected(writeVRML);
        // The int autoboxes to Integer, which keeps the cast in getCoeffCount valid.
        this.coeffsSpinner.setValue(nCoeffs);

        // add tool tips to the various components
        this.hypointenseCheckBox.setToolTipText(
                "<html>Select if this is a T<sub><smaller>2</smaller></sub>-weighted image<br>and the cord is hypointense to the CSF");
        this.firstSliceField.setToolTipText(
                "<html>To output cord outline ROIs over a specific slice range, enter the first<br>" +
                        " slice on which to output ROIs here.<br>" +
                        "Leave blank to output starting at the first slice where a Marker is placed.");
        this.lastSliceField.setToolTipText(
                "<html>To output cord outline ROIs over a specific slice range, enter the last<br>" +
                        " slice on which to output ROIs here.<br>" +
                        "Leave blank to output ending at the last slice where a Marker is placed.");
        this.straightenedCheckBox.setToolTipText(
                "<html>Select if you want a straightened image of the cord to be created");
        this.fullFoVCheckBox.setToolTipText(
                "<html>Select if you want a straightened image of the cord to be written<br>" +
                        "with the full FoV in the A-P and L-R directions");
        this.vrmlCheckBox.setToolTipText(
                "<html>Select if you want the 3-D shape of the cord to<br>" +
                        "be written to a VRML (Virtual Reality Modeling Language)<br>" +
                        "file that can later be loaded into the 3-D viewer");
        this.coeffsSpinner.setToolTipText(
                "<html>The number of coefficients that set the<br>" +
                        "allowed complexity of the cord outline shape");
        this.orderSpinner.setToolTipText(
                "<html>The longitudinal order to describe the<br>" +
                        "variation of the shape coefficients along the cord");
        this.refineCheckBox.setToolTipText(
                "<html>Select to refine the centroid markers before finding the cord.");
        this.diameterField.setToolTipText(
                "<html>The nominal cord diameter<br>" +
                        "(used initialise the cord model)");

        JPanel coeffsPanel = new JPanel();
        coeffsPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(coeffsPanel,
                                     new JLabel("Number of shape coefficients:"),
                                     0, 0,                                   // xpos, ypos
                                     1, 1,                                   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,                               // xweight, yweight
                                     0, 0, 0, 5);                            // top, left, bottom, right insets
        GridBagConstrainer.constrain(coeffsPanel,
                                     this.coeffsSpinner,
                                     1, 0,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets

        this.orderSpinner.setValue(longitudinalOrder);

        JPanel orderPanel = new JPanel();
        orderPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(orderPanel,
                                     new JLabel("Order of longitudinal variation:"),
                                     0, 0,                                   // xpos, ypos
                                     1, 1,                                   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,                               // xweight, yweight
                                     0, 0, 0, 5);                            // top, left, bottom, right insets
        GridBagConstrainer.constrain(orderPanel,
                                     this.orderSpinner,
                                     1, 0,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets


        // output slice range panel
        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(outputPanel,
                                     new JLabel("First slice for output ROIs:"),
                                     0, 0,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 5);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(outputPanel,
                                     this.firstSliceField,
                                     1, 0,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(outputPanel,
                                     new JLabel("Last slice for output ROIs:"),
                                     2, 0,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 10, 0, 5);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(outputPanel,
                                     this.lastSliceField,
                                     3, 0,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.5, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(settingsPanel,
                                     this.centroidRoiPanel,
                                     0, 0,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(settingsPanel,
                                     this.refineCheckBox,
                                     0, 1,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(settingsPanel,
                                     diameterPanel,
                                     0, 2,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(settingsPanel,
                                     coeffsPanel,
                                     0, 3,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(settingsPanel,
                                     orderPanel,
                                     0, 4,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets
        GridBagConstrainer.constrain(settingsPanel,
                                     this.hypointenseCheckBox,
                                     0, 5,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(settingsPanel,
                                     outputPanel,
                                     0, 6,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(settingsPanel,
                                     new JPanel(),   // empty panel to fill
                                     0, 7,   // xpos, ypos
                                     1, 1,   // width, height
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0,   // xweight, yweight
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(settingsPanel,
                                     this.findButton,
                                     0, 8, // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,                   // xweight, yweight
                                     0, 0, 0, 0);                // top, left, bottom, right insets

        // calculation panel
        JPanel calculationPanel = new JPanel();
        calculationPanel.setLayout(new GridBagLayout());
        calculationPanel.setBorder(new TitledBorder("Calculation of cord area/volume"));

        GridBagConstrainer.constrain(calculationPanel,
                                     this.straightenedCheckBox,
                                     0, 0,                   // xpos, ypos
                                     1, 1,                   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,               // xweight, yweight
                                     0, 0, 0, 0);            // top, left, bottom, right insets
        GridBagConstrainer.constrain(calculationPanel,
                                     this.fullFoVCheckBox,
                                     0, 1,                   // xpos, ypos
                                     1, 1,                   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,               // xweight, yweight
                                     0, 20, 0, 0);           // top, left, bottom, right insets
        GridBagConstrainer.constrain(calculationPanel,
                                     this.vrmlCheckBox,
                                     0, 2,                   // xpos, ypos
                                     1, 1,                   // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,               // xweight, yweight
                                     0, 0, 0, 0);            // top, left, bottom, right insets
        GridBagConstrainer.constrain(calculationPanel, new JPanel(),  // just to eat up vertical space
                                     0, 3,                   // xpos, ypos
                                     1, 1,                   // width, height
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,   // anchor
                                     1.0, 1.0,               // xweight, yweight
                                     0, 0, 0, 0);            // top, left, bottom, right insets
        GridBagConstrainer.constrain(calculationPanel,
                                     this.calculateButton,
                                     0, 4,                       // xpos, ypos
                                     1, 1,                       // width, height
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,   // anchor
                                     0.0, 0.0,           // xweight, yweight
                                     0, 0, 0, 0);   // top, left, bottom, right insets

        // doIt does nothing. Work starts only from the Find Cord and Calculate buttons, so the
        // generic action button is removed.
        this.bottomPanel.remove(this.doItButton); // no doing it on this frame

        // add component panels
        if (this.imageDisplayer == null)
            GridBagConstrainer.constrain(contentPane,
                                         componentPanel,
                                         0, GridBagConstraints.RELATIVE,          // xpos, ypos
                                         1, 1,                                    // width, height
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0, 0.0,                                // xweight, yweight
                                         0, 0, 0, 0);                    // top, left, bottom, right insets

        GridBagConstrainer.constrain(contentPane,
                                     settingsPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0, // weights
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(contentPane,
                                     calculationPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0, // weights
                                     0, 0, 0, 0);        // top, left, bottom, right insets

        GridBagConstrainer.constrain(contentPane,
                                     this.bottomPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     // position: below others
                                     1, 1,                   // width, height
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,               // xweight, yweight
                                     1, 1, 1, 1);            // top, left, bottom, right insets

        // pack must come before getSize, so that the size used for centring is the laid-out size.
        this.pack();

        // centre on the display
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = this.getSize();

        // With no display, the frame is centred on the screen. For example, a 1920x1080 screen and
        // a 600x800 frame give (660, 140). With a display, it is put at a fixed offset.
        if (this.imageDisplayer == null)
            this.setLocation((d.width - mySize.width) / 2,
                             (d.height - mySize.height) / 2);
        else
            this.setLocation(25, 50);

        // This runs after setLocation, so it acts on the final position.
        FrameUtils.makeFullyVisible(this);

    } // CordFinderFrame() constructor


    /**
     * This is intentionally empty; the buttons call findCord and calculateCord instead.
     */
    @Override
    public void doIt()
    {
    }


    /**
     * Finds the cord.
     */
    final void findCord()
    {
        ReadableImage inputImage = null;
        DisplayableImage displayableImage = null;

        if (this.imageDisplayer == null)
        {
            try
            {
                inputImage = this.imagePanel.getReadableImage();
            }
            catch (UnsetImageException e)
            {
                this.showStatus("set input image");
                this.showError("set the input image");
                return;
            }
            catch (InvalidImageException e)
            {
                this.showStatus("couldn't open input image");
                this.showError("could not open input image: " + e.getMessage());
                return;
            }
        }
        else
        {
            displayableImage = this.imageDisplayer.getDisplayableImage();
            if (displayableImage == null)
            {
                this.showError("load an image in the display");
                return;
            }
        }

        String roiFileName = null;
        try
        {
            // A non-null File is turned into an absolute path, so the worker does not depend on
            // the current directory.
            File roiFile = this.centroidRoiPanel.getFile();
            if (roiFile != null)
                roiFileName = roiFile.getAbsolutePath();
        }
        catch (UnsetFileException e)
        {
            this.showError("set the name for the ROI file that contains the cord centroid markers");
            return;
        }
        catch (FileNotFoundException e)
        {
            this.showError("ROI file containing centroid Marker ROIs not found");
            return;
        }
        catch (IOException e)
        {
            this.showError("ROI file containing centroid Marker ROIs: " + e.getMessage());
            return;
        }
        if (roiFileName == null)
        {
            this.showError("set the name for the ROI file that contains the cord centroid markers");
            return;
        }

        CordFinder3 worker = null;
        try
        {
            // Every exit from here on passes through the finally block below. That block restores
            // the cursors unless a worker was started against a display.
            this.busyCursors();

            if (inputImage != null) // image file on disk
            {
                // Java evaluates the arguments left to right. A bad slice field therefore fails
                // before the output-file dialog opens, but a bad diameter fails only after the
                // user has chosen a file. Cancelling the dialog shows "cancelled" through the
                // Throwable handler.
                worker = new CordFinder3(this,
                                         inputImage,
                                         roiFileName,
                                         this.getFirstSlice(),
                                         this.getLastSlice(),
                                         this.chooseOutputRoiFile(),
                                         this.getCordRadius(),
                                         this.hypointenseCheckBox.isSelected(), // hypointense
                                         this.getCoeffCount(),
                                         this.getLongitudinalOrder(),
                                         this.refineCheckBox.isSelected(),
                                         true,
                                         (MonitorWorker)null,
                                         false);
            }
            else // image in window
            {
                worker = new CordFinder3(this,
                                         displayableImage,
                                         roiFileName,
                                         this.getFirstSlice(),
                                         this.getLastSlice(),
                                         this.imageDisplayer,
                                         this.getCordRadius(),
                                         this.hypointenseCheckBox.isSelected(), // hypointense
                                         this.getCoeffCount(),
                                         this.getLongitudinalOrder(),
                                         this.refineCheckBox.isSelected());
            }

            // Find Cord and Calculate are disabled before the worker is registered and started, so
            // a second click cannot start another run.
            this.setEnabled(false);
            this.addActionWorker(worker);
            this.showStatus("cord finding started ...");

            worker.execute();
        }
        catch (Throwable t)
        {
            // The image opened above is closed on any failure. Errors from close are ignored so
            // that the original failure is the one reported.
            if (inputImage != null)
            {
                try
                {
                    inputImage.close(); // ensure any file access is stopped
                }
                catch (InvalidImageException ignored)
                {
                }
                catch (IOException ignored)
                {
                }
            }
            // AlreadyProcessedException ends the attempt with no error message.
            if (t instanceof AlreadyProcessedException)
                return;
            this.showError(t.getMessage());
        }
        finally
        {
            // re-enable the cursors
            if ((this.imageDisplayer == null) || (worker == null))
                this.readyCursors();
        }

    } // findCord()


    /**
     * Calculate the cord area and volume.
     */
    final void calculateCord()
    {
        CordFinder2 worker = null;
        try
        {
            this.busyCursors();

            if (this.imageDisplayer != null)
            {
                DisplayableImage displayableImage = this.imageDisplayer.getDisplayableImage();
                // This return is inside the try block. The finally block still runs, and since the
                // worker is null, it restores the cursors.
                if (displayableImage == null)
                {
                    this.showError("load an image in the display");
                    return;
                }
                worker = new CordFinder2(this,
                                         displayableImage,
                                         this.imageDisplayer, // the display
                                         this.isStraightenedSelected(),
                                         this.isStraightenedSelected(),
                                         this.isFullFoVSelected(),
                                         true,
                                         this.isVrmlSelected());
            }
            else
            {
                ReadableImage inputImage = null;
                try
                {
                    inputImage = this.imagePanel.getReadableImage();
                }
                catch (UnsetImageException e)
                {
                    this.showStatus("set input image");
                    this.showError("set the input image");
                    return;
                }
                catch (InvalidImageException e)
                {
                    this.showStatus("couldn't open input image");
                    this.showError("could not open input image: " + e.getMessage());
                    return;
                }

                List<ROI> cordROIs;
                try
                {
                    // Invalid or empty outline files throw InvalidArgumentException, which is
                    // handled by the outer catch. A cancelled dialog throws CancelledException,
                    // which is handled here.
                    cordROIs = this.chooseOutlineRois();
                }
                catch (CancelledException e)
                {
                    ImageUtils.closeImages(inputImage);
                    this.showStatus("cancelled");
                    return;
                }
                catch (InvalidArgumentException e)
                {
                    ImageUtils.closeImages(inputImage);
                    throw e;
                }
                worker = new CordFinder2(this,
                                         inputImage,
                                         cordROIs,
                                         false,
                                         this.isStraightenedSelected(),
                                         this.isStraightenedSelected(),
                                         this.isFullFoVSelected(),
                                         true,
                                         this.isVrmlSelected(),
                                         false,
                                         (MonitorWorker)null,
                                         false);
            }

            // Buttons are disabled before the worker starts, in the same way as findCord.
            this.setEnabled(false);
            this.addActionWorker(worker);
            this.showStatus("cord calculation started ...");

            worker.execute();
        }
        catch (InvalidArgumentException e)
        {
            this.showError(e.getMessage());
        }
        finally // re-enable the cursors
        {
            // With a display and a started worker, the cursors are left busy here.
            if ((this.imageDisplayer == null) || (worker == null))
                this.readyCursors();

        }

    } // calculateCord()


    /**
     * Opens a JFileChooser dialog to get the place to write the ROI file to.
     *
     * @return the ROI file path, or null if not running from the command line.
     * @throws InvalidArgumentException if the user cancelled the dialog.
     */
    private String chooseOutputRoiFile() throws InvalidArgumentException
    {
        String result = null;

        if (this.imageDisplayer == null) // only if running from the command line
        {
            ROIFileChooser fc = new ROIFileChooser(true, null);
            int status = fc.showDialog(this, "Select Output ROI File");
            if (status != JFileChooser.APPROVE_OPTION)
                throw new InvalidArgumentException("cancelled");

            // The path is taken exactly as selected and is not made absolute.
            result = fc.getSelectedFile().getPath();
        }

        this.outputRoiPath = result; // save for later

        return result;

    } // chooseOutputRoiFile()


    /**
     * Opens a JFileChooser dialog to get the input ROI file containing the cord outlines.
     */
    private List<ROI> chooseOutlineRois() throws CancelledException, InvalidArgumentException
    {
        // Passes the output path from the last findCord run, which is null if none was chosen.
        ROIFileChooser fc = new ROIFileChooser(false, this.outputRoiPath);
        int status = fc.showDialog(this, "Select Cord Outline ROI File");
        if (status == JFileChooser.APPROVE_OPTION)
        {
            String cordOutlineRoiName = fc.getSelectedFile().getPath();
            // Try-with-resources closes the stream whether reading succeeds or throws.
            try (FileInputStream fis = new FileInputStream(cordOutlineRoiName))
            {
                List<ROI> result = ROI.getROIs(fis);
                // A null or empty list is rejected here, so callers always get at least one ROI.
                if (result == null || result.size() == 0)
                    throw new InvalidArgumentException("cord outline ROI file contains no ROIs");
                return result;
            }
            catch (FileNotFoundException e)
            {
                throw new InvalidArgumentException("could not read cord outline ROIs from " +
                        cordOutlineRoiName + ": file not found");
            }
            catch (IOException e)
            {
                throw new InvalidArgumentException("could not read cord outline ROIs from " +
                        cordOutlineRoiName + ": " + e.getMessage());
            }
        }
        else
            throw new CancelledException("cancelled");

    } // chooseOutlineRois()


    /**
     * Enables or disables all components within the frame.
     *
     * @param ena if true, will enable all components, otherwise will disable them.
     */
    @Override
    public void setEnabled(boolean ena)
    {
        if (this.imagePanel != null)
            this.imagePanel.setEnabled(ena);
        this.findButton.setEnabled(ena);
        this.calculateButton.setEnabled(ena);

        if (this.imageDisplayer != null)
        {
            // Disabling makes slice enablement follow the saveToDiskButton selection. Enabling
            // always sets it to false.
            if (!ena)
                this.imageDisplayer.setSliceEnabled(this.saveToDiskButton.isSelected());
            else
                this.imageDisplayer.setSliceEnabled(false);
        }

    } // setEnabled()


    /**
     * Returns the nominal spinal cord radius (in mm) set by the user in the text field.
     *
     * @return the nominal radius of the spinal cord in mm.
     * @throws InvalidArgumentException if the nominal diameter text field does not contain a valid positive number.
     */
    float getCordRadius() throws InvalidArgumentException
    {
        float radius;
        String text = this.diameterField.getText();
        if (text == null)
            throw new InvalidArgumentException("enter the nominal cord diameter in mm");
        text = text.trim();
        if (text.length() == 0)
            throw new InvalidArgumentException("enter the nominal cord diameter in mm");
        try
        {
            radius = Float.parseFloat(text);
            // This exception is not a NumberFormatException, so it passes out of the catch below
            // unchanged.
            if (radius <= 0)
                throw new InvalidArgumentException("invalid nominal cord diameter: must be positive");
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid nominal cord diameter: " + text);
        }

        // The field is a diameter; callers expect a radius.
        radius /= 2.0f; // now radius
        return radius;

    } // getCordRadius()


    /**
     * Gets the number of coeffcients to use to describe the cord outline shape.
     *
     * @return the number of coefficients to be fitted.
     */
    int getCoeffCount()
    {
        return ((Integer)this.coeffsSpinner.getValue()).intValue();
    } // getCoeffCount()


    /**
     * Gets the order of the longitudinal variation of the cord shape.
     *
     * @return the order of the longitudinal variation of the cord shape.
     */
    int getLongitudinalOrder()
    {
        return ((Integer)this.orderSpinner.getValue()).intValue();
    } // getLongitudinalOrder() method


    /**
     * Returns the first slice number on which to place a nominal cord outline ROI.
     * <p>
     * This method returns null if the user left the field blank.
     */
    Integer getFirstSlice() throws InvalidArgumentException
    {
        String firstSliceString = this.firstSliceField.getText();

        if (firstSliceString == null)
            return null;

        firstSliceString = firstSliceString.trim();
        if (firstSliceString.length() == 0)
            return null;

        Integer result = null;
        try
        {
            result = Integer.valueOf(firstSliceString);
            if (result.intValue() <= 0)
                throw new InvalidArgumentException("first cord ROI slice must be positive");
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid first cord ROI slice: " + firstSliceString);
        }

        return result;

    } // getFirstSlice()


    /**
     * Returns the last slice number on which to place a nominal cord outline ROI.
     * <p>
     * This method returns null if the user left the field blank.
     */
    Integer getLastSlice() throws InvalidArgumentException
    {
        String lastSliceString = this.lastSliceField.getText();

        if (lastSliceString == null)
            return null;

        lastSliceString = lastSliceString.trim();
        if (lastSliceString.length() == 0)
            return null;

        Integer result = null;
        try
        {
            result = Integer.valueOf(lastSliceString);
            if (result.intValue() <= 0)
                throw new InvalidArgumentException("last cord ROI slice must be positive");
        }
        catch (NumberFormatException e)
        {
            throw new InvalidArgumentException("invalid last cord ROI slice: " + lastSliceString);
        }

        return result;

    } // getLastSlice()


    /**
     * Returns whether the user has opted to create a straightened image of the cord.
     *
     * @return true if the user wants a straightened image of the cord created.
     */
    boolean isStraightenedSelected()
    {
        return this.straightenedCheckBox.isSelected();
    } // isStraightenedSelected()


    /**
     * Returns whether the user has opted for the straightened image to have full field-of-view.
     *
     * @return true if the user wants the straightened image to have full field-of-view.
     */
    boolean isFullFoVSelected()
    {
        return this.fullFoVCheckBox.isSelected();
    } // isFullFoVSelected()


    /**
     * Enables or disables the full field-of-view checkbox, according to the
     * selection state of the straightened image checkbox.
     */
    final void updateFullFoVEnabled()
    {
        // The full field-of-view option only matters for a straightened image, so it is enabled
        // only while that box is ticked. Its ticked state is kept even while disabled.
        this.fullFoVCheckBox.setEnabled(this.straightenedCheckBox.isSelected());
    } // updateFullFoVEnabled()


    /**
     * Returns whether the user has opted to write a VRML file containing the cord shape.
     *
     * @return true if the user wants a VRML file containing the cord written.
     */
    boolean isVrmlSelected()
    {
        return this.vrmlCheckBox.isSelected();
    } // isVrmlSelected()

    /**
     * Get the name of the input image.
     *
     * @return the image name.
     */
    String getImageName() throws UnsetImageException
    {
        return this.imagePanel.getImageName();
    } // getImageName() method

    /**
     * Tells this frame that the image of its displayer has been unloaded. An image chosen in this
     * frame's own input panel is unloaded as well.
     */
    public void imageUnloaded()
    {
        if (this.imagePanel != null)
            this.imagePanel.unloadImage();
    } // imageUnloaded()


    /**
     * Tells subthreads to quit and marks this frame for disposal.
     */
    public void quit()
    {
        // stop any running action threads
        this.stopActionWorkers();

        // cause the frame to dispose itself
        this.quitMe = true;
        this.showStatus("");
    }  // quit() method


    /**
     * Sets the values of all user settings in this frame to default values.
     */
    @Override
    public void setDefaults()
    {
        // Restoring the superclass defaults first means these cord settings are the last ones
        // applied. The values match the preference fallbacks in the constructor.
        super.setDefaults();

        // re-set the cord shape model data to reasonable values
        this.diameterField.setText(Float.toString(8.0f));
        this.coeffsSpinner.setValue(24);
        this.orderSpinner.setValue(8);
        this.refineCheckBox.setSelected(false);
        this.hypointenseCheckBox.setSelected(false);

        // Blank slice fields mean the full marker range is used.
        this.firstSliceField.setText("");
        this.lastSliceField.setText("");
        this.straightenedCheckBox.setSelected(false);
        this.fullFoVCheckBox.setSelected(false);
        this.vrmlCheckBox.setSelected(false);

        this.showStatus("defaults set");

    } // setDefaults()


    /**
     * Saves the current preferences.
     *
     * @param thePrefs the preferences node to save the current preferences in.
     */
    @Override
    public void savePreferences(Preferences thePrefs) throws InvalidArgumentException
    {
        // If the diameter is invalid, getCordRadius throws here. By then the superclass settings
        // are saved but no cord setting has been written.
        super.savePreferences(thePrefs);

        // The radius is doubled back to a diameter so the constructor can read it directly. For
        // example, 4.0 is stored as 8.0.
        thePrefs.putFloat(cordDiameterKey, 2.0f * this.getCordRadius());
        thePrefs.putInt(nCoeffsKey, this.getCoeffCount());
        thePrefs.putInt(longitudinalOrderKey, this.getLongitudinalOrder());
        thePrefs.putBoolean(refineCentreLineKey, this.refineCheckBox.isSelected());
        thePrefs.putBoolean(hypointenseKey, this.hypointenseCheckBox.isSelected());
        thePrefs.putBoolean(straightenedImageKey, this.straightenedCheckBox.isSelected());
        thePrefs.putBoolean(fullFoVStraightenedImageKey, this.fullFoVCheckBox.isSelected());
        thePrefs.putBoolean(writeVRMLKey, this.vrmlCheckBox.isSelected());

        this.showStatus("settings saved");

    } // savePreferences()


    /**
     * Shows or hides this component depending on the value of parameter makeVisible.
     * If the frame is hidden, it also clears any selected input files from the input file
     * selection panels, according to the user preferences settings.
     *
     * @param makeVisible If true, show the frame, otherwise hide it.
     */
    @Override
    public void setVisible(boolean makeVisible)
    {
        super.setVisible(makeVisible);

        // isVisible is checked after super.setVisible, so the input fields are only cleared once
        // the frame has actually been hidden.
        if (!makeVisible && !this.isVisible()) // frame is not visible
        {
            // if the user preferences are set, clear the input file for re-use
            if (Util.getPreferredClearInputFieldOnToolClose())
            {
                if (this.imagePanel != null)
                    this.imagePanel.setFile(null);
                // The centroid ROI panel always exists, so it needs no null check, unlike
                // imagePanel.
                this.centroidRoiPanel.setFile(null);
            }
        }

    } // setVisible()


    /**
     * Updates the status label in the frame.
     */
    @Override
    synchronized public void showStatus(String message)
    {
        // Every status message gets this prefix; quit passes an empty message, leaving just the
        // prefix.
        this.statusText.setText("Cord Finder: " + message);
    } // showStatus() method

} // CordFinderFrame class
