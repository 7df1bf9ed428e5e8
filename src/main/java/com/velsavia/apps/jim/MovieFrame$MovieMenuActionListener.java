/*
 * Dispatches MovieFrame menu commands to the matching frame method, choosing the method by the
 * command's text.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the MovieFrame menu action items.
 */
final class MovieFrame$MovieMenuActionListener implements ActionListener
{
  MovieFrame frame;


  MovieFrame$MovieMenuActionListener(final MovieFrame frame)
  {
    this.frame = frame;
  }


  @Override
  public void actionPerformed(ActionEvent evt)
  {
    // For a JMenuItem the action command defaults to its label, so these strings must stay
    // identical to the labels MovieFrame gives its items.
    final String arg = evt.getActionCommand();
    if (arg.equals("Load Movie from Stack ..."))
    {
      this.frame.showZoomDialog();
    }
    else if (arg.equals("Export Movie ..."))
    {
      this.frame.showExportDialog();
    }
    else if (arg.equals("Load ROIs ..."))
    {
      this.frame.loadRois();
    }
    else if (arg.equals("Unload ROIs"))
    {
      this.frame.unloadRois();
    }
    else
    {
      // Any command not listed above ends here as an InternalError.
      throw new InternalError(arg + " not implemented");
    }

  } // actionPerformed

} // MovieMenuActionListener
