package ru.pelvaFen.ui.events;

/**
 * Posted when the user selects a tab of a section; tabSelected is the tab index, which equals the
 * `top` value of the grid on that tab.
 */
public class TabChangedMessageEvent {
    /**
     * This uses the same numbering as the grids' top argument, where 3 is the random tab.
     */
    public final int tabSelected;

    public TabChangedMessageEvent(int tabSelected) {
        this.tabSelected = tabSelected;
    }
}
