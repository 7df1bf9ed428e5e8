package com.velsavia.apps.jim;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * The buttons that choose how the slices of an image are laid out in a MainDisplayFrame: a fixed
 * grid of panes, or an automatic layout that shows every slice. The choice made in the preferences
 * is saved, and is the one that new displays start with.
 */
public class LayoutButtonsPanel extends JPanel
{
  /**
   * A layout of panes: a fixed grid, or the automatic layout.
   */
  public static final class Layout
  {
    /** The name of the layout, as shown on its button and saved in the preferences. */
    private final String name;
    /** The number of columns of the grid; 0 for the automatic layout. */
    private final int nColumns;
    /** The number of rows of the grid; 0 for the automatic layout. */
    private final int nRows;

    private Layout(final String name, final int nColumns, final int nRows)
    {
      this.name = name;
      this.nColumns = nColumns;
      this.nRows = nRows;
    }

    /**
     * Gets the number of columns of panes.
     *
     * @return the number of columns; 0 for the automatic layout.
     */
    public int getNColumns()
    {
      return this.nColumns;
    }

    /**
     * Gets the number of panes of this layout.
     *
     * @param nSlices the number of slices to show.
     * @return the number of panes: all the slices for the automatic layout, else the panes of the
     * grid (but no more than the slices).
     */
    public int getCount(final int nSlices)
    {
      final int slices = Math.max(1, nSlices);
      if (this.isAuto())
        return slices;
      return Math.min(this.nColumns * this.nRows, slices);
    }

    /**
     * Checks whether this is the automatic layout.
     *
     * @return true for the automatic layout.
     */
    public boolean isAuto()
    {
      return this.nColumns == 0;
    }

    @Override
    public String toString()
    {
      return this.name;
    }
  } // class Layout

  /** The automatic layout, which shows every slice. */
  private static final Layout AUTO = new Layout("Auto", 0, 0);

  /** All the layouts, in button order. */
  private static final Layout[] LAYOUTS = {
    AUTO,
    new Layout("1x1", 1, 1),
    new Layout("2x1", 2, 1),
    new Layout("2x2", 2, 2),
    new Layout("3x3", 3, 3),
    new Layout("4x4", 4, 4)
  };

  /** The preferences key for the saved layout. */
  private static final String PREFERENCE_KEY = "paneLayout";

  /** The frame whose layout is chosen; null in the preferences dialog. */
  private final MainDisplayFrame frame;

  /** The buttons, one for each layout. */
  private final JToggleButton[] buttons = new JToggleButton[LAYOUTS.length];

  /**
   * Constructor: the saved layout is selected.
   *
   * @param frame the frame whose layout is chosen, or null for the preferences.
   */
  public LayoutButtonsPanel(final MainDisplayFrame frame)
  {
    this.frame = frame;
    this.setBorder(new TitledBorder("Layout"));
    this.setLayout(new GridLayout(1, LAYOUTS.length));
    final ButtonGroup group = new ButtonGroup();
    final Layout saved = getSavedLayout();
    for (int i = 0; i < LAYOUTS.length; i++)
    {
      this.buttons[i] = new JToggleButton(LAYOUTS[i].toString(), LAYOUTS[i] == saved);
      this.buttons[i].setToolTipText(LAYOUTS[i].isAuto() ?
                                     "Lay out all the slices" :
                                     "Lay out the slices " + LAYOUTS[i] + " (columns x rows)");
      this.buttons[i].addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          LayoutButtonsPanel.this.layoutChanged();
        }
      });
      group.add(this.buttons[i]);
      this.add(this.buttons[i]);
    }
  } // constructor

  /**
   * Lays out the frame's image again after the user has chosen a layout.
   */
  private void layoutChanged()
  {
    if (this.frame != null)
    {
      this.frame.scrollableDisplay.getLayoutPanel().repaint();
      this.frame.updateDisplay();
    }
  }

  /**
   * Gets the layout selected.
   *
   * @return the selected layout.
   */
  public Layout getSelectedLayout()
  {
    for (int i = 0; i < this.buttons.length; i++)
    {
      if (this.buttons[i].isSelected())
        return LAYOUTS[i];
    }
    return AUTO;
  }

  /**
   * Selects the automatic layout.
   */
  public void selectAutoLayout()
  {
    this.buttons[0].setSelected(true);
  }

  /**
   * Selects the saved layout.
   */
  public void selectSavedLayout()
  {
    for (int i = 0; i < LAYOUTS.length; i++)
      if (LAYOUTS[i] == getSavedLayout())
        this.buttons[i].setSelected(true);
  }

  /**
   * Enables or disables the layout buttons.
   */
  @Override
  public void setEnabled(final boolean enabled)
  {
    super.setEnabled(enabled);
    for (JToggleButton button : this.buttons)
      button.setEnabled(enabled);
  }

  /**
   * Arranges the buttons in two rows, when the panel must be narrow, or in one row.
   *
   * @param narrow if true, make the panel narrow.
   */
  void setNarrow(final boolean narrow)
  {
    if (narrow)
      this.setLayout(new GridLayout(2, (LAYOUTS.length + 1) / 2));
    else
      this.setLayout(new GridLayout(1, LAYOUTS.length));
    this.revalidate();
  }

  /**
   * Gets the layout saved in the preferences.
   *
   * @return the saved layout; the automatic layout if none is saved.
   */
  static Layout getSavedLayout()
  {
    final String name = Preferences.userRoot().node(Jim.PREFERENCES_NODE).get(PREFERENCE_KEY, AUTO.toString());
    for (Layout layout : LAYOUTS)
    {
      if (layout.toString().equals(name))
        return layout;
    }
    return AUTO;
  }

  /**
   * Saves the layout that new displays start with.
   *
   * @param layout the layout.
   */
  public static void setSavedLayout(final Layout layout)
  {
    if (layout != null)
      Preferences.userRoot().node(Jim.PREFERENCES_NODE).put(PREFERENCE_KEY, layout.toString());
  }
} // class LayoutButtonsPanel
