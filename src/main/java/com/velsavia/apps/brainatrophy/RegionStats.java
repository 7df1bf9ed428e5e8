package com.velsavia.apps.brainatrophy;

import com.velsavia.image.template.IcbmLabel;
import com.velsavia.math.ErrorFunction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Region statistics for the BrainAtrophy algorithm.
 * This class is used for accumulating statistics on each region, consisting of the weighted numbers of
 * voxels of lesion and non-lesion tissue, for each of a number of bins of normalised intensity
 * (in units of standard deviations from the normal tissue mean).
 * Instances of the class are used during training, and then the data is used to set the thresholds
 * for lesion segmentation.
 */
public class RegionStats implements Serializable
{
  /**
   * Version number - to manage changes in serialization format.
   */
  private static final long serialVersionUID = 42L;
  private static final String REGION_STATS_RESOURCE_NAME = "RegionStats.ser";

  private static final int N_BINS = 65;             // number of bins for both histograms
  private static final float SD_RANGE_MIN = -8.0f;   // lower limit of the histogram SD range
  private static final float SD_RANGE_MAX = 6.0f;    // upper limit of the histogram SD range
  /**
   * Each bin spans 14/65 of a standard deviation, about 0.215 SD. Bin k starts at -8 + 0.215k SD,
   * so the last bin starts near 5.78 SD.
   */
  private static final float BIN_WIDTH = (SD_RANGE_MAX - SD_RANGE_MIN) / N_BINS;

  /**
   * The default offset of the lesion intensity distribution from the mean of the normal distribution,
   * in standard deviation units.
   */
  private static final float DEFAULT_LESION_SD_OFFSET = 2.0f;

  /**
   * The offset of the lesion intensity distribution from the mean of the normal distribution,
   * in standard deviation units, used when the training data contain no lesions in the region.
   */
  private static final float NO_LESION_LESION_SD_OFFSET = 2.5f;

  /**
   * The offset of the threshold from the mean of the normal distribution,
   * in standard deviation units, for ventricles.
   * Set to the default lesion SD offset.
   */
  private static final float CSF_LESION_SD_OFFSET = DEFAULT_LESION_SD_OFFSET;

  /**
   * The amount added to the lesion SD offset, in standard deviation units, for the hippocampus.
   */
  private static final float HIPPOCAMPUS_LESION_DELTA_SD = 3.0f;

  /**
   * The amount added to the lesion SD offset, in standard deviation units, for the amygdala.
   */
  private static final float AMYGDALA_LESION_DELTA_SD = 2.5f;

  /**
   * The amount added to the lesion SD offset, in standard deviation units, for the accumbens.
   */
  private static final float ACCUMBENS_LESION_DELTA_SD = 2.0f;

  /**
   * The amount added to the lesion SD offset, in standard deviation units, for the cingulate gyrus.
   */
  private static final float CINGULATE_LESION_DELTA_SD = 3.0f;

  /**
   * The minimum prior probability of a lesion.
   */
  private static final float MIN_PRIOR_P_LESION = 0.0001f;

  /**
   * Region name.
   */
  private final String name;

  /**
   * The bins for the histogram for Non-lesions.
   */
  private final float binsMinus[] = new float[N_BINS];

  /**
   * The bins for the histogram for lesions.
   */
  private final float binsPlus[] = new float[N_BINS];

  /**
   * Both histograms start at zero. A new instance reports no lesions and has no normal tissue
   * until addStats is called.
   */
  RegionStats(String name)
  {  
    this.name = name;
  } // RegionStats()
  
