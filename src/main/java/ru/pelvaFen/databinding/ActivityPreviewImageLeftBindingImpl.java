/*
 * Concrete binding for the left preview layout. Its constructor maps the view tree into 23 slots
 * and casts them into the parent's fields, and its rebind logic only sets and clears mDirtyFlags
 * because no expression reads a variable. Compared with the main preview binding, it has no title
 * slot, so every id after btn_similar sits one slot lower.
 */
package ru.pelvaFen.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import ru.pelvaFen.BR;
import ru.pelvaFen.R;
import ru.pelvaFen.SettingApp;

public class ActivityPreviewImageLeftBindingImpl extends ActivityPreviewImageLeftBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Id-to-slot table; R.id.btn_actions maps to 10 here, against 11 in the main preview binding,
   * because no title view occupies slot 10. Slots 0 to 2 are found through binding tags.
   */
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
  static {
    sViewsWithIds.put(R.id.pager, 3);
    sViewsWithIds.put(R.id.toolbar, 4);
    sViewsWithIds.put(R.id.icon_color, 5);
    sViewsWithIds.put(R.id.action_bar_title, 6);
    sViewsWithIds.put(R.id.box_btn_info, 7);
    sViewsWithIds.put(R.id.btn_info, 8);
    sViewsWithIds.put(R.id.btn_similar, 9);
    sViewsWithIds.put(R.id.btn_actions, 10);
    sViewsWithIds.put(R.id.qrcod, 11);
    sViewsWithIds.put(R.id.download, 12);
    sViewsWithIds.put(R.id.original_download, 13);
    sViewsWithIds.put(R.id.add_favorite, 14);
    sViewsWithIds.put(R.id.delete_favorite, 15);
    sViewsWithIds.put(R.id.ic_set_wallpaper, 16);
    sViewsWithIds.put(R.id.fabInstruction, 17);
    sViewsWithIds.put(R.id.fab, 18);
    sViewsWithIds.put(R.id.progress_bar, 19);
    sViewsWithIds.put(R.id.fake_status_bar, 20);
    sViewsWithIds.put(R.id.yandex_banner, 21);
    sViewsWithIds.put(R.id.admob_banner, 22);
  }
  // views
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  /**
   * 23 slots: 0 to 22, which is the 22 parent views plus the root RelativeLayout in slot 0.
   */
  public ActivityPreviewImageLeftBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
  }
  /**
   * Each cast index must match sViewsWithIds; for example, slot 22 becomes admobBanner and slot 21
   * becomes yandexBanner.
   */
  private ActivityPreviewImageLeftBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[6]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[14]
        , (android.widget.LinearLayout) bindings[22]
        , (android.widget.RelativeLayout) bindings[7]
        , (com.getbase.floatingactionbutton.FloatingActionsMenu) bindings[10]
        , (android.widget.Button) bindings[8]
        , (android.widget.Button) bindings[9]
        , (android.widget.RelativeLayout) bindings[2]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[15]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[12]
        , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[18]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[17]
        , (android.widget.LinearLayout) bindings[20]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[16]
        , (android.view.View) bindings[5]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[13]
        , (androidx.viewpager.widget.ViewPager) bindings[3]
        , (android.widget.ProgressBar) bindings[19]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[11]
        , (com.sothree.slidinguppanel.SlidingUpPanelLayout) bindings[1]
        , (androidx.appcompat.widget.Toolbar) bindings[4]
        , (com.yandex.mobile.ads.banner.BannerAdView) bindings[21]
        );
    // Clears the binding tags on the three tag-located views once they are held in fields, leaving
    // those tags for other code.
    this.container.setTag(null);
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.slidingLayout.setTag(null);
    setRootTag(root);
    // Starts the binding dirty, so the first frame runs executeBindings once, which does nothing
    // except clear the flag.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Sets the flags to exactly 0x2 under the lock; hasPendingBindings only checks for nonzero.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // mDirtyFlags starts with every bit set, so this reports pending work from construction until
    // the first executeBindings.
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Accepts only BR.settings and returns false for every other id without changing anything.
    if (BR.settings == variableId) {
      setSettings((SettingApp) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setSettings(@Nullable SettingApp Settings) {
    // Stores the value and nothing more: without a dirty flag or requestRebind, setting it never
    // schedules a rebind.
    this.mSettings = Settings;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With 0 local fields, nothing is observed, so a field change never requires a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    // Resetting to 0 ends the pending state; no view is updated because the layout holds no
    // binding expressions.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
