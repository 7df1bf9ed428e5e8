package com.velsavia.apps.jim;

/**
 * The rotation handle to the top of the field of view.
 */
final class MPRHandle$Rotation$MinusY extends MPRHandle$Rotation
{
    MPRHandle$Rotation$MinusY()
    {
        super((float) (-Math.PI / 2.0));
    }
} // class MPRHandle$Rotation$MinusY
