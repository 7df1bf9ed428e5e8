package com.velsavia.apps.cest;

/**
 * One Lorentzian line of a LorentzianSpec: its centre, full-width half-maximum line width and
 * amplitude.
 */
class Lorentzian
{
  /** The centre of the line (ppm). */
  final float centre;

  /** The full-width half-maximum line width (ppm). */
  final float width;

  /** The amplitude of the line. */
  final float amplitude;

  /**
   * Constructor.
   *
   * @param centre    the centre of the line.
   * @param width     the full-width half-maximum line width.
   * @param amplitude the amplitude of the line.
   */
  Lorentzian(final float centre, final float width, final float amplitude)
  {
    this.centre = centre;
    this.width = width;
    this.amplitude = amplitude;
  } // constructor

} // class Lorentzian
