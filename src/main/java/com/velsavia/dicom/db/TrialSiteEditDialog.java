/*
 * Builds a modal dialog that shows the sites of one clinical trial. In it the user can add a site,
 * which is checked and written at once through TrialSiteTable.saveSite, or remove the selected
 * site from the list. The list model siteModel is the shared state: the constructor fills it from
 * the database, addSite and deleteSelected change it, and hiding the dialog writes its whole
 * contents back with TrialSiteTable.saveSites. Removals therefore reach the database only on that
 * save, while additions are stored immediately and then saved again with the rest.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The trial site edit dialog box.  This allows the trial site set for a particular clinical trial to be edited.
 */
class TrialSiteEditDialog extends JDialog
{
    /**
     * Source of the DbManager for every database call, and the frame on which database errors are
     * shown.
     */
    private final DatabaseManagerFrame owner;
    /**
     * Only the trial's key is kept; the trial name is used just for labels built in the
     * constructor.
     */
    private final int trialKey;
    private final JLabel trialLabel;
    /**
     * Working copy of the site set; every add and delete goes through it, and saveSites writes it
     * back when the dialog is hidden.
     */
    private final DefaultListModel<TrialSite> siteModel = new DefaultListModel<TrialSite>();  // model for the displayed list
    final JList<TrialSite> siteList = new JList<TrialSite>(siteModel);
    final JButton deleteButton = new JButton("Delete Selected");
    private final JTextField siteIdField = new JTextField(10);
    private final JTextField siteNameField = new JTextField(30);
    private final JButton addButton = new JButton("Add to Trial Sites");
    private final JTextField statusField = new JTextField();
    
