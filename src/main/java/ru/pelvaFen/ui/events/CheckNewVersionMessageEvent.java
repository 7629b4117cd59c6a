package ru.pelvaFen.ui.events;

/**
 * Posted after the menu data (with the server's current version) was stored; the main screen then
 * compares that version with the installed one.
 */
public class CheckNewVersionMessageEvent {
}
