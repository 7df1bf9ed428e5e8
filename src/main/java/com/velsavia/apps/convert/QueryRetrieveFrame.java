package com.velsavia.apps.convert;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDebugDialog;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.LocalApplicationEntity;
import com.velsavia.dicom.association.NodeList2;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.db.SearchPanel;
import com.velsavia.dicom.services.RequestOwner;
import com.velsavia.dicom.services.ImageWriterHandler;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.RecordNode;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.platform.Platform;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The DICOM query/retrieve frame.
 * <p>
 * Uses C-FIND requests to query a remote node, and retrieves the selected images.
 */
public final class QueryRetrieveFrame extends ImageTreeFrame
        implements LocalApplicationEntity, RequestOwner  {
  private static final String DEBUG_OPTIONS_LABEL = "Debugging Options ...";
  private static final String AE_TITLE_LABEL = "AE Title ...";
  private static final String SHOW_CLINICAL_TRIAL_LABEL = "Show Clinical Trial search fields";
  private static final String SHOW_CLINICAL_TRIAL_PREF_KEY = "showClinicalTrialSearchFields";
  /**
   * Default for the clinical-trial preference when none has been stored, so those search fields
   * start hidden.
   */
  private static final boolean DEFAULT_SHOW_CLINICAL_TRIAL = false;

  // private data
  private DicomNode selectedRemoteNode = null; // remote node that user has selected
  private final JLabel remoteNodeLabel = new JLabel(); // to display remote node name
  /**
   * Field initialisers run before the constructor body, so the stored preference is already read
   * when the search panel is built from this item's state.
   */
  final JCheckBoxMenuItem showClinicalTrialItem = new JCheckBoxMenuItem(SHOW_CLINICAL_TRIAL_LABEL, readShowClinicalTrialPref());

  private String aeTitle;

  public final SearchPanel searchPanel;

  /**
   * At most one query worker runs at a time; a finished one is replaced rather than reused.
   */
  QueryWorker findTask = null; // query task
  /**
   * Retrieves use exactly one of these two workers, chosen by the C-MOVE setting; a new retrieve
   * is refused while either is still running.
   */
  CMoveWorker retrieveTask = null; // move task - C-MOVE-SCU
  RetrieveWorker singleRetrieveTask = null; // retrieve task when C-MOVE is not used
  /**
   * These are the last study and series nodes added by the current query. Both are cleared before
   * each query and read by showDialog to choose the summary message.
   */
  DefaultMutableTreeNode studyNode = null; // temporary pointer to a study node
  DefaultMutableTreeNode seriesNode = null; // temporary pointer to a series node
  /**
   * This is non-null only while retrieved images go to the viewer. When it is null,
   * handleDataObject writes to the storage directory instead.
   */
  RetrieveImageHandler storeService = null; // store service clone

  private static QueryRetrieveFrame instance = null;

  /**
   * Gets the instance of a singleton, which is the one and only <code>QueryRetrieveFrame</code> window.
   *
   * @param displayer the image displayer from which the <code>QueryRetrieveFrame</code> was launched, or null if none.
   * @return a reference to the singleton <code>QueryRetrieveFrame</code> instance.
   */
  public static QueryRetrieveFrame getInstance(ImageViewer displayer) {

    // Later calls replace only the displayer. Button text and window placement chosen in the
    // constructor from the first displayer are kept.
    if (QueryRetrieveFrame.instance == null) {
      QueryRetrieveFrame.instance = new QueryRetrieveFrame(displayer);
    } else {
      QueryRetrieveFrame.instance.imageDisplayer = displayer;
    }

    return QueryRetrieveFrame.instance;
  }

  /**
   * Gets a reference to the singleton <code>QueryRetrieveFrame</code> window.
   *
   * @return the instance of the singleton window, or null if it has not been created.
   */
  public static QueryRetrieveFrame getInstance() {

    return instance;
  }

  /**
   * Constructor. Constructs the main frame for the DICOM query/retrieve service.
   *
   * @param displayer the image displayer from which the <code>QueryRetrieveFrame</code> was launched, or null if none.
   */
  private QueryRetrieveFrame(ImageViewer displayer) {

    // construct a basic ImageTreeFrame
    super(displayer, "DICOM Query/Retrieve", QueryRetrieve.defaultDirectory);
    this.aeTitle = QueryRetrieve.defaultAeTitle;

    this.setIconImages(ConvertIcons.getIcons());

    // create search panel
    this.searchPanel = new SearchPanel(this, this.showClinicalTrialItem.isSelected());

    // configure components
    this.retrieveButton.setText("Retrieve Selected");
    // This is the same preferences node used for the clinical-trial and AE title settings; here it
    // supplies the last chosen remote node name.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");

    // Starting unchecked means that, when launched from a viewer, retrieves go to the viewer and
    // only one series may be selected.
    saveToDiskButton.setSelected(false);

    // add debug options menu item
    final JMenuItem debugOptionsItem = new JMenuItem(DEBUG_OPTIONS_LABEL);
    debugOptionsItem.addActionListener(new DebugOptionsListener(this));
    this.configureMenu.add(debugOptionsItem);

    // add AE title menu item
    final JMenuItem aeTitleItem = new JMenuItem(AE_TITLE_LABEL);
    aeTitleItem.addActionListener(new AeTitleListener(this));
    this.configureMenu.add(aeTitleItem);

    this.showClinicalTrialItem.addActionListener(new ClinicalTrialItemListener(this));
    this.configureMenu.add(this.showClinicalTrialItem);

    // set up the menu bar.
    NodeList2 pacsMenu = new NodeList2(this);
    this.menuBar.add(pacsMenu);

    // set the text and tool tips
    if (imageDisplayer != null) {
      this.doneButton.setText("Done");
      this.doneButton.setToolTipText("Finish with DICOM Query/Retrieve");
    } else {
      this.doneButton.setText("Exit");
      this.doneButton.setToolTipText("Exit DICOM Query/Retrieve");
    }
    this.doItButton.setText("Query");
    this.doItButton.setToolTipText("Query the remote DICOM server");

    // try to pick up the default remote node from the list - the node whose name
    // coincides with the last value saved in the preferences
    try {
      List remoteNodes = DicomNode.loadNodes();

      // With no configured nodes, no node is selected and the label stays empty.
      if ((remoteNodes != null) && (remoteNodes.size() > 0)) {
        // there are some remote nodes to choose from
        String defaultNodeName = prefs.get("remoteNode", "");
        if ((defaultNodeName == null) || (defaultNodeName.length() == 0)) {
          // there's no default in preferences, set node to first node in list
          this.setRemoteNode((DicomNode)remoteNodes.get(0));
        } else {
          // we have a default remote node name
          for (int i = 0; i < remoteNodes.size(); i++) {
            // The loop does not stop at a match, so if names repeat, the last matching node wins.
            // If none matches, no node is selected.
            DicomNode nextNode = (DicomNode)remoteNodes.get(i);
            if (nextNode.getName().equals(defaultNodeName))
              this.setRemoteNode(nextNode);
          }
        }
      }
    } catch (InvalidArgumentException e) {
      // A bad node configuration is reported but does not stop the frame being built.
      this.showError("corrupt remote node configuration: " + e.getMessage());
    }
    this.remoteNodeLabel.setToolTipText("Shows the current selected remote node");

    // disable the retrieve button, as there are no images selected
    this.retrieveButton.setEnabled(false);
    this.retrieveButton.setMargin(ComponentUtils.NULL_INSETS);
    this.retrieveButton.setToolTipText("Click to retrieve all the selected scans");

    // position the sub panels in the control panel

    // add the remote node display panel
    JPanel remoteNodePanel = new JPanel(new GridBagLayout());
    GridBagConstrainer.constrain(remoteNodePanel, new JLabel("Remote node: "),
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(remoteNodePanel, this.remoteNodeLabel,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(remoteNodePanel, new JPanel(),
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(remoteNodePanel, this.doItButton,
                                 3, 0,
                                 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.controlPanel, remoteNodePanel,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.controlPanel, this.searchPanel,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // set the listeners to deal with the save to disk button, load result button and retrieve button
    RetrieveButtonEnabler retrieveButtonEnabler = new RetrieveButtonEnabler(this);
    // Toggling save-to-disk or load-result changes the one-series rule, so the retrieve button is
    // re-evaluated.
    saveToDiskButton.addActionListener(retrieveButtonEnabler);
    this.loadResultButton.addActionListener(retrieveButtonEnabler);
    this.retrieveButton.addActionListener(new RetrieveActionListener(this));

    // pack the frame and place it
    this.pack();
    if (displayer != null)
      this.setLocation(0,0); // put the frame at top left of the screen.
    else
      FrameUtils.centreComponent(this, (JFrame) null); // centre the frame on the screen

    // make absolutely sure that this frame is fully visible
    FrameUtils.makeFullyVisible(this);
  }

  /**
   * Set AE Title.
   *
   * @param aeTitle the AE title to use locally
   */
  public void setAeTitle(final String aeTitle) {
    // This is not persisted; only promptForAeTitle saves the title to preferences.
    this.aeTitle = aeTitle;
  } // setAeTitle()

  /**
   * Reads the preference for whether or not to display the Clinical Trial DICOM attributes
   *
   * @return the stored preference value
   */
  private boolean readShowClinicalTrialPref() {

    final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
    return prefs.getBoolean(SHOW_CLINICAL_TRIAL_PREF_KEY, QueryRetrieveFrame.DEFAULT_SHOW_CLINICAL_TRIAL);
  } // readShowClinicalTrialPref()

  /**
   * Writes the preference for whether or not to display the Clinical Trial DICOM attributes
   *
   * @param show the required preference value
   */
  void writeShowClinicalTrialPref(final boolean show) {

    final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
    prefs.putBoolean(SHOW_CLINICAL_TRIAL_PREF_KEY, show);
  } // writeShowClinicalTrialPref()

  /**
   * The Query/Retrieve frame cannot act as a retrieve service class user.
   *
   * @return always false
   */
  @Override
  public boolean canRetrieve() {

    return false;
  }

  /**
   * Displays the given status message in the status area.
   * Set to null to clear the status area.
   *
   * @param status the status message to display, or null.
   */
  @Override
  public synchronized void showStatus(String status) {

    // The prefix is kept even when clearing, so the area always reads as query/retrieve status.
    if (status != null)
      this.statusText.setText("Q/R: " + status);
    else
      this.statusText.setText("Q/R: ");
  }

  /**
   * The user has pressed the Query button.
   * This method sends C-FIND requests to the remote node, and adds the result to the search panel.
   */
  @Override
  public void doIt() {

    try {
      // Cleared so that the summary after this query reflects only its own responses.
      studyNode = seriesNode = null;

      try {
        // A running worker blocks a new query; a finished one is replaced.
        if ((findTask == null) || findTask.isDone()) {
          findTask = new QueryWorker(this);
          // The blank tree must exist before the worker starts, because responses are added under
          // its new root node. Rebuilding also drops the old selection.
          this.buildResultTree();
          findTask.execute();
          this.showStatus("query in progress ...");
        } else
          JOptionPane.showMessageDialog(this,
                                        "A query is already in progress.",
                                        "Query Not Possible",
                                        JOptionPane.WARNING_MESSAGE);
      } catch (InvalidArgumentException ia) {
        showError(ia.getMessage());
      }
    } catch (DicomException2 me) {
      showError(me.getMessage());
    } catch (UnknownHostException ue) {
      showError("unknown host \"" + ue.getMessage() + "\"");
    }
  } // doIt()

  /**
   * Builds a query result tree, in preparation for adding the results.
   */
  private void buildResultTree() {

    // Build a blank display tree with just a root node, then put it in a scroll pane.
    this.rootNode = new DefaultMutableTreeNode("All studies");
    // A new tree replaces the old one, so the renderer and a new mouse listener are attached to it
    // each time.
    this.tree = new SeriesTree(this.rootNode);
    this.retrieveButton.setEnabled(false);
    ToolTipManager.sharedInstance().registerComponent(this.tree); // allow ToolTips on the tree
    this.tree.setCellRenderer(this.cellRenderer);
    this.tree.addMouseListener(new ResultTreeMouseListener(this, this.tree));
    this.tree.setRootVisible(false); // hide the root node
    this.treeScrollPane.setViewportView(this.tree);
  } // buildResultTree()

  /**
   * Adds a DICOM object to the results tree.
   * If the object describes a study, it is added at that level.
   * If the object describes a series, it is added to it's study.
   *
   * @param object the DICOM object to be added.
   */
  @Override
  public void handleFindResponse(DCMObject object) {

    // find which level this object came from
    DicomElement responseLevelElement = object.lookupElement(DicomTag.TAG_0008_0052);
    if (responseLevelElement != null) {
      // get the level - combine the response and the query to get any information missing from the response
      this.findTask.query.replaceElements(object);
      // Padding is trimmed and case ignored, so "series " and "SERIES" both match.
      String level = responseLevelElement.formatValue((DicomCharacterSet[]) null).trim();
      if (level.equalsIgnoreCase("STUDY"))
        handleStudyLevel(findTask.query);
      else if (level.equalsIgnoreCase("SERIES"))
        handleSeriesLevel(findTask.query);
      else
        this.showError("cannot handle a FIND response at the level of \"" + level + "\"");
    } else
      this.showError("response level is not present in FIND response");

  } // handleFindResponse()

  /**
   * Displays a DICOM object that indicates a study.
   *
   * @param object the DICOM object representing the retrieved study.
   */
  private void handleStudyLevel(DCMObject object) {

    // build the record for this study
    this.studyNode = this.buildStudyNode(object);
  } // handleStudyLevel()

  /**
   * Displays a DICOM object that indicates a series.
   *
   * @param object the DICOM object representing the retrieved series.
   */
  private void handleSeriesLevel(DCMObject object) {

    // build the record for this series
    this.seriesNode = this.buildSeriesNode(object);
  } // handleSeriesLevel()

  /**
   * Build a tree node corresponding to a particular study, which is added to the tree at the root level.
   *
   * @param object the DICOM object containing study detail information
   * @return the tree node for the study, as added to the tree.
   */
  private RecordNode buildStudyNode(DCMObject object) {

    // build the record for this study
    PatientRecord patientRec = new PatientRecord(object, false);
    RecordNode patientNode = new RecordNode(patientRec, RecordNode.nodeFlavor);

    // add the record at the root node
    return (RecordNode)SeriesTree.addSorted(this.rootNode, patientNode);
  } // buildStudyNode()

  /**
   * Build a tree node corresponding to a particular series.
   *
   * @param object the DICOM object containing series detail information
   * @return the tree node for the series, as added under its study, or null if the study node could not be built.
   */
  private RecordNode buildSeriesNode(DCMObject object) {

    // First, ensure that the study, with which this series is associated, is present.
    RecordNode study = this.buildStudyNode(object);
    if (study != null) {
      // So the study is present, let's put this series in at the next level down
      SeriesInfo seriesInfo = new SeriesInfo(object, false);
      RecordNode seriesNode = new RecordNode(seriesInfo, RecordNode.nodeFlavor);
      return (RecordNode)SeriesTree.addSorted(study, seriesNode);
    } else
      return null;
  } // buildSeriesNode()

  /**
   * Sets up the storage server clone, ready to receive individual images as part of the retrieval process.
   */
  void chooseStorageDirectory() {

    // set up the write stream
    PrintStream logStream = null;
    if (logFile != null) {
      try {
        // This is checked before opening, because opening in append mode creates the file.
        // Permissions are set only on a file created here.
        boolean logFileExists = logFile.exists();
        logStream = new PrintStream(new FileOutputStream(logFile, true));
        if (!logFileExists) {
          try {
            // Failure is ignored; file systems without POSIX permissions throw
            // UnsupportedOperationException here.
            Files.setPosixFilePermissions(logFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
          } catch (Exception e) { // ignore exception
          }
        }
      } catch (IOException e) {
        // The store handler is still set up, with a null log stream.
        showError("could not write to log file; logging disabled");
      }
    }

    // logStream is null when there is no log file or it could not be opened.
    RetrieveImageHandler service = new RetrieveImageHandler(this.imageDisplayer, logStream);

    // and set it as the SCP
    this.setStoreService(service);
  } // chooseStorageDirectory()

  /**
   * Sets the service that handles received images, and stops any running storage server.
   *
   * @param service the service that will act on any received DICOM messages.
   */
  public void setStoreService(final RetrieveImageHandler service) {

    this.storeService = service;
    // terminate any associated storage server
    CMoveWorker.stopStorageServer();
  } // setStoreService()

  /**
   * Handles the given DICOM data set, either by passing it to the store service,
   * or by writing it to the storage directory.
   *
   * @param ds          the DICOM dataset
   * @param dataSetByte the byte stream of data
   * @param remoteNode  the UID passed with the data
   */
  @Override
  public void handleDataObject(final DCMObject ds, final ByteArrayOutputStream dataSetByte, final Uid remoteNode) {

    try {
      // Data arriving after either retrieve was cancelled is dropped without an error.
      if (singleRetrieveTask != null && this.singleRetrieveTask.isCancelled())
        return;
      if (retrieveTask != null && this.retrieveTask.isCancelled())
        return;

      if (storeService != null) {
        // if there is a store service clone, delegate to it
        storeService.handleDataObject(ds, dataSetByte, remoteNode);
      } else {
        // use a new image writer handler with the last-chosen storage directory
        // set up the write stream
        PrintStream logStream = null;
        // A new log stream and a new handler are created for every data object received; the
        // stream is closed once the object has been handled, unless the database manager keeps it.
        if (logFile != null) {
          try {
            logStream = new PrintStream(new FileOutputStream(logFile, true));
          } catch (IOException e) {
            showError("could not write to log file; logging disabled");
          }
        }

        DbManager manager = null;
        // Images go to the database only when it is configured; otherwise the manager stays null
        // and only a warning is logged.
        if (DbManager.isStoreToDatabase()) {
          manager = DbManager.getInstance(logStream);
        } else {
          if (logStream != null) {
            logStream.println("DatabaseManager: WARNING: system is not set up to store images to a database.");
            logStream.println("DatabaseManager: WARNING: use the Storage Server tool to set up.");
          }
        }
        ImageWriterHandler service = new ImageWriterHandler(this.storageDirectory, manager, logStream);
        // now act a C-STORE-SCP
        try {
          service.handleDataObject(ds, dataSetByte, remoteNode);
        } finally {
          if ((logStream != null) && ((manager == null) || (manager.getLogStream() != logStream)))
            logStream.close();
        }
      }
    } catch (AbstractDicomException de) {
      showError(de.getMessage() + " when retrieving image");
    } catch (InstantiationException ie) {
      showError(ie.getMessage() + " when retrieving image to database");
    } catch (IOException ie) {
      showError(ie.getMessage() + " when retrieving image");
    }
  } // handleDataObject()

  /**
   * This frame will never act as a storage service provider.
   *
   * @param ds          ignored
   * @param dataSetByte ignored
   * @param remoteNode  ignored
   */
  @Override
  public void createDataObject(final DCMObject ds, final ByteArrayOutputStream dataSetByte, final Uid remoteNode) {

    // This only prints a notice; nothing is stored.
    System.err.println("C-MOVE-RSP is not implemented");
  } // createDataObject()

  /**
   * Shows any matches found.
   */
  void showDialog() {

    // Study results take precedence. The series count is shown only when the query produced series
    // but no study node.
    if (this.studyNode != null)
      this.reportStudyCount();
    else if (this.seriesNode != null)
      this.reportSeriesCount();
    else
      this.showStatus("no matches found on remote node");
  } // showDialog()


  /**
   * Shows in the status area how many studies were found on the remote node.
   */
  void reportStudyCount() {

    // The parent is the root, so the count covers every study in the tree.
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)studyNode.getParent();
    if (parent != null) {
      TreePath parentPath = new TreePath(parent.getPath());
      this.tree.expandPath(parentPath);
      int parentRow = this.tree.getRowForPath(parentPath);
      this.tree.scrollRowToVisible(parentRow + 1); // make sure the study is all in view
      int parentChildCount = parent.getChildCount();
      if (parentChildCount == 0)
        this.showStatus("no matching studies found on remote node");
      else if (parentChildCount == 1)
        this.showStatus(Integer.toString(parentChildCount) + " study found");
      else
        this.showStatus(Integer.toString(parentChildCount) + " studies found");
    }
  } // reportStudyCount()

  /**
   * Shows in the status area how many series were found on the remote node.
   */
  void reportSeriesCount() {

    // The parent is the study, so only that study's series are counted.
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)this.seriesNode.getParent();
    if (parent != null) {
      TreePath parentPath = new TreePath(parent.getPath());
      this.tree.expandPath(parentPath);
      int parentChildCount = parent.getChildCount();
      this.showStatus(Integer.toString(parentChildCount) + " series found");
    } else
      this.showStatus("no series found for this study");
  } // reportSeriesCount()

  /**
   * Returns the number of images currently selected.
   * A selected set of images may be a combination of entire studies together with individual series.
   * This method counts the total number of series selected by either means.
   *
   * @return the total indicated number of images.
   */
  final int countSelectedImages() {

    // This counts series, not images: a selected series adds one and a selected study adds its
    // child count. A study with 3 series plus one series elsewhere gives 4. An unexpanded study
    // with no children adds 0, and a series selected together with its study is counted twice.
    int nSelected = 0;

    if (this.tree != null) {

      TreePath[] selections = tree.getSelectionPaths();

      if (selections != null) {

        for (TreePath nextPath : selections) {
          Object object = ((DefaultMutableTreeNode)nextPath.getLastPathComponent()).getUserObject();
          if (object instanceof SeriesInfo)
            nSelected++;
          else if (object instanceof PatientRecord)
            nSelected += ((DefaultMutableTreeNode)nextPath.getLastPathComponent()).getChildCount();
        } // for
      } // if
    } // if

    return nSelected;
  } // countSelectedImages()

  /**
   * Sets the remote node to use for queries and retrieves.
   *
   * @param node the given remote node
   */
  @Override
  public void setRemoteNode(DicomNode node) {

    this.selectedRemoteNode = node;
    // node must not be null. Its name is shown and saved as the default for the next start.
    remoteNodeLabel.setText(this.selectedRemoteNode.getName());

    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
    prefs.put("remoteNode", this.selectedRemoteNode.getName());
    // Results from the previous node are discarded along with the old tree.
    this.buildResultTree();
  } // setRemoteNode()

  /**
   * Gets the remote node that has been selected by the user.
   *
   * @return the remote node selected by the user.
   */
  public DicomNode getRemoteNode() {

    return this.selectedRemoteNode;
  } // getRemoteNode()

  /**
   * Get the current AE Title.
   *
   * @return the current AE Title.
   */
  @Override
  public String getAeTitle() {

    return this.aeTitle;
  } // getAeTitle()

  /**
   * Prompts user for the AE title to use locally.
   */
  final void promptForAeTitle() {

    // A null result means the dialog was cancelled; an empty string is rejected separately.
    String newAeTitle = JOptionPane.showInputDialog(this, "Enter new AE title (current: \"" + aeTitle + "\"):");

    if (newAeTitle != null) {
      if (newAeTitle.length() == 0) {
        showError("invalid AE title");
        return;
      }
      // DICOM limits an AE title to 16 characters. Length here is counted in Java chars.
      if (newAeTitle.length() > 16) {
        showError("invalid AE title (max. 16 characters)");
        return;
      }

      this.aeTitle = newAeTitle;
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
      prefs.put("aeTitle", this.aeTitle);
      this.showStatus("AE title set to " + this.aeTitle);
    } else
      this.showStatus("cancelled");
  } // promptForAeTitle()

  /**
   * Opens the "Debugging Options" dialog.
   */
  void openDebugOptions() {

    DicomDebugDialog dicomOpts = new DicomDebugDialog(this);
    dicomOpts.setVisible(true);
  } // openDebugOptions()

  /** Also stops any running storage server. */
  @Override
  void configureLogging() {
    super.configureLogging();
    // Changing the logging settings also stops any running storage server.
    CMoveWorker.stopStorageServer();
  }

  /**
   * Shows or hides this frame depending on the Boolean, and closes the storage server when hiding.
   *
   * @param isVisible     true to make this frame fully visible, false to make it invisible
   */
  @Override
  public void setVisible(boolean isVisible) {

    // Showing does not start a server; hiding stops one that is running.
    super.setVisible(isVisible);

    if (!isVisible) {
      // kill the storage server if running
      CMoveWorker.stopStorageServer();
    }
  }

} // class QueryRetrieveFrame
