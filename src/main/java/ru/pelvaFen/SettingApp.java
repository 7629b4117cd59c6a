package ru.pelvaFen;

import androidx.databinding.BaseObservable;

/**
 * Type of the "settings" variable declared by the preview layouts (activity_preview_image and
 * activity_preview_image_left). The layouts bind no expression to it, so it carries no bindable
 * property; it is observable so that properties can be added without changing the bindings.
 */
public class SettingApp extends BaseObservable {
}
