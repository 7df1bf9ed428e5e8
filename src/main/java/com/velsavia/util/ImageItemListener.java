/*
 * Turns item events from the contiguous-acquisition panel into change events: under the panel's
 * cache lock it drops the cached input images, then notifies each panel change listener.
 */
package com.velsavia.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An item listener on the image controls.
 */
final class ImageItemListener implements ItemListener
{
  final MultiContrastSelectionPanel panel;

  ImageItemListener(final MultiContrastSelectionPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void itemStateChanged(final ItemEvent e)
  {
    synchronized (this.panel.cacheLock)
    {
      this.panel.inputImages = null;
      for (ChangeListener changeListener : this.panel.changeListeners)
      {
        // A fresh event with the panel as source is sent, not the item event itself.
        changeListener.stateChanged(new ChangeEvent(this.panel));
      }
    }

  } // end itemStateChanged()

} // end class ImageItemListener
