package com.velsavia.apps.cest;

import com.velsavia.util.DataTableParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * The Lorentzian specification, for supplying the Lorentzian lineshape stats.
 */
class LorentzianSpec
{
  final Lorentzian[] lorentzians;
  final boolean fixLineWidths;

  /**
   * Constructs from a set of parameters.
   *
   * @param centres          an array of Lorentzian centres.
   * @param widths           an array of Lorentzian FWHM line widths.
   * @param amplitudes       an array of Lorentzian amplitudes.
   * @param fixLineWidths    set to fix the Lorentzian line-widths to those specified here.
   */
  LorentzianSpec(final float[] centres,
                 final float[] widths,
                 final float[] amplitudes,
                 final boolean fixLineWidths)
  {
    // The count comes from centres. widths and amplitudes must be at least as long, otherwise an
    // ArrayIndexOutOfBoundsException is thrown. From fromFile all three columns come from one
    // table, so their lengths are equal.
    this.lorentzians = new Lorentzian[centres.length];
    for (int i = 0; i < centres.length; i++)
      this.lorentzians[i] = new Lorentzian(centres[i], widths[i], amplitudes[i]);
    this.fixLineWidths = fixLineWidths;
  } // full constructor

  /**
   * Creates a new LorentzianSpec from the given filename.
   *
   * @param filename         the given filename. It should contain three columns of data, for Lorentzian
   *                         centres, line widths, and amplitudes.
   * @param fixLineWidths    set to fix the Lorentzian line-widths to those specified here.
   * @throws IOException     if the filename could not be read.
   * @throws ParseException  if the filename does not have three columns of data.
   */
  static LorentzianSpec fromPath(final String filename,
                                 final boolean fixLineWidths)
    throws IOException,
           ParseException
  {
    // Only wraps the name in a File; all checks happen in fromFile.
    return fromFile(new File(filename), fixLineWidths);
  } // fromPath()

  /**
   * Creates a new LorentzianSpec from the given File.
   *
   * @param file             the given File. It should contain three columns of data, for Lorentzian
   *                         centres, line widths, and amplitudes.
   * @param fixLineWidths    set to fix the Lorentzian line-widths to those specified here.
   * @throws IOException     if the filename could not be read.
   * @throws ParseException  if the File does not have three columns of data.
   */
  static LorentzianSpec fromFile(final File file,
                                 final boolean fixLineWidths)
    throws IOException,
           ParseException
  {
    DataTableParser specTable = null;
    // Errors are re-thrown with a prefix that names the specification file. The ParseException
    // keeps its original error offset.
    try
      {
        specTable = new DataTableParser(file);
      }
    catch (IOException e)
      {
        throw new IOException("reading Lorentzian specification file: " + e.getMessage());
      }
    catch (ParseException e)
      {
        throw new ParseException("reading Lorentzian specification file: " + e.getMessage(), e.getErrorOffset());
      }

    // interpret
    if (specTable.getNDataRows() < 1)
      throw new ParseException("Lorentzian specification file must contain at least 1 Lorentzian to fit", 0);

    // There must be at least one data row, checked above, and exactly three columns. Each row
    // describes one Lorentzian.
    int nCols = specTable.getNDataCols();
    if (nCols != 3)
      throw new ParseException("Lorentzian specification file must contain 3 columns of data, not " + nCols, 0);

    // The column order is fixed: centre, FWHM width, amplitude. For example, a row "3.5 1.0 0.2"
    // gives one Lorentzian with centre 3.5, width 1.0 and amplitude 0.2.
    float[] centres = specTable.getColumnAsFloat(0);
    float[] widths = specTable.getColumnAsFloat(1);
    float[] amplitudes = specTable.getColumnAsFloat(2);

    return new LorentzianSpec(centres, widths, amplitudes, fixLineWidths);
  } // fromfile()

  /**
   * Gets the number of Lorentzian to fit.
   *
   * @return the number of Lorentzians.
   */
  int getCount()
  {
    return this.lorentzians.length;
  } // getCount()

  /**
   * i must be in 0 to getCount()-1; any other value throws ArrayIndexOutOfBoundsException. The
   * same range applies to getWidth and getAmplitude.
   */
  float getCentre(final int i)
  {
    return this.lorentzians[i].centre;
  } // getCentre()

  float getWidth(final int i)
  {
    return this.lorentzians[i].width;
  } // getWidth()

  float getAmplitude(final int i)
  {
    return this.lorentzians[i].amplitude;
  } // getAmplitude()

  boolean isFixLineWidths()
  {
    return this.fixLineWidths;
  } // isFixLineWidths()

} // class LorentzianSpec
