/*
 * Validates a training run's arguments up front and then, as a background worker, accumulates
 * region statistics over the training folders and writes them to a ".ser" file. The constructor
 * normalises the output name, makes sure that file can be written or created, and checks the
 * folders, tags and base name, throwing InvalidArgumentException on the first problem.
 * doInBackground builds one RegionStats per ICBM label, lets RegionTrainer add each folder's
 * subjects into that shared array, and then writes it. Every outcome becomes an ExitStatus, with a
 * message left in errorMessage for the caller or for done() to show in the frame.
 */
package com.velsavia.apps.brainatrophy;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.template.IcbmLabel;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;

/**
 * A swing worker that does the work for RegionTrain.
 */
public class RegionTrainWorker extends MonitorWorker
{
  private final RegionStatsTrainingFrame monitorFrame;
  private final String regionStatsFile;
  private final String flairTag;
  private final String t1Tag;
  private final String basename;
  private final boolean verbose;
  /**
   * Same length and order as the folder names passed in; filled by the loop in the constructor.
   */
  private final File folders[];          // the folders containing the data

  RegionTrainWorker(RegionStatsTrainingFrame monitorFrame,
                    String regionStatsFile,
                    String[] folderNames,
                    String flairTag,
                    String t1Tag,
                    String basename,
                    boolean verbose) throws InvalidArgumentException
  {
    super(monitorFrame, "Train");
    this.monitorFrame = monitorFrame;
    // For example, "out" becomes "out.ser" and "out.ser" is left alone, so doInBackground can
    // always strip exactly four characters before calling RegionStats.write.
    if (!regionStatsFile.endsWith(".ser"))
      regionStatsFile = regionStatsFile + ".ser";
    this.regionStatsFile = regionStatsFile;
    // The file is made ready before any training, so a bad output path fails as INVALID_ARGUMENT
    // straight away instead of after the whole run.
    File rs = new File(regionStatsFile);
    if (rs.exists())
    {
      if (!rs.canWrite())
        throw new InvalidArgumentException("cannot write to region stats file " + regionStatsFile);
    }
    else
    {
      try
      {
        Platform.createFile(rs.toPath());
      }
      catch (IOException e)
      {
        throw new InvalidArgumentException("cannot create region stats file " + regionStatsFile);
      }
    }

    // check if the training image folders exist
    this.folders = new File[folderNames.length];
    // Keeps the array slot in step with the for-each over the names.
    int i = 0;
    for (String folderName: folderNames)
    {
      this.folders[i] = new File(folderName);
      if (!this.folders[i].exists())
        throw new InvalidArgumentException("folder \"" + folderName + "\" does not exist");
      if (!this.folders[i].isDirectory())
        throw new InvalidArgumentException("\"" + folderName + "\" is not a folder");
      i++;
    }

    this.flairTag = flairTag;
    this.t1Tag = t1Tag;

    // check that the T1-weighted image tag is specified
    if (this.t1Tag == null || this.t1Tag.length() == 0)
      throw new InvalidArgumentException("T1-weighted image tag must be specified");

    // check that the FLAIR image tag is specified
    if (this.flairTag == null || this.flairTag.length() == 0)
      throw new InvalidArgumentException("FLAIR image tag must be specified");

    // image base name is specified
    if (basename == null || basename.length() == 0)
      throw new InvalidArgumentException("training data image base name must be specified");
    this.basename = basename;

    this.verbose = verbose;
  }

  @Override
  public ExitStatus doInBackground()
  {
    try
    {
      //------ produce splash screen providing progress feedback ------

      if (this.monitorFrame != null)
        indeterminateMonitor = new IndeterminateProgressMonitor(this.monitorFrame,
                                  "Searching for training data ...",
                                  "Training");


      // Each RegionStats is named after its label, so getThreshold can later look the label up
      // again by name.
      IcbmLabel[] labels = IcbmLabel.getAll();
      RegionStats[] regionStats = new RegionStats[labels.length];

      // create a region statistics object for each label
      for (int i = 0; i < labels.length; i++)
        regionStats[i] = new RegionStats(labels[i].name);

      int nSubjects = 0;
      for (File folder : this.folders)
      {
        // A folder that has stopped being a directory since construction is skipped without an
        // error.
        if (folder.isDirectory())
        {
          this.checkCancelled("Adding " + folder.getName());
          if (indeterminateMonitor != null)
            indeterminateMonitor.pack();
          // Each call adds into the same regionStats array and returns how many subjects it used;
          // this worker is passed in so the trainer can report to it.
          nSubjects += RegionTrainer.trainFromFolder(folder,
                                                  this.flairTag,
                                                  this.t1Tag,
                                                  this.basename,
                                                  regionStats,
                                                  RegionTrain.PROGRAM_NAME,
                                                  this,
                                                  this.verbose);
        }
      }

      // With no subjects the histograms are all empty, so nothing is written; the file created by
      // the constructor is left as it was.
      if (nSubjects == 0)
      {
        this.errorMessage = "no training data found";
        return ExitStatus.INVALID_ARGUMENT;
      }

      // Finished training.
      // Dump the region stats to disk for future use; write() adds the ".ser" suffix back.
      try
      {
        // For example, "out.ser" becomes "out" here, and write returns "out.ser".
        String fileName = RegionStats.write(
                this.regionStatsFile.substring(0, this.regionStatsFile.length() - ".ser".length()),
                regionStats);
        if (this.verbose)
          System.out.println(this.getProgName() + ": wrote " + fileName);
      }
      catch (IOException e)
      {
        this.errorMessage = "could not write regions stats: " + e.getMessage();
        return ExitStatus.IO_ERROR;
      }

    }
    catch (InvalidArgumentException e)
    {
      // Each exception type maps to its own exit status; RegionTrain prints errorMessage on the
      // command line, and done() shows it in the GUI.
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_ARGUMENT;
    }
    catch (InvalidImageException e)
    {
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_IMAGE_ERROR;
    }
    catch (IOException e)
    {
      this.errorMessage = e.getMessage();
      return ExitStatus.IO_ERROR;
    }
    catch (NotFittedException e)
    {
      this.errorMessage = e.getMessage();
      e.printStackTrace();
      return ExitStatus.NUMERICAL_ERROR;
    }
    catch (CancelledException e)
    {
      this.errorMessage = "cancelled";
      return ExitStatus.CANCELLED_BY_USER;
    }

    return ExitStatus.NORMAL;

  } // doInBackground()

  @Override
  public void done()
  {
    super.done();

    if (this.monitorFrame != null)
    {
      // A cancelled run shows nothing. Otherwise an error message goes to both the status line and
      // an error display, and a clean run reports "training done".
      if (!this.isCancelled())
      {
        if (this.errorMessage != null)
        {
          this.monitorFrame.showStatus(this.errorMessage);
          this.monitorFrame.showError(this.errorMessage);
        }
        else
        {
          this.monitorFrame.showStatus("training done");
        }
      }
    }
  } // done()
} // RegionTrainWorker
