package ru.pelvaFen.ui.events;

/**
 * Posted by a preview page when the user switches the preview format, so the other pages store
 * the same format and redraw. type: 0 = vertical, 1 = horizontal; position: the posting page.
 */
public class ChangeFormatMessage {
    /**
     * Only 0 and 1 are meant; the constructor does not check this.
     */
    public final int type;
    public final int position;

    public ChangeFormatMessage(int type, int position) {
        this.type = type;
        this.position = position;
    }
}
