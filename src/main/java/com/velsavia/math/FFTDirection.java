package com.velsavia.math;

/**
 * Defines the direction of a fast Fourier transform. This can either be forward or backward.
 *
 */
public enum FFTDirection
{
  /**
   * Forward direction.
   */
  FORWARD,
  /**
   * Reverse direction.
   */
  BACKWARD
} // class FFTDirection
