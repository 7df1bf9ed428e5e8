package com.velsavia.apps.jim;

/**
 * The handle on the left edge of the field of view.
 */
final class MPRHandle$Equatorial$MinusX extends MPRHandle$Equatorial
{
} // class MPRHandle$Equatorial$MinusX
