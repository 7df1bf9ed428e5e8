package com.velsavia.geom3d;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * An enumerated type for fidelity of surface plots. The fidelity denotes how many voxels are used to render geometric
 * shapes.
 */
enum Fidelity
{
   /**
    * Voxel budgets: 128*256 = 32768, 512*512 = 262144, 2048*1024 = 2097152, 3072*2304 = 7077888.
    * All of them fit in an int.
    */
   LOW("Low", 128 * 256),
   MEDIUM("Medium", 512 * 512),
   HIGH("High", 2048 * 1024),
   EXTRA_HIGH("Extra-High", 3072 * 2304);

   final static Fidelity DEFAULT = MEDIUM;

   /**
    * Fidelity$Panel reads the preference with the literal key "fidelity", so the two must stay the
    * same.
    */
   private final static String FIDELITY_PREFERENCE_NAME = "fidelity";

   /**
    * The descriptive label of this Fidelity
    */
   private final String label;
   
   /**
    * The total number of voxels that this fidelity represents.
    */
   private final int nVoxels;


   /**
    * Constructor for the Fidelity type.
    * @param descr A description String which can be used in combo lists, etc.
    * @param nVoxels the number of voxels that this fidelity represents.
    */
   Fidelity(final String descr, final int nVoxels)
   {
      this.label = descr;
      this.nVoxels = nVoxels;
   }

   /**
    * Get the number of voxels that this Fidelity represents.
    * @return the number of voxels.
    */
   int getNVoxels()
   {
      return this.nVoxels;
   }


   /**
    * Gets a Fidelity instance.
    * @param descriptor the fidelity name, as returned by Fidelity.name().
    * @return Fidelity instance.
    * @throws InvalidArgumentException is the fidelity descriptor is invalid.
    */
   static Fidelity getInstance(String descriptor)
      throws InvalidArgumentException
   {
      // Matches name(), not the label, ignoring case. So "extra_high" matches, but the label
      // "Extra-High" does not. A null descriptor throws NullPointerException here.
      for (Fidelity fidelity : Fidelity.values())
         if (descriptor.equalsIgnoreCase(fidelity.name()))
            return fidelity;

      // The message lists every accepted name so the user can correct the input.
      StringBuilder builder = new StringBuilder("invalid fidelity descriptor \"" + descriptor + "\"; must be one of ");
      for (Fidelity fidelity : Fidelity.values())
         builder.append("\"" + fidelity.name() + "\" ");

      throw new InvalidArgumentException(builder.toString());
   }

   /**
    * Gets the descriptive String for this Fidelity, which can be used in combo lists, etc.
    * @return a String suitable as the label for this Fidelity in GUIs.
    */
   @Override
   public String toString()
   {
      return this.label;
   }

   /**
    * To test Fidelity.
    *
    * @param args not used.
    */
   public static void main(String[] args)
   {
      System.out.println("Testing " + Fidelity.class.getSimpleName() + ": ");

      for (Fidelity fidelity : Fidelity.values())
      {
         try
         {
            // Round-trips each constant through name() and getInstance(); any failure exits with a
            // failure status.
            System.out.println(fidelity.toString() + " (n. voxels=" +
                               fidelity.getNVoxels() +
                               ") -> " +
                               Fidelity.getInstance(fidelity.name()));
         }
         catch (InvalidArgumentException e)
         {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }

      System.out.println(Fidelity.class.getSimpleName() + ": PASSED.");
   }
}
