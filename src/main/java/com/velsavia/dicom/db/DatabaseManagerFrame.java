package com.velsavia.dicom.db;

import com.velsavia.apps.convert.ResultTreeCellRenderer;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException2;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.RecordNode;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.util.Beep;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A frame for managing the image database.
 */
public final class DatabaseManagerFrame extends JFrame
        implements MessageShower {
    /**
     * Unscaled preferred size of the tree panel.
     */
    private static final Dimension defaultSize = new Dimension(400, 200);
    
    /**
     * Scaled preferred size of the tree panel.
     */
    private static final Dimension scaledSize = UIScaling.scaleDimension(defaultSize);

    /**
     * The component to display the database name.
     */
    private final JLabel nameLabel = new JLabel();

    /**
     * The component to display the database directory.
     */
    private final JLabel directoryLabel = new JLabel();
    
    /**
     * The component to display the database listen port.
     */
    private final JLabel portLabel = new JLabel();
    
    /**
     * The component to display the database image storage directory.
     */
    private final JLabel storageLabel = new JLabel();

    /**
     * The panel of search options.
     */
    final SearchPanel optionsPanel;

    /**
     * The "Search" button.
     */
    private final JButton searchButton = new JButton("Search");

    /**
     * The panel for displaying the tree.
     */
    JPanel treePanel = new JPanel();

    /**
     * Our "Assign Selected" button.
     */
    final JButton assignButton = new JButton("Assign Selected to Trial");

    /**
     * Our "Delete Selected" button.
     */
    final JButton deleteButton = new JButton("Delete Selected");

    /**
     * The text field for showing the application status.
     */
    private JTextField statusField = new JTextField();

    /**
     * Our "Done" button.
     */
    private final DoneButton doneButton;

    /**
     * Our tree of search results.
     */
    SeriesTree tree = null;

    /**
     * Display most recent search results.
     */
    JScrollPane scrollPane = new JScrollPane();

    /**
     * Display most recent root node.
     */
    DefaultMutableTreeNode rootNode = null;

    /**
     * The cell renderer.
     */
    transient TreeCellRenderer cellRenderer = new ResultTreeCellRenderer();

    /**
     * Check box to make the search include deleted items.
     */
    private JCheckBox includeDeletedBox =
            new JCheckBox("Include deleted items");

    /**
     * True if the frame is hidden.
     */
    boolean hidden = false;

    /**
     * Worker for searching the database.
     */
    private SearchWorker searchTask = null;

    /**
     * Worker for deleting images from the database.
     */
    private DatabaseDeleteWorker modifyTask = null;

    /**
     * Stream to log events.
     */
    final PrintStream logStream;

    /**
     * The one shared frame. It is created on the first call to getInstance and kept for the life
     * of the class, so every caller gets the same window.
     */
    private static DatabaseManagerFrame instance = null;

    /**
     * Gets an instance of the database manager frame.
     */
    public static DatabaseManagerFrame getInstance(final PrintStream logStream) throws InstantiationException {
        // Only the first call builds the frame. The log stream passed on later calls is ignored,
        // and the frame keeps logging to the stream it was created with.
        if (DatabaseManagerFrame.instance == null)
            DatabaseManagerFrame.instance = new DatabaseManagerFrame(logStream);

        return DatabaseManagerFrame.instance;
    }

    /**
     * Private constructor: called automatically by access methods.
     *
     * @param logStream Stream to log events to.
     */
    private DatabaseManagerFrame(final PrintStream logStream) throws InstantiationException {
        // The log stream must be stored before getDatabase is called, because getDatabase passes
        // this.logStream on to DbManager.
        super("Database Manager");

        this.includeDeletedBox.setToolTipText("<html>Select if you want to show items that" +
                "<br>have been deleted from the database");

        this.setIconImages(DatabaseIcons.getImages());
        this.logStream = logStream;
        DbManager dbManager = this.getDatabase();
        // These labels are filled once, here. The frame does not update them if the database
        // configuration changes later.
        this.nameLabel.setText(dbManager.dbName);
        this.directoryLabel.setText(dbManager.dbDirectory.toString());
        this.portLabel.setText(Integer.toString(dbManager.port));
        this.storageLabel.setText(dbManager.imageStoreDir.toString());
        // The search panel and the Done button are created before buildGui, because buildGui
        // places them in the layout and sets the button's text.
        this.optionsPanel = new SearchPanel(this, true);
        this.doneButton = new DoneButton(this);
        buildGui();
        // Pack before centring, so the frame has its real size when its position is worked out.
        this.pack();
        FrameUtils.centreComponent(this, (JFrame) null);
        this.showStatus("ready");
    }

    /**
     * Creates the GUI.
     */
    private void buildGui() {
        // build the menu bar
        JMenuBar menuBar = new JMenuBar();

        // Images menu
        JMenu imagesMenu = new JMenu("Images");
        imagesMenu.setMnemonic(KeyEvent.VK_I);

        JMenuItem importItem = new JMenuItem("Import images ...");
        importItem.setToolTipText("Directly import images to the database");
        importItem.addActionListener(new ImportImagesListener(this));
        imagesMenu.add(importItem);

        // Clinical Trial menu
        JMenu trialMenu = new JMenu("Clinical Trial");
        trialMenu.setMnemonic(KeyEvent.VK_C);
        JMenuItem newTrialItem = new JMenuItem("New trial ...");
        newTrialItem.addActionListener(new NewTrialListener(this));
        trialMenu.add(newTrialItem);
        JMenuItem editTrialItem = new JMenuItem("Edit trial ...");
        editTrialItem.addActionListener(new EditTrialListener(this));
        trialMenu.add(editTrialItem);
        JMenuItem timePointItem = new JMenuItem("Manage trial time points...");
        timePointItem.addActionListener(new TimePointsListener(this));
        trialMenu.add(timePointItem);
        JMenuItem siteItem = new JMenuItem("Manage trial sites...");
        siteItem.addActionListener(new TrialSitesListener(this));
        trialMenu.add(siteItem);
        JMenuItem seriesItem = new JMenuItem("Manage trial series...");
        seriesItem.addActionListener(new TrialSeriesListener(this));
        trialMenu.add(seriesItem);
        trialMenu.addSeparator();
        JMenuItem deleteTrialItem = new JMenuItem("Delete trial ...");
        deleteTrialItem.addActionListener(new DeleteTrialListener(this));
        trialMenu.add(deleteTrialItem);
        JMenuItem deleteSponsorItem = new JMenuItem("Delete sponsor ...");
        deleteSponsorItem.addActionListener(new DeleteSponsorListener(this));
        trialMenu.add(deleteSponsorItem);

        // Maintenance menu
        JMenu maintenanceMenu = new JMenu("Maintenance");
        maintenanceMenu.setMnemonic(KeyEvent.VK_M);

        JMenuItem undeleteItem = new JMenuItem("Undelete all");
        undeleteItem.setToolTipText("Undelete all deleted images in the database");
        undeleteItem.addActionListener(new UndeleteAllListener(this));
        maintenanceMenu.add(undeleteItem);

        JMenuItem purgeItem = new JMenuItem("Purge database");
        purgeItem.setToolTipText("Purge (permanently delete) images from the database");
        purgeItem.addActionListener(new PurgeListener(this));
        maintenanceMenu.add(purgeItem);

        menuBar.add(imagesMenu);
        menuBar.add(trialMenu);
        menuBar.add(maintenanceMenu);


        this.setJMenuBar(menuBar);

        this.doneButton.setText("Exit");
        this.doneButton.setToolTipText("Exit DB Manager");

        // A zero margin keeps this small button tight around its text.
        this.searchButton.setMargin(new Insets(0, 0, 0, 0));
        this.searchButton.setToolTipText("Search the database");
        this.searchButton.addActionListener(new SearchListener(this));

        this.deleteButton.setMargin(new Insets(0, 0, 0, 0));
        // Assign and Delete start disabled, because nothing can be selected yet. resetTree
        // disables them again whenever the results are replaced.
        this.deleteButton.setEnabled(false);
        this.deleteButton.setMargin(new Insets(0, 0, 0, 0));
        this.deleteButton.setToolTipText("Delete all the selected items");
        this.deleteButton.addActionListener(new DeleteSelectedListener(this));

        this.assignButton.setMargin(new Insets(0, 0, 0, 0));
        this.assignButton.setEnabled(false);
        this.assignButton.setMargin(new Insets(0, 0, 0, 0));
        this.assignButton.setToolTipText("Assign the selected items to a Clinical Trial");
        this.assignButton.addActionListener(new AssignSelectedListener(this));

        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.setBorder(new TitledBorder("Database configuration"));
        // The captions go in column 0 of rows 0 to 3. The matching value labels go in column 1 of
        // the same rows and take all the spare width.
        GridBagConstrainer.constrain(configPanel,
                new JLabel("Database name: "),
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                new JLabel("Database directory: "),
                0, 1,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                new JLabel("Database port: "),
                0, 2,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                new JLabel("Image storage directory: "),
                0, 3,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                this.nameLabel,
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                this.directoryLabel,
                1, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                this.portLabel,
                1, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(configPanel,
                this.storageLabel,
                1, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // panel for the search bar
        JPanel searchBarPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(searchBarPanel,
                this.includeDeletedBox,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        // This empty panel takes the spare horizontal space. That pushes the Search button to the
        // right edge and keeps the check box at the left.
        GridBagConstrainer.constrain(searchBarPanel,
                new JPanel(),
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(searchBarPanel,
                this.searchButton,
                2, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 2);

        // The configuration, the search options and the search bar are stacked in rows 0, 1 and 2.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(mainPanel,
                configPanel,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH,
                0.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(mainPanel,
                this.optionsPanel,
                0, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(mainPanel,
                searchBarPanel,
                0, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        // panel for Assign/Delete
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(buttonPanel,
                this.assignButton,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 10);
        GridBagConstrainer.constrain(buttonPanel,
                this.deleteButton,
                GridBagConstraints.RELATIVE,
                0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 10);
        // This empty filler takes the spare width, so Assign and Delete stay packed at the left.
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE,
                0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // panel for the studies tree
        this.treePanel.setLayout(new GridBagLayout());
        // Sets the starting size of the tree area. The size is scaled for the display, so it looks
        // the same at any UI scale.
        this.treePanel.setPreferredSize(scaledSize);
        GridBagConstrainer.constrain(this.treePanel,
                this.scrollPane,
                0, 0,
                1, 1,
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);

        // panel for the status text field
        JPanel statusPanel = new JPanel(new GridBagLayout());
        GridBagConstrainer.constrain(statusPanel,
                this.statusField,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(statusPanel,
                this.doneButton,
                GridBagConstraints.RELATIVE,
                0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 0);

        // options panel, tree and done button go into containing panel
        Container contentPane = this.getContentPane();

        contentPane.setLayout(new GridBagLayout());

        // RELATIVE places each panel below the one before it. Only the tree panel has a vertical
        // weight, so it is the only part that grows when the frame is made taller.
        GridBagConstrainer.constrain(contentPane,
                mainPanel,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                buttonPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.treePanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH,
                GridBagConstraints.NORTHWEST,
                1.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                statusPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
    }

    /**
     * Gets the database manager.
     */
    DbManager getDatabase() throws InstantiationException {
        // The database manager is looked up on every call rather than cached in the frame.
        return DbManager.getInstanceWithStore(this.logStream);
    }

    /**
     * Get a value for the include deleted items flag.
     */
    boolean isIncludeDeleted() {
        return this.includeDeletedBox.isSelected();
    }

    /**
     * Show our current status on a field on the panel.
     *
     * @param message The status message.
     */
    @Override
    public synchronized void showStatus(String message) {
        // A null message leaves just the "DB: " prefix in the field.
        if (message != null)
            this.statusField.setText("DB: " + message);
        else
            this.statusField.setText("DB: ");
    }

    /**
     * Searches the database for records matching the options
     * in the options panel.
     */
    final void search() {
        try {
            // Only one search may run at a time. A new search is allowed if none has started yet
            // or the previous one has finished.
            if (this.searchTask != null && !this.searchTask.isDone())
                JOptionPane.showMessageDialog(DatabaseManagerFrame.this,
                                              "A search is already in progress.",
                                              "Search Not Possible",
                                              JOptionPane.WARNING_MESSAGE);
            else {
                // The worker is built before the tree is reset. If the constructor throws, the
                // current results stay on screen. resetTree runs before execute, so the worker
                // starts against the fresh, empty root.
                this.searchTask = new SearchWorker(this); // launch the new task
                this.resetTree();
                this.searchTask.execute();
                this.showStatus("search in progress ...");
            }
        } catch (InvalidArgumentException e) {
            this.showError(e.getMessage());
        } catch (DicomException2 e) {
            this.showError(e.getMessage());
        } catch (InstantiationException e) {
            this.showError(e.getMessage());
        }
    }

    /**
     * Finds or creates a study node for the supplied image.
     *
     * @param dcmObject image to find or create node for.
     * @param available whether the study is available (false if deleted).
     * @return study node for this image.
     */
    RecordNode findStudyNode(DCMObject dcmObject,
                             boolean available) {
        // This record is used to look up the study's position among the root's children. The node
        // that addSorted returns is used as the study node.
        PatientRecord patientRecord = new PatientRecord(dcmObject, available);
        RecordNode searchNode = new RecordNode(patientRecord, RecordNode.nodeFlavor);

        return (RecordNode) SeriesTree.addSorted(this.rootNode, searchNode);
    }

    /**
     * Finds or creates a series node for the supplied image.
     *
     * @param dcmObject image to find or create node for.
     * @param available whether this series is available (false if deleted).
     * @return series node for this image, or null if there is no study node.
     */
    RecordNode findOrAddSeriesNode(DCMObject dcmObject, boolean available) {
        // The study record is always built with available set to false. Only the series record
        // carries the caller's availability flag.
        RecordNode studyNode = this.findStudyNode(dcmObject, false);

        if (studyNode != null) {
            SeriesInfo seriesInfo = new SeriesInfo(dcmObject, available);
            // The series record is reset before it goes into the tree.
            seriesInfo.reset();
            return (RecordNode) SeriesTree.addSorted(studyNode, new RecordNode(seriesInfo, RecordNode.nodeFlavor));
        } else
            return null;
    }

    /**
     * Removes empty study nodes from the tree.
     */
    void removeEmptyNodes() {
        // Iterate from the last child backwards. Removing index i then never shifts a child that
        // has not yet been checked. rootNode must already be set up by resetTree.
        for (int i = this.rootNode.getChildCount() - 1; i >= 0; i--) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) this.rootNode.getChildAt(i);
            if (child.getChildCount() == 0)
                this.rootNode.remove(i);
        }
    }

    /**
     * Resets the tree and the tree panel.
     */
    private void resetTree() {
        // Each reset builds a new root and a new tree. Listeners, the renderer and the tooltip
        // registration are attached to that new tree, so they do not pile up on an old one.
        this.rootNode = new DefaultMutableTreeNode("All studies");
        this.tree = new SeriesTree(this.rootNode, this);

        // add listener for pop-up menus
        TreeNodePopupListener popupListener = new TreeNodePopupListener(this);
        this.tree.addMouseListener(popupListener);

        // disable buttons that need a selected item
        this.assignButton.setEnabled(false);
        this.deleteButton.setEnabled(false);

        // The tree only shows tooltips once it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this.tree); // register tree with ToolTipManager to enable tooltips.
        this.tree.setCellRenderer(this.cellRenderer);
        this.tree.addMouseListener(new TreeSelectionMouseListener(this, this.tree));
        // With the root hidden, the studies appear as the top-level rows.
        this.tree.setRootVisible(false);

        // add the tree to our JScrollPane
        this.scrollPane.setViewportView(this.tree);
    }

    /**
     * Assign the selected items associated with the given
     * tree paths to a clinical trial.
     *
     * @param paths paths to the DICOM records to assign to the clinical trial.
     */
    final void assignToTrial(final TreePath[] paths) {
        try {
            // A null selection does nothing and shows no message.
            if (paths != null) {
                ClinicalTrialsDialog trialsDialog = new ClinicalTrialsDialog(this,
                                                                             paths,
                                                                             TrialEditMode.ASSIGN_TRIAL);
                trialsDialog.setVisible(true);
            }
        } catch (InstantiationException e) {
            this.showError(e.getMessage());
        } catch (SQLException e) {
            this.showError(e.getMessage());
        }
    }

    /**
     * Assign the selected items associated with the given
     * tree paths to a clinical trial. The trial has already
     * been selected.
     *
     * @param paths paths to the DICOM records to assign to the clinical trial.
     * @param trial the trial to assign them to.
     */
    void assignSelected(final TreePath[] paths,
                        final ClinicalTrial trial) {
        List<PatientRecord> selectedStudies = this.getSelectedStudies(paths);
        // With nothing selected, only the status line is updated and no worker is started.
        if (selectedStudies.size() > 0)
            try {
                ClinicalTrialAssignWorker trialAssignWorker =
                        new ClinicalTrialAssignWorker(this,
                                                      selectedStudies,
                                                      trial);
                trialAssignWorker.execute(); // launch the new task
            } catch (InvalidArgumentException e) {
                this.showError(e.getMessage());
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
            }
        else
            this.showStatus("no study/series selected");
    }

    /**
     * For each of the selected paths, assigns the selected studies and series to a
     * time point in a clinical trial.
     *
     * @param paths the selected paths.
     * @throws InvalidArgumentException if all the imaging studies are not assigned to the same clinical trial.
     */
    void assignStudies(final TreePath[] paths) throws InvalidArgumentException {
        // Every selected study must belong to the same trial. The first study gives the trial key
        // and the rest are compared with it.
        List<PatientRecord> selectedStudies = this.getSelectedStudies(paths);

        if (selectedStudies.size() > 0) {
            Connection connection = null;
            try {
                DbManager dbManager = this.getDatabase();
                // The connection is closed in the finally block on every path. This includes the
                // InvalidArgumentException thrown below, which is not caught here and goes on to
                // the caller after the close.
                connection = dbManager.getConnection();

                // check whether all studies have been assigned to a clinical trial and get the trial key
                Integer trialKey = dbManager.getClinicalTrialKey(connection,
                        selectedStudies.get(0));
                if (trialKey == null)
                    throw new InvalidArgumentException("Study has not been assigned to a Clinical Trial");
                // Numbering in the message is 1-based. For example, at i = 2 the message reads
                // "Study 3".
                for (int i = 1; i < selectedStudies.size(); i++) {
                    Integer selectedTrialKey = dbManager.getClinicalTrialKey(connection,
                            selectedStudies.get(i));
                    if (selectedTrialKey == null)
                        throw new InvalidArgumentException("Study " + (i + 1) + " has not been assigned to a Clinical Trial");
                    else if (!selectedTrialKey.equals(trialKey))
                        throw new InvalidArgumentException("These studies are assigned to different Clinical Trials");
                }

                // all the studies must be assigned to the same trial.
                // choose a time point
                TimePoint selectedTimePoint = TimePointTable.chooseTimePoint(this,
                        connection,
                        trialKey);

                // assign the time point
                Integer timePointKey = TimePointTable.findTimePointKey(connection,
                        trialKey,
                        selectedTimePoint);
                this.launchTrialTask(selectedStudies,
                        selectedTimePoint,
                        timePointKey);
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
                e.printStackTrace();
            } catch (SQLException e) {
                this.showError(e.getMessage());
            } finally {
                // A failure on close is ignored, so it cannot hide the error that ended the block.
                if (connection != null)
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // do nothing
                    }
            }
        } else
            this.showStatus("no study/series selected");
    }

    /**
     * Launches the trial task to assign the imaging studies to a Clinical Trial
     * time point.
     *
     * @param selectedStudies records to assign.
     * @param timePoint       the Clinical Trial time point to assign to.
     * @param timePointKey    the primary key for the time point.
     * @throws InvalidArgumentException if the selection is invalid in some way.
     */
    private void launchTrialTask(final List<PatientRecord> selectedStudies,
                                 final TimePoint timePoint,
                                 final Integer timePointKey) throws InvalidArgumentException, InstantiationException {
        TimePointAssignWorker trialTask =
                new TimePointAssignWorker(this,
                                          selectedStudies,
                                          timePoint,
                                          timePointKey);
        trialTask.execute(); // launch the new task
    }

    /**
     * For each of the selected paths, assigns the selected studies to a
     * trial site in a clinical trial.
     *
     * @param paths the selected paths.
     * @throws InvalidArgumentException if all the imaging studies are not assigned to the same clinical trial.
     */
    void assignStudiesToTrial(final TreePath[] paths) throws InvalidArgumentException {
        // The same rule applies as in assignStudies: all selected studies must share one trial
        // before a site can be chosen from it.
        List<PatientRecord> selectedStudies = this.getSelectedStudies(paths);

        if (selectedStudies.size() > 0) {
            Connection connection = null;
            try {
                DbManager dbManager = this.getDatabase();
                connection = dbManager.getConnection();

                // check whether all studies have been assigned to a clinical trial
                Integer trialKey = dbManager.getClinicalTrialKey(connection,
                        selectedStudies.get(0));
                if (trialKey == null)
                    throw new InvalidArgumentException("Study has not been assigned to a Clinical Trial");
                for (int i = 1; i < selectedStudies.size(); i++) {
                    Integer selectedTrialKey = dbManager.getClinicalTrialKey(connection,
                            selectedStudies.get(i));
                    if (selectedTrialKey == null)
                        throw new InvalidArgumentException("Study " + (i + 1) + " has not been assigned to a Clinical Trial");
                    else if (!selectedTrialKey.equals(trialKey))
                        throw new InvalidArgumentException("these studies are assigned to different Clinical Trials");
                }

                // all the studies must be assigned to the same trial.
                // choose a site
                TrialSite selectedSite = TrialSiteTable.chooseSite(this,
                        connection,
                        trialKey);

                this.launchStudyTask(selectedStudies,
                        selectedSite);
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
                e.printStackTrace();
            } catch (SQLException e) {
                this.showError(e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null)
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // do nothing
                    }
            }
        } else
            this.showStatus("no study/series selected");
    }

    /**
     * Launches the trial task to assign the imaging studies to a Clinical Trial
     * site.
     *
     * @param selectedStudies records to assign.
     * @param site            the site to assign to.
     * @throws InvalidArgumentException if the selection is invalid in some way.
     */
    private void launchStudyTask(final List<PatientRecord> selectedStudies,
                                 final TrialSite site) throws InvalidArgumentException, InstantiationException {
        TrialSiteAssignWorker task = new TrialSiteAssignWorker(this,
                selectedStudies,
                site);
        task.execute(); // launch the new task
    }

    /**
     * For each of the selected paths, assigns the selected series to a trial series in
     * a clinical trial.
     *
     * @param paths the selected paths.
     * @throws InvalidArgumentException if all the series are not assigned to the same clinical trial.
     */
    void assignSeries(final TreePath[] paths) throws InvalidArgumentException {
        // Series are checked by their own trial key. Every selected series must map to the same
        // trial.
        List<SeriesInfo> selectedSeries = this.getSelectedSeries(paths);
        if (selectedSeries.size() > 0) {
            Connection connection = null;
            try {
                DbManager dbManager = this.getDatabase();
                connection = dbManager.getConnection();

                // check whether all series have been assigned to a clinical trial and get the trial key
                Integer trialKey = dbManager.getClinicalTrialKey(connection,
                        selectedSeries.get(0));
                if (trialKey == null)
                    throw new InvalidArgumentException("Series has not been assigned to a Clinical Trial");
                // Numbering in the message is 1-based, as in assignStudies.
                for (int i = 1; i < selectedSeries.size(); i++) {
                    Integer selectedTrialKey = dbManager.getClinicalTrialKey(connection,
                            selectedSeries.get(i));
                    if (selectedTrialKey == null)
                        throw new InvalidArgumentException("Series " + (i + 1) + " has not been assigned to a Clinical Trial");
                    else if (!selectedTrialKey.equals(trialKey))
                        throw new InvalidArgumentException("These series are assigned to different Clinical Trials");
                }

                // all the series must be assigned to the same trial.
                // choose a trial series
                TrialSeries selectedTrialSeries = TrialSeriesTable.chooseSeries(this,
                        connection,
                        trialKey);

                // assign the trial series
                this.launchSeriesTask(selectedSeries,
                                      selectedTrialSeries);
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
                e.printStackTrace();
            } catch (SQLException e) {
                this.showError(e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null)
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // do nothing
                    }
            }
        } else
            this.showStatus("no series selected");
    }

    /**
     * Launches the trial task to assign the imaging series to a Clinical Trial
     * series.
     *
     * @param selectedSeries records to assign.
     * @param trialSeries    the series to assign.
     * @throws InvalidArgumentException if the selection is invalid in some way.
     */
    private void launchSeriesTask(final List<SeriesInfo> selectedSeries,
                                  final TrialSeries trialSeries) throws InvalidArgumentException, InstantiationException {
        TrialSeriesAssignWorker task = new TrialSeriesAssignWorker(this,
                selectedSeries,
                trialSeries);
        task.execute(); // launch the new task
    }

    /**
     * Returns all of the studies that are selected
     * by an array of tree paths.
     *
     * @param paths the tree paths.
     * @return a List of PatientRecords corresponding to the selected paths.
     */
    final List<PatientRecord> getSelectedStudies(final TreePath[] paths) {
        // The list is never null. It is empty when paths is null or when no path ends at a study
        // or a series.
        List<PatientRecord> studies = new LinkedList<PatientRecord>();

        if (paths != null) {
            PatientRecord patient = null;
            for (TreePath path : paths) {
                // get the selected studies and their series
                Object[] objs = path.getPath();
                // Only the last node of each path matters. It is either a study node or a series
                // node.
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) objs[objs.length - 1];
                Object obj = treeNode.getUserObject();
                if (obj instanceof SeriesInfo) {
                    // A selected series counts as a selection of its study. The series node's
                    // parent, one step up the path, must hold a PatientRecord. A study reached
                    // through more than one of its series is added once.
                    patient = (PatientRecord) ((DefaultMutableTreeNode) objs[objs.length - 2]).getUserObject();
                    if (!studies.contains(patient))
                        studies.add(patient);
                } else if (obj instanceof PatientRecord) {
                    patient = (PatientRecord) obj;
                    if (!studies.contains(patient))
                        studies.add(patient);
                }
            }
        }

        return studies;
    }

    /**
     * Returns all of the imaging series that are selected
     * by an array of tree paths.
     *
     * @param paths the tree paths.
     * @return a List of SeriesInfo objects corresponding to the selected paths.
     */
    final List<SeriesInfo> getSelectedSeries(final TreePath[] paths) {
        // The list is never null. It is empty when paths is null or when no path ends at a series
        // or a study.
        List<SeriesInfo> series = new LinkedList<SeriesInfo>();

        if (paths != null) {
            SeriesInfo seriesInfo = null;

            for (TreePath path : paths) {
                // get the selected series and their study records
                Object[] objs = path.getPath();
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) objs[objs.length - 1];
                Object obj = treeNode.getUserObject();
                if (obj instanceof SeriesInfo) {
                    seriesInfo = (SeriesInfo) obj;
                    if (!series.contains(seriesInfo))
                        series.add(seriesInfo);
                } else if (obj instanceof PatientRecord) {
                    // add all its children
                    Enumeration children = treeNode.children();
                    while (children.hasMoreElements()) {
                        seriesInfo = (SeriesInfo) ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
                        series.add(seriesInfo);
                    }
                }
            }
        }

        return series;
    }

    /**
     * This method is called to delete or undelete
     * the items related to the given tree paths.
     * <p>
     * It does this by setting a flag in the database
     * for each item in the tree.
     *
     * @param paths  the tree paths to modify.
     * @param delete if true, the items are deleted, if false they are undeleted.
     */
    void setItemsDeleted(final TreePath[] paths,
                                 final boolean delete) {
        if (paths == null)
            this.showStatus("no study/series selected");
        else {
            if (this.modifyTask != null && !this.modifyTask.isDone())
                JOptionPane.showMessageDialog(DatabaseManagerFrame.this,
                                              "Image modification is already in progress.",
                                              "Action Not Possible",
                                              JOptionPane.WARNING_MESSAGE);
            else {
                List<PatientRecord> selectedData = new LinkedList<PatientRecord>();
                DefaultTreeModel model = (DefaultTreeModel) this.tree.getModel();
                for (TreePath path : paths) {
                    Object[] objs = path.getPath();
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) objs[objs.length - 1];
                    Object obj = treeNode.getUserObject();
                    if (obj instanceof SeriesInfo) {
                        // remove this series from the tree, or set its deleted flag
                        SeriesInfo seriesInfo = (SeriesInfo) obj;
                        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) objs[objs.length - 2];
                        if (!selectedData.contains(seriesInfo))
                            selectedData.add(seriesInfo);

                        if (isIncludeDeleted())
                            seriesInfo.setAnonymized(delete);
                        else
                            treeNode.removeFromParent(); // leave the parent node

                        // set the parent's flag, or remove it if no children left
                        DefaultMutableTreeNode patientNode = (DefaultMutableTreeNode) objs[objs.length - 2];
                        PatientRecord patient = (PatientRecord) patientNode.getUserObject();
                        if (patientNode.getChildCount() != 0) { // add it to the selectedData if all children anonymized
                            Enumeration children = patientNode.children();
                            boolean allAnonymized = true;
                            while (children.hasMoreElements()) {
                                DefaultMutableTreeNode seriesNode = (DefaultMutableTreeNode) children.nextElement();
                                SeriesInfo info = (SeriesInfo) seriesNode.getUserObject();
                                if (!info.isAnonymized()) {
                                    allAnonymized = false; // this one wasn't anonymized so leave the patient node
                                    break;
                                }
                            }
                            if (allAnonymized) {
                                selectedData.add(patient);
                                patient.setAnonymized(true);
                            }
                        } else { // there are no children, so we can remove the whole thing
                            patientNode.removeFromParent();
                            selectedData.add(patient);
                            model.reload((TreeNode) objs[objs.length - 3]);
                        }
                    } else if (obj instanceof PatientRecord) { // all underlying series are deleted or undeleted
                        PatientRecord patientRecord = (PatientRecord) obj;
                        selectedData.add(patientRecord);
                        if (isIncludeDeleted())
                            setDeletedRecursive(model, treeNode, delete);
                        else
                            treeNode.removeFromParent();
                    }
                    model.reload((TreeNode) objs[objs.length - 2]);
                }

                try {
                    this.modifyTask = new DatabaseDeleteWorker(this, selectedData, delete);
                    this.modifyTask.execute(); // launch the new task
                } catch (InvalidArgumentException e) {
                    this.showError(e.getMessage());
                } catch (InstantiationException e) {
                    this.showError(e.getMessage());
                }
            }
        }
    }

    /**
     * Undeletes all the deleted items in the database.
     */
    final void undeleteAll() {
        // Nothing is undeleted unless the user answers Yes. Closing the dialog counts as No.
        int result = JOptionPane.showConfirmDialog(this,
                "<html>This will restore <em>all</em> deleted items in the database. Do you wish to continue?",
                "Confirm undeletion",
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
            try {
                UndeleteAllWorker undeleteTask = new UndeleteAllWorker(this);
                undeleteTask.execute(); // launch the new task
                // The displayed results are cleared once the worker is launched, because their
                // deleted flags may no longer match the database.
                this.resetTree();
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
            } catch (InvalidArgumentException e) {
                this.showError(e.getMessage());
            }
    }

    /**
     * Purges the database of all deleted items.
     * If the user chooses, the relevant files are also deleted.
     */
    final void purgeDatabase() {
        // check whether the user really wants to do this
        int result = JOptionPane.showConfirmDialog(this,
                "<html>This will <em>permanently</em> remove all deleted items from the database. Do you wish to continue?",
                "Confirm purge",
                JOptionPane.YES_NO_OPTION);
        // By default the files on disk are kept.
        boolean deleteImages = false;
        if (result == JOptionPane.YES_OPTION) {
            result = JOptionPane.showConfirmDialog(this,
                    "<html>Do you also wish to delete the images from disk? Select:" +
                            "<ul>" +
                            "<li>Yes to permanently delete the images from disk." +
                            "<li>No to delete the images from the database but retain them on disk." +
                            "<li>Cancel to cancel the database purge.",
                    "Image deletion",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // Only Cancel returns early. Yes turns on file deletion. Any other result, including
            // closing the dialog, purges the database but keeps the files on disk.
            switch (result) {
                case JOptionPane.YES_OPTION:
                    deleteImages = true;
                    break;
                case JOptionPane.NO_OPTION:
                    deleteImages = false;
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return;
            }
            try {
                PurgeWorker purgeTask = new PurgeWorker(this, deleteImages);
                purgeTask.execute(); // launch the new task
                // The displayed results are cleared, because purged items may still appear in
                // them.
                this.resetTree();
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
            } catch (InvalidArgumentException e) {
                this.showError(e.getMessage());
            }
        }
    }

    /**
     * Recursively sets the deleted flag of the supplied node and all its
     * children.
     *
     * @param startNode The node to set the deleted flag of (and all children).
     */
    private static void setDeletedRecursive(final DefaultTreeModel model,
                                            DefaultMutableTreeNode startNode,
                                            boolean delete) {
        // set the flag for this node
        Object userObject = startNode.getUserObject();
        if (userObject != null && (userObject instanceof PatientRecord))
            ((PatientRecord) userObject).setAnonymized(delete);

        // recursively set the flag for all the children
        int nChildren = model.getChildCount(startNode);
        for (int i = 0; i < nChildren; i++)
            setDeletedRecursive(model, (DefaultMutableTreeNode) model.getChild(startNode, i), delete);

        model.reload(startNode);
    }

    /**
     * Updates the status.
     */
    void refresh() {
        this.updateStudyCount();
    }

    /**
     * Brings up a file chooser for the user to select files
     * to import to the database.
     */
    final void importImages() {
        // The user may pick several files and folders in one go, and all of them go to a single
        // import worker.
        JFileChooser fileChooser = new JFileChooser(new VelsaviaFileSystemView());
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle("Select Files or Folders to import");
        fileChooser.setDragEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setMultiSelectionEnabled(true);
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) { // user has selected a file or directory
            File[] sourceFiles = fileChooser.getSelectedFiles();

            // launch the new worker tasks
            try {
                new DatabaseImportWorker(this, sourceFiles).execute();
                // The current results are cleared when the import starts.
                this.resetTree();
            } catch (InstantiationException e) {
                this.showError(e.getMessage());
            } catch (InvalidArgumentException e) {
                this.showError(e.getMessage());
            }
        } else
            this.showStatus("cancelled");
    }

    /**
     * Shows a MessageShower.ERROR message to the user.
     *
     * @param message The message to show.
     */
    @Override
    public void showError(final String message) {
        // The full stop and the "Error: " prefix are added here, so callers pass the bare text.
        Beep.boop();
        JOptionPane.showMessageDialog(DatabaseManagerFrame.this,
                "Error: " + message + ".",
                "Error!",
                JOptionPane.ERROR_MESSAGE);
        this.showStatus("ERROR: " + message);
    }

    /**
     * Shows an multi-line MessageShower.ERROR message to the user.
     *
     * @param messageLines The error message as an array of strings, one string per line.
     */
    @Override
    public void showError(final String[] messageLines) {
        Beep.boop();
        // The caller's array is changed in place. It must hold at least one line, or indexing
        // fails. With one line, both the prefix and the full stop end up on it. For example, {"a",
        // "b"} becomes {"Error: a", "b."}.
        messageLines[0] = "Error: " + messageLines[0];
        messageLines[messageLines.length - 1] =
                messageLines[messageLines.length - 1] + ".";
        JOptionPane.showMessageDialog(DatabaseManagerFrame.this,
                messageLines,
                "Error!",
                JOptionPane.ERROR_MESSAGE);
        // The status field shows only the first line, already prefixed, followed by " ...".
        this.showStatus("ERROR: " + messageLines[0] + " ...");
    }

    /**
     * Show a yes/no/yes-all, suppressible error message.
     * <p>
     * The heading is "Error!".
     * <p>
     * Blocks until the user dismisses the message.
     *
     * @param msg The main body of the message to show.
     * @return a boolean to indicate to caller
     * whether future instances of this same error should
     * also be shown.
     */
    @Override
    public boolean showSuppressibleError(final String msg) {
        return ImageOrganiserFrame.showSuppressibleError(this, msg);
    }


    /**
     * Disables our GUI and busy cursors.
     */
    @Override
    public void busyCursors() {
        // Disabling the frame blocks all user input until readyCursors is called. Every call here
        // must be paired with a later call to readyCursors.
        this.setEnabled(false);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Enable's our GUI and normal cursors.
     */
    @Override
    public void readyCursors() {
        this.setEnabled(true);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Gets the parent window - ie this frame.
     *
     * @return the parent window for this frame - ie this frame.
     */
    @Override
    public Window getParentWindow() {
        return this;
    }

    /**
     * Sets this frame to be visible or invisible.
     *
     * @param visible if true, shows the frame, otherwise hides it.
     */
    @Override
    public void setVisible(final boolean visible) {
        // The frame is shown first, so ShowFrameRunnable runs on the event thread after the frame
        // is already visible. invokeLater defers it until the pending events have been handled.
        super.setVisible(visible);

        // Hiding sets the hidden flag, but showing the frame does not clear it here.
        if (visible) {
            SwingUtilities.invokeLater(new ShowFrameRunnable(this));
        } else
            this.hidden = true;
    }

    /**
     * Updates the displayed number of studies retrieved.
     */
    void updateStudyCount() {
        // Nothing happens before the first reset, because rootNode is null until then. resetTree
        // sets rootNode and tree together, so tree is never null inside this block.
        if (this.rootNode != null) {
            TreePath treePath = new TreePath(this.rootNode.getPath());

            this.tree.expandPath(treePath);

            int row = this.tree.getRowForPath(treePath);
            // The root is hidden, so its row is -1 and row + 1 is 0, the first study.
            this.tree.scrollRowToVisible(row + 1);

            // The count is of studies, the root's direct children, not of series. Exactly one
            // study is reported in the singular.
            int numberOfChildren = this.rootNode.getChildCount();
            if (numberOfChildren == 0)
                this.showStatus("no studies retrieved");
            else if (numberOfChildren == 1)
                this.showStatus(Integer.toString(numberOfChildren) + " study found");
            else
                this.showStatus(Integer.toString(numberOfChildren) + " studies found");
        }
    }
}
