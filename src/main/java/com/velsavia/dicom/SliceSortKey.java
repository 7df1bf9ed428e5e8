package com.velsavia.dicom;

import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;

import org.jogamp.vecmath.Point3f;

/**
 * Class that can be used as a comparison key to order the DICOM slices in a volume.
 *
 */
class SliceSortKey
    implements Comparable
{
   /**
    * This is the final tiebreak, so keys from distinct slices never compare equal.
    */
   final int sliceIndex;
   private final Float scanTE;
   private final Integer temporalPosition;
   private final MostLikePlane plane;
   private final Point3f position;

   /**
    * Creates a SliceSortKey object for a particular slice in a DCMImage.
    */
   SliceSortKey(int sliceIndex, DCMImage dcmImage)
   {
      this.sliceIndex = sliceIndex;
      // May be null, and a null TE sorts after any value.
      this.scanTE = dcmImage.getScanTE(sliceIndex);

      // A missing temporal position becomes 0, so temporalPosition is never null. Those slices
      // sort together with slices at position 0.
      int tp;
      try
      {
         tp = dcmImage.getTemporalPosition(sliceIndex);
      }
      catch (ParameterNotSetException e)
      {
         tp = 0;
      }
      this.temporalPosition = tp;

      this.plane = dcmImage.getMostLikePlane();
      this.position = dcmImage.getImagePositionPatient(sliceIndex);
   } // SliceSortKey constructor

   /**
    * Compares two SliceSortKey objects for ordering.
    * <p>
    *    Slices are ordered by TE value first, then by temporal position, then
    *    by the slice real world coordinate along the normal of the most-like plane,
    *    and finally by slice index.
    * </p>
    *
    * @param other the another SliceSortKey to compare with this one.
    *
    * @return a negative integer, zero, or a positive integer as this object is
    * less than, equal to, or greater than the specified object.
    */
   public int compareSlices(SliceSortKey other)
   {
      // check if either is null - nulls go last
      if (this.scanTE != null && other.scanTE == null)
         return -1;
      if (this.scanTE == null && other.scanTE != null)
         return 1;

      // look at any TE values
      if (this.scanTE != null && other.scanTE != null)
      {
         if (this.scanTE < other.scanTE)
            return -1;
         if (this.scanTE > other.scanTE)
            return 1;
      }

      // check if either is null - nulls go last
      if (this.temporalPosition != null && other.temporalPosition == null)
         return -1;
      if (this.temporalPosition == null && other.temporalPosition != null)
         return 1;

      // look at any temporal position values
      if (this.temporalPosition != null && other.temporalPosition != null)
      {
         if (this.temporalPosition < other.temporalPosition)
            return -1;
         if (this.temporalPosition > other.temporalPosition)
            return 1;
      }

      // check if either is null - nulls go last
      if (this.position != null && other.position == null)
         return -1;
      if (this.position == null && other.position != null)
         return 1;

      // look at any position values
      if (this.position != null && other.position != null)
      {
         // Only the coordinate normal to the most-like plane is compared. Differences of 0.2 or
         // less count as equal, so z=10.0 against z=10.1 falls back to slice index order. Any
         // other plane skips position.
         switch (this.plane)
         {
            case SAGITTAL:
               if (Math.abs(this.position.x - other.position.x) > 0.2f) // allow for rounding errors
               {
                  if (this.position.x < other.position.x)
                     return -1;
                  if (this.position.x > other.position.x)
                     return 1;
               }
               break;
            case CORONAL:
               if (Math.abs(this.position.y - other.position.y) > 0.2f) // allow for rounding errors
               {
                  if (this.position.y < other.position.y)
                     return -1;
                  if (this.position.y > other.position.y)
                     return 1;
               }
               break;
            case AXIAL:
               if (Math.abs(this.position.z - other.position.z) > 0.2f) // allow for rounding errors
               {
                  if (this.position.z < other.position.z)
                     return -1;
                  if (this.position.z > other.position.z)
                     return 1;
               }
               break;
         }
      }

      // no way to differentiate the slices - return their index order
      return this.sliceIndex - other.sliceIndex;
   } // compareSlices()

   /**
    * Equality test - concrete implementation of base class.
    *
    * @param obj the Object to compare with this one.
    *
    * @return true if the objects are equal; false otherwise.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof SliceSortKey)
      {
         SliceSortKey other = (SliceSortKey)obj;
         // Equality follows compareSlices, which keeps equals consistent with compareTo.
         return this.compareSlices(other) == 0;
      }
      return false;
   } // equals

   /**
    * we have to override the hashCode method if we override the
    * equals method.
    *
    * @return a fixed value; this object is not designed to be hashed.
    */
   @Override
   public int hashCode()
   {
      // The assertion only fires when assertions are enabled. A constant still gives equal objects
      // equal hashes.
      assert false : "hashCode not designed";
      return 42; // any arbitrary constant will do
   } // hashCode()

   /**
    * Object description for this object, primarily used for debugging.
    *
    * @return a String containing a description of this object.
    */
   @Override
   public String toString()
   {
      if (this.position == null)
         return "Slice=" + this.sliceIndex + " position=null";
      return "Slice=" + this.sliceIndex + " L=" + this.position.x + " P=" + this.position.y + " S=" + this.position.z;
   } // toString()

   /**
    * Compares this object with the specified object for order.
    *
    * @param obj the object to compare with this one.
    *
    * @return a negative integer, zero, or a positive integer as this object is
    * less than, equal to, or greater than the specified object.
    *
    * @throws ClassCastException if the specified object is not an SliceSortKey.
    */
   public int compareTo(Object obj)
   {
      // Raw Comparable takes Object, so other types throw ClassCastException here.
      SliceSortKey other = (SliceSortKey)obj;
      return this.compareSlices(other);
   }
} // SliceSortKey
