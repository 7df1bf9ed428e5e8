/*
 * Steps the shown time frame back with P or forward with N in a MovieFrame, wrapping at either
 * end. Keys count only while the player thread is paused or absent. Keys typed into text
 * components or menu items, or typed with Control, Alt or Meta held, are left alone. The new frame
 * goes through setSliceFrame, which keeps the current physical slice.
 */
package com.velsavia.apps.jim;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * Listens to the N and P keys, which step through the frames in the MovieFrame window.
 */
final class MovieFrame$PagingKeyListener implements KeyListener
{
  final MovieFrame frame;


  MovieFrame$PagingKeyListener(final MovieFrame theFrame)
  {
    frame = theFrame;
  }


  @Override
  public void keyTyped(final KeyEvent evt)
  {
    // While the movie is playing the player thread advances the time index itself, so typed keys
    // are dropped.
    if (this.frame.playerThread != null && !this.frame.playerThread.paused)
    {
      ; // ignore the event
    }
    else
    {
      if (evt.getComponent() instanceof JTextComponent ||
              evt.getComponent() instanceof JMenuItem)
      {
        ; // ignore it - don't want it going anywhere
      }
      else
      {
        if (!evt.isControlDown() && !evt.isAltDown() && !evt.isMetaDown())
        {
          final char c = AcceleratorMapping.remapKey(evt.getKeyChar());
          final int frameCount = this.frame.getFrameCount();
          int currentFrame = this.frame.getCurrentFrame();
          switch (c)
          {
            case 'P':
            case 'p':
              // The pre-decrement wraps from the first frame to the last: with 10 frames, frame 0
              // becomes -1 and is set to 9. With no image, getFrameCount returns 1, so both keys
              // land on frame 0.
              if (--currentFrame < 0)
              {
                currentFrame = frameCount - 1;
              }
              this.frame.setSliceFrame(currentFrame);
              break;
            case 'N':
            case 'n':
              if (++currentFrame >= frameCount)
              {
                currentFrame = 0;
              }
              this.frame.setSliceFrame(currentFrame);
              break;
          }
          // Runs after every unmodified key, whether or not it stepped the frame, so the pixel
          // readout matches the frame now shown.
          this.frame.updateMouseInfo(false);
        }
      }
    }
  }


  @Override
  public void keyPressed(final KeyEvent evt)
  {
  }


  @Override
  public void keyReleased(final KeyEvent evt)
  {
  }


}
