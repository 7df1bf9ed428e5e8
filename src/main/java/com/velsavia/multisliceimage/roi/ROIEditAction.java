package com.velsavia.multisliceimage.roi;

/**
 * A public enum for ROI edit actions.
 */
public enum ROIEditAction
{

  /**
   * A new ROI added
   */
  ADD ( "add" ),

  /**
   * An ROI was deleted
   */
  DELETE ( "delete" ),

  /**
   * An ROI was cut
   */
  CUT ( "cut" ),

  /**
   * An ROI was pasted
   */
  PASTE ( "paste" ),

  /**
   * An ROI was moved
   */
  MOVE ( "move" ),

  /**
   * An ROI was rotated
   */
  ROTATE ( "rotate" ),

  /**
   * An ROI was flipped
   */
  FLIP ( "flip" ),

  /**
   * An on-display morphological operation (dilate, erode, open or close) was performed
   */
  MORPHOLOGICAL_OP ( "morphological op. on" ),

  /**
   * An on-display logical operation (union, intersection, etc.) was performed on two ROIs
   */
  LOGICAL_OP ( "logical op. on" ),

  /**
   * An on-display "Edit Outline" operation was performed
   */
  EDIT_OUTLINE ( "edit outline" ),

  /**
   * An ROI region was erased
   */
  ERASE ( "erase" ),

  /**
   * Two ROIs were joined
   */
  JOIN ( "join" ),

  /**
   * ROIs were grouped into a single ROI
   */
  GROUP ( "group" ),

  /**
   * ROI was made hollow
   */
  MAKE_HOLLOW ( "make hollow" ),

  /**
   * ROI was smoothed
   */
  SMOOTH ( "smooth" ),

  /**
   * A region inside an ROI was painted
   */
  PAINT ( "paint" );

  /**
   * The description for this enum value.
   */
  private String description = null;

  /**
   * Private constructor.
   * @param description the description for this enum value.
   */
  ROIEditAction ( final String description )
  {
    // toString() returns this text instead of the constant's name. Editing these strings changes
    // what is shown to the user; renaming a constant does not.
    this.description = description;
  } // Enum constructor

  /**
   * Get the description for this enum value.
   * @return  the description for this enum value.
   */
  @Override
  public String toString()
  {
    return this.description;
  } // toString()

} // ROIEditAction enum
