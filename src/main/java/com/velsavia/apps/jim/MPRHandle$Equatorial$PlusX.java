package com.velsavia.apps.jim;

/**
 * The handle on the right edge of the field of view.
 */
final class MPRHandle$Equatorial$PlusX extends MPRHandle$Equatorial
{
} // class MPRHandle$Equatorial$PlusX