  /**
   * Add statistics to the region. 
   * 
   *  
   * @param atrophy       a measure of atrophy level, determined from image data.
   * @param weight        a weight to give to this voxel (e.g. tissue probability).
   * @param labelProb     the probability (0 to 1) that this voxel is lesion.
   * @param normalMean    the mean value for normal-appearing tissue.
   * @param normalSD      the standard deviation for normal-appearing tissue.
   * @param lesionMean    the estimated mean value for lesion tissue.
   * @param lesionSD      the estimated standard deviation for lesion tissue.
   */
   void addStats(float atrophy, 
                 float weight,
                 float labelProb,
                 float normalMean,
                 float normalSD, 
                 float lesionMean, 
                 float lesionSD)
  {
    // Converts the intensity to a z-score and then to a bin index. For example, a value one SD
    // above the normal mean gives (1 + 8) / 0.215 = 41.8, which is bin 41. Truncation plus the
    // clamps below put everything under -8 SD into bin 0 and everything from 6 SD upward into the
    // last bin. A zero normalSD gives an infinite or NaN z-score; the int cast and the clamps send
    // it to an end bin, and NaN casts to 0.
    int bin = (int)(((atrophy - normalMean) / normalSD - SD_RANGE_MIN) / BIN_WIDTH);
    if ( bin < 0 ) 
      bin = 0;
    if ( bin >= N_BINS )
      bin = N_BINS - 1;
    
    // The voxel weight is split between the two histograms, so their combined total grows by
    // exactly weight. For example, weight 2 with labelProb 0.25 adds 0.5 to the lesion bin and 1.5
    // to the non-lesion bin.
    this.binsPlus[bin]  += weight *      labelProb;
    this.binsMinus[bin] += weight * (1.0f - labelProb);
        
  } // addStats()

  public String getName()
  {
    return this.name;
  }
    
