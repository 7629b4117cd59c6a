/*
 * Wraps the inflated preview-image layout so callers reach its views through typed final fields
 * instead of repeated view lookups. Every inflate overload ends in ViewDataBinding.inflateInternal
 * with R.layout.activity_preview_image, and both bind overloads end in ViewDataBinding.bind with
 * that same layout id; the ones without a component argument pass
 * DataBindingUtil.getDefaultComponent(). The concrete subclass fills the view fields once, in the
 * constructor, and stores the single bindable variable, a SettingApp, through setSettings.
 */
package ru.pelvaFen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.yandex.mobile.ads.banner.BannerAdView;

import ru.pelvaFen.R;
import ru.pelvaFen.SettingApp;

/**
 * Abstract so that callers depend only on the view fields and the settings accessors, while the
 * concrete subclass decides how the view tree is mapped onto them.
 */
public abstract class ActivityPreviewImageBinding extends ViewDataBinding {
  @NonNull
  public final TextView actionBarTitle;

  @NonNull
  public final FloatingActionButton addFavorite;

  @NonNull
  public final LinearLayout admobBanner;

  @NonNull
  public final RelativeLayout boxBtnInfo;

  @NonNull
  public final FloatingActionsMenu btnActions;

  @NonNull
  public final Button btnInfo;

  @NonNull
  public final Button btnSimilar;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final FloatingActionButton deleteFavorite;

  @NonNull
  public final FloatingActionButton download;

  /**
   * Unlike addFavorite, download and the other getbase buttons, this one is the Material
   * Components FloatingActionButton, so it has that library's API.
   */
  @NonNull
  public final com.google.android.material.floatingactionbutton.FloatingActionButton fab;

  @NonNull
  public final FloatingActionButton fabInstruction;

  @NonNull
  public final LinearLayout fakeStatusBar;

  @NonNull
  public final FloatingActionButton icSetWallpaper;

  @NonNull
  public final View iconColor;

  @NonNull
  public final FloatingActionButton originalDownload;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FloatingActionButton qrcod;

  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final BannerAdView yandexBanner;

  /**
   * Read by getSettings; only the subclass's setSettings writes it, and it stays null until a
   * caller sets it.
   */
  @Bindable
  protected SettingApp mSettings;

  /**
   * Each view argument is stored unchanged in its final field, so the subclass must pass them in
   * exactly this parameter order; _localFieldCount tells the base class how many observable fields
   * the binding can track.
   */
  protected ActivityPreviewImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView actionBarTitle, FloatingActionButton addFavorite, LinearLayout admobBanner,
      RelativeLayout boxBtnInfo, FloatingActionsMenu btnActions, Button btnInfo, Button btnSimilar,
      RelativeLayout container, FloatingActionButton deleteFavorite, FloatingActionButton download,
      com.google.android.material.floatingactionbutton.FloatingActionButton fab,
      FloatingActionButton fabInstruction, LinearLayout fakeStatusBar,
      FloatingActionButton icSetWallpaper, View iconColor, FloatingActionButton originalDownload,
      ViewPager pager, ProgressBar progressBar, FloatingActionButton qrcod,
      SlidingUpPanelLayout slidingLayout, TextView title, Toolbar toolbar,
      BannerAdView yandexBanner) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBarTitle = actionBarTitle;
    this.addFavorite = addFavorite;
    this.admobBanner = admobBanner;
    this.boxBtnInfo = boxBtnInfo;
    this.btnActions = btnActions;
    this.btnInfo = btnInfo;
    this.btnSimilar = btnSimilar;
    this.container = container;
    this.deleteFavorite = deleteFavorite;
    this.download = download;
    this.fab = fab;
    this.fabInstruction = fabInstruction;
    this.fakeStatusBar = fakeStatusBar;
    this.icSetWallpaper = icSetWallpaper;
    this.iconColor = iconColor;
    this.originalDownload = originalDownload;
    this.pager = pager;
    this.progressBar = progressBar;
    this.qrcod = qrcod;
    this.slidingLayout = slidingLayout;
    this.title = title;
    this.toolbar = toolbar;
    this.yandexBanner = yandexBanner;
  }

  /**
   * Concrete subclasses store the value; this layer only declares it so that callers can set
   * settings without knowing the subclass.
   */
  public abstract void setSettings(@Nullable SettingApp settings);

  @Nullable
  public SettingApp getSettings() {
    return mSettings;
  }

  /**
   * When attachToRoot is true the inflated tree is added to root; when false, root only supplies
   * layout parameters. The default component is used.
   */
  @NonNull
  public static ActivityPreviewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Names the layout resource directly, so swapping the layout means changing this call and the
   * one in the two-argument deprecated overload.
   */
  @NonNull
  @Deprecated
  public static ActivityPreviewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPreviewImageBinding>inflateInternal(inflater, R.layout.activity_preview_image, root, attachToRoot, component);
  }

  /**
   * Passes no parent and no attach, so the returned binding's root view is detached until the
   * caller adds it, for example through setContentView.
   */
  @NonNull
  public static ActivityPreviewImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPreviewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false inflates a standalone view tree.
    return ViewDataBinding.<ActivityPreviewImageBinding>inflateInternal(inflater, R.layout.activity_preview_image, null, false, component);
  }

  /**
   * For a view tree that was inflated elsewhere from activity_preview_image; the default component
   * is used.
   */
  public static ActivityPreviewImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPreviewImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view really comes from activity_preview_image, because the layout
    // id decides which binding class the library builds.
    return (ActivityPreviewImageBinding)bind(component, view, R.layout.activity_preview_image);
  }
}
