package com.velsavia.apps.jim;

/**
 * The rotation handle to the left of the field of view.
 */
final class MPRHandle$Rotation$MinusX extends MPRHandle$Rotation
{
    MPRHandle$Rotation$MinusX()
    {
        super((float) Math.PI);
    }
} // class MPRHandle$Rotation$MinusX
