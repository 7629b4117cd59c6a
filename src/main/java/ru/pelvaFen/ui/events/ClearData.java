package ru.pelvaFen.ui.events;

/**
 * Tells every open wallpaper grid to drop its pages and load again (e.g. after the resolution
 * filter changed).
 */
public class ClearData {
}
