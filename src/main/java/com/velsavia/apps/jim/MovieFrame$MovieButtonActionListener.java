/*
 * Routes clicks on a MovieFrame's four playback buttons to its player thread. The event source is
 * compared by identity against the frame's reverse, stop, start and yo-yo buttons, and the
 * matching play or pause method is called.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to Movie buttons
 */
final class MovieFrame$MovieButtonActionListener implements ActionListener
{
  final MovieFrame frame;
  private final MovieFrame$MoviePlayerThread playerThread;


  public MovieFrame$MovieButtonActionListener(final MovieFrame frame,
                                              final MovieFrame$MoviePlayerThread playerThread)
  {
    this.frame = frame;
    this.playerThread = playerThread;
  }


  @Override
  public void actionPerformed(ActionEvent event)
  {
    // A source that is none of the four buttons falls through every branch and is ignored.
    final Object src = event.getSource();
    if (src == this.frame.reverseButton)
    {
      this.playerThread.playReverse();
    }
    else if (src == this.frame.stopButton)
    {
      this.playerThread.pause();
    }
    else if (src == this.frame.startButton)
    {
      this.playerThread.playForward();
    }
    else if (src == this.frame.yoyoButton)
    {
      this.playerThread.playYoyo();
    }

  } // actionPerformed

} // MovieButtonActionListener
