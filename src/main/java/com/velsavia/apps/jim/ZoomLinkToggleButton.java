package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JToggleButton;

/**
 * A toggle button to link or unlink zoom levels and scroll positions between slices in Jim.
 */
class ZoomLinkToggleButton extends JToggleButton
{
  /** Icon width. */
  private static final int ICON_WIDTH = 18;

  /** Icon height. */
  private static final int ICON_HEIGHT = 36;

  /** Broken chain icon path in JAR file. */
  private static final String BROKEN_CHAIN_ICON_PATH = "svg/ChainVerticalBroken.svg";

  /** Chain icon path in JAR file. */
  private static final String CHAIN_ICON_PATH = "svg/ChainVertical.svg";

  /** Auto link preference key. If true, zoom and scroll is linked between slices. */
  private static final String AUTO_LINK_PREF_KEY = "autoLinkZoom";

  /** Default auto link pref value.
   *  If false, zoom and scroll is not linked
   *  between slices.
   */
  private static final boolean AUTO_LINK_DEFAULT = false;

  private static final String LINKED_TOOLTIP = "Click if you want zoom and scroll to be always linked between slices";
  private static final String UNLINKED_TOOLTIP = "Click if you want to zoom and scroll slices individually";

  /**
   * Constructor.
   */
  public ZoomLinkToggleButton()
  {
    this.setIcon(SVG.getIcon(ZoomLinkToggleButton.class, BROKEN_CHAIN_ICON_PATH, ICON_WIDTH, ICON_HEIGHT));
    this.setSelectedIcon(SVG.getIcon(ZoomLinkToggleButton.class, CHAIN_ICON_PATH, ICON_WIDTH, ICON_HEIGHT));
    this.setMargin(ComponentUtils.NULL_INSETS);
    // The initial state comes from the user preference node, and is false if it was never stored,
    // so the choice carries over between sessions.
    this.setSelected(Preferences.userRoot().node("/com/velsavia/apps/jim").getBoolean(AUTO_LINK_PREF_KEY, AUTO_LINK_DEFAULT));
    // The tool tip describes what the next click will do, so it names the opposite of the current
    // state.
    if (this.isSelected())
      this.setToolTipText(UNLINKED_TOOLTIP);
    else
      this.setToolTipText(LINKED_TOOLTIP);
    this.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Swing has already toggled the selection when this runs, so isSelected() is the new
        // state, and it is stored at once.
        Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(AUTO_LINK_PREF_KEY, isSelected());
        if (isSelected())
          setToolTipText(UNLINKED_TOOLTIP);
        else
          setToolTipText(LINKED_TOOLTIP);
      }
    });
  }

  /**
   * Set the linked state of the button.
   * @param linked if true, the button is selected (zoom and scroll linked between slices). If false,
   *               the button is deselected.
   */
  void setLinkedState(boolean linked)
  {
    // Only the shown state changes. setSelected fires no action event, so the stored preference is
    // left as it was.
    this.setSelected(linked);
    if (this.isSelected())
      this.setToolTipText(UNLINKED_TOOLTIP);
    else
      this.setToolTipText(LINKED_TOOLTIP);
  }
}
