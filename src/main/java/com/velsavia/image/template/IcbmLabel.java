package com.velsavia.image.template;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jogamp.vecmath.Point3f;

/**
 * Class giving details of all the labels in the ICBM labels image.
 */
public class IcbmLabel implements Comparable
{
   /**
    * Filled once in the static block. Lookups scan it linearly, so when two labels share a value,
    * the one returned depends on set iteration order.
    */
   private static final Set<IcbmLabel> icbmLabels; // the ICBM labels

   /**
    * Voxel labels in column-fastest order: index = z * nCols * nRows + y * nCols + x.
    */
   private static final float[] voxelLabels; // the voxel data

   public static final int nCols;   // the number of columns in the ICBM labels image

   public static final int nRows;   // the number of rows in the ICBM labels image

   public static final int nSlices;   // the number of slices in the ICBM labels image

   public static final float pixelXSize;   // the x pixel size in mm

   public static final float pixelYSize;   // the y pixel size in mm

   public static final float pixelZSize;   // the z pixel size in mm

   /**
    * ROI text parsed into septumRois at class initialization; each block gives one rectangle in mm
    * on the slice named by its Slice line.
    */
   private static final String septumRoiText = "Begin Rectangular ROI\n" +
         "Slice=78\n" +
         "Begin Shape\n" +
         "X=-2.374855; Y=-33.775246; Width=5.237543; Height=54.621945\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=79\n" +
         "Begin Shape\n" +
         "X=-2.374855; Y=-33.775903; Width=5.237543; Height=58.158212\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=80\n" +
         "Begin Shape\n" +
         "X=-2.374855; Y=-35.085971; Width=5.237543; Height=58.682794\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=81\n" +
         "Begin Shape\n" +
         "X=-2.374855; Y=-36.264467; Width=5.237543; Height=58.944501\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=82\n" +
         "Begin Shape\n" +
         "X=-2.374855; Y=-37.705669; Width=5.237543; Height=61.563321\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=83\n" +
         "Begin Shape\n" +
         "X=-2.89861; Y=-39.802488; Width=5.761298; Height=63.66053\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=84\n" +
         "Begin Shape\n" +
         "X=-2.89861; Y=-39.801782; Width=5.761298; Height=59.861095\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=85\n" +
         "Begin Shape\n" +
         "X=-3.946118; Y=-39.800978; Width=7.594438; Height=55.538441\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=86\n" +
         "Begin Shape\n" +
         "X=-4.338934; Y=-39.277053; Width=8.38007; Height=54.097825\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=87\n" +
         "Begin Shape\n" +
         "X=-4.338934; Y=-38.883969; Width=9.29664; Height=53.704668\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=88\n" +
         "Begin Shape\n" +
         "X=-5.910197; Y=-37.836241; Width=11.784473; Height=52.001833\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=89\n" +
         "Begin Shape\n" +
         "X=-4.862688; Y=-37.181183; Width=10.736964; Height=50.823094\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=90\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-36.395186; Width=8.903824; Height=50.168036\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=91\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-35.216374; Width=8.118192; Height=48.465103\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=92\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-34.168427; Width=8.118192; Height=47.155303\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=93\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-33.120553; Width=8.118192; Height=45.452615\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=94\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-32.203642; Width=8.118192; Height=44.666569\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=95\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-30.107772; Width=8.118192; Height=42.046775\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=96\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-28.79807; Width=8.118192; Height=39.950905\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=97\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-26.964004; Width=8.118192; Height=35.890348\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=98\n" +
         "Begin Shape\n" +
         "X=-4.077057; Y=-25.261535; Width=8.118192; Height=33.270894\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=99\n" +
         "Begin Shape\n" +
         "X=-1.851101; Y=-23.426958; Width=3.66628; Height=28.947777\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=100\n" +
         "Begin Shape\n" +
         "X=-1.851101; Y=-19.629227; Width=3.66628; Height=22.922338\n" +
         "End Shape\n" +
         "End Rectangular ROI\n" +
         "Begin Rectangular ROI\n" +
         "Slice=101\n" +
         "Begin Shape\n" +
         "X=-1.851101; Y=-17.269702; Width=3.66628; Height=17.15882\n" +
         "End Shape\n" +
         "End Rectangular ROI\n";