  /**
   * The threshold level for lesion determination.
   * @param minTrainingIntensity the mean used to convert the threshold bin to an intensity.
   * @param maxTrainingIntensity the standard deviation used to convert the threshold bin to an intensity.
   * @param normalMean the mean intensity of normal tissue.
   * @param normalSD the standard deviation of the intensity of normal tissue.
   * @param treatAsVentricleBelowIntensity the lowest threshold returned for a ventricle.
   * @param diagnosticProb the threshold for the weighted ratio of lesion to normal probability; also scales
   * the lesion prior.
   * @return the threshold intensity.
   */
  public float getThreshold(float minTrainingIntensity, 
                            float maxTrainingIntensity,
                            float normalMean, 
                            float normalSD,
                            float treatAsVentricleBelowIntensity,
                            float diagnosticProb)
  {
    // This default survives only when the name is not a known label, because the catch below skips
    // the region-specific adjustments.
    float lesionSDOffset = DEFAULT_LESION_SD_OFFSET;

    try
    {
      IcbmLabel label = IcbmLabel.findByName(this.name);

      // Ventricles return at once, so they get neither the region deltas nor the posterior scan.
      // For example, mean 100 and SD 10 give 120, raised to the floor if the floor is higher.
      if (label.isVentricle())
      {
        // if ventricle, use the normal mean plus the CSF offset, but no lower than the given intensity.
        float trh = normalMean + CSF_LESION_SD_OFFSET * normalSD;
        if (trh < treatAsVentricleBelowIntensity)
          trh = treatAsVentricleBelowIntensity;
        return trh;
      }
      else if (hasNoLesions())
        lesionSDOffset = NO_LESION_LESION_SD_OFFSET;
      else
      {
        // At least one lesion bin is positive here, so the strict comparison finds the first bin
        // holding the largest lesion weight; ties keep the lower bin. A peak in bin 46 gives an
        // offset of -8 + 46 × 0.215 ≈ 1.91 SD.
        int peakBin = 0;
        float peak = 0.0f;
        for (int trh = 0; trh < N_BINS; trh++)
        {
          if (this.binsPlus[trh] > peak)
          {
            peak = this.binsPlus[trh];
            peakBin = trh;
          }
        }
        // When lesion SD offset is calculated from the data, it needs to be relative to the normal mean
        lesionSDOffset = SD_RANGE_MIN + BIN_WIDTH * peakBin;
      }

      // offset the lesion SD offset for hippocampus, amygdala, accumbens, and cingulate
      if (label.isHippocampus())
        lesionSDOffset += HIPPOCAMPUS_LESION_DELTA_SD;
      else if (label.isAmygdala())
        lesionSDOffset += AMYGDALA_LESION_DELTA_SD;
      else if (label.isAccumbens())
        lesionSDOffset += ACCUMBENS_LESION_DELTA_SD;
      else if (label.isCingulate())
        lesionSDOffset += CINGULATE_LESION_DELTA_SD;
    }
    catch (InvalidArgumentException e)
    {
      // it's not one of the labels for a known region - just use the default offset.
    }

    // Set lesion prior equal to the proportion of positive examples in the training
    // set (lesion voxels count positive), scaled by 10 to the power of diagnosticProb,
    // but no lower than MIN_PRIOR_P_LESION.
    float sumPlus = 0.0f;
    // Summed over all bins, so the prior is the lesion share of the total training weight. For
    // example, sums of 2 and 98 with diagnosticProb 0.5 give 0.02 × 3.16 ≈ 0.063.
    for (float bin : this.binsPlus)
      sumPlus += bin;
    float sumMinus = 0.0f;
    for (float bin : this.binsMinus)
      sumMinus += bin;
    // If both histograms are empty this is 0/0, a NaN that the minimum check does not replace.
    // Every comparison in the scan then fails and the last bin is returned.
    float lesionPrior = sumPlus / (sumPlus + sumMinus) * (float)StrictMath.pow(10, diagnosticProb);
    if (lesionPrior < MIN_PRIOR_P_LESION)
      lesionPrior = MIN_PRIOR_P_LESION;

    // find the bin value at which the posterior probability of lesion exceeds the probability threshold
    for (int trh = 0; trh < N_BINS; trh++)
    {
      // This is the lower edge of bin trh in SD units, the same edge binToIntensity uses.
      float yTrh = SD_RANGE_MIN +  trh      * BIN_WIDTH;

      // Upper-tail normal probabilities. pNormal is P(Z > y), which is 0.5 at y = 0. pLesion is
      // the same tail evaluated at y - lesionSDOffset.
      float pNormal = (float)(1.0 - 0.5*(1.0 + ErrorFunction.erf( yTrh                / Math.sqrt(2.0))));
      float pLesion = (float)(1.0 - 0.5*(1.0 + ErrorFunction.erf((yTrh - lesionSDOffset) / Math.sqrt(2.0))));
      float logit = pLesion * lesionPrior / pNormal;

      // Bins are tried from the lowest, and the first whose ratio reaches diagnosticProb sets the
      // threshold.
      if (logit >= diagnosticProb)
        return binToIntensity(trh, minTrainingIntensity, maxTrainingIntensity);
    }
    // No bin reached the ratio, so the top bin's lower edge is used.
    return binToIntensity(N_BINS - 1, minTrainingIntensity, maxTrainingIntensity);
  } // getThreshold()

  /**
   * Converts a bin index to an intensity, given the mean and standard deviation.
   */
  private float binToIntensity(int bin, float mean, float sd)
  {
    // Gives the lower edge of the bin. For example, bin 41 with mean 100 and sd 10 gives 100 +
    // 0.83 × 10 ≈ 108.3.
    return mean + (SD_RANGE_MIN + bin * BIN_WIDTH) * sd;
  }

  /**
   * Get the mean intensity in the region for normal-appearing tissue.
   * @param min the mean used to convert bins to intensities.
   * @param max the standard deviation used to convert bins to intensities.
   */
  float getNormalMean(float min, float max)
  {
    // The mean is weighted by non-lesion weight at each bin's lower edge, so it is quantised to
    // the bin grid.
    double sumn = 0.0;
    double sum  = 0.0;

    for(int bin = 0; bin < N_BINS; bin++ )
    {
      sumn  += this.binsMinus[bin];
      sum   += this.binsMinus[bin] * binToIntensity(bin, min, max);
    }

    // A region with no non-lesion weight throws InternalError. This is an Error, not an exception,
    // so catch blocks for IOException or other checked exceptions do not handle it.
    if ( sumn == 0.0 )
      throw new InternalError("no normal tissue in training data for region " + this.name);

    return (float)(sum / sumn);
 } // getNormalMean()

