package com.velsavia.util;

/**
 * A class to represent the software build in use.
 * The version information is made available as a string and as its major and minor parts.
 */
public class Build
{
  /**
   * The vendor name, as a string with any internal spaces replaced by underscores.
   */
  public static final String VENDOR_STRING = "Velsavia_Systems_Limited";

  /**
   * The build version, major part.
   */
  private static final int BUILD_VERSION_MAJOR = 9;

  /**
   * The build version, minor part.
   */
  private static final int BUILD_VERSION_MINOR = 17;

  /**
   * Built once from the two parts: 9 and 17 give "9_17".
   */
  private static final String BUILD_VERSION = Integer.toString(BUILD_VERSION_MAJOR) +
          "_" + Integer.toString(BUILD_VERSION_MINOR);

  /**
   * Returns the build version as a string in the form MAJOR_MINOR.
   *
   * @return the build version as a string, e.g. "6_3". The major and minor parts are separated by an underscore character.
   */
  public static String getVersion()
  {
    return BUILD_VERSION;
  }

  /**
   * Returns the build major version.
   *
   * @return <code>int</code> build version, major part.
   */
  public static int getMajorVersion()
  {
    return BUILD_VERSION_MAJOR;
  }

  /**
   * Returns the build minor version.
   *
   * @return <code>int</code> build version, minor part.
   */
  public static int getMinorVersion()
  {
    return BUILD_VERSION_MINOR;
  }

  /**
   * Prints the build version to standard output, on one line.
   */
  public static void printVersion()
  {
    System.out.println(getVersionString());
  }

  /**
   * Returns the build version as a string on the same format as the <code>printVersion</code>
   * method, but doesn't print it to standard output.
   *
   * @return build version string.
   */
  public static String getVersionString()
  {
    // printVersion uses this method, so the printed and returned text match: "Build version 9_17 "
    // followed by the build date.
    return "Build version " + Build.getVersion() + " " + BuildDate.DATE;
  }

} // end of class Build
