package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A class for creating and managing a mapping from image pixel values to displayed pixel colour.
 * The mapping forms a colour lookup table which translates a pixel value in an image to the <code>byte</code>
 * to be written to the frame buffer used when displaying data.
 * This code is also optimised for high speed lookup.
 */
public class ColourMapping implements Cloneable, Icon
{
  /**
   * This is the most slots a mapping may have. Every built-in table and every file-based table has
   * this many.
   */
  private static final short STANDARD_N_ENTRIES = 256;

  // for fast calcs
  private static final double LOG10 = StrictMath.log(10.0);

  // Barten model constants
  private static final double BARTEN_NUMERATOR_CONSTANT = -1.3011877;
  private static final double BARTEN_DENOMINATOR_LOG = -0.025840191;
  private static final double BARTEN_NUMERATOR_LOG = 0.080242636;
  private static final double BARTEN_DENOMINATOR_LOG_SQUARED = -0.10320229;
  private static final double BARTEN_NUMERATOR_LOG_SQUARED = 0.13646699;
  private static final double BARTEN_DENOMINATOR_LOG_CUBED = 0.02874562;
  private static final double BARTEN_NUMERATOR_LOG_CUBED = -0.025468404;
  private static final double BARTEN_DENOMINATOR_LOG_QUARTIC = -0.0031978977;
  private static final double BARTEN_DENOMINATOR_LOG_QUINTIC = 0.00012992634;
  private static final double BARTEN_NUMERATOR_LOG_QUARTIC = 0.0013635334;

  // DICOM Part 14 (Grayscale Display Function) constants
  private static final double JND_POLY_CONSTANT = 71.498068;
  private static final double JND_POLY_LINEAR = 94.593053;
  private static final double JND_POLY_QUADRATIC = 41.912053;
  private static final double JND_POLY_CUBIC = 9.8247004;
  private static final double JND_POLY_QUARTIC = 0.28175407;
  private static final double JND_POLY_QUARTIC_LINEAR = -1.1878455;
  private static final double JND_POLY_QUARTIC_QUADRATIC = -0.18014349;
  private static final double JND_POLY_QUARTIC_CUBIC = 0.14710899;
  private static final double JND_POLY_QUINTIC_SQUARED = -0.017046845;

  /**
   * These are the calibration limits. setDisplaySettings and getLinearizedGreyscale reject values
   * outside them, and toJ accepts exactly this luminance range.
   */
  public final static float MIN_LUMINANCE = (float)0.1;
  public final static float MAX_LUMINANCE = (float)3900.0;
  public final static float MIN_GAMMA = (float)1.0;
  public final static float MAX_GAMMA = (float)3.0;
  public final static float DEFAULT_MIN_LUMINANCE = (float)1.0;
  public final static float DEFAULT_MAX_LUMINANCE = (float)300.0;
  public final static float DEFAULT_GAMMA = (float)2.6;

