package com.velsavia.graph;

/**
 * Modes for drawing the grid in a graph.
 *
 */
public enum GridMode {
  /**
   * Declaration order fixes ordinal() and the order returned by values().
   */
  NONE,   // no grid lines
  XY,     // horizontal and vertical grid lines
  X_ONLY, // vertical grid lines only
  Y_ONLY  // horizontal grid lines only

}
