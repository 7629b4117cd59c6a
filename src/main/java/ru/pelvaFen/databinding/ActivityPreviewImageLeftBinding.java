/*
 * Binding layer for the left-hand variant of the preview-image layout: it exposes the same views
 * as the main preview binding except title, so code written for both must not reach for a title
 * field here. All inflate overloads end in ViewDataBinding.inflateInternal with
 * R.layout.activity_preview_image_left, and both bind overloads end in ViewDataBinding.bind with
 * that layout id; overloads without a component use DataBindingUtil.getDefaultComponent(). The
 * concrete subclass assigns each view field once in the constructor and keeps the SettingApp
 * variable.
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
 * Holds no logic of its own beyond storing views and reading settings; every state change happens
 * in the concrete subclass.
 */
public abstract class ActivityPreviewImageLeftBinding extends ViewDataBinding {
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
   * This field uses the Material Components FloatingActionButton type, while the other action
   * buttons here, such as qrcod and download, use the getbase library type, so their methods
   * differ.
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
  public final Toolbar toolbar;

  @NonNull
  public final BannerAdView yandexBanner;

  /**
   * Starts null and is written only through the subclass's setSettings; getSettings returns
   * whatever was stored last.
   */
  @Bindable
  protected SettingApp mSettings;

  /**
   * The parameter list has no title argument, so the left variant carries one view fewer than the
   * main preview binding. The order still decides which field each view lands in.
   */
  protected ActivityPreviewImageLeftBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView actionBarTitle, FloatingActionButton addFavorite,
      LinearLayout admobBanner, RelativeLayout boxBtnInfo, FloatingActionsMenu btnActions,
      Button btnInfo, Button btnSimilar, RelativeLayout container, FloatingActionButton deleteFavorite,
      FloatingActionButton download,
      com.google.android.material.floatingactionbutton.FloatingActionButton fab,
      FloatingActionButton fabInstruction,
      LinearLayout fakeStatusBar, FloatingActionButton icSetWallpaper, View iconColor,
      FloatingActionButton originalDownload, ViewPager pager, ProgressBar progressBar,
      FloatingActionButton qrcod, SlidingUpPanelLayout slidingLayout, Toolbar toolbar,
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
    this.toolbar = toolbar;
    this.yandexBanner = yandexBanner;
  }

  /**
   * Declared here so that callers can pass settings through this type; the subclass only stores
   * the value.
   */
  public abstract void setSettings(@Nullable SettingApp settings);

  @Nullable
  public SettingApp getSettings() {
    return mSettings;
  }

  /**
   * The attachToRoot flag decides whether the inflated tree is added to root or whether root only
   * supplies layout parameters.
   */
  @NonNull
  public static ActivityPreviewImageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Names the left layout resource directly; this overload and the two-argument deprecated one are
   * the only places here that choose which layout file gets inflated.
   */
  @NonNull
  @Deprecated
  public static ActivityPreviewImageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPreviewImageLeftBinding>inflateInternal(inflater, R.layout.activity_preview_image_left, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the caller must attach binding.getRoot() itself.
   */
  @NonNull
  public static ActivityPreviewImageLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPreviewImageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPreviewImageLeftBinding>inflateInternal(inflater, R.layout.activity_preview_image_left, null, false, component);
  }

  /**
   * Wraps a view tree already inflated from activity_preview_image_left, using the default
   * component.
   */
  public static ActivityPreviewImageLeftBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPreviewImageLeftBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast succeeds only for a view from activity_preview_image_left, since the layout id
    // picks the binding class the library builds.
    return (ActivityPreviewImageLeftBinding)bind(component, view, R.layout.activity_preview_image_left);
  }
}