    /**
     * Constructor.
     * 
     * @param owner the owner frame of this dialog.
     * @param trial   the clinical trial to which the trial sites belong to.
     * @throws SQLException if could not query the database.
     */
    TrialSiteEditDialog(final DatabaseManagerFrame owner, final ClinicalTrial trial)
        throws SQLException, InstantiationException
    {        
        // The true argument makes the dialog modal, so showing it blocks the caller until it is
        // hidden.
        super(owner, "Edit Clinical Trial Sites", true);
        this.deleteButton.setToolTipText("Click to delete the selected trial site from the set.");
        this.siteIdField.setToolTipText("Enter a new trial site ID here.");
        this.siteNameField.setToolTipText("Enter a new trial site name here.");
        this.addButton.setToolTipText("Click to add the trial site to the trial.");
        this.owner = owner;
        this.trialKey = trial.key;
        
        // insert all the current items into the list
        final Connection connection = owner.getDatabase().getConnection();
        try
        {
            final Vector<TrialSite> currentSiteSet = TrialSiteTable.listSites(connection, trial.key);        
            for (TrialSite site : currentSiteSet)
                this.siteModel.add(this.siteModel.getSize(), site);
        }
        finally
        {
            if (connection != null)
                try {connection.close();} catch (SQLException ignored) {}
        }
        
        // The html prefix makes the label render as HTML, which lets a long trial name wrap.
        this.trialLabel = new JLabel("<html>Trial sites for trial : \"" + trial.name + "\"");        

        final JScrollPane siteScrollPane = new JScrollPane(this.siteList);
        this.siteList.setVisibleRowCount(8);
        // Single selection means deleteSelected removes at most one entry per click.
        this.siteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.siteList.addListSelectionListener(new SiteSelectionListener(this));
        
        this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);                                                                   
        // Starts disabled because no site is selected when the dialog opens.
        this.deleteButton.setEnabled(false);                                                                
        this.deleteButton.addActionListener(new DeleteSiteAction(this));                                                                                                               
        final JPanel deleteButtonPanel = new JPanel();
        deleteButtonPanel.setLayout(new GridBagLayout());
        // Empty panels with weightx 1.0 on both sides of the button share the spare width equally,
        // which centres the delete button.
        GridBagConstrainer.constrain(deleteButtonPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(deleteButtonPanel, this.deleteButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 4);
        GridBagConstrainer.constrain(deleteButtonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        
        this.addButton.setMargin(ComponentUtils.NULL_INSETS);                                                                   
        this.addButton.addActionListener(new AddSiteAction(this));                                                                                                               
        final JPanel addButtonPanel = new JPanel();
        addButtonPanel.setLayout(new GridBagLayout());
        // One row holds the ID label, ID field, name label, name field and add button in columns 0
        // to 4; only the two fields have weightx 1.0, so they take all the spare width.
        GridBagConstrainer.constrain(addButtonPanel, new JLabel("Trial site ID:"), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 4, 0, 4);
        GridBagConstrainer.constrain(addButtonPanel, this.siteIdField, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(addButtonPanel, new JLabel("Name:"), 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 4, 0, 4);
        GridBagConstrainer.constrain(addButtonPanel, this.siteNameField, 3, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(addButtonPanel, this.addButton, 4, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 4);
        
        final DoneButton doneButton = new DoneButton(this);
        doneButton.setToolTipText("Click to complete changes for trial site set for clinical trial " + trial.name + ".");        

        // Read-only; the only text it gets comes from setStatus.
        this.statusField.setEditable(false);
        final JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(statusPanel, this.statusField, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(statusPanel, doneButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);

        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        
        // Sections stack in column 0, with RELATIVE placing each one below the last; only the
        // scroll pane has weighty 1.0, so it alone grows when the dialog is made taller.
        GridBagConstrainer.constrain(contentPane, this.trialLabel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, siteScrollPane, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, deleteButtonPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 4, 0, 4, 0);
        GridBagConstrainer.constrain(contentPane, addButtonPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 4, 0, 4, 0);
        GridBagConstrainer.constrain(contentPane, statusPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
        
        // Packing first gives the dialog its final size, so centring it on the owner uses the
        // right dimensions.
        this.pack();
        FrameUtils.centreComponent(this, owner);
    }
    
    /**
     * Runs three checks in order: ID present, no forbidden characters, not a duplicate. Each
     * failure beeps, shows an error box, sets the status and returns before the database or the
     * model is touched. Only when all three pass is the site saved and appended.
     */
    final void addSite()
    {
        // check the trial site ID is valid
        final String trialSiteID = this.siteIdField.getText().trim();
        // Trimming first means an ID of only spaces, such as "   ", becomes "" and is rejected as
        // empty.
        if (trialSiteID.isEmpty())
        {
            Beep.boop();
            JOptionPane.showMessageDialog(TrialSiteEditDialog.this,
                                          "Error: enter a Trial Site ID.",
                                          "Error!",
                                          JOptionPane.ERROR_MESSAGE);
            setStatus("ERROR: enter a trial site.");
            return;
        }
        
        // check the trial site ID has no invalid characters
        for (int i = 0; i < trialSiteID.length(); i++)
        {
            char c = trialSiteID.charAt(i);
            // Rejects < > : " / \ | * and any control character (code 31 or below). For example,
            // "A/1" fails at '/', while "Site 7" passes because a space is code 32.
            if (c == '<' || c == '>' || c == ':' || c == '"' || c == '/' || c == '\\' || c == '|' ||
                c == '*' || c <= 31)
            {
                Beep.boop();
                JOptionPane.showMessageDialog(TrialSiteEditDialog.this,
                                              "Error: trial site ID contains an invalid character " + c,
                                              "Error!",
                                              JOptionPane.ERROR_MESSAGE);
                setStatus("ERROR: invalid character");
                return;
            }
        }
        
        // check not a duplicate
        final int length = this.siteModel.size();

        // The comparison ignores case and covers every entry in the model, including sites added
        // earlier in this session; "abc" is rejected if "ABC" is listed.
        for (int i = 0; i < length; i++)
        {
            final TrialSite otherSite = this.siteModel.get(i);
            if (otherSite.id.equalsIgnoreCase(trialSiteID))
            {
                Beep.boop();
                JOptionPane.showMessageDialog(TrialSiteEditDialog.this,
                                              "Error: trial site ID is already in use",
                                              "Error!",
                                              JOptionPane.ERROR_MESSAGE);
                setStatus("ERROR: duplicate trial site ID");
                return;
            }
        }
        
        // get the trial site name        
        final String trialSiteName = this.siteNameField.getText().trim();
        
        // add changes to database if necessary
        Connection connection = null;
        try
        {
            // keeps the InstantiationException handler below legal
            if (false)
                throw (InstantiationException) null;
            final DbManager dbManager = this.owner.getDatabase();
            connection = dbManager.getConnection();
            final PrintStream progressStream = dbManager.getLogStream();        
            // The site is written now and saveSite returns its key, which the new TrialSite
            // carries into the model and so into the later saveSites call.
            final int siteKey = TrialSiteTable.saveSite(connection, 
                                                        trialSiteID, 
                                                        trialSiteName, 
                                                        Integer.valueOf(this.trialKey), 
                                                        progressStream);
    
            final TrialSite newSite = new TrialSite(trialSiteID, trialSiteName, siteKey);
            // The model changes only after saveSite succeeds; if any handled exception occurs, no
            // entry is added and the error is shown on the owner frame. The input fields are not
            // cleared in either case.
            this.siteModel.addElement(newSite);
        }
        catch (InvalidArgumentException e)
        {
            e.printStackTrace();
            this.owner.showError(e.getMessage());
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            this.owner.showError(e.getMessage());            
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            this.owner.showError(e.getMessage());            
        }
        finally
        {
            // The connection is closed on every path, and errors from closing it are ignored.
            if (connection != null)
                try {connection.close();} catch (SQLException ignored) {}            
        }
    }
    
    /**
     * Hiding the dialog first saves the whole model; save failures are reported but do not stop
     * the hide, because super.setVisible runs after the catch blocks. Showing the dialog goes
     * straight to the superclass.
     */
    @Override
    public void setVisible(final boolean visible)
    {
        if (!visible) // the dialog is being hidden
        {
            // save changes to database
            try
            {
                // keeps the InstantiationException handler below legal
                if (false)
                    throw (InstantiationException) null;
                // Receives the DbManager and the live model rather than a connection, so every
                // addition and removal made in the dialog is written in this one call.
                TrialSiteTable.saveSites(this.owner.getDatabase(), this.siteModel, this.trialKey);
            }
            catch (InvalidArgumentException e)
            {
                e.printStackTrace();
                this.owner.showError(e.getMessage());
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
                this.owner.showError(e.getMessage());
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                this.owner.showError(e.getMessage());
            }
        }

        // carry on with normal dismissal ...
        super.setVisible(visible);
    }
    
    /**
     * Removes the site from the model only; the database changes when the dialog is hidden and
     * saveSites runs. With no selection the index is -1 and nothing happens.
     */
    final void deleteSelected()
    {
        final int selectedIndex = this.siteList.getSelectedIndex();
        if (selectedIndex >= 0)
            this.siteModel.remove(selectedIndex);
    }
    
    /**
     * Only replaces the status text; it is called from addSite when a check fails.
     */
    private synchronized void setStatus(final String status)
    {
        this.statusField.setText(status);
    }
}
