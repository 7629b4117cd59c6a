package ru.pelvaFen.ui.events;

/**
 * Posted when the user asks for a new random selection; the grids reload from page 0.
 */
public class UpdateRandEvent {
}