   private final static List<ROI> septumRois; // ROIs for the septum

   /**
    * Static blocks run in textual order and every final field must be assigned before the block
    * ends. An InternalError thrown here is an Error, so it propagates unwrapped. Afterwards the
    * class is unusable, and later uses raise NoClassDefFoundError.
    */
   static
   {
      try
      {
         septumRois = ROI.getROIs(new ByteArrayInputStream(septumRoiText.getBytes()));
      }
      catch (IOException e)
      {
         throw new InternalError("couldn't create septum ROIs: " + e.getMessage(), e);
      }

      // Each label is unique by Mindboggle ID, because of equals and hashCode below.
      try
      {
         icbmLabels = TemplateImages.loadCerebrALabels();
      }
      catch (IOException e)
      {
         throw new InternalError(e.getMessage(), e);
      }

      // load the ICBM label image
      try
      {
         // Catching Throwable also turns a failed cast of the pixel array to float[] into the
         // InternalError below.
         ReadableImage im = TemplateImages.loadIcbmCerebrA();

         nCols = im.getNCols();
         nRows = im.getNRows();
         nSlices = im.getNSlices();
         pixelXSize = im.getPixelXSize();
         pixelYSize = im.getPixelYSize();
         pixelZSize = im.getPixelZSize();

         // read the pixel data
         voxelLabels = (float[]) (im.getPix(true));

      }
      catch (Throwable thr)
      {
         throw new InternalError("error initialising ICBM labels: " + thr.getMessage(), thr);
      }
   }

   /**
    * Label used for this structure in the right hemisphere.
    **/
   public final short rightLabel;

   /**
    * Label used for this structure in the left hemisphere.
    **/
   public final short leftLabel;

   /**
    * Label used for this structure in the Mindboggle ICBM dataset.
    **/
   public final short mindboggleId;

   /**
    * Description of the anatomy.
    **/
   public final String name;

   /**
    * Note on the mapping from other sources.
    **/
   public final String note;

   /**
    * Dice Kappa for this structure.
    **/
   public final float diceKappa;


   /**
    * Creates an IcbmLabel from a data line.
    *
    * @param line a String which gives a text line from the file
    * @throws java.text.ParseException if the line cannot be parsed.
    */
   IcbmLabel(String line, int lineNumber)
         throws ParseException
   {
      // split the comma-separated line
      String[] parts = line.split(",");
      if (parts.length < 6)
         throw new ParseException("invalid ICBM label " + line +
                                        " has " + parts.length +
                                        " comma-separated values, not 6",
                                  lineNumber);

      try
      {
         // Short.parseShort does not trim, so a field with surrounding spaces fails here.
         this.mindboggleId = Short.parseShort(parts[0]);
      }
      catch (NumberFormatException ex)
      {
         throw new ParseException("invalid Mindboggle ID: " + parts[0],
                                  lineNumber);
      }
      // Negative IDs and labels are rejected, so compareToId differences stay within
      // -32767..32767.
      if (this.mindboggleId < 0)
         throw new ParseException("invalid Mindboggle ID: " + this.mindboggleId,
                                  lineNumber);

      this.name = parts[1];

      try
      {
         this.rightLabel = Short.parseShort(parts[2]);
      }
      catch (NumberFormatException ex)
      {
         throw new ParseException("invalid right label: " + parts[2],
                                  lineNumber);
      }
      if (this.rightLabel < 0)
         throw new ParseException("invalid right label: " + this.rightLabel,
                                  lineNumber);

      try
      {
         this.leftLabel = Short.parseShort(parts[3]);
      }
      catch (NumberFormatException ex)
      {
         throw new ParseException("invalid left label: " + parts[3],
                                  lineNumber);
      }
      if (this.leftLabel < 0)
         throw new ParseException("invalid left label: " + this.leftLabel,
                                  lineNumber);

      // concatenate any parts which have a comma inside quotation marks
      int i;
      // Every field between the left label and the last one forms the note, joined with no
      // separator. For example, "1,Name,2,3,a,b,0.9" gives note "ab" and kappa "0.9". The quote
      // characters stay in the note.
      String notePart = parts[4];
      // With exactly six parts the loop body never runs and i stays 5, which indexes the kappa
      // field.
      for (i = 5; i < parts.length - 1; i++)
      {
         notePart += parts[i];
      }
      note = notePart;

      try
      {
         // The kappa is always the last field, whatever the note contained.
         this.diceKappa = Float.parseFloat(parts[i]);
      }
      catch (NumberFormatException ex)
      {
         throw new ParseException("invalid Dice Kappa: " + parts[i],
                                  lineNumber);
      }
      if (this.diceKappa < 0.0f)
         throw new ParseException("invalid Dice Kappa: " + this.diceKappa,
                                  lineNumber);
   }


