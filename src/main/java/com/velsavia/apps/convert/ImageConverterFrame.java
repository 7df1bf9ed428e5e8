package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomFileChooser;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.image.ImageUtils;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultipleFileSelectionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Provides a GUI for converting images.
 */
public final class ImageConverterFrame extends ImageTreeFrame {
    // private instance variables
    private transient ImageLoadWorker treeBuildWorker = null;

    private final MultipleFileSelectionPanel fileSelectionPanel;
    // selection for DICOMDIR files

    private final JButton scanDicomDirButton = new JButton("Scan DICOMDIR for images");
    private File dicomDirDirectory = null;

    final JToggleButton[] formatButtons;
    private final JCheckBox anonymiseCheckBox = new JCheckBox("Anonymise");

    // other class variables
    // the default data directory is read from the Converter preference node.
    static File defaultDataDirectory;

    private static ImageConverterFrame instance;

    static {
        // The default data directory comes from the Converter preference node. If nothing is
        // stored there, Converter.defaultDirectory is used. This runs once per class load, so
        // later preference changes are not seen until restart.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/convert/Converter");
        defaultDataDirectory = new File(prefs.get("dataDirectory", Converter.defaultDirectory.getPath()));
        // No frame exists until getInstance is first called.
        instance = null;
    }

    /**
     * A static method to get the instance of the Image Converter Frame.
     * <p>
     * The frame is created if it doesn't exist yet; otherwise the existing
     * frame is given the new ImageViewer.
     *
     * @param inDisplayer the ImageViewer for this Converter to use.
     * @return the Converter Frame.
     */
    public static ImageConverterFrame getInstance(ImageViewer inDisplayer) {
        // Only one frame is ever created through here. Later calls keep the existing frame and its
        // state and swap in the new viewer, which may be null.
        if (instance == null)
            instance = new ImageConverterFrame(inDisplayer);
        else
            instance.imageDisplayer = inDisplayer;

        return instance;
    }

