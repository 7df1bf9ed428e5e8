package com.velsavia.apps.jim;

import com.velsavia.image.ParameterNotSetException;

import java.util.Date;

/**
 * Background thread that advances the time index at the requested rate. It keeps running until it
 * is interrupted. The GUI sets the paused, forward and yoyo flags.
 */
class MovieFrame$MoviePlayerThread extends Thread
{
  volatile boolean paused = true;
  private volatile boolean forward = true;
  private volatile boolean yoyo = false;

  private volatile int totalSlices = 0;
  volatile int sliceIndex = 0;
  volatile int timeIndex = 0;

  private final MovieFrame frame;
  ViewableMovie movie;


  // --------------------------------------------
  // Constructor
  // --------------------------------------------
  MovieFrame$MoviePlayerThread(final MovieFrame frame)
  {
    this.setName(this.getClass().getSimpleName());
    this.frame = frame;
    this.frame.showStatus("ready");
    this.frame.indicatorPanel.setEnabled(false);
    // enable the image stats dialogs
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(true);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(true);
    }
  }


  // --------------------------------------------
  // run
  // --------------------------------------------
  @Override
  public void run()
  {
    Date now = new Date();
    // The only exit from this loop is an interrupt during one of its sleeps.
    while (true) // infinite loop
    {
      // if no movie is loaded, just loop
      if (this.movie == null)
      {
        this.frame.showStatus("no image loaded");
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          return;
        }
        continue;
      }

      if (this.paused)
      {
        this.frame.showStatus("paused");
        // sleep some more
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
          return;
        }
        continue;
      } // if paused

      // This value is not read later in the loop. The index and indicator are based on the time
      // index alone.
      int playbackSlice = -1;
      if (this.frame.slicesButton.isSelected()) // slices contiguous
      {
        playbackSlice = this.timeIndex * this.frame.getSliceCount() + this.sliceIndex;
      }
      else
      {
        playbackSlice = this.sliceIndex * this.frame.getFrameCount() + this.timeIndex;
      }

      this.frame.indicatorPanel.setCurrentFrame(this.timeIndex); // update the indicator control panel

      // calculate the sleep interval
      long sleepInterval = (int) (1.0 / this.frame.speedControl.getFramesPerSecond() * 1000) - ((new Date()).getTime() - now.getTime());
      int fps = this.frame.speedControl.getFramesPerSecond();

      // if we can't offer the requested frame rate, make sure we at least sleep for a millisecond
      if (sleepInterval <= 0)
      {
        fps = (int) Math.round(1000.0 / ((new Date()).getTime() - now.getTime()));
        sleepInterval = 1;
      }
      // sleep for the calculated interval
      try
      {
        Thread.sleep(sleepInterval);
      }
      catch (InterruptedException e)
      {
        return;
      }
      // update the status field
      if (this.yoyo)
      {
        this.frame.showStatus("yo-yoing at " + Integer.toString(fps) + " f.p.s.");
      }
      else
      {
        if (this.forward)
        {
          this.frame.showStatus("running at " + Integer.toString(fps) + " f.p.s.");
        }
        else
        {
          this.frame.showStatus("running in reverse at " + Integer.toString(fps) + " f.p.s.");
        }
      }
      // Timing restarts after the sleep, so status updates count toward the next period.
      now = new Date();

      // update the display
      if (this.forward)
      {
        this.timeIndex++;
      }
      else
      {
        this.timeIndex--;
      }

      if (this.yoyo) // just play forwards and reverses !
      {
        // Stepping back twice from one past the end turns the movie round without showing the end
        // frame twice. With start 0 and end 4, index 5 becomes 3. The start end works the same
        // way.
        if (this.timeIndex > frame.getEndFrame()) // reached the end
        {
          this.forward = false;
          this.timeIndex--;
          this.timeIndex--;
        }
        if (this.timeIndex < frame.getStartFrame()) // reached the end
        {
          this.forward = true;
          this.timeIndex++;
          this.timeIndex++;
        }
      } // if yo-yoing
      else // not yo-yoing
      {
        // Outside yo-yo mode, playback wraps: past the end it goes back to the start frame, and
        // before the start it jumps to the end frame.
        if (this.timeIndex > frame.getEndFrame()) // reached the end
        {
          this.timeIndex = frame.getStartFrame();
        }
        if (this.timeIndex < frame.getStartFrame()) // reached the end
        {
          this.timeIndex = frame.getEndFrame();
        }
      } // else not yo-yoing

    } // infinite loop

  } // run


  public void setMovie(final ViewableMovie movie)
  {
    if (movie != null)
    {
      // The movie is cleared first so the run loop treats the player as empty while the slice
      // counts are reconfigured. The new movie is set at the end.
      this.movie = null;
      this.totalSlices = movie.getTotalNSlices();
      final int nPhysicalSlices = movie.getNSlices();
      this.frame.nPhysicalSlicesPanel.reset();
      if (nPhysicalSlices == totalSlices)
      {
        this.frame.setSliceCount(1);
        this.frame.indicatorPanel.setNFrames(totalSlices);
      }
      else // slices are contiguous
      {
        this.frame.slicesButton.setSelected(true);
        this.frame.setSliceCount(nPhysicalSlices);
        this.frame.indicatorPanel.setNFrames(this.totalSlices / nPhysicalSlices);
      }
      // set default frame rate to the interval between slices in the movie, if it is known
      try
      {
        final float timeBetweenSlices = movie.getTimeBetweenFrames();
        // The default rate follows the frame interval when it is known and positive: 0.04 s gives
        // 25 f.p.s. Otherwise the current rate stays.
        if (timeBetweenSlices > 0)
        {
          this.frame.speedControl.setFramesPerSecond(1.0f / timeBetweenSlices);
        }
      }
      catch (ParameterNotSetException e)
      {
        ;
      }
      this.movie = movie;
    }
    else
    {
      this.movie = null;
      this.frame.indicatorPanel.setNFrames(0);
    }

    // Every movie change, including null, resets to the first time and slice and resets the start
    // and end range.
    this.timeIndex = 0;
    this.sliceIndex = 0;
    this.frame.physicalSlicePanel.reset();
    this.frame.startFramePanel.reset();
    this.frame.endFramePanel.reset();
    this.frame.reverseButton.setEnabled(this.movie != null);
    this.frame.stopButton.setEnabled(false);
    this.frame.startButton.setEnabled(this.movie != null);
    this.frame.yoyoButton.setEnabled(this.movie != null);
    this.frame.indicatorPanel.setEnabled(this.movie != null);
    // enable the image stats dialogs, if they exist
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(this.movie != null);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(this.movie != null);
    }
    // enable the export menu item
    this.frame.exportMovieMenuItem.setEnabled(true);
    this.frame.loadRoisMenuItem.setEnabled(true);
    this.frame.unloadRoisMenuItem.setEnabled(false);
    this.frame.updateMouseInfo(false);

  } // setMovie


  /**
   * Move the movie to the given frame.
   */
  void setFrame(final int playbackFrame)
  {
    if (this.movie != null)
    {
      // The frame is clamped to 0 .. totalSlices-1. Slices contiguous with 3 slices: frame 7 is
      // time 2, physical slice 1.
      int newPlaybackFrame = playbackFrame;
      if (newPlaybackFrame < 0)
      {
        newPlaybackFrame = 0;
      }
      if (newPlaybackFrame >= this.totalSlices)
      {
        newPlaybackFrame = this.totalSlices - 1;
      }
      if (newPlaybackFrame != this.movie.getSelectedSlice().intValue())
      {
        this.movie.setSelectedSlice(Integer.valueOf(newPlaybackFrame));
        int newTimeIndex;
        int newPhysicalSliceIndex;
        if (this.frame.slicesButton.isSelected()) // slices contiguous
        {
          newTimeIndex = newPlaybackFrame / this.frame.getSliceCount();
          newPhysicalSliceIndex = newPlaybackFrame % this.frame.getSliceCount();
        }
        else
        {
          newTimeIndex = newPlaybackFrame % this.frame.getFrameCount();
          newPhysicalSliceIndex = newPlaybackFrame / this.frame.getFrameCount();
        }
        if (this.frame.getCurrentSlice() != newPhysicalSliceIndex)
        {
          this.frame.setPhysicalSlice(newPhysicalSliceIndex); // will update sliceIndex
        }
        if (this.frame.getCurrentFrame() != newTimeIndex)
        {
          this.frame.setTimeIndex(newTimeIndex);
        }
        this.frame.scrollableDisplay.getLayoutPanel().repaint();
        this.frame.refreshViews();
        // if we are in linked mode, tell all frames to repaint themselves when they get a chance
        if (LinkState$LinkStateButton$Movie.getSharedState().isLinked() &&
                this.frame == MovieFrame.mainFrame)
        {
          // In linked mode, each spawned frame is paused and moved to the same absolute frame
          // number.
          for (MovieFrame theFrame : MovieFrame.movieFrames)
          {
            if (theFrame.playerThread != null)
            {
              theFrame.playerThread.pause();
            }
            theFrame.setPlaybackFrame(newPlaybackFrame);
            theFrame.showStatus("slaving");
          }
        }
        this.frame.indicatorPanel.setCurrentFrame(newTimeIndex); // update the indicator control panel
      } // if we are not showing the requested frame already
    } // end if there is a movie
  } // setFrame


  /**
   * Stop the movie running.
   */
  public void pause()
  {
    // Only the buttons for other modes stay enabled. Stop and the button for the current mode are
    // disabled.
    this.paused = true;
    this.frame.showStatus("paused");
    this.frame.reverseButton.setEnabled(true);
    this.frame.stopButton.setEnabled(false);
    this.frame.startButton.setEnabled(true);
    this.frame.yoyoButton.setEnabled(true);
    this.frame.indicatorPanel.setEnabled(true);
    // enable the image stats dialogs, if they exist
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(true);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(true);
    }

  } // pause


  /**
   * Resume running the movie forwards.
   */
  public void playForward()
  {
    this.forward = true;
    this.yoyo = false;
    this.paused = false;
    this.frame.showStatus("running");
    this.frame.reverseButton.setEnabled(true);
    this.frame.stopButton.setEnabled(true);
    this.frame.startButton.setEnabled(false);
    this.frame.yoyoButton.setEnabled(true);
    // While playing, the indicator and the stats file menus are disabled. pause enables them
    // again.
    this.frame.indicatorPanel.setEnabled(false);
    // disable the image stats dialogs, if they exist
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(false);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(false);
    }

  } // playForward


  /**
   * Resume running the movie in reverse.
   */
  public void playReverse()
  {
    this.forward = false;
    this.yoyo = false;
    this.paused = false;
    this.frame.showStatus("running in reverse");
    this.frame.reverseButton.setEnabled(false);
    this.frame.stopButton.setEnabled(true);
    this.frame.startButton.setEnabled(true);
    this.frame.yoyoButton.setEnabled(true);
    this.frame.indicatorPanel.setEnabled(false);
    // disable the image stats dialogs, if they exist
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(false);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(false);
    }

  } // playReverse


  /**
   * Resume yo-yoing the movie.
   */
  public void playYoyo()
  {
    this.forward = true;
    this.yoyo = true;
    this.paused = false;
    this.frame.showStatus("yo-yoing");
    this.frame.reverseButton.setEnabled(true);
    this.frame.stopButton.setEnabled(true);
    this.frame.startButton.setEnabled(true);
    this.frame.yoyoButton.setEnabled(false);
    this.frame.indicatorPanel.setEnabled(false);
    // disable the image stats dialogs, if they exist
    if (this.frame.profilesDialog != null)
    {
      this.frame.profilesDialog.setEnableFileMenu(false);
    }
    if (this.frame.imageStatsDialog != null)
    {
      this.frame.imageStatsDialog.setEnableFileMenu(false);
    }

  } // playYoyo


} // class MoviePlayerThread