   @Override
   public String toString()
   {
      return "ICBM label \"" + this.name + "\", Mindboggle ID=" + this.mindboggleId + ", right label=" + this.rightLabel + ", left label=" + this.leftLabel +
                   ", note=" + this.note + ", Dice Kappa=" + this.diceKappa;
   }

   /**
    * Gets the IcbmLabel which matches a particular zero-based integer label.
    * <p>
    * Matches either the left or right label of a structure.
    * Returns null if no label matches.
    * Background labels always return null.
    *
    * @param label The zero-based label to find.
    * @return the IcbmLabel, or null.
    */
   public static IcbmLabel findByLabel(int label)
   {
      // Zero is background and is rejected before the scan. Any structure whose left or right
      // label is 0 can therefore never be found through here.
      if (label == 0)
         return null;

      // The first label whose right or left value matches wins.
      for (IcbmLabel l : icbmLabels)
         if ((l.rightLabel == label) || (l.leftLabel == label))
            return l;

      return null;
   }

   /**
    * Gets the IcbmLabel which matches a particular name.
    * <p>
    * The match must be exact (except for case). Throws an InvalidArgumentException
    * if no label matches.
    *
    * @param name The region name to find.
    * @return the IcbmLabel.
    */
   public static IcbmLabel findByName(String name)
         throws InvalidArgumentException
   {
      // A null name matches nothing, because equalsIgnoreCase(null) is false, so it reaches the
      // exception.
      for (IcbmLabel l : icbmLabels)
         if (l.name.equalsIgnoreCase(name))
            return l;

      throw new InvalidArgumentException("no ICBM label \"" + name + "\"");
   }

   /**
    * Gets the right label value for a particular region.
    *
    * @param name name of the region. Must be an exact match, except for case.
    * @return the matching right label value (0-based).
    * @throws NoSuchFieldError if the name is not in the ICBM labels.
    */
   public static int rightLabelOf(String name)
   {
      // Unlike findByName, this throws an unchecked Error rather than a checked exception.
      for (IcbmLabel l : icbmLabels)
         if (l.name.equalsIgnoreCase(name))
            return l.rightLabel;

      throw new NoSuchFieldError("no such label in ICBM template");
   }

   /**
    * Gets the left label value for a particular region.
    *
    * @param name name of the region. Must be an exact match, except for case.
    * @return the matching left label value (0-based).
    * @throws NoSuchFieldError if the name is not in the ICBM labels.
    */
   public static int leftLabelOf(String name)
   {
      for (IcbmLabel l : icbmLabels)
         if (l.name.equalsIgnoreCase(name))
            return l.leftLabel;

      throw new NoSuchFieldError("no such label in ICBM template");
   }

   /**
    * Tests whether the name of this region contains a particular substring (ignoring case).
    *
    * @param substring substring to look for, ignoring case.
    * @return true if the name contains the substring (ignoring case).
    */
   public boolean matchesName(String substring)
   {
      // A null substring throws NullPointerException.
      return this.name.toLowerCase().contains(substring.toLowerCase());
   }

   /**
    * Tests whether a point in the image is part of the septum (in registered 3D template space).
    * <p>
    * Uses the septum ROIs.
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the septum.
    */
   public static boolean isSeptum(Point3f p)
   {
      // The slice is rounded, while labelAt truncates. Only ROIs on that one slice are tested,
      // with the point's x and y given in mm.
      int slice = (int) Math.round(ROI.mmPosToPix((double) p.z, pixelZSize, nSlices));
      for (ROI roi : septumRois)
         if ((roi.getSlice() == slice) &&
                   roi.contains(new Marker(p.x, p.y)))
               return true;

      return false;
   }

