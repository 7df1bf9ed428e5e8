package com.velsavia.apps.jim;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;

/**
 * A class to store the layout in which the images are displayed
 * on a panel.
 *
 */
class ImageLayout {
   // private data
   private int cols;     // number of columns that the images will be displayed in
   /**
    * Holds the result of the last layOut call. Every accessor is synchronized, so a reader never
    * sees fields from two different layouts.
    */
   private int rows;     // number of rows that the images will be displayed in
   private int paneWidth;  // width of the individual image panels
   private int paneHeight; // height of the individual image panels
   private int insetLeft;
   private int insetTop;
   private int insetRight;
   private int insetBottom;


   /**
    * Constructor.
    *
    * @param displayDimension   the total display dimension.
    * @param paneCount          the number of panes to be laid out.
    * @param minImageWidth      the minimum image width amongst all the images to be displayed.
    * @param minImageHeight     the minimum image height amongst all the images to be displayed.
    * @param targetPaneAspect the desired pane aspect ratio.
    */
   public ImageLayout(Dimension displayDimension,
                      int paneCount,
                      float minImageWidth, float minImageHeight,
                      PaneAspectRatio targetPaneAspect) {
      this.layOut(displayDimension, paneCount, minImageWidth, minImageHeight, targetPaneAspect);
   } // ImageLayout() constructor


   /**
    * Lay out the slices given the requested display dimension.
    * <p>
    * The layout is chosen that gives the largest image areas.
    *
    * @param displayDimension   the total display dimension.
    * @param paneCount          the number of panes to be laid out.
    * @param minImageWidth      the minimum image width amongst all the images to be displayed.
    * @param minImageHeight     the minimum image height amongst all the images to be displayed.
    * @param targetPaneAspect the desired pane aspect ratio.
    */
   public synchronized void layOut(Dimension displayDimension,
                                   int paneCount,
                                   float minImageWidth, float minImageHeight,
                                   PaneAspectRatio targetPaneAspect) {

      int displayWidth = displayDimension.width;
      int displayHeight = displayDimension.height;

      // Starts below any possible area, so the first candidate is always recorded even if its area
      // is 0.
      float maxA = -1f;
      int maxR = 1;
      // Used as width divided by height: paneHeight = paneWidth / imageAspect.
      float imageAspect = targetPaneAspect.getRatio(minImageWidth, minImageHeight);

      // try all possible row/col layouts and find the one that maximises
      // the pane areas
      for (int r = 1; r <= paneCount; r++) {
         // Columns come from the trial row count, then rows are recomputed from the columns. For 5
         // panes, r = 4 gives 2 columns and 3 rows.
         this.cols = (int) Math.ceil((float) paneCount / (float) r);
         this.rows = (int) Math.ceil((float) paneCount / (float) this.cols);
         this.paneWidth = (int) Math.floor((float) displayWidth / (float) this.cols);
         this.paneHeight = Math.round((float) this.paneWidth / imageAspect);
         // Panes are first sized to fill the width. If the rows are then too tall, they are sized
         // to fill the height instead, keeping the aspect.
         if (this.paneHeight * this.rows > displayHeight) {
            // won't fit in display
            this.paneHeight = (int) Math.floor((float) displayHeight / (float) this.rows);
            this.paneWidth = Math.round((float) this.paneHeight * imageAspect);
         }
         // Only panes that are used count toward the area, not empty grid slots.
         int totalAreaAvailable = this.paneWidth * this.paneHeight * paneCount;
         // The strict comparison means a tie keeps the smaller row count.
         if (totalAreaAvailable > maxA) {
            maxA = totalAreaAvailable;
            maxR = r;
         }
      }

      // set up according to the maximum pane area found
      this.rows = maxR;
      this.cols = (int) Math.ceil((float) paneCount / (float) this.rows);
      this.paneWidth = (int) Math.floor((float) displayWidth / (float) this.cols);
      this.paneHeight = Math.round((float) this.paneWidth / imageAspect);
      if (this.paneHeight * this.rows > displayHeight) {
         // won't fit in display
         this.paneHeight = (int) Math.floor((float) displayHeight / (float) this.rows);
         this.paneWidth = Math.round((float) this.paneHeight * imageAspect);
      }
      // The leftover space is split to centre the grid. Any odd pixel goes to the right or bottom:
      // 11 spare pixels give left 5 and right 6.
      this.insetLeft = (displayWidth - (this.paneWidth * this.cols)) / 2;
      this.insetTop = (displayHeight - (this.paneHeight * this.rows)) / 2;
      this.insetRight = displayWidth - (this.paneWidth * this.cols) - this.insetLeft;
      this.insetBottom = displayHeight - (this.paneHeight * this.rows) - this.insetTop;
   } // layOut() method


   public synchronized int getRows() {
      return this.rows;
   }


   public synchronized int getCols() {
      return this.cols;
   }


   public synchronized int getPaneWidth() {
      return this.paneWidth;
   }


   public synchronized int getPaneHeight() {
      return this.paneHeight;
   }


   public synchronized int getInsetTop() {
      return this.insetTop;
   }


   public synchronized int getInsetLeft() {
      return this.insetLeft;
   }


   public synchronized int getInsetBottom() {
      return this.insetBottom;
   }


   public synchronized int getInsetRight() {
      return this.insetRight;
   }


   public synchronized int getPaneCount() {
      // Counts grid slots, which can exceed the panes laid out. For example, 5 panes in 2 rows of
      // 3 gives 6.
      return rows * cols;
   }


   /**
    * Compares this object with another for equality.
    *
    * @param otherObject the other object to be checked for equality.
    * @return true if this object and the <code>otherObject</code> are equal.
    */
   @Override
   public boolean equals(Object otherObject) {
      if (otherObject == null || !(otherObject instanceof ImageLayout))
         return false;
      else {
         ImageLayout otherImageLayout = (ImageLayout) otherObject;
         // Each layout's fields are read consistently under its own lock, one lock at a time.
         return Arrays.equals(this.fieldSnapshot(), otherImageLayout.fieldSnapshot());
      }
   } // equals() method


   private synchronized int[] fieldSnapshot() {
      return new int[] {this.rows, this.cols, this.paneHeight, this.paneWidth,
                        this.insetTop, this.insetLeft, this.insetBottom, this.insetRight};
   }


   /**
    * Returns a hashcode for this object.
    *
    * @return a hashcode.
    */
   @Override
   public int hashCode() {
      assert (false) : "hashCode() not designed";
      return 42; // any integer will do
   }


   /**
    * Converts to a human-readable string.
    *
    * @return a human readable string.
    */
   @Override
   public String toString() {
      // Reads the fields without locking, unlike the accessors.
      return "rows=" + this.rows +
              " cols=" + this.cols +
              " width=" + this.paneWidth +
              " height=" + this.paneHeight +
              " insets=" + (new Insets(this.insetTop,
              this.insetLeft,
              this.insetBottom,
              this.insetRight)).toString();
   } // toString() method

} // ImageLayout class
