/*
 * Loads each icon once, when the interface is first initialised, from an SVG resource looked up
 * relative to this interface's class, and requests every one at the same square size.
 * VideoRecorderDialog implements this interface, so it can name these icons without qualification.
 */
package com.velsavia.cinerecorder;

import com.velsavia.util.SVG;

import javax.swing.Icon;

/**
 * Interface for cine icons.
 */
public interface CineIcons {
    /**
     * Passed as both width and height to every SVG.getIcon call below, so each icon is requested
     * as a 16 by 16 square.
     */
    static final int ICON_SIZE = 16;
    /**
     * Interface fields are implicitly public, static and final, so each icon is a shared constant
     * built once on first use.
     */
    static public final Icon GIF_ICON = SVG.getIcon(CineIcons.class, "svg/GIF.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon QUICKTIME_ICON = SVG.getIcon(CineIcons.class, "svg/Quicktime.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon AVI_ICON = SVG.getIcon(CineIcons.class, "svg/AVI.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon RECORD_ICON = SVG.getIcon(CineIcons.class, "svg/Record.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon PAUSE_ICON = SVG.getIcon(CineIcons.class, "svg/Pause.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon SAVE_ICON = SVG.getIcon(CineIcons.class, "svg/Save.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon CANCEL_ICON = SVG.getIcon(CineIcons.class, "svg/Cancel.svg", CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon RED_LED_ICON = SVG.getIcon(CineIcons.class, "svg/RedLED.svg",
            CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
    static public final Icon GREEN_LED_ICON = SVG.getIcon(CineIcons.class, "svg/GreenLED.svg",
            CineIcons.ICON_SIZE, CineIcons.ICON_SIZE);
}