    /**
     * Constructor - creates the ImageConverterFrame GUI.
     *
     * @param inDisplayer the ImageViewer for this Converter to use.
     */
    ImageConverterFrame(ImageViewer inDisplayer) {
        // The data directory is read from the static field, so the static initialiser must already
        // have run.
        super(inDisplayer, "Image Converter", defaultDataDirectory);
        this.setIconImages(ConvertIcons.getIcons());

        // create file selection panel
        this.fileSelectionPanel = new MultipleFileSelectionPanel(this, false, (FileFilter) null);

        // A null viewer means the converter runs on its own, so the done button exits rather than
        // returning to a viewer.
        if (inDisplayer != null) {
            this.doneButton.setText("Done");
            this.doneButton.setToolTipText("Finish with Image Converter");
        } else {
            this.doneButton.setText("Exit");
            this.doneButton.setToolTipText("Exit Image Converter");
        }

        this.doItButton.setText("Scan for images");
        this.doItButton.setToolTipText("Compile the images from the source files");

        // The DICOMDIR scan opens its own chooser, separate from the file list in
        // fileSelectionPanel.
        this.scanDicomDirButton.setMargin(ComponentUtils.NULL_INSETS);
        this.scanDicomDirButton.setToolTipText("Compile the images from a DICOMDIR file");
        this.scanDicomDirButton.addActionListener(new ScanDicomDirListener(this));

        // Nothing can be converted until a scan has built a tree and leaves are selected.
        // showDialog re-enables the button from the selection.
        this.retrieveButton.setEnabled(false);
        this.retrieveButton.setMargin(ComponentUtils.NULL_INSETS);

        if (inDisplayer != null)
            this.doneButton.setToolTipText("Finish with Image Converter");

        // make panel containing the scan buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // first row: [Scan for images]     [Scan DICOMDIR for images]     *
        GridBagConstrainer.constrain(buttonPanel, this.doItButton,
                0, 1,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.scanDicomDirButton,
                1, 1,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                0, 10,
                0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                2, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0,
                0, 0);

        // layout the control panel
        // row: [local search directory selection panel (various components)]
        GridBagConstrainer.constrain(this.controlPanel, this.fileSelectionPanel,
                0, GridBagConstraints.RELATIVE,    // gridx, gridy
                1, 1,           // gridwidth, gridheight
                GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                1.0, 1.0,       // weightx, weighty
                0, 0,
                0, 0);
        // row: [Scan] [Scan DICOMDIR] *
        GridBagConstrainer.constrain(this.controlPanel, buttonPanel,
                0, GridBagConstraints.RELATIVE,    // gridx, gridy
                1, 1,           // gridwidth, gridheight
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,         // weightx, weighty
                0, 0,
                0, 0);

        // row: [toggle buttons: Convert to:]
        final List writableImageClasses = ImageUtils.getWritableImageClasses();
        // There is one toggle per writable image class, in list order. The index matches
        // writableImageClasses, so formatButtons[i] converts to class i.
        this.formatButtons = new JToggleButton[writableImageClasses.size()];

        // button group: to restrict output option to just one:
        final ButtonGroup buttonGroup = new ButtonGroup();

        // convert to: label
        GridBagConstrainer.constrain(this.retrievePanel, new JLabel("Convert to:"),
                GridBagConstraints.RELATIVE, 0, // gridx, gridy
                1, 1,           // gridwidth, gridheight
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,       // weightx, weighty
                0, 2,
                0, 2);

        // loop to create one toggle button per writable image class:
        for (int iClass = 0; iClass < writableImageClasses.size(); iClass++) {
            final String imageCommonName = ImageUtils.getWritableImageCommonName((Class) writableImageClasses.get(iClass));
            this.formatButtons[iClass] = new JToggleButton(imageCommonName);
            // The action command carries the class name. ConvertActionListener turns it back into
            // a Class, so it must stay the fully qualified name.
            this.formatButtons[iClass].setActionCommand(((Class) writableImageClasses.get(iClass)).getName());
            this.formatButtons[iClass].setMargin(ComponentUtils.SMALL_INSETS);
            this.formatButtons[iClass].setToolTipText("Convert images to " + imageCommonName + " format");
            // The group lets at most one output format be selected at a time.
            buttonGroup.add(this.formatButtons[iClass]);
            GridBagConstrainer.constrain(this.retrievePanel, this.formatButtons[iClass],
                    GridBagConstraints.RELATIVE, 0, // gridx, gridy
                    1, 1,           // gridwidth, gridheight
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,       // weightx, weighty
                    0, 1,
                    0, 1);
        }

        // This assumes at least one writable class exists. With an empty list this indexing
        // throws.
        this.formatButtons[0].setSelected(true);  // the first format is set initially

        // anonymise button
        this.anonymiseCheckBox.setToolTipText("Select to anonymise the patient name");
        GridBagConstrainer.constrain(this.retrievePanel, this.anonymiseCheckBox,
                GridBagConstraints.RELATIVE, 0, // gridx, gridy
                1, 1,           // gridwidth, gridheight
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,           // weightx, weighty
                0, 2,
                0, 0);

        // now add action listeners
        ButtonStateListener buttonStateListener = new ButtonStateListener(this);
        // Both output-mode buttons re-run showDialog, so the retrieve button's label and enabled
        // state follow the chosen mode.
        this.saveToDiskButton.addActionListener(buttonStateListener);
        this.loadResultButton.addActionListener(buttonStateListener);
        this.retrieveButton.addActionListener(new ConvertActionListener(this));

        // showDialog sets the retrieve button's final text before pack() sizes the frame around
        // it.
        this.showDialog();
        this.pack();
        // Beside a viewer the frame goes to the screen corner. Standalone it is centred.
        if (inDisplayer != null)
            this.setLocation(0, 0);   // top corner
        else
            FrameUtils.centreComponent(this, (JFrame) null);

        FrameUtils.makeFullyVisible(this);
    }

    /**
     * This returns the source files chosen in the file selection panel.
     */
    File[] layoutComponents() {
        return this.fileSelectionPanel.getFiles();
    }