  /**
   * Initialise the user colour mappings from the preferences.
   * @return the initialised colour mappings
   */
  private static List<ColourMapping> initialiseUserColourMappings(Preferences p)
  {
    // Entries are added in the order of their numeric suffixes, which is the order they were
    // saved in.
    List initialColours = new LinkedList();

    try
    {
      String[] keys = p.keys();
      Arrays.sort(keys, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
      for (String key : keys)
      {
        if (key.startsWith(USER_COLOUR_MAPPINGS_PREFERENCE_NAME_ROOT))
        {
          try
          {
            // An entry that fails to parse is skipped, and the rest are still loaded.
            initialColours.add(ColourMapping.parse(p.get(key, "")));
          }
          catch (InvalidColourMappingException e)
          {
            continue;
          }
        }
      }
    }
    catch (java.util.prefs.BackingStoreException bse)
    {
      // non-fatal: we will initialise an empty list
    }
    catch (IllegalStateException ise) // preferences have been removed
    {
        // non-fatal: we will initialise an empty list
    }

    // If the store cannot be read or the node has been removed, the list is empty.
    return initialColours;
  }

  /**
   * This is the default name for maps built from raw gun values. Built-in, parsed and user-added
   * maps replace it. Lookups by name compare it case-insensitively.
   */
  private String mapName = "User colour map";

  /**
   * This field is public. setDisplaySettings replaces it in place for the greyscale built-ins.
   */
  public IndexColorModel cm;

  private final short nSlots;
  /**
   * This is the top colour index. Every indexed lookup writes slots in 0..maxSlot.
   */
  private final short maxSlot;
  private final boolean isGreyScale;

  /**
   * Make a colour mapping from the given red, green and blue guns.
   * @param r red gun (unsigned byte array).
   * @param g green gun (unsigned byte array).
   * @param b blue gun (unsigned byte array).
   * @return a colour mapping, either equal to one of the built-in instances, or a new one.
   * @exception InvalidColourMappingException if r, g and b are not consistent with each other.
   */
  public static ColourMapping getInstance(byte[] r, byte[] g, byte[] b)
  throws InvalidColourMappingException
  {
    // Equality compares colours only, so a table matching a built-in map returns that shared
    // instance, with its built-in name.
    ColourMapping newInstance = new ColourMapping(r, g, b);
    for (ColourMapping builtInMapping : BUILT_IN_MAPPINGS) {
      if (newInstance.equals(builtInMapping))
        return builtInMapping;
    }
    return newInstance;
  }

  /**
   * Make a colour mapping from the given red, green and blue guns.
   * @param r unsigned byte array of red gun values, between 0 and 255. The number of entries in the array determines
   * the number of entries in the look-up table. The number of entries must be <= 256.
   * @param g unsigned byte array of green gun values, between 0 and 255.
   * @param b unsigned byte array of blue gun values, between 0 and 255.
   * @exception InvalidColourMappingException if there is a problem with the colour mapping.
   */
  private ColourMapping(byte[] r, byte[] g, byte[] b)
          throws InvalidColourMappingException
  {
    // The red gun's length sets the slot count, and green and blue must match it.
    this.nSlots = (short)r.length;
    this.maxSlot = (short)(this.nSlots-1);

    if (this.nSlots == 0)
      throw new InvalidColourMappingException("no colour entries");
    if (this.nSlots > STANDARD_N_ENTRIES)
      throw new InvalidColourMappingException("request for ColourMapping with " + this.nSlots + " slots is not supported; maximum is " + STANDARD_N_ENTRIES);
    if (g.length != this.nSlots)
      throw new InvalidColourMappingException("number of green gun entries (" + g.length + ") does not match number of red gun entries (" + this.nSlots + ")");
    if (b.length != this.nSlots)
      throw new InvalidColourMappingException("number of blue gun entries (" + b.length + ") does not match number of red gun entries (" + this.nSlots + ")");

    // The map is greyscale only if all three guns agree at every slot. One differing slot makes it
    // colour.
    boolean isGreyScale = true;
    for (int slot = 0; slot < this.nSlots; slot++)
    {
      if ((r[slot] != g[slot]) || (r[slot] != b[slot]))
      {
        isGreyScale = false;
        break;
      }
    }
    this.isGreyScale = isGreyScale;

    // IndexColorModel reads the gun bytes as unsigned, so byte -1 stands for 255.
    this.cm = new IndexColorModel(8, nSlots, r, g, b);
  } // constructor


  /**
   * Make a colour mapping instance from the given String, which contains a comma separated list of red, green and blue
   * byte values (0–255). Example formats are:
   * <code>{0,0,0}{67,98,9}...{255,255,255}</code>
   * @param colourMapString the String containing the colour map.
   * @return the new instance of the colour mapping (possibly the equivalent built-in colour mapping).
   * @throws InvalidColourMappingException if there is a problem with the colour mapping
   */
  public static ColourMapping newInstance(String colourMapString) throws InvalidColourMappingException
  {

    // These keywords are what getEntriesString writes for the greyscale maps. They return the
    // shared instances, so the table follows the display settings.
    if (colourMapString.equalsIgnoreCase("MONOCHROME1"))
      return MONOCHROME1;
    if (colourMapString.equalsIgnoreCase("MONOCHROME2"))
      return MONOCHROME2;

    List colours = new ArrayList(256);

    try (StringReader stringReader = new StringReader(colourMapString))
    {
      // Braces and commas come back as single-character tokens, and whitespace between tokens is
      // skipped. Numbers are parsed as doubles and truncated by the casts, so 12.9 is read as 12.
      StreamTokenizer stFile = new StreamTokenizer(stringReader);
      stFile.parseNumbers();

      int r, g, b;
      int token = stFile.nextToken();
      // An empty string yields no entries and is rejected below.
      while (token != StreamTokenizer.TT_EOF) {
        if (token != LEFT_BRACE_CHAR) {
          throw new InvalidColourMappingException("expected \"{\"; got \"" + stFile.toString() + "\"");
        }
        token = stFile.nextToken();
        if (token != StreamTokenizer.TT_NUMBER) {
          throw new InvalidColourMappingException("expected numerical value got \"" + stFile.toString() + "\"");
        }
        r = (int) stFile.nval;
        if ((r < 0) || (r > 255))
          throw new InvalidColourMappingException("invalid red gun value: " + r);
        token = stFile.nextToken();
        if (token != COMMA_CHAR) {
          throw new InvalidColourMappingException("expected \",\" got \"" + stFile.toString() + "\"");
        }
        token = stFile.nextToken();
        if (token != StreamTokenizer.TT_NUMBER) {
          throw new InvalidColourMappingException("expected numerical value got \"" + stFile.toString() + "\"");
        }
        g = (int) stFile.nval;
        if ((g < 0) || (g > 255))
          throw new InvalidColourMappingException("invalid green gun value: " + g);
        token = stFile.nextToken();
        if (token != COMMA_CHAR) {
          throw new InvalidColourMappingException("expected \",\" got \"" + stFile.toString() + "\"");
        }
        token = stFile.nextToken();
        if (token != StreamTokenizer.TT_NUMBER) {
          throw new InvalidColourMappingException("expected numerical value got \"" + stFile.toString() + "\"");
        }
        b = (int) stFile.nval;
        if ((b < 0) || (b > 255))
          throw new InvalidColourMappingException("invalid blue gun value: " + b);
        colours.add(new Color(r, g, b));
        token = stFile.nextToken();
        if (token != RIGHT_BRACE_CHAR) {
          throw new InvalidColourMappingException("expected \"}\" got \"" + stFile.toString() + "\"");
        }
        token = stFile.nextToken();
      } // end while
    }
    catch (java.io.IOException e)
    {
      throw new InvalidColourMappingException("could not read colour map: " + e.getMessage());
    }

    // Between 1 and 256 entries are accepted, one slot per brace group.
    short nSlots = (short)colours.size();
    if (nSlots == 0)
      throw new InvalidColourMappingException("no colour entries");
    if (nSlots > STANDARD_N_ENTRIES)
      throw new InvalidColourMappingException("request for ColourMapping with " + nSlots + " slots is not supported; maximum is " + STANDARD_N_ENTRIES);

    byte[] r = new byte[nSlots];
    byte[] g = new byte[nSlots];
    byte[] b = new byte[nSlots];

    for (int slot = 0; slot < nSlots; slot++)
    {
      Color colour = (Color)colours.get(slot);
      r[slot] = (byte)(colour.getRed());
      g[slot] = (byte)(colour.getGreen());
      b[slot] = (byte)(colour.getBlue());
    } // for

    return new ColourMapping(r, g, b);
  } // newInstance()


  /**
   * Factory method to provide a built-in ColourMapping. The colour mappings include:
   * <ul>
   * <li>{@link ColourMapping#MONOCHROME1}
   * <li>{@link ColourMapping#MONOCHROME2}
   * <li>{@link ColourMapping#HOBS}
   * <li>{@link ColourMapping#RBOW1}
   * <li>{@link ColourMapping#RBOW2}
   * <li>{@link ColourMapping#RED}
   * <li>{@link ColourMapping#GREEN}
   * <li>{@link ColourMapping#BLUE}
   * <li>{@link ColourMapping#YELLOW}
   * <li>{@link ColourMapping#CYAN}
   * <li>{@link ColourMapping#MAGENTA}
   * <li>{@link ColourMapping#STEP}
   * </ul>
   * @param name the name of the colour mapping ("Grey scale", "Inverted grey scale" etc.)
   * @return an instance of the colour mapping.
   * @exception InvalidArgumentException if the given name is not known.
   */
  public static ColourMapping getInstance(String name)
          throws InvalidArgumentException
  {
    // Built-in names match case-insensitively.
    for (ColourMapping builtInMapping : BUILT_IN_MAPPINGS)
      if (name.equalsIgnoreCase(builtInMapping.mapName))
        return builtInMapping;

    throw new InvalidArgumentException("unknown colour mapping: " + name);
  } // getInstance(String)


  /**
   * Factory method to provide a user ColourMapping. User colour mappings are ones that have been installed
   * using the {@link ColourMapping#addUserColourMapping(Component)} method.
   * @param name the name of the colour mapping
   * @return an instance of the colour mapping.
   * @exception InvalidArgumentException if the given name is not known.
   */
  public static ColourMapping getUserInstance(String name)
          throws InvalidArgumentException
  {
    Iterator colmaps = userColourMappings.iterator();
    while (colmaps.hasNext())
    {
      ColourMapping cm = (ColourMapping)colmaps.next();
      if (name.equalsIgnoreCase(cm.mapName))
        return cm;
    }

    throw new InvalidArgumentException("unknown colour mapping: " + name);
  } // getUserInstance()


  /**
   * Factory method to provide a ColourMapping built-in or otherwise. This first calls
   * {@link ColourMapping#getInstance(String)}. If this throws an InvalidArgumentException, it then calls
   * {@link ColourMapping#getUserInstance(String)}.
   * @param name the name of the colour mapping ("Grey scale", "Inverted grey scale" etc.)
   * @return an instance of the colour mapping.
   * @throws InvalidArgumentException if the given name is not known.
   */
  public static ColourMapping getKnownInstance(String name)
  throws InvalidArgumentException
  {
    try
    {
      // Built-in names take precedence over a user mapping with the same name.
      return getInstance(name);
    }
    catch (InvalidArgumentException e)
    {
      return getUserInstance(name);
    }
  } // getKnownInstance()


  private ColourMapping(final String mapName, final short nSlots)
  {
    // This builds the named built-in table. Every ramp divides by nSlots-1, so at least two slots
    // are needed. An unknown name throws an unchecked IllegalArgumentException.
    this.nSlots = nSlots;
    this.maxSlot = (short)(this.nSlots-1);
    this.mapName = mapName;
    byte[] r = new byte[nSlots];
    byte[] g = new byte[nSlots];
    byte[] b = new byte[nSlots];

    if (mapName.equals(MONOCHROME1_NAME))
    {
      // The greyscale maps take their table from getLinearizedGreyscale, which always has 256
      // linearised entries from the current display settings. The gun arrays are not used here.
      this.cm = getLinearizedGreyscale(preferredMinLuminance, preferredMaxLuminance, preferredGamma, true);
      this.isGreyScale = true;
    }
    else if (mapName.equals(MONOCHROME2_NAME))
    {
      this.cm = getLinearizedGreyscale(preferredMinLuminance, preferredMaxLuminance, preferredGamma, false);
      this.isGreyScale = true;
    }
    else
    {
      if (mapName.equals(HOBS_NAME))
      {
        // below *_black a gun is off; at or above *_ramp it is saturated
        float r_black = (float)0.0;
        // Red is forced to 255 from index 0.71 upward, which is slot 182 onward of 256, since
        // 181/255 is 0.7098. r_black is 0, so it has no effect.
        float r_ramp  = (float)0.71;
        // Green is forced to 0 below index 0.0118, which covers slots 0 to 3 of 256, since 3/255
        // is 0.01176.
        float g_black = (float)0.0118;
        float g_ramp  = (float)0.95;
        // Blue stays 0 below index 0.815, which covers slots 0 to 207 of 256. A ramp of 1.0
        // saturates only the last slot.
        float b_black = (float)0.815;
        float b_ramp  = (float)1.0;

        for (int i = 0; i < nSlots; i++)
        {
          // This is the normalised position, 0 to 1, along the map. The polynomials below are in
          // this variable.
          float index = (float)i / (float)(nSlots-1);
          float value;

          // red
          value = (float)(47.8632076  +
                          771.203699   *index +
                          -2261.22994  *index*index +
                          3599.22681   *index*index*index +
                          -1934.19592   * index*index*index*index);
          // The value is clamped before conversion so the polynomial cannot wrap through the byte
          // cast. The black and ramp thresholds below are applied afterwards and override the
          // fitted value.
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          r[i] = (byte)((int)value & 0xff);
          if (index < r_black)
            r[i] = 0;
          if (index >= r_ramp)
            r[i] = (byte)255;

          // green
          value = (float)(-11.6348943 +
                          692.277698  *index +
                          -2571.98715 *index*index +
                          5819.95829  *index*index*index +
                          -6177.94365 *index*index*index*index +
                          2550.34041  *index*index*index*index*index);
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          g[i] = (byte)((int)value & 0xff);
          if (index < g_black)
            g[i] = 0;
          if (index >= g_ramp)
            g[i] = (byte)255;

          // blue
          value = (float)(50599.2995  +
                          -189460.896 *index +
                          252455.775  *index*index +
                          -138442.621 *index*index*index +
                          25097.8687  *index*index*index*index);
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          b[i] = (byte)((int)value & 0xff);
          if (index < b_black)
            b[i] = 0;
          if (index >= b_ramp)
            b[i] = (byte)255;
        } // for
      }
      else if (mapName.equals(RBOW1_NAME))
      {
        float r_black = (float)0.0;
        // Red saturates from index 0.765, which is slot 196 onward of 256. All black thresholds
        // are 0, and the index is never negative, so they never apply.
        float r_ramp  = (float)0.765;
        float g_black = (float)0.0;
        float g_ramp  = (float)1.0;
        float b_black = (float)0.0;
        float b_ramp  = (float)1.0;

        for (int i = 0; i < nSlots; i++)
        {
          float index = (float)i / (float)(nSlots-1);
          float value;

          // red
          value = (float)(46.2765985 +
                          1791.00175 * index + -41456.7664 * index*index +
                          339119.525 * index*index*index + -1.4010787E6 * index*index*index*index +
                          3.28715764E6 * index*index*index*index*index +
                          -4.57259706E6 * index*index*index*index*index*index +
                          3.80908521E6 * index*index*index*index*index*index*index +
                          -1.87184964E6 * index*index*index*index*index*index*index*index +
                          521789.044 * index*index*index*index*index*index*index*index*index +
                          -71755.9099 * index*index*index*index*index*index*index*index*index*index);
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          r[i] = (byte)((int)value & 0xff);
          if (index < r_black)
            r[i] = 0;
          if (index >= r_ramp)
            r[i] = (byte)255;

          // green
          value = (float)(14.4887772 +
                          -1703.80553 * index + 45230.1795 * index*index +
                          -410785.147 * index*index*index + 2.10258595E6 *  index*index*index*index +
                          -6.73003559E6 * index*index*index*index*index +
                          1.39421662E7 * index*index*index*index*index*index +
                          -1.86319782E7 * index*index*index*index*index*index*index +
                          1.54471124E7 * index*index*index*index*index*index*index*index +
                          -7.20217173E6 * index*index*index*index*index*index*index*index*index +
                          1.43982576E6 * index*index*index*index*index*index*index*index*index*index);
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          g[i] = (byte)((int)value & 0xff);
          if (index < g_black)
            g[i] = 0;
          if (index >= g_ramp)
            g[i] = (byte)255;

          // blue
          value = (float)(31.3957541 +
                          1380.94144 * index + 1690.07176 * index*index +
                          -108107.146 * index*index*index + 740430.456 * index*index*index*index +
                          -2.5178423E6 * index*index*index*index*index +
                          4.96526728E6 * index*index*index*index*index*index +
                          -5.91359471E6 * index*index*index*index*index*index*index +
                          4.20619028E6 * index*index*index*index*index*index*index*index +
                          -1.65408925E6 * index*index*index*index*index*index*index*index*index +
                          278903.235 * index*index*index*index*index*index*index*index*index*index);
          if (value < 0.0)
            value = 0.0F;
          if (value > 255.0)
            value = 255.0F;
          b[i] = (byte)((int)value & 0xff);
          if (index < b_black)
            b[i] = 0;
          if (index >= b_ramp)
            b[i] = (byte)255;

        } // for i
      }
      else if (mapName.equals(RBOW2_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          // Each gun is piecewise linear with slope 768 per unit of index. Example at index 0.5:
          // red (0.5-0.333)*768 = 128, green 384 clamped to 255, and blue 255-128.3 = 126.
          float index = (float)i / (float)(nSlots-1);
          float value;

          // red
          if (index < (float)0.8333333)
            value = (index -(float)0.333) * 768.0F;
          else
            value = 255.0F - (index -(float)0.8333333) * 768.0F;
          // The clamps keep each gun in 0..255 before the byte conversion.
          if (value > 255.0F)
            value = 255.0F;
          if (value < 0.0F)
            value = 0.0F;
          r[i] = (byte)((int)value & 0xff);

          // green
          if (index < (float)0.666)
            value = index * 768.0F;
          else
            value = 255.0F - (index -(float)0.666) * 768.0F;
          if (value > 255.0F)
            value = 255.0F;
          if (value < 0.0F)
            value = 0.0F;
          g[i] = (byte)((int)value & 0xff);

          // blue
          if (index < (float)0.333)
            value = 127.0F + index * 768.0F;
          else
            value = 255.0F - (index -(float)0.333) * 768.0F;
          if (value < 0.0F)
            value = 0.0F;
          if (value > 255.0F)
            value = 255.0F;
          b[i] = (byte)((int)value & 0xff);

        } // for i
      }
      else if (mapName.equals(RED_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          b[i] = g[i] = (byte)0;
          // This is a linear ramp over the slots: with 256 slots, slot i gets level i. The other
          // guns stay 0.
          r[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(GREEN_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          b[i] = r[i] = (byte)0;
          g[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(BLUE_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          r[i] = g[i] = (byte)0;
          b[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(YELLOW_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          b[i] = (byte)0;
          r[i] = g[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(CYAN_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          r[i] = (byte)0;
          g[i] = b[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(MAGENTA_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          g[i] = (byte)0;
          r[i] = b[i] = (byte)(i*255/(nSlots-1) & 0xff);
        }
      }
      else if (mapName.equals(STEP_NAME))
      {
        for (int i = 0; i < nSlots; i++)
        {
          // Slots below nSlots/2 (128 of 256) are black, and the rest are white.
          b[i] = g[i] = r[i] = (byte)((i < nSlots/2) ? 0 : 255);
        }
      }
      else
        throw new IllegalArgumentException("invalid colour map name: " + mapName);

      boolean isGreyScale = true;
      for (int slot = 0; slot < this.nSlots; slot++)
      {
        if ((r[slot] != g[slot]) || (r[slot] != b[slot]))
        {
          isGreyScale = false;
          break;
        }
      }
      this.isGreyScale = isGreyScale;

      this.cm = new IndexColorModel(8, nSlots, r, g, b);
    }
  } // ColourMapping(String, nSlots)


  /**
   * Generates an inverted ColourMapping from this mapping.
   * The inversion is achieved by reversing the order of the entries in the colour mapping, i.e.
   * making the first entry the last, etc.
   * @return the inverted ColourMapping.
   */
  public ColourMapping invert()
  {
    byte[] r = new byte[nSlots];
    byte[] g = new byte[nSlots];
    byte[] b = new byte[nSlots];
    short indexForColour;
    Color colour;

    // This reverses the slot order, so slot 0 of the result is this map's last slot. getColour
    // yields opaque colours, and the result carries the default name.
    for (indexForColour = 0; indexForColour < this.nSlots; indexForColour++)
    {
      colour = this.getColour(indexForColour);
      r[this.nSlots-1-indexForColour] = (byte)colour.getRed();
      g[this.nSlots-1-indexForColour] = (byte)colour.getGreen();
      b[this.nSlots-1-indexForColour] = (byte)colour.getBlue();
    } // for

    try
    {
      return new ColourMapping(r, g, b);
    }
    catch (InvalidColourMappingException e)
    {
      // This cannot be reached, because the arrays have this map's valid slot count.
      throw new InternalError(e.getMessage());
    }
  } // invert()


  /**
   * Adds an alpha component to the colour map to make it transparent.
   * When used for an overlay image colour mapping, the resulting colour map will not
   * obscure the regions of the background image corresponding to zero-valued pixels in the overlay image.
   * @param alpha the alpha value (0 is transparent; 255 opaque).
   * @param zeroIsTransparent whether the first entry in the colour map is transparent.
   * @return a ColourMapping with an alpha component.
   */
  public ColourMapping makeTransparent(final byte alpha, final boolean zeroIsTransparent)
  {
    byte[] a = new byte[this.nSlots];
    byte[] r = new byte[this.nSlots];
    byte[] g = new byte[this.nSlots];
    byte[] b = new byte[this.nSlots];
    int rgb;

    for (int entry = 0; entry < this.nSlots; entry++)
    {
      // getRGB packs alpha, red, green and blue from the high byte to the low byte. The shifts
      // below unpack blue, then green, then red.
      rgb = this.cm.getRGB(entry);

      // With zeroIsTransparent set, slot 0 is fully transparent, so zero-valued overlay pixels let
      // the background show through.
      if ((entry == 0) && zeroIsTransparent)
        a[entry] = (byte)0;
      else
        a[entry] = alpha;

      // set the colour bytes
      b[entry] = (byte)(rgb & 0xff);
      rgb = rgb >> 8;
      g[entry] = (byte)(rgb & 0xff);
      rgb = rgb >> 8;
      r[entry] = (byte)(rgb & 0xff);
    } // for

    // The result keeps this map's slot count and greyscale flag. Its name is the default.
    return new ColourMapping(this.nSlots, new IndexColorModel(8, this.nSlots, r, g, b, a), this.isGreyScale);
  } // makeTransparent()


  /**
   * Private constructor for transparent colour mappings.
   * @param nSlots the number of slots in the colour map.
   * @param cm the IndexColorMap with transparency.
   * @param isGreyScale whether this is a grey-scale colour mapping.
   */
  private ColourMapping(final short nSlots, final IndexColorModel cm, final boolean isGreyScale)
  {
    this.nSlots = nSlots;
    this.maxSlot = (short)(this.nSlots-1);
    this.cm = cm;
    this.isGreyScale = isGreyScale;
  } // constructor


  /**
   * Creates a new colour mapping from a colour mapping file. The file can store the colour mapping in several different
   * ways:
   * <ul>
   * <li>raw binary 768-byte file with 256 red values, followed by 256 green values, followed by 256 blue values</li>
   * <li>256-line ASCII text file, each line being a triplet of integer values, corresponding to the 256 red, green and blue values at each colour map index. These
   * must all be in the range 0 to 255 and separated by white space.</li>
   * </ul>
   * @param file the colour mapping {@link java.io.File File} to read in.
   * @exception InvalidColourMappingException if there is a problem with the colour mapping.
   * @exception java.io.IOException if there is a problem reading the colour mapping file.
   */
  private static ColourMapping newInstance(File file)
          throws InvalidColourMappingException, java.io.IOException
  {
    if (!file.exists())
      throw new java.io.FileNotFoundException("colour mapping file " + file.toString() + " not found");

    byte[] r = new byte[STANDARD_N_ENTRIES];
    byte[] g = new byte[STANDARD_N_ENTRIES];
    byte[] b = new byte[STANDARD_N_ENTRIES];

    try
    {
      int ch;
      try (FileInputStream iStream = new FileInputStream(file))
      {
        // Length alone picks the format. A file of exactly 768 bytes is read as three binary
        // planes, even if it holds text.
        if (file.length() == (long) (3 * STANDARD_N_ENTRIES))
        {
          // read in binary colour mapping
          // read in red values
          for (int index = 0; index < STANDARD_N_ENTRIES; index++) {
            ch = iStream.read();
            if (ch < 0)
              throw new java.io.IOException("unexpected end of input while reading colour mapping");
            r[index] = (byte) ch;
          }
          // read in green values
          for (int index = 0; index < STANDARD_N_ENTRIES; index++) {
            ch = iStream.read();
            if (ch < 0)
              throw new java.io.IOException("unexpected end of input while reading colour mapping");
            g[index] = (byte) ch;
          }
          // read in blue values
          for (int index = 0; index < STANDARD_N_ENTRIES; index++) {
            ch = iStream.read();
            if (ch < 0)
              throw new java.io.IOException("unexpected end of input while reading colour mapping");
            b[index] = (byte) ch;
          }
        } // if binary file
        else
        {
          // A text file holds 768 numbers, red, green and blue for each entry, separated by
          // whitespace. Numbers are truncated to int, and anything after the 256th entry is
          // ignored.
          try (BufferedReader fileStream = new BufferedReader(new InputStreamReader(iStream)))
          {
            StreamTokenizer stFile = new StreamTokenizer(fileStream);

            int indexForColour;
            int indexForGun;
            int value = 0;

            for (indexForColour = 0; indexForColour < STANDARD_N_ENTRIES; indexForColour++) {
              for (indexForGun = 0; indexForGun < 3; indexForGun++) {
                ch = stFile.nextToken();
                if (ch == StreamTokenizer.TT_EOF)
                  throw new java.io.IOException("premature end of lookup");
                else if (ch != StreamTokenizer.TT_NUMBER)
                  throw new java.io.IOException("couldn't parse colour entry value: " + stFile.toString());
                else
                  value = (int) stFile.nval;

                if ((value < 0) || (value > 255))
                  throw new InvalidColourMappingException("invalid colour map entry: " + value);

                switch (indexForGun) {
                  case 0:
                    r[indexForColour] = (byte) (value & 0xff);
                    break;
                  case 1:
                    g[indexForColour] = (byte) (value & 0xff);
                    break;
                  case 2:
                    b[indexForColour] = (byte) (value & 0xff);
                    break;
                  default:
                    throw new InternalError("invalid colour table index: " + indexForGun);
                } // switch
              } // for indexForGun
            } // for indexForColour
          }
        } // else
      }
    }
    catch (java.io.IOException ioe)
    {
      // Read errors are re-wrapped with context. The missing-file check above is outside this try
      // and passes through unchanged.
      throw new java.io.IOException("error reading colour mapping: " + ioe.getMessage());
    }

    return new ColourMapping(r, g, b);
  } // newInstance(File)


  /**
   * Upload a colour map.
   * A dialog is presented for finding the colour mapping file. A new colour mapping
   * is then added to the list of user-installed colour mappings.
   * @param c parent component for dialog boxes.
   * @return the new ColourMapping.
   * @exception CancelledException if the user cancelled the file selection dialog.
   * @exception InvalidColourMappingException if there was a problem with the colour mapping.
   * @exception java.io.IOException if there was a problem reading the colour mapping file.
   */
  public static ColourMapping addUserColourMapping(Component c)
          throws InvalidColourMappingException, CancelledException, java.io.IOException
  {
    JFileChooser fc = new JFileChooser(new VelsaviaFileSystemView());
    fc.setDialogTitle("Choose colour mapping file");
    fc.setDialogType(JFileChooser.OPEN_DIALOG);
    if (fc.showOpenDialog(c) == JFileChooser.APPROVE_OPTION)
    {
      // The file is loaded before asking for a name, so a bad file fails without prompting.
      final ColourMapping cmap = ColourMapping.newInstance(fc.getSelectedFile());
      String name = null;
      // The first pass has no name and prompts. A blank answer, after trimming, prompts again, and
      // Cancel breaks out to the CancelledException below.
      do
      {
        if ((name == null) || (name.length() == 0))
        {
          name = JOptionPane.showInputDialog(c, "Enter a name for this colour mapping:");
          if (name == null)
            break;
          name = name.trim();
        }
        else
        {
          // The check, the add and the save all happen under the list lock, so two concurrent
          // additions cannot both pass the duplicate check.
          synchronized (userColourMappings)
          {
            // The stored form is name, separator, entries, and parsing splits at the first
            // separator. A name containing it could not be read back.
            if (name.indexOf(MAPPING_NAME_SEPARATOR) > -1)
              throw new InvalidColourMappingException("colour map name contains illegal character \"" + MAPPING_NAME_SEPARATOR + "\"");
            Iterator<ColourMapping> it = userColourMappings.iterator();
            while (it.hasNext())
            {
              final ColourMapping compareM = it.next();
              // The duplicate check ignores case, as lookups by name do.
              if (name.equalsIgnoreCase(compareM.mapName))
                throw new InvalidColourMappingException("colour map name is already in use");
            }
            cmap.mapName = name;
            userColourMappings.add(cmap);
            saveUserColourMappings();
          }

          return cmap;
        }
      }
      while (true);

      throw new CancelledException("cancelled");
    }
    else
      throw new CancelledException("cancelled");
  } // addUserColourMapping()


  /**
   * Delete an existing user colour map.
   * @param colourMapping the colour mapping to delete.
   */
  public static void deleteUserColourMapping(final ColourMapping colourMapping)
  {
    synchronized (userColourMappings)
    {
      // LinkedList.remove uses equals, which compares colours only, so the first user mapping with
      // the same colours is removed.
      userColourMappings.remove(colourMapping);
      // All stored entries are rewritten, so the preference keys are renumbered from 1.
      saveUserColourMappings();
    }
  } // deleteUserColourMapping()


  /**
   * Uses the colour mapping to map an data array to an array of colour bytes for display.
   * This method handles the generation of interpolated lookup tables if required.
   * @param width the width of the data array in pixels.
   * @param height the height of the data array in pixels.
   * @param data the data array.
   * @param offset the offset for data array.
   * @param pdt the {@link PixelDataType PixelDataType} of the data array.
   * @param dest the array that will get the output. If interpolation is false, then it must be width*height
   * bytes. Otherwise, it must be 4*width*height.
   * @param min the minimum of the range of values to be mapped to the colour lookup table.
   * @param max the maximum of the range of values to be mapped to the colour lookup table.
   * @param invert whether the output lookup table should map to the colour bytes inverted.
   * @param mask if non-null, defines a mask. Pixels in regions where the mask is false will be mapped to zero (or the min.).
   * @param interpolate whether to interpolate the lookup colour map.
   * @param mode a {@link ComplexMode ComplexMode} value which determines how complex data should be mapped
   * to a grey-scale value for display.
   */
  public void colourLookup(final int width, final int height,
                           final Object data, final int offset, final PixelDataType pdt,
                           final byte[] dest,
                           final double min, final double max, final boolean invert,
                           final BitSet mask,
                           final boolean interpolate,
                           final ComplexMode mode)
  {
    int index, p;
    final float[] floatData;
    final double[] doubleData;

    // A reversed window (max below min) is treated like an empty one.
    double drange = max - min;
    if (drange < 0.0)
      drange = 0.0;

    if (drange == 0.0) // min == max
    {
      // With no usable window every pixel shows the top slot. The early return also skips the mask
      // and inversion below.
      Arrays.fill(dest, (byte)(this.maxSlot&0xff)); // set all to the top slot
      return;
    }

    // This is the input pixel count. When interpolating, the output holds four times as many
    // bytes.
    final int length = width*height;

    // The integer branches round min and the range to whole numbers before narrowing to the
    // helper's parameter types. Any range that rounds to 0 is handled inside each helper.
    if (pdt == PixelDataType.BINARY) // binary
    {
        this.colourLookupBoolean(width, height, (BitSet) data, offset, dest,
              (short) (StrictMath.round(min)),
              (short) (StrictMath.round(drange)),
              interpolate);
    }
    else if (pdt == PixelDataType.BYTE) // signed bytes
    {
        this.colourLookupSignedByte(width, height, (byte[]) data, offset, dest,
              (short) (StrictMath.round(min)),
              (short) (StrictMath.round(drange)),
              interpolate);
    }
    else if (pdt == PixelDataType.UBYTE) // unsigned bytes
    {
        this.colourLookupUnsignedByte(width, height, (byte[]) data, offset, dest,
              (short) (StrictMath.round(min)),
              (short) (StrictMath.round(drange)),
              interpolate);
    }
    else if (pdt == PixelDataType.SHORT) // signed shorts
    {
        this.colourLookupSignedShort(width, height, (short[]) data, offset, dest,
              (short) (StrictMath.round(min)),
              (int) StrictMath.round(drange),
              interpolate);
    }
    else if (pdt == PixelDataType.USHORT) // unsigned shorts
    {
        this.colourLookupUnsignedShort(width, height, (short[]) data, offset, dest,
              (int) (StrictMath.round(min)),
              (int) StrictMath.round(drange),
              interpolate);
    }
    else if (pdt == PixelDataType.INT) // signed ints
    {
        this.colourLookupSignedInt(width, height, (int[]) data, offset, dest,
              (int) StrictMath.round(min),
              StrictMath.round(drange),
              interpolate);
    }
    else if (pdt == PixelDataType.UINT) // unsigned ints
    {
        this.colourLookupUnsignedInt(width, height, (int[]) data, offset, dest,
              StrictMath.round(min),
              StrictMath.round(drange),
              interpolate);
    }
    else if (pdt == PixelDataType.LONG) // longs
    {
        this.colourLookupLong(width, height, (long[]) data, offset, dest,
              StrictMath.round(min),
              StrictMath.round(drange),
              interpolate);
    }
    else if (pdt == PixelDataType.FLOAT) // floats
    {
        this.colourLookupFloat(width, height, (float[]) data, offset, dest, (float)min, (float)drange, interpolate);
    }
    else if (pdt == PixelDataType.DOUBLE) // doubles
    {
        this.colourLookupDouble(width, height, (double[]) data, offset, dest, min, drange, interpolate);
    }
    else if (pdt == PixelDataType.COMPLEX) // complex floats
    {
      // set up reduced data array
      floatData = (float[]) data;
      // Complex data interleaves real and imaginary values, so pixel k's parts lie at 2k and 2k+1,
      // and offset counts complex pixels. The reduced array starts at its own index 0, which is
      // why offset 0 is passed below.
      final float[] realData = new float[length];
      if (mode == ComplexMode.REAL)
      {
        p = 2 * offset;
        for (index = 0; index < length; index++, p += 2)
          realData[index] = floatData[p];
      }
      else if (mode == ComplexMode.IMAGINARY)
      {
        p = 2 * offset + 1;
        for (index = 0; index < length; index++, p += 2)
          realData[index] = floatData[p];
      }
      else if (mode == ComplexMode.MAGNITUDE)
      {
        p = 2 * offset;
        float re, im;
        for (index = 0; index < length; p += 2, index++)
        {
          re = floatData[p];
          im = floatData[p + 1];
          realData[index] = (float) StrictMath.sqrt((re * re) + (im * im));
        }
      }
      else // phase
      {
        p = 2 * offset;
        for (index = 0; index < length; p += 2, index++)
        {
          // The == test also matches -0.0, so every zero pixel gets phase 0 whatever the signs of
          // its parts. Otherwise atan2 of signed zeros can return plus or minus pi, because
          // atan2's range is -pi to pi.
          if ((floatData[p + 1] == (float) 0.0) && (floatData[p] == (float) 0.0))
            realData[index] = (float) 0.0;
          else
            realData[index] = (float) StrictMath.atan2((double) floatData[p + 1], (double) floatData[p]);
        }
      }
      this.colourLookupFloat(width, height, realData, 0, dest, (float) min, (float) drange, interpolate);
    }
    else if (pdt == PixelDataType.DOUBLECOMPLEX)
    {
      // set up reduced data array
      doubleData = (double[]) data;
      final double[] realData = new double[length];
      if (mode == ComplexMode.REAL)
      {
        p = 2 * offset;
        for (index = 0; index < length; index++, p += 2)
          realData[index] = doubleData[p];
      }
      else if (mode == ComplexMode.IMAGINARY)
      {
        p = 2 * offset + 1;
        for (index = 0; index < length; index++, p += 2)
          realData[index] = doubleData[p];
      }
      else if (mode == ComplexMode.MAGNITUDE)
      {
        p = 2 * offset;
        double re, im;
        for (index = 0; index < length; p += 2, index++)
        {
          re = doubleData[p];
          im = doubleData[p + 1];
          realData[index] = StrictMath.sqrt((re * re) + (im * im));
        }
      }
      else // phase
      {
        p = 2 * offset;
        for (index = 0; index < length; p += 2, index++)
        {
          if ((doubleData[p + 1] == 0.0) && (doubleData[p] == 0.0))
            realData[index] = 0.0;
          else
            realData[index] = StrictMath.atan2(doubleData[p + 1], doubleData[p]);
        }
      }
      this.colourLookupDouble(width, height, realData, 0, dest, min, drange, interpolate);
    }
    else
      throw new IllegalArgumentException("cannot lookup colour of " + pdt.toString() + " pixels");

    // apply the mask
    if (mask != null)
    {
      // This is the slot at which data value 0 falls, truncated and then clamped to the map.
      // Pixels outside the mask get it. Example: min -100, max 100 and 256 slots give 100*255/200
      // = 127.
      short value = (short)(int)(0.0 - (min * (double)this.maxSlot / drange)); // transform 0.0 to a colour slot index
      if (value < 0)
        value = 0;
      if (value > this.maxSlot)
        value = this.maxSlot;
      final byte zeroColourByte = (byte)(value&0xff);

      if (interpolate)
      {
        // A masked input pixel (row, col) blanks the 2x2 output block at rows 2*row and 2*row+1,
        // columns 2*col and 2*col+1. outputIndex0 = 4*row*width is the start of output row 2*row.
        final int width2 = 2 * width;
        int outputIndex0, outputIndex;

        for (int row = 0; row < height; row++)
        {
          index = row * width;
          outputIndex0 = 4 * index;
          outputIndex = outputIndex0;

          for (int col = 0; col < width; col++, index++, outputIndex += 2)
          {
            if (!mask.get(index))
            {
              dest[outputIndex] = zeroColourByte;
              dest[outputIndex + 1] = zeroColourByte;
              dest[outputIndex + width2] = zeroColourByte;
              dest[outputIndex + width2 + 1] = zeroColourByte;
            }  // if
          } // for
        } // for
      }
      else
      {
        for (index = 0; index < length; index++)
        {
          if (!mask.get(index))
            dest[index] = zeroColourByte;
        }
      }
    } // if mask != null

    // Inversion runs after masking, so masked pixels are inverted too. XOR with all ones maps byte
    // s to 255 - s, so slot 10 becomes 245. It walks the whole of dest.
    if (invert)
    {
      for (index = 0; index < dest.length; index++)
        dest[index] ^= 0xffffffff;
    }

  } // colourLookup()



  /**
   * Colour maps a binary array.
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param bitset the BitSet data.
   * @param offs the starting offset for the BitSet.
   * @param dest the output byte array of colour mapped pixels to write to. If interpolate is true,
   * then the output byte array must be large enough to hold an interpolated image (2 * width * 2 * height bytes).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height bytes).
   * @param min minimum of the view.
   * @param range range of the view.
   * @param interpolate whether to interpolate the output colour mapped image
   */
  private void colourLookupBoolean(final int width, final int height,
                                   final BitSet bitset, final int offs,
                                   byte[] dest,
                                   short min, short range,
                                   final boolean interpolate)
  {
      // A false bit shows as slot 0 only when the window starts at or below 0. Otherwise it shows
      // as the top slot.
      final byte minByte;
      if (min <= 0)
        minByte = (byte)0;
      else
        minByte = (byte)(this.maxSlot&0xff);

      // A true bit shows as the top slot only when the window reaches 1. Example: min 0 and range
      // 1 give slot 0 for false and the top slot for true. With min 1, both show as the top slot.
      final byte maxByte;
      if (min+range >= 1)
        maxByte = (byte)(this.maxSlot&0xff);
      else
        maxByte = (byte)0;

    int row, col, p, bitsetIndex;

    if (interpolate)
    {
      // Bits are not blended. Each input bit fills its own 2x2 output block starting at output row
      // 2*row, column 2*col, and bit positions count from offs.
      bitsetIndex = 0;
      for (row = 0; row < height; row++)
      {
        p = row * width * 4;
        for (col = 0; col < width; col++, p+= 2, bitsetIndex++)
        {
          dest[p] = (bitset.get(offs+bitsetIndex)) ? maxByte : minByte;
          dest[p + 1] = dest[p];
          dest[p + (width * 2)] = dest[p];
          dest[p + (width * 2) + 1] = dest[p];
        }
      }
    }
    else
    {
      p = 0;
      for (bitsetIndex = offs; p < width*height; p++, bitsetIndex++)
        dest[p] = (bitset.get(bitsetIndex)) ? maxByte : minByte;
    }
  } // colourLookupBoolean


  /**
   * Colour maps an unsigned byte array.
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param data the unsigned byte data.
   * @param offs the starting offset for the byte array.
   * @param dest the output byte array of colour mapped pixels to write to. If interpolate is true,
   * then the output byte array must be large enough to hold an interpolated image (2 * width * 2 * height bytes).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height bytes).
   * @param min minimum of the view.
   * @param range range of the view.
   * @param interpolate whether to interpolate the output colour mapped image.
   */
  private void colourLookupUnsignedByte(final int width, final int height,
                                        final byte[] data, final int offs,
                                        byte[] dest,
                                        short min, short range,
                                        final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      // This check is needed even though the caller rejects min == max. The caller rounds the
      // range to an integer, so a range below 0.5 arrives here as 0 and would otherwise divide by
      // zero. Example: min 10.2 and max 10.5 give a range of 0.3, which rounds to 0, so every
      // pixel takes the top slot.
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    // This is the upper limit of the window. Values at or above it take the top slot.
    final short max = (short)(min+range);

    int row, p, dataIndex;
    short a;

    // Interpolation doubles each axis, so the output is 2*width by 2*height and dest must hold
    // 4*width*height bytes. Each 2x2 block of neighbouring inputs yields four output pixels, each
    // a quarter of the way in from one corner. The inputs are v1 top left, v2 top right, v3 bottom
    // left and v4 bottom right. Example: width 3 and height 2 give a 6 by 4 output. The loops fill
    // rows 1 to 2 and columns 1 to 4, and the outer ring is copied in afterwards.
    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        // This is output row 2*row+1, column 1, the first interior pixel for this input row pair.
        // Input rows row and row+1 fill output rows 2*row+1 and 2*row+2.
        int xx_p = (2 * row + 1) * xx + 1;

        short v1, v2, v3, v4;
        v2 = (short) (data[offs + p] & 0xff); // top left datum
        v3 = (short) (data[offs + p + width] & 0xff); // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = (short) (data[offs + p + 1] & 0xff); // top right datum
          v4 = (short) (data[offs + p + width + 1] & 0xff); // bottom right datum

          // These are bilinear weights for the point a quarter step from v1: 9/16 for the nearest
          // value, 3/16 for each side neighbour and 1/16 for the diagonal. They sum to 16, so the
          // result stays within the range of the four inputs. Example: v1 = 160 and the rest 0
          // gives 9*160/16 = 90. Integer division truncates toward zero.
          a = (short) ((9*v1 + 3*(v2+v3) + v4) / 16);
          // Values at or below min take slot 0, and values at or above min+range take the top
          // slot. Between them the slot is (a-min)*maxSlot/range, rounded down. Example: min 100,
          // range 400 and a = 300 give 200*255/400 = 127.
          if (a <= min)
            dest[xx_p] = 0;
          else if (a >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (short) ((9*v2 + 3*(v1+v4) + v3) / 16);
          if (a <= min)
            dest[xx_p + 1] = 0;
          else if (a >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + 1] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (short) ((9*v3 + 3*(v1+v4) + v2) / 16);
          if (a <= min)
            dest[xx_p + xx] = 0;
          else if (a >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (short) ((9*v4 + 3*(v2+v3) + v1) / 16);
          if (a <= min)
            dest[xx_p + xx + 1] = 0;
          else if (a >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx + 1] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          // Together with v1 = v2 at the top of the loop, this moves the window one column right.
          // Each step then reads only two new data values.
          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        // The column loop never reaches output column 0 or column 2*width-1 of these two rows.
        // Those pixels repeat their inner neighbour.
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        // Rows 0 and 2*height-1 are never computed, so they repeat rows 1 and 2*height-2. This
        // must run after the row loop has filled those inner rows.
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        a = (short) (data[dataIndex++] & 0xff);
        if (a <= min)
          a = 0; // hard limit
        else if (a >= max)
          a = this.maxSlot; // hard limit
        else
          a = (short) ((a - min) * this.maxSlot / range);
        dest[p] = (byte)(a&0xff);
      } // for p
    } // else
  } // colourLookupUnsignedByte


  /**
   * Colour lookup into an image data set composed of signed bytes.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data a byte array containing signed byte data.
   * @param offs offset into the byte array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupSignedByte(final int width, final int height,
                                      final byte[] data, final int offs,
                                      byte[] dest,
                                      short min, short range,
                                      final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    final short max = (short)(min+range);

    int row, p, dataIndex;
    byte v1, v2, v3, v4, value;
    short a;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        v2 = data[offs + p]; // top left datum
        v3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1]; // top right datum
          v4 = data[offs + p + width + 1]; // bottom right datum

          // This is computed in int and narrowed to byte. The weighted mean of byte values stays
          // within byte range, so the cast does not wrap.
          value = (byte) ((9*v1 + 3*(v2+v3) + v4) / 16);
          if (value <= min)
            dest[xx_p] = 0;
          else if (value >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p] = (byte)(((short)(value - min) * this.maxSlot / range) & 0xff);

          value = (byte) ((9*v2 + 3*(v1+v4) + v3) / 16);
          if (value <= min)
            dest[xx_p + 1] = 0;
          else if (value >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + 1] = (byte)(((short)(value - min) * this.maxSlot / range) & 0xff);

          value = (byte) ((9*v3 + 3*(v1+v4) + v2) / 16);
          if (value <= min)
            dest[xx_p + xx] = 0;
          else if (value >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx] = (byte)(((short)(value - min) * this.maxSlot / range)&0xff);

          value = (byte) ((9*v4 + 3*(v2+v3) + v1) / 16);
          if (value <= min)
            dest[xx_p + xx + 1] = 0;
          else if (value >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx + 1] = (byte)(((short)(value - min) * this.maxSlot / range)&0xff);

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        v1 = data[dataIndex++];
        if (v1 <= min)
          dest[p] = 0; // hard limit
        else if (v1 >= max)
          dest[p] = (byte)(this.maxSlot&0xff); // hard limit
        else
        {
          a = (short) ((short)(v1 - min) * this.maxSlot / range);
          dest[p] = (byte)(a&0xff);
        }
      } // for p
    } // else

  } // colourLookupSignedByte


  /**
   * Colour maps an unsigned short array.
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param data the unsigned short data.
   * @param offs the starting offset for the short array.
   * @param dest the output byte array of colour mapped pixels to write to. If interpolate is true,
   * then the output byte array must be large enough to hold an interpolated image (2 * width * 2 * height bytes).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height bytes).
   * @param min minimum of the view.
   * @param range range of the view.
   * @param interpolate whether to interpolate the output colour mapped image.
   */
  private void colourLookupUnsignedShort(final int width, final int height,
                                         final short[] data, final int offs,
                                         byte[] dest,
                                         int min, int range,
                                         final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    int max = min+range;

    int row, p, dataIndex;
    int v1, v2, v3, v4, a;

    if (interpolate)
    {
      final int xx = 2 * width; // incr for row
      final int yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        // Masking with 0xffff reads each short as 0..65535. An int holds sixteen times that, so
        // the weighted sums cannot overflow.
        v2 = data[offs + p] & 0xffff; // top left datum
        v3 = data[offs + p + width] & 0xffff; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1] & 0xffff; // top right datum
          v4 = data[offs + p + width + 1] & 0xffff; // bottom right datum

          a = (9*v1 + 3*(v2+v3) + v4) / 16;
          if (a <= min)
            dest[xx_p] = 0;
          else if (a >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (9*v2 + 3*(v1+v4) + v3) / 16;
          if (a <= min)
            dest[xx_p + 1] = 0;
          else if (a >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + 1] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (9*v3 + 3*(v1+v4) + v2) / 16;
          if (a <= min)
            dest[xx_p + xx] = 0;
          else if (a >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          a = (9*v4 + 3*(v2+v3) + v1) / 16;
          if (a <= min)
            dest[xx_p + xx + 1] = 0;
          else if (a >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx + 1] = (byte)(((a - min) * this.maxSlot / range)&0xff);

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        a = data[dataIndex++] & 0xffff;
        if (a <= min)
          a = 0; // hard limit
        else if (a >= max)
          a = this.maxSlot; // hard limit
        else
          a = (short) ((a - min) * this.maxSlot / range);
        dest[p] = (byte)(a&0xff);
      } // for p
    } // else

  } // colourLookupUnsignedShort


  /**
   * Colour lookup into an image data set composed of signed shorts.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data a short array containing signed short data.
   * @param offs offset into the short array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup.
   */
  private void colourLookupSignedShort(final int width, final int height,
                                       final short[] data, final int offs,
                                       byte[] dest,
                                       short min, int range,
                                       final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    final short max = (short)(min+range);

    int row, p, dataIndex;
    short v1, v2, v3, v4, a;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        v2 = data[offs + p]; // top left datum
        v3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1]; // top right datum
          v4 = data[offs + p + width + 1]; // bottom right datum

          // The sum is formed in int and narrowed back. The weighted mean of shorts stays within
          // short range.
          a = (short) ((9*v1 + 3*(v2+v3) + v4) / 16);
          if (a <= min)
            dest[xx_p] = 0;
          else if (a >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p] = (byte)(((a - min) * this.maxSlot / range) & 0xff);

          a = (short) ((9*v2 + 3*(v1+v4) + v3) / 16);
          if (a <= min)
            dest[xx_p + 1] = 0;
          else if (a >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + 1] = (byte)(((a - min) * this.maxSlot / range) & 0xff);

          a = (short) ((9*v3 + 3*(v1+v4) + v2) / 16);
          if (a <= min)
            dest[xx_p + xx] = 0;
          else if (a >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx] = (byte)(((a - min) * this.maxSlot / range) & 0xff);

          a = (short) ((9*v4 + 3*(v2+v3) + v1) / 16);
          if (a <= min)
            dest[xx_p + xx + 1] = 0;
          else if (a >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx + 1] = (byte)(((a - min) * this.maxSlot / range) & 0xff);

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        v1 = data[dataIndex++];
        if (v1 <= min)
          dest[p] = 0; // hard limit
        else if (v1 >= max)
          dest[p] = (byte)(this.maxSlot&0xff); // hard limit
        else
        {
          a = (short) (((v1 - min)) * this.maxSlot / range);
          dest[p] = (byte)(a&0xff);
        }
      } // for p
    } // else

  } // colourLookupSignedShort


  /**
   * Colour lookup into an image data set composed of unsigned 4-byte ints.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data an int array containing unsigned 4-byte int data.
   * @param offs offset into the int array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupUnsignedInt(final int width, final int height,
                                       final int[] data, final int offs,
                                       final byte[] dest,
                                       long min, long range,
                                       final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    final long max = min+range;

    int row, p, dataIndex;
    long v1, v2, v3, v4, value;
    short a;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        // Masking with 0xffffffffL reads each int as unsigned in a long. Sums and comparisons
        // against the long min and max then treat it as 0..4294967295.
        v2 = data[offs + p] & 0xffffffffL; // top left datum
        v3 = data[offs + p + width] & 0xffffffffL; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1] & 0xffffffffL; // top right datum
          v4 = data[offs + p + width + 1] & 0xffffffffL; // bottom right datum

          value = ((9*v1 + 3*(v2+v3) + v4) / 16);
          if (value <= min)
            dest[xx_p] = 0;
          else if (value >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
          {
            a = (short) ((value - min) * this.maxSlot / range);
            dest[xx_p] = (byte)(a&0xff);
          }

          value = ((9*v2 + 3*(v1+v4) + v3) / 16);
          if (value <= min)
            dest[xx_p + 1] = 0;
          else if (value >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
          {
            a = (short) ((value - min) * this.maxSlot / range);
            dest[xx_p + 1] = (byte)(a&0xff);
          }

          value = ((9*v3 + 3*(v1+v4) + v2) / 16);
          if (value <= min)
            dest[xx_p + xx] = 0;
          else if (value >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
          {
            a = (short) ((value - min) * this.maxSlot / range);
            dest[xx_p + xx] = (byte)(a&0xff);
          }

          value = ((9*v4 + 3*(v2+v3) + v1) / 16);
          if (value <= min)
            dest[xx_p + xx + 1] = 0;
          else if (value >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
          {
            a = (short) ((value - min) * this.maxSlot / range);
            dest[xx_p + xx + 1] = (byte)(a&0xff);
          }

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        v1 = data[dataIndex++] & 0xffffffffL;
        if (v1 <= min)
          dest[p] = 0; // hard limit
        else if (v1 >= max)
          dest[p] = (byte)(this.maxSlot&0xff); // hard limit
        else
        {
          a = (short) ((v1 - min) * this.maxSlot / range);
          dest[p] = (byte)(a&0xff);
        }
      } // for p
    } // else

  } // colourLookupUnsignedInt


  /**
   * Colour lookup into an image data set composed of <em>signed</em> 4-byte ints.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data an int array containing signed 4-byte int data.
   * @param offs offset into the int array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupSignedInt(final int width, final int height,
                                     final int[] data, final int offs,
                                     final byte[] dest,
                                     int min, long range,
                                     final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    final long max = min+range;

    int row, p, dataIndex;
    int v1, v2, v3, v4, value;
    short a;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        v2 = data[offs + p]; // top left datum
        v3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1]; // top right datum
          v4 = data[offs + p + width + 1]; // bottom right datum

          // Sums are formed in long because 9 times an int can overflow int. The mean fits in int
          // again.
          value = (int) ((9*(long)v1 + 3*((long)v2+(long)v3) + (long)v4) / 16);
          if (value <= min)
            dest[xx_p] = 0;
          else if (value >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p] = (byte)(((long)(value - min) * this.maxSlot / range)&0xff);

          value = (int) ((9*(long)v2 + 3*((long)v1+(long)v4) + (long)v3) / 16);
          if (value <= min)
            dest[xx_p + 1] = 0;
          else if (value >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + 1] = (byte)(((long)(value - min) * this.maxSlot / range)&0xff);

          value = (int) ((9*(long)v3 + 3*((long)v1+(long)v4) + (long)v2) / 16);
          if (value <= min)
            dest[xx_p + xx] = 0;
          else if (value >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx] = (byte)(((long)(value - min) * this.maxSlot / range)&0xff);

          value = (int) ((9*(long)v4 + 3*((long)v2+(long)v3) + (long)v1) / 16);
          if (value <= min)
            dest[xx_p + xx + 1] = 0;
          else if (value >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
            dest[xx_p + xx + 1] = (byte)(((long)(value - min) * this.maxSlot / range)&0xff);

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        v1 = data[dataIndex++];
        if (v1 <= min)
          dest[p] = 0; // hard limit
        else if (v1 >= max)
          dest[p] = (byte)(this.maxSlot&0xff); // hard limit
        else
        {
          a = (short) ((long)(v1 - min) * this.maxSlot / range);
          dest[p] = (byte)(a&0xff);
        }
      } // for p
    } // else

  } // colourLookupSignedInt


  /**
   * Colour lookup into an image data set composed of, potentially unsigned, longs.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data a long array containing longs.
   * @param offs offset into the long array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupLong(final int width, final int height,
                                final long[] data, final int offs,
                                final byte[] dest,
                                long min, long range,
                                final boolean interpolate)
  {
    // escape if evrything is the same
    if (range == 0)
    {
      Arrays.fill(dest, (byte)(this.maxSlot&0xff));
      return;
    }

    // This is slots per data unit, computed once as a float so that (value - min) times the slot
    // count is not formed in long. Example: a range of 1000 with 256 slots gives 0.255 per unit.
    // The product is truncated to a slot.
    float imRange = (float)this.maxSlot / (float)range;
    final long max = min+range;

    int row, p, dataIndex;
    long v1, v2, v3, v4, value;
    float val;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        v2 = data[offs + p]; // top left datum
        v3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1]; // top right datum
          v4 = data[offs + p + width + 1]; // bottom right datum

          value = ((9*v1 + 3*(v2+v3) + v4) / 16);
          if (value <= min)
            dest[xx_p] = 0;
          else if (value >= max)
            dest[xx_p] = (byte)(this.maxSlot&0xff);
          else
          {
            val = (value - min) * imRange;
            dest[xx_p] = (byte)((short) val &0xff);
          }

          value = ((9*v2 + 3*(v1+v4) + v3) / 16);
          if (value <= min)
            dest[xx_p + 1] = 0;
          else if (value >= max)
            dest[xx_p + 1] = (byte)(this.maxSlot&0xff);
          else
          {
            val = (value - min) * imRange;
            dest[xx_p + 1] = (byte)((short) val&0xff);
          }

          value = ((9*v3 + 3*(v1+v4) + v2) / 16);
          if (value <= min)
            dest[xx_p + xx] = 0;
          else if (value >= max)
            dest[xx_p + xx] = (byte)(this.maxSlot&0xff);
          else
          {
            val = (value - min) * imRange;
            dest[xx_p + xx] = (byte)((short) val&0xff);
          }

          value = ((9*v4 + 3*(v2+v3) + v1) / 16);
          if (value <= min)
            dest[xx_p + xx + 1] = 0;
          else if (value >= max)
            dest[xx_p + xx + 1] = (byte)(this.maxSlot&0xff);
          else
          {
            val = (value - min) * imRange;
            dest[xx_p + xx + 1] = (byte)((short) val&0xff);
          }

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      short val2;
      for (p = 0; p < width*height; p++)
      {
        v1 = data[dataIndex++];
        if (v1 <= min)
          val2 = 0; // hard limit
        else if (v1 >= max)
          val2 = this.maxSlot; // hard limit
        else
        {
          val = (float)(v1 - min) * imRange;
          val2 = (short) val;
        }
        dest[p] = (byte)(val2&0xff);
      } // for p
    } // else

  } // colourLookupLong


  /**
   * Colour lookup into an image data set composed of floats.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data a float array containing floats.
   * @param offs offset into the float array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupFloat(final int width, final int height,
                                 final float[] data, final int offs,
                                 final byte[] dest,
                                 float min, float range,
                                 final boolean interpolate)
  {
    // The only caller passes a positive range, so factor is finite.
    float factor = (float)this.maxSlot/range;
    final float maxValue = (float)this.maxSlot;

    int row, p, dataIndex;
    float v1, v2, v3, v4, val;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        v2 = data[offs + p]; // top left datum
        v3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          v1 = v2;
          v2 = data[offs + p + 1]; // top right datum
          v4 = data[offs + p + width + 1]; // bottom right datum

          val = ((9.0f*v1 + 3.0f*(v2+v3) + v4) / 16.0f);
          val = (val - min) * factor;
          // Clamping to 0..maxSlot keeps the narrowing cast inside the map. A NaN value fails both
          // tests and casts to 0, so NaN pixels show slot 0.
          if (val < 0)
            val = 0;
          if (val > maxValue)
            val = maxValue;
          dest[xx_p] = (byte)((short)val&0xff);

          val = ((9.0f*v2 + 3.0f*(v1+v4) + v3) / 16.0f);
          val = (val - min)  * factor;
          if (val < 0)
            val = 0;
          if (val > maxValue)
            val = maxValue;
          dest[xx_p + 1] = (byte)((short)val&0xff);

          val = ((9.0f*v3 + 3.0f*(v1+v4) + v2) / 16.0f);
          val = (val - min)  * factor;
          if (val < 0)
            val = 0;
          if (val > maxValue)
            val = maxValue;
          dest[xx_p + xx] = (byte)((short)val&0xff);

          val = ((9.0f*v4 + 3.0f*(v2+v3) + v1) / 16.0f);
          val = (val - min)  * factor;
          if (val < 0)
            val = 0;
          if (val > maxValue)
            val = maxValue;
          dest[xx_p + xx + 1] = (byte)((short)val&0xff);

          v3 = v4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        // This uses the same scale-then-clamp rule as the interpolated path, so NaN shows as slot
        // 0 here as well.
        val = (data[dataIndex++] - min) * factor;
        if (val < 0)
          val = 0;
        if (val > maxValue)
          val = maxValue;
        dest[p] = (byte)((short)val&0xff);
      } // for p
    } // else
  } // colourLookupFloat


  /**
   * Colour lookup into an image data set composed of doubles.
   * @param width width of the dataset in pixels.
   * @param height height of the dataset in pixels.
   * @param data a double array containing doubles.
   * @param offs offset into the double array.
   * @param dest the byte array which will be filled with output data.
   * If interpolate is false, then the size of this array must be at least width*height.
   * Otherwise, if interpolate is true, then it must be under 4 times this size.
   * @param min minimum for the lookup.
   * @param range range for the view.
   * @param interpolate whether to interpolate the lookup/
   */
  private void colourLookupDouble(final int width, final int height,
                                  final double[] data, final int offs,
                                  final byte[] dest,
                                  double min, double range,
                                  final boolean interpolate)
  {
    double dfactor = (double)this.maxSlot/range;
    final double maxValue = (double)this.maxSlot;

    int row, p, dataIndex;
    double dv1, dv2, dv3, dv4, dval;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (row = 0; row < height-1; row++)
      {
        p = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        dv2 = data[offs + p]; // top left datum
        dv3 = data[offs + p + width]; // bottom left datum

        for (int col = 0; col < width-1; col++)
        {
          dv1 = dv2;
          dv2 = data[offs + p + 1]; // top right datum
          dv4 = data[offs + p + width + 1]; // bottom right datum

          dval = ((9.0*dv1 + 3.0*(dv2+dv3) + dv4) / 16.0);
          dval = (dval - min) * dfactor;
          // As with floats, clamping keeps the cast within the map, and NaN ends up as slot 0.
          if (dval < 0)
            dval = 0;
          if (dval > maxValue)
            dval = maxValue;
          dest[xx_p] = (byte)((short)dval&0xff);

          dval = ((9.0*dv2 + 3.0*(dv1+dv4) + dv3) / 16.0);
          dval = (dval - min)  * dfactor;
          if (dval < 0)
            dval = 0;
          if (dval > maxValue)
            dval = maxValue;
          dest[xx_p + 1] = (byte)((short)dval&0xff);

          dval = ((9.0*dv3 + 3.0*(dv1+dv4) + dv2) / 16.0);
          dval = (dval - min)  * dfactor;
          if (dval < 0)
            dval = 0;
          if (dval > maxValue)
            dval = maxValue;
          dest[xx_p + xx] = (byte)((short)dval&0xff);

          dval = ((9.0*dv4 + 3.0*(dv2+dv3) + dv1) / 16.0);
          dval = (dval - min)  * dfactor;
          if (dval < 0)
            dval = 0;
          if (dval > maxValue)
            dval = maxValue;
          dest[xx_p + xx + 1] = (byte)((short)dval&0xff);

          dv3 = dv4;
          p++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      dataIndex = offs; // start at offset
      for (p = 0; p < width*height; p++)
      {
        dval = (data[dataIndex++] - min) * dfactor;
        if (dval < 0)
          dval = 0;
        if (dval > maxValue)
          dval = maxValue;
        dest[p] = (byte)((short)dval&0xff);
      } // for p
    } // else
  } // colourLookupDouble


  /**
   * Colour maps a packed, interlaced 24-bit RGB data array to ColorModel.getRGB format packed RGB.
   * This is suitable for creating a display image. The array must have 3 colour components per
   * pixel.
   * <p>For pixel i:
   * <pre>
   *   data[3*i]   red
   *   data[3*i+1] green
   *   data[3*i+2] blue
   * </pre>
   * The processed RGB values is an integer such that:
   * <pre>
   *  rgb[0] & 0xff represents the blue component of a pixel. value 0 is black; 255 is white.
   *  rgb[0] >> 8, & 0xff represents the green component
   *  rgb[0] >> 16, & 0xff represents the red component
   *  rgb[0] >> 24, & 0xff represents the alpha component
   *</pre>
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param data the unsigned byte RGB data.
   * @param offs the starting pixel offset for the RGB array.
   * @param dest the output of colour mapped pixels to write to. If interpolate is true,
   * then the output int array must be large enough to hold an interpolated image (2 * width * 2 * height pixels).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height pixels).
   * @param min minimum of the view.
   * @param max maximum of the view. If invert is true, then this value is actually used as the min.
   * @param invert whether to invert the RGB values when displaying.
   * @param mask if non-null, define a mask that will be applied to the output RGB data.
   * Only values where the mask is true are kept. The others are set to black with the given alpha.
   * @param interpolate whether to interpolate the output colour mapped image
   * @param alpha an alpha value to apply to the image, between 0 and 255 inclusive.
   * @param blankBackground whether to blank the background (to 0).
   */
  public static void colourLookupRGBInterlaced(final int width, final int height,
                                               final byte[] data, final int offs,
                                               int[] dest, short min, short max,
                                               final boolean invert,
                                               final BitSet mask,
                                               final boolean interpolate,
                                               final byte alpha,
                                               final boolean blankBackground)
  {
    int p;
    // A byte alpha widens with sign extension, but the shift discards the upper bits. Alpha 0xff
    // therefore gives 0xff000000.
    final int alphaInt = (int)alpha << 24;

    // set up range for lookup
    short irange = (short)(max - min);
    // This guards the divisions below. A window with max at or below min becomes one level wide.
    if (irange < 1)
      irange = 1;

    // deal with inverting range
    if (invert)
    {
      // Inversion flips the slope and anchors it at max: level max maps to 0 and level max minus
      // the range maps to 255. Example: min 0 and max 255 give (0-255)*255/-255 = 255 for input 0,
      // and 0 for input 255.
      irange *= -1;
      min = max;
    }

    int p_in;
    int r, g, b;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (int row = 0; row < height-1; row++)
      {
        p_in = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        int v1_r, v2_r, v3_r, v4_r;
        int v1_g, v2_g, v3_g, v4_g;
        int v1_b, v2_b, v3_b, v4_b;

        // Each pixel takes three bytes, red first. offs counts pixels, so pixel k starts at byte
        // 3*(offs+k).
        v2_r = data[3*(offs + p_in)+0] & 0xff;
        v2_g = data[3*(offs + p_in)+1] & 0xff;
        v2_b = data[3*(offs + p_in)+2] & 0xff;
        v3_r = data[3*(offs + p_in+width)+0] & 0xff;
        v3_g = data[3*(offs + p_in+width)+1] & 0xff;
        v3_b = data[3*(offs + p_in+width)+2] & 0xff;

        for (int col = 0; col < width-1; col++)
        {
          v1_r = v2_r;
          v2_r = data[3*(offs + p_in+1)+0] & 0xff;
          v4_r = data[3*(offs + p_in+width+1)+0] & 0xff;
          v1_g = v2_g;
          v2_g = data[3*(offs + p_in+1)+1] & 0xff;
          v4_g = data[3*(offs + p_in+width+1)+1] & 0xff;
          v1_b = v2_b;
          v2_b = data[3*(offs + p_in+1)+2] & 0xff;
          v4_b = data[3*(offs + p_in+width+1)+2] & 0xff;

          // Each channel uses the same quarter-step weights as the indexed lookups. It is then
          // scaled to the window and clamped to 0..255.
          r = ((9*v1_r + 3*(v2_r+v3_r) + v4_r) / 16 - min) * 255 / irange;
          g = ((9*v1_g + 3*(v2_g+v3_g) + v4_g) / 16 - min) * 255 / irange;
          b = ((9*v1_b + 3*(v2_b+v3_b) + v4_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          // The result is packed as alpha in bits 24-31, red in 16-23, green in 8-15 and blue in
          // 0-7.
          dest[xx_p] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v2_r + 3*(v1_r+v4_r) + v3_r) / 16 - min) * 255 / irange;
          g = ((9*v2_g + 3*(v1_g+v4_g) + v3_g) / 16 - min) * 255 / irange;
          b = ((9*v2_b + 3*(v1_b+v4_b) + v3_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + 1] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v3_r + 3*(v1_r+v4_r) + v2_r) / 16 - min) * 255 / irange;
          g = ((9*v3_g + 3*(v1_g+v4_g) + v2_g) / 16 - min) * 255 / irange;
          b = ((9*v3_b + 3*(v1_b+v4_b) + v2_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v4_r + 3*(v2_r+v3_r) + v1_r) / 16 - min) * 255 / irange;
          g = ((9*v4_g + 3*(v2_g+v3_g) + v1_g) / 16 - min) * 255 / irange;
          b = ((9*v4_b + 3*(v2_b+v3_b) + v1_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx + 1] = alphaInt | (r << 16) | (g << 8) | b;

          v3_r = v4_r;
          v3_g = v4_g;
          v3_b = v4_b;
          p_in++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      p = 0; // start at 0 data
      // The bytes are copied unscaled only when the window is exactly 0..255. Inversion makes
      // irange negative, so an inverted lookup never takes this path.
      if ((min == 0) && (irange == 255)) // no scaling needed
        for (; p < width*height; p++)
        {
          dest[p] = alphaInt | ((data[3*(offs + p)+0] & 0xff) << 16) | ((data[3*(offs + p)+1] & 0xff) << 8) | (data[3*(offs + p)+2] & 0xff);
        }
      else
        while (p < width*height)
        {
          r = (((data[3*(offs + p)+0] & 0xff) - min) * 255) / irange;
          g = (((data[3*(offs + p)+1] & 0xff) - min) * 255) / irange;
          b = (((data[3*(offs + p)+2] & 0xff) - min) * 255) / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[p++] = alphaInt | (r << 16) | (g << 8) | b;
        } // else
    } // else

    // apply the mask
    if (mask != null)
      maskRGB(dest, mask, width, height, alpha, interpolate);

    // This runs after masking, so masked pixels, which are black, also become fully transparent.
    if (blankBackground)
      setTransparentBackground(dest);
  } // colourLookupRGBInterlaced()


  /**
   * Colour maps an RGB byte array stored as separate red, green and blue planes.
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param data the RGB data stored separately in planes.
   * @param offs the starting offset for the RGB array.
   * @param dest the output of colour mapped pixels to write to. If interpolate is true,
   * then the output int array must be large enough to hold an interpolated image (2 * width * 2 * height pixels).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height pixels).
   * @param min minimum of the view.
   * @param max maximum of the view. If invert is true, then this value is actually used as the min.
   * @param invert whether to invert the RGB values when displaying.
   * @param mask if non-null, define a mask that will be applied to the output RGB data.
   * Only values where the mask is true are kept. The others are set to black with the given alpha.
   * @param interpolate whether to interpolate the output colour mapped image
   * @param alpha an alpha value to apply to the image, between 0 and 255 inclusive.
   * @param blankBackground whether to blank the background (to 0).
   */
  public static void colourLookupRGBByPlane(final int width, final int height,
                                            final byte[] data, final int offs,
                                            int[] dest, short min, short max,
                                            final boolean invert,
                                            final BitSet mask,
                                            final boolean interpolate,
                                            final byte alpha,
                                            final boolean blankBackground)
  {
    int p;
    final int alphaInt = (int)alpha << 24;

    final int length = width*height;
    // The data holds three equal planes: red, then green, then blue. Channel values for pixel k
    // lie at offs+k plus 0, 1 or 2 plane lengths. Example: 300 bytes give planes of 100.
    final int planeLength = data.length / 3;

    // set up range for lookup
    short irange = (short)(max - min);
    if (irange < 1)
      irange = 1;

    // deal with inverting range
    if (invert)
    {
      irange *= -1;
      min = max;
    }

    int p_in;
    int r, g, b;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (int row = 0; row < height-1; row++)
      {
        p_in = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        int v1_r, v2_r, v3_r, v4_r;
        int v1_g, v2_g, v3_g, v4_g;
        int v1_b, v2_b, v3_b, v4_b;

        v2_r = data[offs + p_in] & 0xff;
        v2_g = data[offs + p_in + planeLength] & 0xff;
        v2_b = data[offs + p_in + 2*planeLength] & 0xff;
        v3_r = data[offs + p_in + width] & 0xff;
        v3_g = data[offs + p_in + width + planeLength] & 0xff;
        v3_b = data[offs + p_in + width + 2*planeLength] & 0xff;

        for (int col = 0; col < width-1; col++)
        {
          v1_r = v2_r;
          v2_r = data[offs + p_in+1] & 0xff;
          v4_r = data[offs + p_in+width+1] & 0xff;
          v1_g = v2_g;
          v2_g = data[offs + p_in+1+planeLength] & 0xff;
          v4_g = data[offs + p_in+width+1+planeLength] & 0xff;
          v1_b = v2_b;
          v2_b = data[offs + p_in+1+2*planeLength] & 0xff;
          v4_b = data[offs + p_in+width+1+2*planeLength] & 0xff;

          r = ((9*v1_r + 3*(v2_r+v3_r) + v4_r) / 16 - min) * 255 / irange;
          g = ((9*v1_g + 3*(v2_g+v3_g) + v4_g) / 16 - min) * 255 / irange;
          b = ((9*v1_b + 3*(v2_b+v3_b) + v4_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v2_r + 3*(v1_r+v4_r) + v3_r) / 16 - min) * 255 / irange;
          g = ((9*v2_g + 3*(v1_g+v4_g) + v3_g) / 16 - min) * 255 / irange;
          b = ((9*v2_b + 3*(v1_b+v4_b) + v3_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + 1] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v3_r + 3*(v1_r+v4_r) + v2_r) / 16 - min) * 255 / irange;
          g = ((9*v3_g + 3*(v1_g+v4_g) + v2_g) / 16 - min) * 255 / irange;
          b = ((9*v3_b + 3*(v1_b+v4_b) + v2_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v4_r + 3*(v2_r+v3_r) + v1_r) / 16 - min) * 255 / irange;
          g = ((9*v4_g + 3*(v2_g+v3_g) + v1_g) / 16 - min) * 255 / irange;
          b = ((9*v4_b + 3*(v2_b+v3_b) + v1_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx + 1] = alphaInt | (r << 16) | (g << 8) | b;

          v3_r = v4_r;
          v3_g = v4_g;
          v3_b = v4_b;
          p_in++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      p = 0; // start at 0 data
      // As in the interlaced version, a straight copy is made only for an uninverted 0..255
      // window.
      if ((min == 0) && (irange == 255)) // no scaling needed
        for (; p < length; p++)
        {
          dest[p] = alphaInt | ((data[offs + p] & 0xff) << 16) | ((data[offs + p + planeLength] & 0xff) << 8) | (data[offs + p + 2*planeLength] & 0xff);
        }
      else
        while (p < length)
        {
          r = (((data[offs + p] & 0xff) - min) * 255) / irange;
          g = (((data[offs + p + planeLength] & 0xff) - min) * 255) / irange;
          b = (((data[offs + p + 2*planeLength] & 0xff) - min) * 255) / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[p++] = alphaInt | (r << 16) | (g << 8) | b;
        } // else
    } // else

    // apply the mask
    if (mask != null)
      maskRGB(dest, mask, width, height, alpha, interpolate);

    // Blanking follows masking here as well, so masked pixels end up fully transparent.
    if (blankBackground)
      setTransparentBackground(dest);
  } // colourLookupRGBByPlane()


  /**
   * Apply the mask to a packed RGB output dataset.
   * @param dest the packed RGB output dataset.
   * @param mask the mask to apply. Only values where this has a true value are kept.
   * The others are set to black with the given alpha.
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param alpha an alpha value to apply to the image, between 0 and 255 inclusive.
   * @param interpolate whether to interpolate the image.
   */
  private static void maskRGB(final int[] dest, final BitSet mask,
                              final int width, final int height, final byte alpha,
                              final boolean interpolate)
  {
    final int len = width*height;
    // Masked pixels become black with the given alpha. The shift discards the sign extension of
    // the byte.
    final int alphaInt = alpha << 24;
    if (interpolate)
    {
      int index, p;
      final int width2 = 2 * width;

      for (int row = 0; row < height; row++)
      {
        index = row * width;
        // This is 4*row*width, the start of output row 2*row. Each input pixel covers a 2x2 output
        // block here.
        p = index;
        p *= 4;

        for (int col = 0; col < width; col++, index++, p += 2)
        {
          if (!mask.get(index))
          {
            dest[p] = alphaInt;
            dest[p + 1] = alphaInt;
            dest[p + width2] = alphaInt;
            dest[p + width2 + 1] = alphaInt;
          }  // if
        } // for
      } // for
    }
    else // no interpolation
    {
      for (int i = 0; i < len; i++)
        if (!mask.get(i))
          dest[i] = alphaInt;
    } // else
  } // maskRGB()


  /**
   * Colour maps a packed 32-bit data array to ColorModel.getRGB format packed RGB.
   * This is suitable for creating a display image.
   * <p>For pixel i:
   * <pre>
   *   src[4*i]   red
   *   src[4*i+1] green
   *   src[4*i+2] blue
   *   src[4*i+3] (not used)
   * </pre>
   * The processed RGB values is an integer such that:
   * <pre>
   *  rgb[0] & 0xff represents the blue component of a pixel. value 0 is black; 255 is white.
   *  rgb[0] >> 8, & 0xff represents the green component
   *  rgb[0] >> 16, & 0xff represents the red component
   *  rgb[0] >> 24, & 0xff represents the alpha component
   *</pre>
   * @param width width of the output image dataset in pixels.
   * @param height height of the output image dataset in pixels.
   * @param src the unsigned byte colour level data.
   * @param offs the starting offset for the data array.
   * @param dest the output of colour mapped pixels to write to. If interpolate is true,
   * then the output byte array must be large enough to hold an interpolated image (2 * width * 2 * height pixels).
   * Otherwise, then it must be large enough to hold an un-interpolated image (width * height pixels).
   * @param min minimum of the view.
   * @param max maximum of the view. If invert is true, then this value is actually used as the min.
   * @param invert whether to invert the RGB values when displaying.
   * @param mask if non-null, define a mask that will be applied to the output RGB data.
   * Only values where the mask is true are kept. The others are set to black with the given alpha.
   * @param interpolate whether to interpolate the output colour mapped image
   * @param alpha an alpha value to apply to the image, between 0 and 255 inclusive.
   * @param blankBackground whether to blank the background (to 0).
   */
  public static void colourLookupColourPacked(final int width, final int height,
                                              final byte[] src, final int offs,
                                              int[] dest, short min, short max,
                                              final boolean invert,
                                              final BitSet mask,
                                              final boolean interpolate,
                                              final byte alpha,
                                              final boolean blankBackground)
  {
    int p;
    final int alphaInt = (int)alpha << 24;

    // set up range for lookup
    short irange = (short)(max - min);
    if (irange < 1)
      irange = 1;

    // deal with inverting range
    if (invert)
    {
      irange *= -1;
      min = max;
    }

    int p_in;
    int r, g, b;

    if (interpolate)
    {
      final int xx, yy;
      xx = 2 * width; // incr for row
      yy = 2 * height; // max row index
      for (int row = 0; row < height-1; row++)
      {
        p_in = row*width;
        int xx_p = (2 * row + 1) * xx + 1;

        int v1_r, v2_r, v3_r, v4_r;
        int v1_g, v2_g, v3_g, v4_g;
        int v1_b, v2_b, v3_b, v4_b;

        // Each pixel takes four bytes: red, green, blue and one unused byte. Pixel k starts at
        // byte 4*(offs+k).
        v2_r = src[4*(offs + p_in)+0] & 0xff;
        v2_g = src[4*(offs + p_in)+1] & 0xff;
        v2_b = src[4*(offs + p_in)+2] & 0xff;
        v3_r = src[4*(offs + p_in+width)+0] & 0xff;
        v3_g = src[4*(offs + p_in+width)+1] & 0xff;
        v3_b = src[4*(offs + p_in+width)+2] & 0xff;

        for (int col = 0; col < width-1; col++)
        {
          v1_r = v2_r;
          v2_r = src[4*(offs + p_in+1)+0] & 0xff;
          v4_r = src[4*(offs + p_in+width+1)+0] & 0xff;
          v1_g = v2_g;
          v2_g = src[4*(offs + p_in+1)+1] & 0xff;
          v4_g = src[4*(offs + p_in+width+1)+1] & 0xff;
          v1_b = v2_b;
          v2_b = src[4*(offs + p_in+1)+2] & 0xff;
          v4_b = src[4*(offs + p_in+width+1)+2] & 0xff;

          r = ((9*v1_r + 3*(v2_r+v3_r) + v4_r) / 16 - min) * 255 / irange;
          g = ((9*v1_g + 3*(v2_g+v3_g) + v4_g) / 16 - min) * 255 / irange;
          b = ((9*v1_b + 3*(v2_b+v3_b) + v4_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v2_r + 3*(v1_r+v4_r) + v3_r) / 16 - min) * 255 / irange;
          g = ((9*v2_g + 3*(v1_g+v4_g) + v3_g) / 16 - min) * 255 / irange;
          b = ((9*v2_b + 3*(v1_b+v4_b) + v3_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + 1] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v3_r + 3*(v1_r+v4_r) + v2_r) / 16 - min) * 255 / irange;
          g = ((9*v3_g + 3*(v1_g+v4_g) + v2_g) / 16 - min) * 255 / irange;
          b = ((9*v3_b + 3*(v1_b+v4_b) + v2_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx] = alphaInt | (r << 16) | (g << 8) | b;

          r = ((9*v4_r + 3*(v2_r+v3_r) + v1_r) / 16 - min) * 255 / irange;
          g = ((9*v4_g + 3*(v2_g+v3_g) + v1_g) / 16 - min) * 255 / irange;
          b = ((9*v4_b + 3*(v2_b+v3_b) + v1_b) / 16 - min) * 255 / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[xx_p + xx + 1] = alphaInt | (r << 16) | (g << 8) | b;

          v3_r = v4_r;
          v3_g = v4_g;
          v3_b = v4_b;
          p_in++;
          xx_p += 2;
        } // for col

        // replicate edge pixels
        dest[(2 * row + 1) * xx] = dest[(2 * row + 1) * xx + 1]; // left edge
        dest[(2 * row + 2) * xx] = dest[(2 * row + 2) * xx + 1];
        dest[(2 * row + 2) * xx - 1] = dest[(2 * row + 2) * xx - 2]; // right edge
        dest[(2 * row + 3) * xx - 1] = dest[(2 * row + 3) * xx - 2];
      } // for row

      // replicate edge rows
      for (int col = 0; col < xx; col++)
      {
        dest[col] = dest[col+xx];
        dest[(yy - 1) * xx + col] = dest[(yy - 2) * xx + col];
      }
    }
    else
    {
      p = 0; // start at 0 data
      // Unscaled copy only for an uninverted 0..255 window.
      if ((min == 0) && (irange == 255)) // no scaling needed
      {
        for (; p < width * height; p++)
        {
          dest[p] = alphaInt | (src[4 * (offs + p) + 0] & 0xff) << 16 | (src[4 * (offs + p) + 1] & 0xff) << 8 | (src[4 * (offs + p) + 2] & 0xff);
        }
      }
      else
        while (p < width*height)
        {
          r = (((src[4*(offs + p)+0] & 0xff) - min) * 255) / irange;
          g = (((src[4*(offs + p)+1] & 0xff) - min) * 255) / irange;
          b = (((src[4*(offs + p)+2] & 0xff) - min) * 255) / irange;
          if (r > 255)
            r = 255;
          if (r < 0)
            r = 0;
          if (g > 255)
            g = 255;
          if (g < 0)
            g = 0;
          if (b > 255)
            b = 255;
          if (b < 0)
            b = 0;
          dest[p++] = alphaInt | (r << 16) | (g << 8) | b;
        } // else
    } // else

    // apply the mask
    if (mask != null)
      maskRGB(dest, mask, width, height, alpha, interpolate);

    if (blankBackground)
      setTransparentBackground(dest);
  } // colourLookupColourPacked()


  /**
   * Sets the black pixels of a packed RGB dataset to fully transparent.
   * @param dest the packed RGB dataset.
   */
  private static void setTransparentBackground(int[] dest)
  {
    final int len = dest.length;
    // Every pixel whose colour is black becomes 0, and so fully transparent, whatever its alpha.
    // This covers black image pixels as well as masked ones.
    for (int i = 0; i < len; i++)
      if ((dest[i] & 0xffffff) == 0)
        dest[i] = 0;
  } // setTransparentBackground()


  /**
   * Fetch the number of entries in this colour mapping.
   * @return the number of slots.
   */
  public int getNSlots()
  {
    return this.nSlots;
  } // getNSlots()


  /**
   * Get the colour of a particular slot of the colour mapping.
   * @param slot the index of the slot of interest.
   * @return the Color of the slot.
   */
  public Color getColour(short slot)
  {
    // Out-of-range slots are clamped to the first or last entry rather than throwing.
    if (slot < 0)
      slot = 0;
    if (slot >= this.nSlots)
      slot = (short)(this.nSlots-1);

    // Color(int) ignores the alpha byte, so the returned colour is always opaque.
    return new Color(this.cm.getRGB(slot));
  } // getColour()


  /**
   * Fetch whether this is a grey-scale colour mapping.
   * @return true if the colour mapping is grey-scale, false if not.
   */
  public boolean isGreyScale()
  {
    return this.isGreyScale;
  } // isGreyScale()


  /**
   * Fetch the height in pixels of the icon.
   * This is part of the javax.swing.Icon interface.
   * @return the icon height in pixels.
   */
  @Override
  public int getIconHeight()
  {
    return UIScaling.scaleInt(DESIGN_ICON_SIZE);
  } // getIconHeight()


  /**
   * Fetch the width in pixels of the icon. This is part of
   * the javax.swing.Icon interface.
   * @return the icon width in pixels.
   */
  @Override
  public int getIconWidth()
  {
    return UIScaling.scaleInt(DESIGN_ICON_SIZE);
  } // getIconWidth()


  /**
   * Paint the icon as a vertical ramp of the colour mapping's colours. This is part of the
   * javax.swing.Icon interface.
   * @param c the component this icon is being painted into.
   * @param g the graphics context to paint the icon into.
   * @param x horizontal graphics location.
   * @param y vertical graphics location.
   */
  @Override
  public void paintIcon(final Component c, final Graphics g,
                        final int x, final int y)
  {
    final int width = this.getIconWidth();
    final int height = this.getIconHeight();

    short colour;
    for (int iy = 0; iy < height; iy++)
    {
      // The top row shows the top slot and the bottom row shows slot 0. Example: at a height of
      // 16, row 0 gives 15*255/15 = 255 and row 15 gives 0.
      colour = (short)((height-iy-1) * this.maxSlot / (height-1));
      g.setPaintMode();
      g.setColor(new Color(this.cm.getRGB(colour)));
      g.drawLine(x, y+iy, x+width, y+iy);
    }
  } // paintIcon()


  /**
   * Fetch a String format for this colour mapping. This consists of a comma-separated list of integer RGB (red-green-blue)
   * values between 0 and 255 inclusive. For example:
   * <pre>
   * {0,0,0}{66,82,71}...{255,255,255}
   * </pre>
   * There must be no leading or trailing white space characters in the entries string, and no spaces between the
   * comma separators.
   * This string is suitable for external storage, and subsequent recreation of the colour mapping through the
   * {@link ColourMapping#newInstance(String)} method.
   * @return a String representation of this colour mapping, suitable for storage and subsequent re-creation.
   */
  public String getEntriesString()
  {
    // This compares colours, not identity. Any map equal to a current greyscale is written as the
    // keyword, so reading it back follows the display settings in force at that time.
    if (this.equals(ColourMapping.MONOCHROME1))
      return "MONOCHROME1";

    if (this.equals(ColourMapping.MONOCHROME2))
      return "MONOCHROME2";

    StringBuilder stringBuilder = new StringBuilder();
    Color colour;

    for (short slot = 0; slot < this.nSlots; slot++)
    {
      colour = new Color(this.cm.getRGB(slot));
      stringBuilder.append("{" + Integer.toString(colour.getRed()) + "," +
                                Integer.toString(colour.getGreen()) + "," +
                                Integer.toString(colour.getBlue()) + "}");
    }

    return stringBuilder.toString();
  } // getEntriesString()

  /**
   * Fetches a String representation of the colour mapping
   * @return a String representation of the colour mapping
   */
  @Override
  public String toString()
  {
    return this.mapName;
  } // toString()


  /**
   * Create a new instance of a ColourMapping, with the same characteristics as this.
   * @return the new instance.
   */
  @Override
  public ColourMapping clone()
  {
    try
    {
      ColourMapping cmap = (ColourMapping)super.clone();

      // clone the IndexColorModel
      byte[] r = new byte[this.nSlots];
      byte[] g = new byte[this.nSlots];
      byte[] b = new byte[this.nSlots];
      Color colour;

      for (short slot = 0; slot < this.nSlots; slot++)
      {
        colour = this.getColour(slot);
        r[slot] = (byte)(colour.getRed()&0xff);
        g[slot] = (byte)(colour.getGreen()&0xff);
        b[slot] = (byte)(colour.getBlue()&0xff);
      } // for
      // The clone gets its own colour model rather than the one super.clone() shares.
      cmap.cm = new IndexColorModel(8, this.nSlots, r, g, b);

      return cmap;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.getMessage());
    }
  } // clone()


  /**
   * Set the display settings.
   * @param minLuminance minimum luminance in cd/m^2.
   * @param maxLuminance maximum luminance in cd/m^2.
   * @param gamma display gamma value.
   * @exception IllegalArgumentException if a parameter is out of range.
   */
  public static void setDisplaySettings(final float minLuminance, final float maxLuminance, final float gamma)
  {
    // Each limit is checked separately, and max must exceed min. These are the same rules
    // getLinearizedGreyscale enforces.
    if (minLuminance < MIN_LUMINANCE)
      throw new IllegalArgumentException("min. luminance is below minimum allowed (" + MIN_LUMINANCE + ")");
    else if (maxLuminance > MAX_LUMINANCE)
      throw new IllegalArgumentException("max. luminance is above maximum allowed (" + MAX_LUMINANCE + ")");
    else if (maxLuminance <= minLuminance)
      throw new IllegalArgumentException("max. luminance must be greater than min. luminance");
    else if (gamma < MIN_GAMMA)
      throw new IllegalArgumentException("gamma is below minimum allowed (" + MIN_GAMMA + ")");
    else if (gamma > MAX_GAMMA)
      throw new IllegalArgumentException("gamma is above maximum allowed (" + MAX_GAMMA + ")");

    // The tables of the shared greyscale instances are replaced in place, so every holder of them
    // sees the new calibration at once. Nothing is stored until savePreferences is called.
    MONOCHROME1.cm = getLinearizedGreyscale(minLuminance, maxLuminance, gamma, true);
    MONOCHROME2.cm = getLinearizedGreyscale(minLuminance, maxLuminance, gamma, false);
    preferredMinLuminance = minLuminance;
    preferredMaxLuminance = maxLuminance;
    preferredGamma = gamma;
  } // setDisplaySettings()


  /**
   * Save the display settings that were set through {@link #setDisplaySettings(float, float, float)}.
   */
  public static void savePreferences()
  {
      // The keys carry the machine's MAC address, so each machine keeps its own calibration within
      // the same user node.
      Preferences p = Preferences.userRoot().node("com/velsavia/image");
      p.putFloat(MIN_LUMINANCE_PREFERENCE_NAME, preferredMinLuminance);
      p.putFloat(MAX_LUMINANCE_PREFERENCE_NAME, preferredMaxLuminance);
      p.putFloat(GAMMA_PREFERENCE_NAME, preferredGamma);
  } // savePreferences()


  /**
   * Fetch the minimum screen luminance in cd/m^2 that is supported by this colour mapping.
   * @return the minimum screen luminance, in cd/m^2
   */
  public static float getMinLuminance()
  {
    return preferredMinLuminance;
  } // getMinLuminance()


  /**
   * Fetch the maximum screen luminance in cd/m^2 that is supported by this colour mapping.
   * @return the maximum screen luminance, in cd/m^2
   */
  public static float getMaxLuminance()
  {
    return preferredMaxLuminance;
  } // getMaxLuminance()


  /**
   * Fetch the display gamma this colour mapping is calibrated for.
   * @return the display gamma the colour mapping is calibrated for.
   */
  public static float getGamma()
  {
    return preferredGamma;
  } // getGamma()


  /**
   * Creates a linearized greyscale IndexColorModel according to DICOM Part 14 (Grayscale Display Function).
   * In the generated IndexColorModel, reds, greens and blues are the same, and are of type byte in the range [0, 255].
   * @param minLuminance minimum of the luminance range in cd/m^2. This must be in the range (0.1, 3900).
   * @param maxLuminance maximum of the luminance range in cd/m^2. This must be in the range (0.1, 3900).
   * @param gamma the display gamma. This must be in the range [1.0, 3.0].
   * @param inverted whether to invert the grey scale mapping.
   * @return a linearized IndexColorModel
   * @exception IllegalArgumentException if a parameter is out of range.
   */
  private static final IndexColorModel getLinearizedGreyscale(final float minLuminance, final float maxLuminance,
                                                              final float gamma, final boolean inverted)
  {
    // check input parameters are valid
    if (minLuminance < MIN_LUMINANCE)
      throw new IllegalArgumentException("invalid minimum luminance - must be greater than " + MIN_LUMINANCE);
    // These checks keep both limits inside the range toJ accepts, so the toJ calls below do not
    // throw.
    if (maxLuminance > MAX_LUMINANCE)
      throw new IllegalArgumentException("invalid maximum luminance - must be less than " + MAX_LUMINANCE);
    if (maxLuminance <= minLuminance)
      throw new IllegalArgumentException("invalid min/max luminanceL min must be less than max");
    if ((gamma < MIN_GAMMA) || (gamma > MAX_GAMMA))
      throw new IllegalArgumentException("invalid gamma");

    // The grey levels are equally spaced in J rather than in luminance. 256 levels span toJ(min)
    // to toJ(max) in 255 equal steps.
    final double minJ = toJ(minLuminance);                   // J for first point
    final double jStep = (toJ(maxLuminance) - minJ) / 255.0; // J step for 256 equally spaced greyscale steps
    final byte[] reds = new byte[256];
    final byte[] greens = new byte[256];
    final byte[] blues = new byte[256];
    // J advances by repeated addition of jStep, so the last step carries the accumulated rounding.
    double J = minJ; // initialize for first step
    byte b; // grey level for the current step

    for (int iStep = 0; iStep < 256; iStep++, J += jStep)
    {
      // The step's luminance is normalised to 0..1 across the display range and raised to 1/gamma,
      // so a display applying gamma gets back the wanted luminance. It is then scaled to 0..255.
      // Step 0 gives about 0 and step 255 about 255.
      b = (byte)((int)Math.round(Math.pow((toLuminance(J) - minLuminance) / (maxLuminance - minLuminance), 1.0 / gamma) * 255.0) & 0xff);
      // The inverted table stores the same levels in reverse slot order.
      if (inverted)
        blues[255 - iStep] = greens[255 - iStep] = reds[255 - iStep] = b;
      else
        blues[iStep] = greens[iStep] = reds[iStep] = b;
    } // for

    return new IndexColorModel(8, 256, reds, greens, blues); // 256-entry standard greyscale lookup table
  } // getLinearizedGreyscale()


  /**
   * Implements the Barten model of human contrast sensitivity function equation to get a luminance from a
   * JND index. This uses the approximation optimised for the range 1 < J < 1023 from DICOM Part 14 (Grayscale
   * Display Function Standard (GSDF)).
   * @param JNDIndex the JND index.
   * @return the luminance in cd/m^2.
   * @exception IllegalArgumentException if parameter is out of range.
   */
  private static double toLuminance(final double JNDIndex)
  {
    if ((JNDIndex < 1.0) || (JNDIndex > 1023.0))
      throw new IllegalArgumentException("invalid Barten JND index (" + JNDIndex + ")");

    // The luminance is 10 raised to a rational function of ln J. The square is reused for the
    // higher powers.
    final double lnJNDIndex = StrictMath.log(JNDIndex);
    final double lnJNDIndexSquared = lnJNDIndex * lnJNDIndex;

    return Math.pow(10.0,
                    (BARTEN_NUMERATOR_CONSTANT    +
                     BARTEN_NUMERATOR_LOG         * lnJNDIndex                                               +
                     BARTEN_NUMERATOR_LOG_SQUARED * lnJNDIndexSquared                                        +
                     BARTEN_NUMERATOR_LOG_CUBED   * lnJNDIndexSquared * lnJNDIndex                           +
                     BARTEN_NUMERATOR_LOG_QUARTIC * lnJNDIndexSquared * lnJNDIndexSquared                      )
                    /
                    (1.0                                                                                         +
                     BARTEN_DENOMINATOR_LOG       * lnJNDIndex                                               +
                     BARTEN_DENOMINATOR_LOG_SQUARED  * lnJNDIndexSquared                                     +
                     BARTEN_DENOMINATOR_LOG_CUBED * lnJNDIndexSquared * lnJNDIndex                           +
                     BARTEN_DENOMINATOR_LOG_QUARTIC * lnJNDIndexSquared * lnJNDIndexSquared                    +
                     BARTEN_DENOMINATOR_LOG_QUINTIC * lnJNDIndexSquared * lnJNDIndexSquared * lnJNDIndex          )
                       );
  } // toLuminance()


  /**
   * Implements the Barten model of human contrast sensitivity function equation to get JND index from a luminance.
   * This uses the approximation optimised for the range 0.1 < L < 3900 from DICOM Part 14 (Grayscale Display
   * Function Standard (GSDF)).
   * @param luminance the luminance in cd/m^2.
   * @return a JND index.
   * @exception IllegalArgumentException if parameter is out of range.
   */
  private static double toJ(final double luminance)
  {
    if ((luminance < (double)(MIN_LUMINANCE)) || (luminance > MAX_LUMINANCE))
      throw new IllegalArgumentException("invalid luminance (" + luminance + ")");

    // log10 is computed as the natural log divided by ln 10, which is held in LOG10.
    final double log10Luminance = StrictMath.log(luminance)/LOG10;
    final double log10LuminanceSquared = log10Luminance * log10Luminance;
    final double log10LuminanceQuartic = log10LuminanceSquared * log10LuminanceSquared;

    // This is a polynomial of degree 8 in log10 of the luminance. The quartic term is reused to
    // form the higher powers.
    return JND_POLY_CONSTANT                                    +
           JND_POLY_LINEAR           * log10Luminance           +
           JND_POLY_QUADRATIC        * log10LuminanceSquared                                    +
           JND_POLY_CUBIC            * log10Luminance * log10LuminanceSquared                   +
           JND_POLY_QUARTIC          * log10LuminanceQuartic                                    +
           JND_POLY_QUARTIC_LINEAR   * log10Luminance * log10LuminanceQuartic                   +
           JND_POLY_QUARTIC_QUADRATIC * log10LuminanceSquared * log10LuminanceQuartic             +
           JND_POLY_QUARTIC_CUBIC * log10Luminance * log10LuminanceSquared * log10LuminanceQuartic +
           JND_POLY_QUINTIC_SQUARED * log10LuminanceQuartic * log10LuminanceQuartic;
  } // toJ()


  /**
   * Return a List of all ColourMappings that are built into this class.
   * @return a List of all built-in ColourMappings.
   */
  public static List<ColourMapping> getBuiltInMappings()
  {
    final List<ColourMapping> L = new ArrayList<>(BUILT_IN_MAPPINGS.length);
    for (ColourMapping builtInMapping : BUILT_IN_MAPPINGS)
        L.add(builtInMapping);
    return L;
  } // getBuiltInMappings()


  /**
   * Return a List of all user ColourMappings that have been installed.
   * @return a List of all user ColourMappings that have been installed
   */
  public static List<ColourMapping> getUserMappings()
  {
      synchronized (userColourMappings)
      {
          // A copy is taken under the lock, so callers can iterate it without holding the lock.
          return new LinkedList<>(userColourMappings);
      }
  } // getUserMappings()


  /**
   * Returns a list of all the installed colour mappings.
   * @return a list of installed colour mappings.
   */
  public static List<ColourMapping> getAllColourMappings()
  {
      final List<ColourMapping> list = new LinkedList<>();
      List L;

      // Built-in maps come first, in BUILT_IN_MAPPINGS order, followed by a snapshot of the user
      // maps.
      L = ColourMapping.getBuiltInMappings();
      list.addAll(L);

      L = ColourMapping.getUserMappings();
      list.addAll(L);

      return list;
  } // getAllColourMappings()


  /**
   * Gets a comma-separated String of the names of all the installed colour mappings, suitable for
   * inclusion in command-line help output. For example:<br>
   * <code>"Grey scale", "Inverted grey scale", "Rainbow scale 2"</code>
   * @return a comma-separated String of the names of all the installed colour mappings.
   */
  public static String getAllColourMapNames()
  {
      final List<ColourMapping> AL;
      String[] names;

      AL = ColourMapping.getAllColourMappings();
      names = new String[AL.size()];
      for (int i = 0; i < AL.size(); i++)
      {
          names[i] = "\"" + AL.get(i).mapName + "\"";
      }

      return String.join(", ", names);
  } // getAllColourMapNames()


  /**
   * Save the user-installed colour mappings as a Preference String.
   */
  private static void saveUserColourMappings()
  {
      final Preferences p = Preferences.userRoot().node("com/velsavia/image");

      // first remove all the old entries in the Preferences
      try
      {
          // Old keys are removed first, so a shorter list leaves no stale entries behind.
          String[] keys = p.keys();
          for (String key : keys)
          {
              if (key.startsWith(USER_COLOUR_MAPPINGS_PREFERENCE_NAME_ROOT))
                  p.remove(key);
          }
      }
      catch (java.util.prefs.BackingStoreException bse)
      {
          // non-fatal
      }

      // now add the new entries
      int index = 1;
      for (final ColourMapping mapping : userColourMappings)
      {
          // Keys are numbered from 1 in list order. Each value is name, separator, entries string.
          p.put(USER_COLOUR_MAPPINGS_PREFERENCE_NAME_ROOT + Integer.toString(index),
                mapping.mapName + MAPPING_NAME_SEPARATOR + mapping.getEntriesString());
          index++;
      }
  } // saveUserColourMappings()


  /**
   * Parse a String representation of a ColourMapping.
   * @param s the String, of the form name:entries.
   * @return the parsed ColourMapping.
   * @throws InvalidColourMappingException if the String cannot be parsed.
   */
  private static ColourMapping parse(String s)
          throws InvalidColourMappingException
  {
      String str = s.trim();
      // The string is split at the first separator. The name comes before it, and the entries or a
      // greyscale keyword after it.
      int index = str.indexOf(MAPPING_NAME_SEPARATOR);
      if (index < 0)
          throw new InvalidColourMappingException("could not get colour mapping from \"" + str + "\"");
      ColourMapping mapping = ColourMapping.newInstance(str.substring(index+1).trim());
      // A greyscale keyword yields a shared built-in, which must keep its own name.
      if ((mapping == MONOCHROME1) || (mapping == MONOCHROME2))
          mapping = mapping.clone();
      mapping.mapName = str.substring(0, index).trim();

      return mapping;
  } // parse()


  /**
   * Fetches whether two ColourMapping objects are equivalent.
   * We do this by comparing RGB levells for each index position.
   * @param o the other object to compare.
   * @return true if they are the same.
   */
  @Override
  public boolean equals(Object o)
  {
      // Slot count and opaque RGB are compared per slot. Names and alpha are ignored.
      if (!(o instanceof ColourMapping) ||
          this.nSlots != ((ColourMapping)o).nSlots)
          return false;
      else
      {
          for (short slot = 0; slot < this.nSlots; slot++)
          {
              if (!this.getColour(slot).equals(((ColourMapping)o).getColour(slot)))
                  return false;
          } // for
      } // else
      return true;
  } // equals()


  /**
   * Fetches the hashcode. This is generated simply by adding together all
   * the red, green and blue components of the colour mapping.
   * @return the calculated hashcode
   */
  @Override
  public int hashCode()
  {
      // The hash is a sum of RGB components, which matches equals, since that also looks only at
      // RGB.
      int hashcode = 0;
      for (short slot = 0; slot < this.nSlots; slot++)
      {
          Color col = this.getColour(slot);
          hashcode += col.getRed() + col.getBlue() + col.getGreen();
      }
      return hashcode;
  } // hashCode()


  /**
   * A private list for storing user-installed colour mappings.
   */
  private static final List<ColourMapping> userColourMappings;
  /**
   * This is a compile-time constant, so the key prefix is usable during the static block that
   * reads the saved mappings.
   */
  private static final String USER_COLOUR_MAPPINGS_PREFERENCE_NAME_ROOT = "userColourMapping";
  private static final String MIN_LUMINANCE_PREFERENCE_NAME; // is different for each machine
  private static final String MAX_LUMINANCE_PREFERENCE_NAME; // is different for each machine
  private static final String GAMMA_PREFERENCE_NAME; // is different for each machine

  private static float preferredMinLuminance = DEFAULT_MIN_LUMINANCE;
  private static float preferredMaxLuminance = DEFAULT_MAX_LUMINANCE;
  private static float preferredGamma = DEFAULT_GAMMA;

  /**
   * Static blocks run in textual order. This one loads the saved luminance and gamma before the
   * later block builds the built-in maps from them.
   */
  static
  {
    // Initialise the display settings.
    String mac;
    final Preferences p;

    p = Preferences.userRoot().node("com/velsavia/image");

    // load display settings
    try
    {
      mac = Platform.getMacAddress();
    }
    catch (IOException e)
    {
      // This fallback key is shared by every machine whose address cannot be read.
      mac = "UnknownMACAddress";
    }
    MIN_LUMINANCE_PREFERENCE_NAME = "minLuminance@" + mac;
    MAX_LUMINANCE_PREFERENCE_NAME = "maxLuminance@" + mac;
    GAMMA_PREFERENCE_NAME = "gamma@" + mac;
    // Stored values are clamped one at a time. If clamping leaves min at or above max, both revert
    // to the defaults below.
    preferredMinLuminance = p.getFloat(MIN_LUMINANCE_PREFERENCE_NAME, DEFAULT_MIN_LUMINANCE);
    if (preferredMinLuminance < MIN_LUMINANCE)
        preferredMinLuminance = MIN_LUMINANCE; // range check
    preferredMaxLuminance = p.getFloat(MAX_LUMINANCE_PREFERENCE_NAME, DEFAULT_MAX_LUMINANCE);
    if (preferredMaxLuminance > MAX_LUMINANCE)
        preferredMaxLuminance = MAX_LUMINANCE; // range check
    if (preferredMinLuminance >= preferredMaxLuminance) // range check
    {
        preferredMinLuminance = DEFAULT_MIN_LUMINANCE;
        preferredMaxLuminance = DEFAULT_MAX_LUMINANCE;
    }
    // Gamma is clamped into MIN_GAMMA..MAX_GAMMA, the range getLinearizedGreyscale accepts.
    preferredGamma = p.getFloat(GAMMA_PREFERENCE_NAME, DEFAULT_GAMMA);
    if (preferredGamma < MIN_GAMMA)
        preferredGamma = MIN_GAMMA; // range check
    if (preferredGamma > MAX_GAMMA)
        preferredGamma = MAX_GAMMA; // range check
  } // static


  // Colour map names.
  private static final String MONOCHROME1_NAME = "Inverted grey scale";
  private static final String MONOCHROME2_NAME = "Grey scale";

  private static final String HOBS_NAME = "Hot body scale";
  private static final String RBOW1_NAME = "Rainbow scale";
  private static final String RBOW2_NAME = "Rainbow scale 2";

  private static final String RED_NAME = "Red";
  private static final String GREEN_NAME = "Green";
  private static final String BLUE_NAME = "Blue";
  private static final String YELLOW_NAME = "Yellow";
  private static final String CYAN_NAME = "Cyan";
  private static final String MAGENTA_NAME = "Magenta";

  private static final String STEP_NAME = "Step";

  public static final ColourMapping MONOCHROME1;
  public static final ColourMapping MONOCHROME2;
  public static final ColourMapping HOBS;
  public static final ColourMapping RBOW1;
  public static final ColourMapping RBOW2;
  public static final ColourMapping RED;
  public static final ColourMapping GREEN;
  public static final ColourMapping BLUE;
  public static final ColourMapping YELLOW;
  public static final ColourMapping CYAN;
  public static final ColourMapping MAGENTA;
  public static final ColourMapping STEP;

  static
  {
    // This block must stay after the static block that loads the display preferences. The
    // greyscale maps are built from preferredMinLuminance, preferredMaxLuminance and
    // preferredGamma. If this block ran first, those would still hold the defaults.
    MONOCHROME1 = new ColourMapping(MONOCHROME1_NAME, STANDARD_N_ENTRIES);
    MONOCHROME2 = new ColourMapping(MONOCHROME2_NAME, STANDARD_N_ENTRIES);

    HOBS = new ColourMapping(HOBS_NAME, STANDARD_N_ENTRIES);
    RBOW1 = new ColourMapping(RBOW1_NAME, STANDARD_N_ENTRIES);
    RBOW2 = new ColourMapping(RBOW2_NAME, STANDARD_N_ENTRIES);

    RED = new ColourMapping(RED_NAME, STANDARD_N_ENTRIES);
    GREEN = new ColourMapping(GREEN_NAME, STANDARD_N_ENTRIES);
    BLUE = new ColourMapping(BLUE_NAME, STANDARD_N_ENTRIES);
    YELLOW = new ColourMapping(YELLOW_NAME, STANDARD_N_ENTRIES);
    CYAN = new ColourMapping(CYAN_NAME, STANDARD_N_ENTRIES);
    MAGENTA = new ColourMapping(MAGENTA_NAME, STANDARD_N_ENTRIES);

    STEP = new ColourMapping(STEP_NAME, STANDARD_N_ENTRIES);

    // Saved user mappings are read once, at class load, after the built-in maps exist. Later
    // changes go through addUserColourMapping and deleteUserColourMapping.
    userColourMappings = initialiseUserColourMappings(Preferences.userRoot().node("com/velsavia/image"));
  } // static


  // arrays of built-in colour maps
  private static final ColourMapping[] BUILT_IN_MAPPINGS = {
    MONOCHROME2,
    MONOCHROME1,
    HOBS,
    RBOW1,
    RBOW2,
    RED,
    GREEN,
    BLUE,
    YELLOW,
    CYAN,
    MAGENTA,
    STEP
  };

  private static final int DESIGN_ICON_SIZE = 16;

  /**
   * This is a compile-time constant, so it already holds its value when the static block
   * parses saved mappings.
   */
  private static final String MAPPING_NAME_SEPARATOR = ":";

  /**
   * StreamTokenizer returns an ordinary character as its own code in the token type. These ints
   * are compared directly against those token types.
   */
  private static final int LEFT_BRACE_CHAR = '{';
  private static final int RIGHT_BRACE_CHAR = '}';
  private static final int COMMA_CHAR = ',';

  /**
   * Main routine to test the class.
   * @param args command-line arguments (ignored).
   */
  public static void main(String args[])
  {
    System.out.println("Testing " + ColourMapping.class.getName() + ":");

    System.out.println("Built-in ColourMappings are:");
    for (Iterator j = ColourMapping.getBuiltInMappings().iterator(); j.hasNext(); System.out.println("  " + (ColourMapping)j.next()));
    System.out.println("User ColourMappings are:");
    for (Iterator j = ColourMapping.getUserMappings().iterator(); j.hasNext(); System.out.println("  " + (ColourMapping)j.next()));

    // This is a round trip: the entries string must reproduce this input exactly.
    String testString = "{0,0,0}{1,2,3}{4,5,6}{7,8,9}";
    System.out.println("Getting ColourMapping from String " + testString);

    try
    {
      ColourMapping c = ColourMapping.newInstance(testString);
      c.mapName = "TestMapping";
      System.out.println("Got ColourMapping \"" + c + "\".");
      System.out.println("Entries string for " + c + " is " + c.getEntriesString());
      if (!c.getEntriesString().equals(testString))
      {
        System.err.println(ColourMapping.class.getName() + ": ERROR: bad entries string.");
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      System.out.println("Retrieving built-in ColourMappings using their names:");
      for (Iterator j = ColourMapping.getBuiltInMappings().iterator(); j.hasNext();)
      {
        c = (ColourMapping)j.next();
        System.out.println(c.toString() + " -> " + ColourMapping.getInstance(c.toString()));
      }
    }
    catch (Exception e)
    {
      System.err.println(ColourMapping.class.getName() + ": ERROR: " + e.getMessage());
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    System.exit(0);
  } // main()

} // class ColourMapping