  /**
   * Get the standard deviation of the intensity in the region for normal-appearing tissue.
   * @param min the mean used to convert bins to intensities.
   * @param max the standard deviation used to convert bins to intensities.
   */
  float getNormalSD(float min, float max)
  {
    // Computing the mean first also rejects a region with no non-lesion weight before the division
    // below can see a zero.
    float mean = this.getNormalMean(min, max);
    double sumn = 0.0;
    double sum  = 0.0;

    for( int bin = 0; bin < N_BINS; bin++ )
    {
      sumn += this.binsMinus[bin];
      double term = binToIntensity(bin, min, max) - mean;
      sum  += this.binsMinus[bin] * term * term;
    }

    // Divides by the total weight, not the total minus one, giving the population form.
    return (float)Math.sqrt(sum / sumn);
  } // getNormalSD()
  
  /**
   * See if there any lesions at all for this region.
   * @return true if there are no lesions at all in this region.
   */
  boolean hasNoLesions()
  {
    for (float bin : this.binsPlus)
    {
      // Only strictly positive bins count as lesion, so a region whose lesion weight is all zero
      // takes the no-lesion offset.
      if (bin > 0.0f)
        return false;
    }
    return true;
  }

  /**
   * Write region stats to a file.
   * @param fileName the file name, to which the ".ser" suffix is added.
   * @param regionStats the set of region statistics.
   * @return the name of the file written.
   * @throws IOException if the file cannot be written.
   */
  static String write(String fileName, RegionStats[] regionStats)
          throws IOException
  {
    // add suffix
    fileName = fileName + ".ser";

    // Objects are written back to back with no count, so read() detects the end by EOFException.
    // Try-with-resources closes the file even when a write fails. An existing file of that name is
    // overwritten.
    try (ObjectOutputStream oos =
             new ObjectOutputStream(new FileOutputStream(fileName)))
    {
      for (int i = 0; i < regionStats.length; i++)
        oos.writeObject(regionStats[i]);
    }

    return fileName;
  } // write()

  /**
   * Read region stats from a file, or a default resource file, if the supplied file name is null.
   * @param fileName the file name, or null to use the default resource file.
   * @return the set of RegionStats.
   * @throws IOException if the file cannot be read.
   */
  public static RegionStats[] read(String fileName)
          throws IOException
  {
    ObjectInputStream ois = null;

    // A null name reads the bundled resource, resolved relative to this class's package.
    if (fileName == null)
    {
      // read default region stats
      final InputStream is = RegionStats.class.getResourceAsStream(REGION_STATS_RESOURCE_NAME);
      if (is == null)
        throw new IOException("could not read region stats from resource " + REGION_STATS_RESOURCE_NAME);
      ois = newRegionStatsInputStream(is);
    }
    else
    {
      final FileInputStream fis = new FileInputStream(fileName);
      try
      {
        ois = newRegionStatsInputStream(fis);
      }
      catch (IOException e)
      {
        fis.close();
        throw e;
      }
    }

    List<RegionStats> regionStatsList = new LinkedList<RegionStats>();

    try
    {
      // The loop ends only by an exception. EOFException extends IOException, so its catch must
      // stay ahead of the IOException catch, or a normal end of file would be reported as an
      // error.
      while (true)
        regionStatsList.add((RegionStats)ois.readObject());
    }
    catch (EOFException ignored) { }
    catch (IOException e)
    {
      throw new IOException("could not read region stats: " + e.getMessage());
    }
    catch (ClassCastException e)
    {
      // Reached if a deserialized object is not a RegionStats, for example a bare float array.
      throw new IOException("file does not contain only RegionStats objects");
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("class " + RegionStats.class + " not found");
    }
    finally
    {
      if (ois != null)
        ois.close();
    }

    // An empty stream is an error, so callers never receive an empty array.
    if (regionStatsList.size() > 0)
      return regionStatsList.toArray(new RegionStats[0]);
    else
      throw new IOException("no region statistics read");
  }

