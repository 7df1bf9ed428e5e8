package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;

import java.util.List;
import java.util.TreeSet;

/**
 * An action in the ROI Toolkit that can be undone: either an edit of ROIs, holding the ROIs that
 * the edit removed and those that it added, or a paint, holding the original values of the
 * painted pixels.
 */
class UndoableAction
{
  /**
   * The type of the action.
   */
  private final ROIEditAction actionType;

  /**
   * The ROIs that the action removed (put back by an undo); may be null.
   */
  private final List<ROI> deletedROIs;

  /**
   * The ROIs that the action added (removed by an undo); may be null.
   */
  private final List<ROI> undeletedROIs;

  /**
   * The painted pixels with their values before painting; null for an ROI action.
   */
  private final TreeSet<Pixel> pixels;

  /**
   * Constructs an undoable ROI action.
   *
   * @param actionType    the type of the action.
   * @param deletedROIs   the ROIs that the action removed, or null.
   * @param undeletedROIs the ROIs that the action added, or null.
   */
  UndoableAction(final ROIEditAction actionType,
                 final List<ROI> deletedROIs,
                 final List<ROI> undeletedROIs)
  {
    this.actionType = actionType;
    this.deletedROIs = deletedROIs;
    this.undeletedROIs = undeletedROIs;
    this.pixels = null;
  } // constructor

  /**
   * Constructs an undoable paint action.
   *
   * @param painted the painted pixels, with their values before painting.
   */
  UndoableAction(final TreeSet<Pixel> painted)
  {
    this.actionType = ROIEditAction.PAINT;
    this.deletedROIs = null;
    this.undeletedROIs = null;
    this.pixels = painted;
  } // constructor

  /**
   * Gets the type of the action.
   *
   * @return the action type.
   */
  ROIEditAction getActionType()
  {
    return this.actionType;
  }

  /**
   * Gets the ROIs that the action removed, which an undo puts back.
   *
   * @return the removed ROIs, or null.
   */
  List<ROI> getDeletedROIs()
  {
    return this.deletedROIs;
  }

  /**
   * Gets the ROIs that the action added, which an undo removes.
   *
   * @return the added ROIs, or null.
   */
  List<ROI> getUndeletedROIs()
  {
    return this.undeletedROIs;
  }

  /**
   * Gets the painted pixels, with their values before painting.
   *
   * @return the pixels, or null for an ROI action.
   */
  TreeSet<Pixel> getPixels()
  {
    return this.pixels;
  }
} // class UndoableAction
