package ru.pelvaFen;

/**
 * Ids of the data-binding variables, as the data-binding compiler would generate them.
 * DataBinderMapperImpl.InnerBrLookup maps the same numbers to names.
 */
public class BR {
  /**
   * Id 0 is shared with the baseAdapters mapper, which names it "_all".
   */
  public static final int _all = 0;

  public static final int settings = 1;
}
