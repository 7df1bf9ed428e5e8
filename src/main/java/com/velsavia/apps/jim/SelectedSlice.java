package com.velsavia.apps.jim;

/**
 * The slice that is selected when an image is loaded into a display.
 */
public enum SelectedSlice
{
  /** No slice is selected: all slices are shown. */
  NONE,
  /** The first slice is selected. */
  FIRST,
  /** The middle slice is selected. */
  MIDDLE,
  /** The last slice is selected. */
  LAST;

  /**
   * Gets the slice selection from its name, as stored in the preferences.
   *
   * @param name the name of the selection, in any case.
   * @return the selection; NONE if the name is null or not recognised.
   */
  public static SelectedSlice parse(final String name)
  {
    if (name != null)
    {
      for (SelectedSlice slice : values())
      {
        if (slice.name().equalsIgnoreCase(name.trim()))
          return slice;
      }
    }
    return NONE;
  }
} // enum SelectedSlice
