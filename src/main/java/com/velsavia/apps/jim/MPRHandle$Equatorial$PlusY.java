package com.velsavia.apps.jim;

/**
 * The handle on the bottom edge of the field of view.
 */
final class MPRHandle$Equatorial$PlusY extends MPRHandle$Equatorial
{
} // class MPRHandle$Equatorial$PlusY
