package ru.pelvaFen.ui.events;

/**
 * Posted when the simplified mode or a rating display setting changed, so the grids redraw their
 * tiles.
 */
public class SimplifiedEvent {
}
