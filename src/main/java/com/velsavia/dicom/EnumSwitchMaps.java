package com.velsavia.dicom;

/**
 * Declares no switch maps itself: the Java compiler generates the switch maps
 * needed for switch statements on enumerated types.
 */
class EnumSwitchMaps
{
}
