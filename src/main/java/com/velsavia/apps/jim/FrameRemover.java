package com.velsavia.apps.jim;

/**
 * A 'worker' object to remove and dispose of a frame - must be run on the event dispatching thread.
 */
class FrameRemover implements Runnable
{
  /**
   * The frame to remove (and then dispose of).
   */
  final MainDisplayFrame frame;

  /**
   * The owning MasterMainDisplayFrame
   */
  final MasterMainDisplayFrame owner;

  /**
   * The constructor.
   *
   * @param owner         the owning MasterMainDisplayFrame.
   * @param theFrame the frame to be removed and disposed.
   */
  FrameRemover(MasterMainDisplayFrame owner, MainDisplayFrame theFrame)
  {
    this.owner = owner;
    this.frame = theFrame;
  }

  // ---------------------------- interface Runnable -------------------------------

  /**
   * Remove and dispose of the frame.
   */
  @Override
  public void run()
  {
    // Removal and dispose happen under the list lock, so code iterating under that lock never sees
    // a frame that is disposed but still listed.
    synchronized (this.owner.frames)
    {
      this.owner.frames.remove(this.frame);
      this.frame.dispose();
    }
  }

}
