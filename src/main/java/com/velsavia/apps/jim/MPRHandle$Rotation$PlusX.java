package com.velsavia.apps.jim;

/**
 * The rotation handle to the right of the field of view.
 */
final class MPRHandle$Rotation$PlusX extends MPRHandle$Rotation
{
    MPRHandle$Rotation$PlusX()
    {
        super(0F);
    }
} // class MPRHandle$Rotation$PlusX
