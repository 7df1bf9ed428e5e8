package com.velsavia.platform;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * A panel to provide look and feel selection.
 */
public class LookAndFeelPanel extends JPanel
{
    /** The radio buttons. */
    private JRadioButton[] lookAndFeelButtons;

    /** Create a Look and Feel panel. */
    public LookAndFeelPanel()
    {
        // A null list gives an empty button array, so getSelectedLookAndFeel then returns the
        // default look and feel.
        if (Platform.installedLookAndFeels == null)
            this.lookAndFeelButtons = new JRadioButton[0];
        else
            this.lookAndFeelButtons = new JRadioButton[Platform.installedLookAndFeels.length];

        this.setBorder(new TitledBorder("Look and feel"));
        this.setLayout(new GridBagLayout());

        ButtonGroup lookAndFeelButtonGroup = new ButtonGroup();
        if (Platform.installedLookAndFeels != null)
        {
            for (int i = 0; i < Platform.installedLookAndFeels.length; i++)
            {
                this.lookAndFeelButtons[i] = new JRadioButton(Platform.installedLookAndFeels[i].getName());
                this.lookAndFeelButtons[i].setToolTipText("<html>Set the Look & Feel to " +
                        Platform.installedLookAndFeels[i].getClassName() +
                        "<br>(Takes effect only after a restart of <b>Jim</b>)");

                lookAndFeelButtonGroup.add(this.lookAndFeelButtons[i]);
                GridBagConstrainer.constrain(this,
                        this.lookAndFeelButtons[i],
                        GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
                        1, 1,
                        GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                        1.0, 0.0,
                        0, 0, 0, 0);
                // The first button starts selected so that the group always has a selection. The
                // current look and feel replaces it below if it is in the list.
                if (i == 0)
                    this.lookAndFeelButtons[i].setSelected(true);
            }
        }
        else
        {
            GridBagConstrainer.constrain(this,
                    new JLabel("No selectable Look & Feel"),
                    GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
                    1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
        }

        // select the current look-and-feel, if it is one of the installed look-and-feels.
        try
        {
            // If this throws HeadlessException, the panel keeps its initial selection.
            UIManager.LookAndFeelInfo installedLookAndFeel = Platform.currentLookAndFeel();
            this.selectLookAndFeel(installedLookAndFeel);
        }
        catch (HeadlessException he)
        {
            ; // do nothing
        }
    } // constructor

    /**
     * Selects the look and feel to display as the default.
     *
     * @param toSet the desired look and feel.
     */
    public void selectLookAndFeel(UIManager.LookAndFeelInfo toSet)
    {
        // Entries are matched by name, ignoring case; class names are not compared. Because the
        // buttons share one group, the last matching entry ends up selected.
        if (toSet != null)
        {
            for (int i = 0; i < Platform.installedLookAndFeels.length; i++)
            {
                if (Platform.installedLookAndFeels[i].getName().equalsIgnoreCase(toSet.getName()))
                    this.lookAndFeelButtons[i].setSelected(true);
            }
        }
    }
    
    /**
     * Gets the selected look and feel.
     *
     * @return the selected look and feel.
     */
    public UIManager.LookAndFeelInfo getSelectedLookAndFeel()
    {
        // Button i corresponds to installedLookAndFeels[i], since the buttons were built from that
        // array in the same order.
        for (int i = 0; i < this.lookAndFeelButtons.length; i++)
        {
            if (this.lookAndFeelButtons[i].isSelected())
                return Platform.installedLookAndFeels[i];
        }
        
        // Don't know which look and feel was selected.
        return Platform.defaultLookAndFeel;
    }
    
} // class LookAndFeelPanel
