package ru.pelvaFen.ui.events;

/**
 * Posted by the settings screen when the user picked another wallpaper resolution.
 */
public class ResolutionEvent {
}
