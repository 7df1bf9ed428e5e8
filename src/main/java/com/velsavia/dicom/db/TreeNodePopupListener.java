package com.velsavia.dicom.db;

import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 *
 * This class is responsible for listening for events on the tree nodes.
 */
class TreeNodePopupListener extends MouseAdapter
{

    /**
     * The frame whose tree is clicked and whose database is queried to build the menu.
     */
    final DatabaseManagerFrame browser;


    TreeNodePopupListener(final DatabaseManagerFrame browser)
    {
        this.browser = browser;
    }


    /**
     * Builds a context menu for a right-click on a tree row. Each qualifying press opens its own
     * database connection and closes it before returning.
     */
    public void mousePressed(MouseEvent e)
    {
        int x = e.getX();
        int y = e.getY();
        int row = this.browser.tree.getRowForLocation(x, y);
        // A row of -1 means the press is not over any row.
        if (row == -1)
        {  // no action required
            return;
        }

        // This is tested after the row check, so any press away from a row returns before either
        // test matters.
        if (e.getButton() != MouseEvent.BUTTON3)
            // only the right mouse button brings up the menu.
            return;

        // Declared outside the try so that finally can close it however the try exits.
        Connection connection = null;
        try
        {
            // we do a right click, put up a menu . . .
            JPopupMenu contextMenu = new JPopupMenu("Action"); // the context menu

            // see if the object is currently part of a clinical trial . . .
            DbManager database = this.browser.getDatabase();
            connection = database.getConnection();
            TreePath path = this.browser.tree.getPathForLocation(x, y);
            Object[] treeNodePath = path.getPath();
            // The last element of the path is the node under the pointer.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeNodePath[treeNodePath.length - 1]; // user does right click on this item
            Object nodeObject = node.getUserObject();
            // Only PatientRecord nodes get a menu. For any other node the connection is still
            // opened, then closed.
            if (nodeObject instanceof PatientRecord)
            {   
                PatientRecord patientRecord = (PatientRecord) nodeObject;
                // A null key means the patient is in no trial. It disables the series, site and
                // time point items below.
                Integer clinicalTrialKey = database.getClinicalTrialKey(connection, patientRecord);
                // This branch is reached only by objects that are both a PatientRecord and a
                // SeriesInfo.
                if (nodeObject instanceof SeriesInfo)
                {
                    SeriesInfo seriesRecord = (SeriesInfo) nodeObject;
                    String trialSeriesName = null;
                    if (clinicalTrialKey != null)
                    {
                        Integer trialSeriesKey = database.getTrialSeriesKey(connection, seriesRecord);
                        if (trialSeriesKey != null)
                        {
                            // we have the clinical trial key, and the trial series number, see if we can find a description:
                            TrialSeries trialSeries = TrialSeriesTable.getSeries(connection, trialSeriesKey);
                            if (trialSeries != null)
                                trialSeriesName = trialSeries.description;
                        }
                    }

                    // set up the assign clinical trial series menu item:
                    JMenuItem item = new JMenuItem("Assign clinical trial series " +
                                                   (trialSeriesName == null ? "" : "(current: \"" + trialSeriesName + "\")") + "...");
                    item.addActionListener(new AssignSeriesAction(this, path));
                    if (clinicalTrialKey == null)
                        // currently not allocated to a clinical trial, grey the option out:
                        item.setEnabled(false);

                    contextMenu.add(item);

                    item = new JMenuItem("Unassign clinical trial series");
                    item.addActionListener(new UnassignSeriesAction(this, path));
                    // This item is gated on the resolved name, not the key, so a series key with
                    // no TrialSeries row leaves unassign disabled.
                    if (trialSeriesName == null)
                        // currently not allocated to a clinical trial series, grey the option out:
                        item.setEnabled(false);

                    contextMenu.add(item);
                }
                else // entire patient record
                {
                    // With a trial named "Alpha" the item reads: Assign to clinical trial
                    // (current: "Alpha") ... With no trial it reads "Assign to clinical trial
                    // ..." with two spaces.
                    String trialName = null;
                    if (clinicalTrialKey != null)
                    {
                        // check that it really exists in the clinical trial table:
                        ClinicalTrial trial = ClinicalTrialTable.loadTrial(connection, clinicalTrialKey.intValue());
                        // A missing trial row only drops the "(current: ...)" text. Unassign below
                        // still tests the key, not the name.
                        if (trial != null)
                            trialName = trial.name;
                    }

                    // set up the assign clinical trial menu item:
                    JMenuItem item = new JMenuItem("Assign to clinical trial " +
                                                   (trialName == null ? "" : "(current: \"" + trialName + "\")") + " ...");
                    // Assigning to a trial is always enabled, even when the patient already has
                    // one.
                    item.addActionListener(new AssignTrialAction(this, path));
                    contextMenu.add(item);

                    // set up the unassign clinical trial menu item:
                    item = new JMenuItem("Unassign clinical trial");
                    item.addActionListener(new UnassignTrialAction(this, path));
                    if (clinicalTrialKey == null)
                        // currently not allocated to a clinical trial, grey the option out:
                        item.setEnabled(false);
                    contextMenu.add(item);

                    // find the current clinical trial site:
                    String siteName = null;
                    if (clinicalTrialKey != null)
                    {
                        // A site is looked up only for patients in a trial. A site key with no
                        // TrialSite row shows no current name.
                        Integer siteKey = database.getTrialSiteKey(connection, patientRecord);
                        if (siteKey != null)
                        {
                            TrialSite trialSite = TrialSiteTable.findSite(connection, siteKey);
                            if (trialSite != null)
                                siteName = trialSite.name;
                        }
                    }

                    // set up the assign clinical trial site menu item:
                    item = new JMenuItem("Assign clinical trial site " +
                                         (siteName == null ? "" : "(current: \"" + siteName + "\")") + " ...");
                    item.addActionListener(new AssignTrialSiteAction(this, path));
                    if (clinicalTrialKey == null)
                        // currently not allocated to a clinical trial, grey the option out:
                        item.setEnabled(false);
                    contextMenu.add(item);

                    // set up the unassign clinical trial site menu item:
                    item = new JMenuItem("Unassign clinical trial site");
                    item.addActionListener(new UnassignTrialSiteAction(this, path));
                    // The site key is fetched again. Unassign depends on the key existing, not on
                    // the site row being found.
                    Integer siteKey = null;
                    if (clinicalTrialKey != null)
                        siteKey = database.getTrialSiteKey(connection, patientRecord);
                    if (siteKey == null)
                        // currently not allocated to a clinical trial site, grey the option out:
                        item.setEnabled(false);
                    contextMenu.add(item);

                    // find the current clinical trial time point:
                    String timePointName = null;
                    if (clinicalTrialKey != null)
                    {
                        // A time point is looked up only within a trial. If its row is missing, no
                        // current description is shown.
                        Integer timePointKey = database.getTimePointKey(connection, patientRecord);
                        if (timePointKey != null)
                        {
                            TimePoint timePoint = TimePointTable.getTimePoint(connection, timePointKey.intValue());
                            if (timePoint != null)
                                timePointName = timePoint.description;
                        }
                    }

                    // set up the assign clinical trial time point menu item:
                    item = new JMenuItem("Assign clinical trial time point " +
                                         (timePointName == null ? "" : "(current: \"" + timePointName + "\")") + " ...");
                    item.addActionListener(new AssignTimePointAction(this, path));
                    if (clinicalTrialKey == null)
                        // currently not allocated to a clinical trial, grey the option out:
                        item.setEnabled(false);
                    contextMenu.add(item);

                    // set up the unassign clinical trial time point menu item:
                    item = new JMenuItem("Unassign clinical trial time point");
                    item.addActionListener(new UnassignTimePointAction(this, path));
                    // Fetched again, like the site key. Unassign is gated on the key alone.
                    Integer timePointKey = null;
                    if (clinicalTrialKey != null)
                        timePointKey = database.getTimePointKey(connection, patientRecord);
                    if (timePointKey == null)
                        // currently not allocated to a clinical trial time point, grey the option out:
                        item.setEnabled(false);
                    contextMenu.add(item);
                }

                // add delete/undelete option:
                contextMenu.addSeparator();
                JMenuItem item;
                // An anonymized record is offered Undelete and any other record Delete. The same
                // DeleteItemAction serves both.
                if (patientRecord.isAnonymized())
                    item = new JMenuItem("Undelete " + patientRecord);
                else
                    item = new JMenuItem("Delete " + patientRecord);
                contextMenu.add(item);
                item.addActionListener(new DeleteItemAction(this, path, patientRecord));

                // now show the menu:
                contextMenu.show(this.browser.tree, x, y);
            }
        }
        catch (InstantiationException ie)
        {
            // show() is the last step of the try, so on a database error the message is reported
            // and no menu appears.
            browser.showError(ie.getMessage());
        }
        catch (SQLException sqle)
        {
            browser.showError(sqle.getMessage());
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    // A failure to close is ignored. By this point the menu has been shown or the
                    // error already reported.
                    connection.close();
                }
                catch (SQLException sqle)
                {
                    // insignificant error
                }
            }
        }
    }


} // end of TreeNodePopupListener class
