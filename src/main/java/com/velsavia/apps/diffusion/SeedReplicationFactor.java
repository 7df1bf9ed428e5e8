package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * The seed replication factor.
 */
enum SeedReplicationFactor
{
   /** One seed point per voxel. */
   ONE(1),

   /** Two seed points per dimension per voxel (8 seeds per voxel). */
   TWO(2),

   /** Three seed points per dimension per voxel (27 seeds per voxel). */
   THREE(3);

   /**
    * Default factor to use.
    */
   final static SeedReplicationFactor DEFAULT = ONE;

   private final int value;

   /**
    * Creates a new SeedReplicationFactor, with the given value.
    *
    * @param value   the replication factor (1, 2 or 3).
    */
   SeedReplicationFactor(int value)
   {
      this.value = value;
   }

   /**
    * Gets the replication factor.
    *
    * @return The replication factor (1, 2 or 3).
    */
   int getValue()
   {
      return this.value;
   }

   /**
    * A list of all values, statically constructed.
    */
   final static Object[] allValues    = {ONE, TWO, THREE};

   /**
    * Parse a string into a replication factor.
    *
    * @param s the string to parse.
    * @return the parsed replication factor.
    * @throws InvalidArgumentException if the replication factor cannot be parsed.
    */
   static SeedReplicationFactor parse(String s) throws InvalidArgumentException
   {
      // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text. A number
      // other than 1, 2 or 3 leaves the loop without returning. Both cases reach the same
      // exception below.
      try
      {
         final int replicationFactor = Integer.parseInt(s);
         for (final SeedReplicationFactor t : SeedReplicationFactor.values())
            if (t.getValue() == replicationFactor)
               return t;
      }
      catch (final NumberFormatException nfe)
      {
         // fall through to the error below
      }
      // The valid values are listed from values(), giving e.g. "... must be one of "1" "2" "3"".
      final StringBuilder builder = new StringBuilder("bad seed replication factor; must be one of");
      for (final SeedReplicationFactor t : SeedReplicationFactor.values())
         builder.append(" \"" + Integer.toString(t.getValue()) + "\"");
      throw new InvalidArgumentException(builder.toString());
   }

   // returns the number of seeds per voxel
   @Override
   public String toString()
   {
      // The per-voxel seed count is the cube of the per-dimension factor, so TWO gives "8" and
      // THREE gives "27". Math.pow returns a double, which is exact for these small cubes, so the
      // cast loses nothing.
      return Integer.toString((int) Math.pow(this.value, 3));
   }
}
