package ru.pelvaFen.ui.events;

/**
 * Asks the side menu to redraw; newVersion says whether an app update is available.
 */
public class UpdateMenu {
    /**
     * Fixed per event; a different state needs a new event.
     */
    private final boolean newVersion;

    public UpdateMenu(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isNewVersion() {
        return newVersion;
    }
}