   /**
    * Tests whether a point in the image is part of one of the cerebral ventricles (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of a ventricle.
    */
   public static boolean isVentricleAt(Point3f p)
   {
      // Each *At method maps the point to a label with labelAt. Background and out-of-image points
      // give null, so they report false.
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isVentricle();
   }

   /**
    * Tests whether this region is part of one of the cerebral ventricles.
    *
    * @return true if the region is part of a ventricle.
    */
   public boolean isVentricle()
   {
      // All region predicates below are case-insensitive substring tests on the name, so any name
      // containing the word matches.
      return this.name.toLowerCase().contains("ventricle");
   }

   /**
    * Tests whether a point in the image is part of the cerebellum (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the cerebellum.
    */
   public static boolean isCerebellumAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isCerebellum();
   }

   /**
    * Tests whether this region is part of the cerebellum.
    *
    * @return true if the region is part of the cerebellum.
    */
   public boolean isCerebellum()
   {
      return this.name.toLowerCase().contains("cerebellum");
   }

   /**
    * Tests whether a point in the image is part of the cerebellar vermis (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the vermis.
    */
   public static boolean isVermalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isVermal();
   }

   /**
    * Tests whether this region is part of the cerebellar vermis.
    *
    * @return true if the region is part of the vermis.
    */
   public boolean isVermal()
   {
      return this.name.toLowerCase().contains("vermal");
   }

   /**
    * Tests whether a point in the image is part of a temporal region (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of a temporal region.
    */
   public static boolean isTemporalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isTemporal();
   }

   /**
    * Tests whether this region is part of a temporal region.
    *
    * @return true if the region is part of a temporal region..
    */
   public boolean isTemporal()
   {
      return this.name.toLowerCase().contains("temporal");
   }

   /**
    * Tests whether a point in the image is part of a frontal region (in registered 3D template space).
    * <p>
    * Includes caudal middle frontal, rostral middle frontal and superior frontal, but not the
    * rest of the frontal lobe.
    * </p>
    * @param p the Point3f to test.
    * @return true if the point is part of a frontal region.
    */
   public static boolean isFrontalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isFrontal();
   }

   /**
    * Tests whether this region is part of a frontal region.
    * <p>
    * Includes caudal middle frontal, rostral middle frontal and superior frontal, but not the
    * rest of the frontal lobe.
    * </p>
    * @return true if the region is part of a frontal region.
    */
   public boolean isFrontal()
   {
      return this.name.toLowerCase().contains("caudal middle frontal") ||
                   this.name.toLowerCase().contains("rostral middle frontal") ||
                   this.name.toLowerCase().contains("superior frontal");
   }

   /**
    * Tests whether a point in the image is part of an orbitofrontal region (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of an orbitofrontal region.
    */
   public static boolean isOrbitofrontalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isOrbitofrontal();
   }

   /**
    * Tests whether this region is part of an orbitofrontal region.
    *
    * @return true if the region is part of an orbitofrontal region..
    */
   public boolean isOrbitofrontal()
   {
      return this.name.toLowerCase().contains("orbito");
   }

   /**
    * Tests whether a point in the image is in the hippocampus (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is in the hippocampus.
    */
   public static boolean isHippocampusAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isHippocampus();
   }

   /**
    * Tests whether this region is part of the hippocampus region.
    *
    * @return true if the region is part of the hippocampus.
    */
   public boolean isHippocampus()
   {
      // This matches only the full word "hippocampus", while isMedialTemporal uses "hippocamp" and
      // so also matches names like "parahippocampal".
      return this.name.toLowerCase().contains("hippocampus");
   }

   /**
    * Tests whether a point in the image is the amygdala (in registered 3D template space).
    * <p>
    * @param p the Point3f to test.
    * @return true if the point is in the amygdala.
    */
   public static boolean isAmygdalaAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isAmygdala();
   }

   /**
    * Tests whether this region is part of the amygdala region.
    *
    * @return true if the region is part of the amygdala.
    */
   public boolean isAmygdala()
   {
      return this.name.toLowerCase().contains("amygdala");
   }

   /**
    * Tests whether a point in the image is part of the nucleus accumbens (in registered 3D template space).
    * <p>
    * @param p the Point3f to test.
    * @return true if the point is part of the nucleus accumbens.
    */
   public static boolean isAccumbensAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isAccumbens();
   }

   /**
    * Tests whether this region is part of the nucleus accumbens region.
    * <p>
    * @return true if the region is part of the nucleus accumbens.
    */
   public boolean isAccumbens()
   {
      return this.name.toLowerCase().contains("accumbens");
   }

   /**
    * Tests whether a point in the image is part of a medial temporal region (in registered 3D template space).
    * <p>
    * Includes the hippocampus proper, as well as the parahippocampus, entorhinal cortex and amygdala.
    * </p>
    * @param p the Point3f to test.
    * @return true if the point is part of a medial temporal region.
    */
   public static boolean isMedialTemporalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isMedialTemporal();
   }

   /**
    * Tests whether this region is part of a medial temporal region.
    * <p>
    * Includes the hippocampus proper, as well as the parahippocampus, entorhinal cortex and amygdala.
    * </p>
    * @return true if the region is part of a medial temporal region.
    */
   public boolean isMedialTemporal()
   {
      // The short stem "hippocamp" is what lets this cover parahippocampal names as well as the
      // hippocampus.
      return (this.name.toLowerCase().contains("hippocamp") ||
                    (this.name.toLowerCase().contains("entorhinal")) ||
                    (this.name.toLowerCase().contains("amygdala")));
   }

   /**
    * Tests whether a point in the image is part of the putamen (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the putamen.
    */
   public static boolean isPutamenAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isPutamen();
   }

   /**
    * Tests whether this region is part of the putamen region.
    *
    * @return true if the region is part of the putamen.
    */
   public boolean isPutamen()
   {
      return this.name.toLowerCase().contains("putamen");
   }

   /**
    * Tests whether a point in the image is part of the pallidum (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the pallidum.
    */
   public static boolean isPallidumAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isPallidum();
   }

   /**
    * Tests whether this region is part of the pallidum region.
    *
    * @return true if the region is part of the pallidum.
    */
   public boolean isPallidum()
   {
      return this.name.toLowerCase().contains("pallidum");
   }

   /**
    * Tests whether a point in the image is part of a basal ganglia region (in registered 3D template space).
    * <p>
    * Includes the caudate, putamen, thalamus and pallidum.
    * </p>
    * @param p the Point3f to test.
    * @return true if the point is part of a basal ganglia region.
    */
   public static boolean isBasalGangliaAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isBasalGanglia();
   }

   /**
    * Tests whether this region is part of a basal ganglia region.
    * <p>
    * Includes the caudate, putamen, thalamus and pallidum.
    * </p>
    * @return true if the region is part of a basal ganglia region..
    */
   public boolean isBasalGanglia()
   {
      return (this.name.toLowerCase().contains("caudate") ||
                    (this.name.toLowerCase().contains("putamen")) ||
                    (this.name.toLowerCase().contains("thalamus")) ||
                    (this.name.toLowerCase().contains("pallidum")));
   }

   /**
    * Tests whether a point in the image is part of a cingulate region (in registered 3D template space).
    * <p>
    * Covers anterior, posterior and isthmus cingulate.
    * </p>
    * @param p the Point3f to test.
    * @return true if the point is part of a cingulate region.
    */
   public static boolean isCingulateAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isCingulate();
   }

   /**
    * Tests whether this region is part of a cingulate region.
    * <p>
    * Includes anterior, posterior and isthmus cingulate.
    * </p>
    * @return true if the region is part of a cingulate region.
    */
   public boolean isCingulate()
   {
      return this.name.toLowerCase().contains("cingulate");
   }

   /**
    * Tests whether a point in the image is part of the cuneus region (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of the cuneus region.
    */
   public static boolean isCuneusAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isCuneus();
   }

   /**
    * Tests whether this region is the cuneus.
    *
    * @return true if the region is the cuneus.
    */
   public boolean isCuneus()
   {
      // Any name containing "precuneus" also contains "cuneus" and matches here.
      return (this.name.toLowerCase().contains("cuneus"));
   }

   /**
    * Tests whether a point in the image is part of a parietal region (in registered 3D template space).
    *
    * @param p the Point3f to test.
    * @return true if the point is part of a parietal region.
    */
   public static boolean isParietalAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isParietal();
   }

   /**
    * Tests whether this region is part of a parietal region.
    *
    * @return true if the region is part of a parietal region.
    */
   public boolean isParietal()
   {
      return (this.name.toLowerCase().contains("parietal"));
   }

   /**
    * Tests whether a point in the image is part of a sensorimotor region (in registered 3D template space).
    * <p>
    * Includes precentral, supramarginal and postcentral regions, all of which have strong connections with either
    * sensory or motor cortex.
    * </p>
    * @param p the Point3f to test.
    * @return true if the point is part of a sensorimotor region.
    */
   public static boolean isSensorimotorAt(Point3f p)
   {
      IcbmLabel eachLabel = labelAt(p);

      return eachLabel != null && eachLabel.isSensorimotor();
   }

   /**
    * Tests whether this region is part of a sensorimotor region.
    * <p>
    * Includes precentral, supramarginal and postcentral regions, all of which have strong connections with either
    * sensory or motor cortex.
    * </p>
    * @return true if the region is part of a sensorimotor region.
    */
   public boolean isSensorimotor()
   {
      return (this.name.toLowerCase().contains("precentral") ||
                    this.name.toLowerCase().contains("supramarginal") ||
                    this.name.toLowerCase().contains("postcentral"));
   }

   /**
    * Get the IcbmLabel at a particular point in the image.
    *
    * @param p Point in registered 3D template space.
    * @return The IcbmLabel which contains the point, or null if there is none (i.e. background or outside the image).
    */
   public static IcbmLabel labelAt(Point3f p)
   {
      // Converts mm positions to voxel indices, with each axis scaled by its own pixel size and
      // size.
      int x = (int) ROI.mmPosToPix((double) p.x, pixelXSize, nCols);
      int y = (int) ROI.mmPosToPix((double) p.y, pixelYSize, nRows);
      int z = (int) ROI.mmPosToPix((double) p.z, pixelZSize, nSlices);

      // Out-of-range indices yield null rather than an out-of-bounds array access.
      if ((x < 0) || (x >= IcbmLabel.nCols) ||
                (y < 0) || (y >= IcbmLabel.nRows) ||
                (z < 0) || (z >= IcbmLabel.nSlices))
         return null;

      // For example, with nCols = 10, nRows = 20 and voxel (x=3, y=2, z=1), the index is 1*200 +
      // 2*10 + 3 = 223. The float voxel value is truncated to an int label.
      return IcbmLabel.findByLabel((int) (IcbmLabel.voxelLabels[z * IcbmLabel.nCols * IcbmLabel.nRows + y * IcbmLabel.nCols + x]));
   }

   /**
    * Reads a list of ICBM labels.
    *
    * @param in InputStream to read from, should be located at the top of a list of lines of label information
    * @return HashSet of labels located.
    * @throws IOException if there is a problem opening or reading the input stream.
    */
   static HashSet<IcbmLabel> readLabels(final InputStream in)
         throws IOException
   {
      // Because set membership is by Mindboggle ID, a later line with a repeated ID is silently
      // dropped and the first one is kept.
      final HashSet<IcbmLabel> result = new HashSet<>();

      String eachLine;
      // try-with-resources closes the reader, and with it the given stream, even when parsing
      // fails.
      try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(in)))
      {
         // read past the heading line
         eachLine = reader.readLine();

         // read each line after the heading
         eachLine = reader.readLine();
         while (eachLine != null)
         {
            eachLine = eachLine.trim();
            // Blank and whitespace-only lines are skipped.
            if (eachLine.length() > 0)
            {
               try
               {
                  // The value passed here becomes the ParseException error offset.
                  IcbmLabel newLabel = new IcbmLabel(eachLine, reader.getLineNumber() + 1);
                  result.add(newLabel);
               }
               catch (ParseException pe)
               {
                  // Only the message survives the conversion, so the error offset is lost. The
                  // message itself includes the offending line text.
                  throw new IOException(pe.getMessage());
               }
            }

            // read the next line
            eachLine = reader.readLine();
         }
      }

      return result;
   }

   /**
    * Gets an array of all the ICBM labels.
    *
    * @return array of IcbmLabel.
    */
   public static IcbmLabel[] getAll()
   {
      // Returns a new array each call, in set iteration order rather than ID order. Sort it to get
      // ID order, since labels are Comparable by ID.
      return icbmLabels.toArray(new IcbmLabel[0]);
   }

   /**
    * Test this IcbmLabel with another, based on Mindboggle ID.
    *
    * @param anotherLabel Another IcbmLabel, to test with.
    * @return -ve, 0, or +ve integer respectively if this IcbmLabel has a lower, same, or higher Mindboggle Id as anotherLabel.
    */
   public int compareToId(IcbmLabel anotherLabel)
   {
      // Both IDs are shorts, so the int difference cannot overflow.
      return this.mindboggleId - anotherLabel.mindboggleId;
   }

   /**
    * Tests for equality with another object.
    *
    * @param o the object to test equality with.
    * @return true if and only if the object is an IcbmLabel with equal Mindboggle ID.
    */
   @Override
   public boolean equals(Object o)
   {
      // Only the Mindboggle ID takes part. Labels with the same ID but different names or labels
      // are equal.
      if (o instanceof IcbmLabel that)
         return this.mindboggleId == that.mindboggleId;

      return false;
   }

   /**
    * Gets the hash code for this object.
    *
    * @return the Mindboggle ID of this label.
    */
   @Override
   public int hashCode()
   {
      // Consistent with equals: equal IDs give equal hash codes.
      return this.mindboggleId;
   }

   /**
    * Main method for testing.
    */
   public static void main(String[] args)
   {
      // test loading the label file.
      try
      {
         Set<IcbmLabel> testLabels = TemplateImages.loadCerebrALabels();
         for (IcbmLabel eachLabel : testLabels)
            System.out.println(eachLabel);

         // write out an image with a transfer function of these labels
         ReadableImage template = TemplateImages.loadIcbmCerebrA();
         WritableImage result = ImageUtils.getWritableImage(template);

         // loop over the slices in the template, writing the left label if the x value is -ve,
         // else the right label
         for (int s = 0; s < IcbmLabel.nSlices; s++)
         {
            // Voxels with no label are left at 0, so background stays 0 in the written copy.
            float[] sliceData = new float[IcbmLabel.nCols * IcbmLabel.nRows];
            // The + 0.5 samples each voxel at its centre rather than at its edge.
            float z = (float) ROI.pixPosToMm(s + 0.5f, IcbmLabel.nSlices, IcbmLabel.pixelZSize);
            for (int r = 0; r < IcbmLabel.nRows; r++)
            {
               float y = (float) ROI.pixPosToMm(r + 0.5f, IcbmLabel.nRows, IcbmLabel.pixelYSize);
               for (int c = 0; c < IcbmLabel.nCols; c++)
               {
                  // note that a Point3f is in mm, with the x axis running to the right
                  // patient's left, which is opposite to the usual image convention.
                  // Therefore, if the patient's right value is represented on the image by +ve value,
                  // then it has a -ve value for the point x value.
                  float x = (float) -ROI.pixPosToMm(c + 0.5f, IcbmLabel.nCols, IcbmLabel.pixelXSize);
                  IcbmLabel l = labelAt(new Point3f(x, y, z));
                  if (l != null)
                  {
                     // write the right label as a +ve value
                     float pixelValue = x < 0 ? l.leftLabel : l.rightLabel;
                     sliceData[r * IcbmLabel.nCols + c] = pixelValue;
                  }
               }
            }
            // Each slice is written as soon as it is filled, so only one slice buffer exists at a
            // time.
            result.putSlice(sliceData, s);
         }
         String filename = "ICBMLabelsCopy";
         result.write(filename);
         result.close();
         System.out.println("Wrote copy of ICBM labels image to " + filename);
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (InvalidImageException iie)
      {
         iie.printStackTrace();
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      System.exit(ExitStatus.NORMAL.getStatus());
   } // main() method


   /**
    * Test this IcbmLabel with another, based on Mindboggle ID.
    * <p>
    * This is equivalent to compareToId().
    *
    * @param anotherObject Another IcbmLabel, to test with.
    * @return -ve, 0, or +ve integer respectively if this IcbmLabel has a lower, same, or higher Mindboggle Id as anotherObject.
    */
   @Override
   public int compareTo(Object anotherObject)
   {
      // Agrees with equals, because both use only the Mindboggle ID. A non-IcbmLabel argument
      // throws ClassCastException.
      return this.compareToId((IcbmLabel) anotherObject);
   }
}
