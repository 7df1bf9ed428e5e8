package com.velsavia.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Listens for actions from the GraphMenu.
 */
class GraphMenuListener
        implements ActionListener
{
    /**
     * The GraphWindow instance that owns this listener.
     */
    final GraphWindow owner;

    /**
     * Instantiate the GraphMenuListener.
     *
     * @param owner the GraphWindow instance that owns this listener.
     */
    GraphMenuListener(final GraphWindow owner)
    {
        this.owner = owner;
    }

    /**
     * Handle a click on a menu item in the Graph menu bar menu.
     *
     * @param e the ActionEvent that occurred.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand(); // the command
        // Commands are matched by exact text, so these strings must match the menu item commands.
        if (command.equals("Write"))
        {
            // Checked before any chooser is created, so an empty graph never opens the dialog.
            if (!owner.graphPanel.hasSeries())
            {
                this.owner.showError("there is no current graph data");
                return;
            }
            // The chooser is created once and reused; a rescan shows files written since it was
            // last opened.
            if (owner.graphWriteChooser == null)
                owner.graphWriteChooser = new GraphFileChooser();
            else
                owner.graphWriteChooser.rescanCurrentDirectory();
            int userChoice = owner.graphWriteChooser.showDialog(owner, "Write");
            // Cancelling the dialog writes nothing.
            if (userChoice == JFileChooser.APPROVE_OPTION)
            {
                File graphFile = owner.graphWriteChooser.getSelectedFile();
                owner.writeGraph(graphFile);
            }
        }
        else if (command.equals("Export as PDF"))
        {
            owner.exportPDF();
        }
        else if (command.equals("Preferences ..."))
            new PreferencesDialog2(owner).setVisible(true);
    }
}
