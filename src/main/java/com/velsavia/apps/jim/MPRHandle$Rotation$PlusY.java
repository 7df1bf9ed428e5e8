package com.velsavia.apps.jim;

/**
 * The rotation handle to the bottom of the field of view.
 */
final class MPRHandle$Rotation$PlusY extends MPRHandle$Rotation
{
    MPRHandle$Rotation$PlusY()
    {
        super((float) (Math.PI / 2.0));
    }
} // class MPRHandle$Rotation$PlusY