    /**
     * This lets the user pick a DICOMDIR and builds the series tree from it in the background. It
     * refuses while another tree build is still running.
     */
    final void chooseLogFile() {
        if ((this.treeBuildWorker != null) && (!this.treeBuildWorker.isDone())) {
            JOptionPane.showMessageDialog(this,
                    "A tree build is already in progress.",
                    "Scan for Images Not Possible",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // With no remembered directory, or one that no longer exists, the chooser starts in the
        // JVM working directory.
        if ((this.dicomDirDirectory == null) || (!this.dicomDirDirectory.exists()))
            this.dicomDirDirectory = new File(System.getProperty("user.dir"));

        DicomFileChooser fc = new DicomFileChooser(this.dicomDirDirectory);

        if (fc.showDialog(this, "Scan DICOMDIR for images") == JFileChooser.APPROVE_OPTION) {
            // we should be able to parse the DICOMDIR
            File dirFile = fc.getSelectedFile();
            try {
                // treeBuildWorker is typed ImageLoadWorker, so the DICOMDIR worker shares the
                // single-build slot with the file scan. If construction throws, the old tree stays
                // in place.
                this.treeBuildWorker = new DicomDirLoadWorker(this, dirFile);
                // Each scan replaces the whole tree. Selections from an earlier scan are
                // discarded.
                this.rootNode = new DefaultMutableTreeNode("All studies");
                this.tree = new SeriesTree(this.rootNode);
                this.retrieveButton.setEnabled(false);
                // JTree shows renderer tooltips only after it is registered with ToolTipManager.
                ToolTipManager.sharedInstance().registerComponent(this.tree);
                this.tree.setCellRenderer(this.cellRenderer);
                this.tree.setRootVisible(false); // so the root node info is not displayed
                this.treeScrollPane.setViewportView(this.tree);
                // The new tree is installed in the scroll pane before the worker starts, so nodes
                // it adds appear in the visible tree.
                this.treeBuildWorker.execute(); // start loading images
                this.showStatus("tree build in progress ...");
            } catch (InvalidArgumentException iae) {
                this.showError(iae.getMessage());
            }
        } else
            this.showStatus("cancelled");
    }


    /**
     * Starts a worker that scans the source files for images and builds the tree.
     * The scan runs in the background, so this method will return immediately.
     * If an error occurs, the error is shown to the user.
     */
    @Override
    public void doIt() {
        // This runs the same steps as chooseLogFile, but scans the panel's source files with an
        // ImageLoadWorker.
        try {
            // Only one tree build may run at a time. A finished or cancelled worker lets a new one
            // start.
            if ((this.treeBuildWorker != null) && (!this.treeBuildWorker.isDone())) {
                JOptionPane.showMessageDialog(this,
                        "A tree build is already in progress.",
                        "Scan for Images Not Possible",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            this.treeBuildWorker = new ImageLoadWorker(this);
            this.rootNode = new DefaultMutableTreeNode("All studies");
            this.tree = new SeriesTree(this.rootNode);
            // Disabled until the user selects leaves in the new tree.
            this.retrieveButton.setEnabled(false);
            ToolTipManager.sharedInstance().registerComponent(this.tree);
            this.tree.setCellRenderer(this.cellRenderer);
            this.tree.setRootVisible(false); // so the root node info is not displayed
            this.treeScrollPane.setViewportView(this.tree);
            this.treeBuildWorker.execute(); // start loading images
            this.showStatus("tree build in progress ...");
        } catch (InvalidArgumentException iae) {
            this.showError(iae.getMessage());
        }
    } // doIt()


    /**
     * Tells whether the patient name should be anonymised.
     */
    @Override
    public boolean canRetrieve() {
        // ConvertActionListener passes this anonymise flag to the ConvertWorker.
        return this.anonymiseCheckBox.isSelected();
    }


    /**
     * This reports the result of a tree build. Each child of the root counts as one study, and an
     * empty root stops here with "no studies found".
     */
    void chooseStorageDirectory() {
        int nSections = this.rootNode.getChildCount();
        if (nSections == 0) {
            this.showStatus("no studies found");
            return;
        }

        // show the root node
        TreePath treePath = new TreePath(this.rootNode.getPath());
        this.tree.expandPath(treePath);
        int row = this.tree.getRowForPath(treePath);
        // The root is hidden, so row + 1 is the first study row, which is scrolled into view.
        this.tree.scrollRowToVisible(row + 1);

        // when the user changes any of the selections, we enable or disable the "retrieve" button:
        this.tree.addTreeSelectionListener(new TreeSelectionHandler(this));

        if (nSections == 1)
            this.showStatus("1 study found");
        else
            this.showStatus(Integer.toString(nSections) + " studies found");
    }

    /**
     * sets up the retrieve button, according to whether the "save to disk" button is selected.
     */
    final void showDialog() {
        // are we saving output to disk?
        if (this.saveToDiskButton.isSelected()) {
            this.retrieveButton.setText("Convert Selected");
            this.retrieveButton.setToolTipText("Click to convert all the selected scans");

            // enable or disable the "convert" button, depending upon whether at least one path has been selected:
            final int nSelected = this.countSelectedPaths();
            this.retrieveButton.setEnabled(nSelected > 0);

        } else {
            this.retrieveButton.setText("Import Selected");
            this.retrieveButton.setToolTipText("Click to import the selected scan");
            // When loading into the viewer, all selected leaves must share one grandparent, i.e.
            // come from a single group. For example, two leaves under different grandparents
            // disable the button.
            final List<DefaultMutableTreeNode> selectedLeaves = this.getSelectedLeaves();
            if (selectedLeaves != null && selectedLeaves.size() > 0) {
                final TreeNode leafParent = selectedLeaves.get(0).getParent();
                // A leaf whose parent is null has no grandparent to compare, so the button state
                // is left unchanged.
                if (leafParent != null) {
                    final TreeNode firstParent = leafParent.getParent();
                    this.retrieveButton.setEnabled(true); // single selection possible
                    for (DefaultMutableTreeNode leaf : selectedLeaves)
                        if (!leaf.getParent().getParent().equals(firstParent)) {
                            this.retrieveButton.setEnabled(false); // not a single selection
                            break;
                        }
                }
            } else
                this.retrieveButton.setEnabled(false); // no leaves selected

        }
    } // showDialog()


    /**
     * This returns 0 both before any scan (null tree) and when nothing is selected (JTree gives
     * null rather than an empty array).
     */
    private int countSelectedPaths() {
        if (this.tree != null) {
            TreePath[] selectedPaths = this.tree.getSelectionPaths();
            if (selectedPaths != null)
                return selectedPaths.length;
        }

        return 0;
    }

    /**
     * Called when an action is taking place, to take the cursor into busy state.
     */
    @Override
    public void busyCursors() {
        super.busyCursors();
        // DICOMDIR scans are blocked while any action runs and are re-enabled in readyCursors.
        this.scanDicomDirButton.setEnabled(false);
    }

    /**
     * Called when all actions have terminated, to take the cursor out of busy state.
     */
    @Override
    public void readyCursors() {
        super.readyCursors();
        this.scanDicomDirButton.setEnabled(true);
    }

    /**
     * Shows a status message in the status bar.
     *
     * @param message The status message.
     */
    @Override
    public synchronized void showStatus(String message) {
        // A null message leaves just the "Converter:" prefix.
        if (message != null) {
            this.statusText.setText("Converter: " + message);
        } else
            this.statusText.setText("Converter:");
    }

    /**
     * Called when the frame visibility toggles.
     */
    @Override
    public void setVisible(boolean b) {
        // When the frame is hidden, a running tree build is asked to stop without interrupting its
        // thread. A finished worker is just released.
        if (!b) {
            if ((this.treeBuildWorker != null) && !this.treeBuildWorker.isDone())
                this.treeBuildWorker.cancel(false);
            else
                this.treeBuildWorker = null;
        }
        super.setVisible(b);
    }

} // Class ImageConverterFrame
