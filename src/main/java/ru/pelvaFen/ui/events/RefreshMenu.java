package ru.pelvaFen.ui.events;

/**
 * Tells the side menu to delete its stored sections and fetch them again.
 */
public class RefreshMenu {
}