  /**
   * Creates an object input stream that only resolves the classes that make up serialized RegionStats.
   */
  private static ObjectInputStream newRegionStatsInputStream(InputStream in)
          throws IOException
  {
    return new ObjectInputStream(in)
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException
      {
        String className = desc.getName();
        // Only RegionStats and float[] are resolved. The String name field needs no entry because
        // serialization writes strings without resolving their class. Adding a field of another
        // type means adding its class here; otherwise reading fails with InvalidClassException,
        // which read() reports as an IOException.
        if (!className.equals(RegionStats.class.getName()) && !className.equals(float[].class.getName()))
          throw new InvalidClassException(className, "unexpected class in region stats");
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces)
              throws IOException, ClassNotFoundException
      {
        // Any proxy descriptor is refused.
        throw new InvalidClassException("unexpected proxy class in region stats");
      }
    };
  }

  /**
   * Describes the combined lesion and non-lesion histogram, one bin per line.
   * @return a multi-line string.
   */
  @Override
  public String toString()
  {
    // Output is a "# name" header, one "lowerEdge totalWeight" line per bin, then a closing "&"
    // with no trailing newline.
    StringBuilder s = new StringBuilder("# " + this.name + "\n");
    for (int bin = 0; bin < N_BINS; bin++)
    {
      s.append(Float.toString(SD_RANGE_MIN + bin * BIN_WIDTH) + " " + Float.toString(this.binsPlus[bin] + this.binsMinus[bin]));
      s.append("\n");
    }
    s.append("&");
    return s.toString();
  }

  public static void main(String[] args)
  {
    // Unseeded, so each run tests different random bin values.
    Random r = new Random();
    RegionStats rs1 = new RegionStats("Area 1");
    RegionStats rs2 = new RegionStats("Area 2");

    // randomly generate stats
    for (int bin = 0; bin < N_BINS; bin++)
    {
      rs1.binsMinus[bin] = r.nextFloat();
      rs1.binsPlus[bin] = r.nextFloat();

      // rs2 is different to rs1
      rs2.binsMinus[bin] = r.nextFloat();
      rs2.binsPlus[bin] = r.nextFloat();
    }

    System.out.println(RegionStats.class.getSimpleName() + ": testing writing and reading.");
    try
    {
      RegionStats.write("Temp", new RegionStats[]{rs1, rs2});
      RegionStats[] rsArrayClone = read("Temp.ser");

      for (int bin = 0; bin < N_BINS; bin++)
      {
        // Exact float comparison holds because serialization stores the float bits unchanged.
        // Indexes 0 and 1 rely on read() returning objects in the order they were written.
        if (rsArrayClone[0].binsMinus[bin] != rs1.binsMinus[bin])
        {
          System.err.println("Not equal: " + rsArrayClone[0].binsMinus[bin] + " != " + rs1.binsMinus[bin]);
          System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        if (rsArrayClone[1].binsMinus[bin] != rs2.binsMinus[bin])
        {
          System.err.println("Not equal: " + rsArrayClone[1].binsMinus[bin] + " != " + rs2.binsMinus[bin]);
          System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        if (rsArrayClone[0].binsPlus[bin] != rs1.binsPlus[bin])
        {
          System.err.println("Not equal: " + rsArrayClone[0].binsPlus[bin] + " != " + rs1.binsPlus[bin]);
          System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        if (rsArrayClone[1].binsPlus[bin] != rs2.binsPlus[bin])
        {
          System.err.println("Not equal: " + rsArrayClone[1].binsPlus[bin] + " != " + rs2.binsPlus[bin]);
          System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
      }

      (new File("Temp.ser")).delete();

      System.out.println(RegionStats.class.getSimpleName() + ": testing reading trained stats.");
      RegionStats.read(null);

      // if we get this far, passed the tests
      System.out.println(RegionStats.class.getSimpleName() + ": PASSED.");
      System.exit(ExitStatus.NORMAL.getStatus());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    System.exit(0);

  }
} // RegionStats
