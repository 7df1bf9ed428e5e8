package com.velsavia.util;

/**
 * A class to represent the build date.
 */
public class BuildDate
{
  /**
   * The build date.
   */
  final static String DATE = "May 01 2024";
} // end of class BuildDate
