// Stand-in for com.turingtechnologies.materialscrollbar (MaterialScrollBar), which is not
// available to this build: the adapter interface that supplies the label of an element.
package com.turingtechnologies.materialscrollbar;

public interface ICustomAdapter {
    /** Text the scroll bar shows for the element at this position. */
    String getCustomStringForElement(int element);
}
