package com.velsavia.geom3d;

/**
 * The types of cut-out plane that can be displayed.
 */
public enum CutOutType
{
   /** No cut-out. */
   NONE("None"),          

   /** -X -Y -Z cut-out. */
   MINUSX_MINUSY_MINUSZ("Minus-X Minus-Y Minus-Z"),           

   /** -X -Y +Z cut-out. */
   MINUSX_MINUSY_PLUSZ("Minus-X Minus-Y Plus-Z"),

   /** -X +Y -Z cut-out. */
   MINUSX_PLUSY_MINUSZ("Minus-X Plus-Y Minus-Z"),   

   /** -X +Y +Z cut-out. */
   MINUSX_PLUSY_PLUSZ("Minus-X Plus-Y Plus-Z"),      

   /** +X -Y -Z cut-out. */
   PLUSX_MINUSY_MINUSZ("Plus-X Minus-Y Minus-Z"),          

   /** +X -Y +Z cut-out. */
   PLUSX_MINUSY_PLUSZ("Plus-X Minus-Y Plus-Z"),

   /** +X +Y -Z cut-out. */
   PLUSX_PLUSY_MINUSZ("Plus-X Plus-Y Minus-Z"),   

   /** +X +Y +Z cut-out. */
   PLUSX_PLUSY_PLUSZ("Plus-X Plus-Y Plus-Z");
         
   /**
    * The description String which describes the CutOutType.
    */
   private final String description;      

   /**
    * Constructor for the CutOutType.
    * @param descr A descriptive String that can be used in combo lists, etc.
    */
   CutOutType(String descr)
   {
      // The description is what combo lists show. name() still gives the constant's identifier,
      // such as PLUSX_PLUSY_PLUSZ.
      this.description = descr;
   }

   /**
    * Gets a descriptor for this CutOutType.
    * @return a descriptive String that can be used in combo lists, etc.
    */
   public String getDescription()
   {
      return this.description;
   }

   /**
    * Gets a CutOutType instance.
    * @param isXPos True for +ve X dimension
    * @param isYPos True for +ve Y dimension
    * @param isZPos True for +ve Z dimension
    * @return the appropriate CutOutType
    */
   public  static CutOutType getInstance(final boolean isXPos, final boolean isYPos, final boolean isZPos)
   {
      // Each of the eight sign combinations maps to exactly one constant, so the tests can run in
      // any order. NONE is never returned here. For example, (true, false, true) gives
      // PLUSX_MINUSY_PLUSZ.
      if (isXPos && isYPos && isZPos)
      {   
         return CutOutType.PLUSX_PLUSY_PLUSZ;
      }
      else if (isXPos && isYPos && !isZPos)
      {   
         return CutOutType.PLUSX_PLUSY_MINUSZ;
      }
      else if (isXPos && !isYPos && isZPos)
      {   
         return CutOutType.PLUSX_MINUSY_PLUSZ;
      }
      else if (isXPos && !isYPos && !isZPos)
      {   
         return CutOutType.PLUSX_MINUSY_MINUSZ;
      }
      else if (!isXPos && isYPos && isZPos)
      {   
         return CutOutType.MINUSX_PLUSY_PLUSZ;
      }
      else if (!isXPos && isYPos && !isZPos)
      {   
         return CutOutType.MINUSX_PLUSY_MINUSZ;
      }
      else if (!isXPos && !isYPos && isZPos)
      {   
         return CutOutType.MINUSX_MINUSY_PLUSZ;
      }
      else // all three dimensions negative
      {   
         // Reached only when all three flags are false.
         return CutOutType.MINUSX_MINUSY_MINUSZ;
      }

   } 
}
