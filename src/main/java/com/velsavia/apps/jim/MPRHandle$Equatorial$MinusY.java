package com.velsavia.apps.jim;

/**
 * The handle on the top edge of the field of view.
 */
final class MPRHandle$Equatorial$MinusY extends MPRHandle$Equatorial
{
} // class MPRHandle$Equatorial$MinusY
