package com.velsavia.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener for events on the image controls.
 */
final class ImageChangedListener implements ChangeListener
{
  final MultiContrastSelectionPanel panel;

  ImageChangedListener(final MultiContrastSelectionPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void stateChanged(final ChangeEvent e)
  {
    // Clearing and notifying under the lock means no listener can be handed images loaded before
    // the change.
    synchronized (this.panel.cacheLock)
    {
      this.panel.inputImages = null;
      for (ChangeListener changeListener : this.panel.changeListeners)
      {
        changeListener.stateChanged(e);
      }
    }

  } // end stateChanged()

} // end class ImageChangedListener
