package ru.pelvaFen.ui.interfaces;

import ru.pelvaFen.net.entities.Section;

/**
 * Told which side-menu section the user selected; section may be null for a row without one.
 */
public interface SectionListener {
    /**
     * Implementations must accept null, which a row without a section sends.
     */
    void sectionSelect(Section section);
}
