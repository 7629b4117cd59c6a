/*
 * Concrete binding for the preview-image layout. The public constructor walks the inflated tree
 * once with mapBindings, filling a 24-slot array, and the private constructor casts each slot into
 * the parent's final fields. The layout binds no expressions, so rebinding only manages
 * mDirtyFlags under the instance lock: invalidateAll marks the binding dirty and schedules a
 * rebind, hasPendingBindings reports any nonzero flag, and executeBindings clears the flags
 * without changing any view.
 */
package ru.pelvaFen.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import ru.pelvaFen.BR;
import ru.pelvaFen.R;
import ru.pelvaFen.SettingApp;

public class ActivityPreviewImageBindingImpl extends ActivityPreviewImageBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps a view id to its slot in the bindings array, so the view with R.id.btn_actions lands in
   * slot 11 and becomes btnActions. Slots 0 to 2 are missing here because those views are found
   * through their binding tags, not their ids.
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
    sViewsWithIds.put(R.id.title, 10);
    sViewsWithIds.put(R.id.btn_actions, 11);
    sViewsWithIds.put(R.id.qrcod, 12);
    sViewsWithIds.put(R.id.download, 13);
    sViewsWithIds.put(R.id.original_download, 14);
    sViewsWithIds.put(R.id.add_favorite, 15);
    sViewsWithIds.put(R.id.delete_favorite, 16);
    sViewsWithIds.put(R.id.ic_set_wallpaper, 17);
    sViewsWithIds.put(R.id.fabInstruction, 18);
    sViewsWithIds.put(R.id.fab, 19);
    sViewsWithIds.put(R.id.progress_bar, 20);
    sViewsWithIds.put(R.id.fake_status_bar, 21);
    sViewsWithIds.put(R.id.yandex_banner, 22);
    sViewsWithIds.put(R.id.admob_banner, 23);
  }
  // views
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  /**
   * 24 is the array size: slots 0 to 23, one for each view the parent needs plus the root
   * RelativeLayout in slot 0.
   */
  public ActivityPreviewImageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
  }
  /**
   * Slot numbers must agree with sViewsWithIds. For example, slot 10 is cast to TextView and
   * becomes title, and a mismatch would throw ClassCastException or bind the wrong view.
   */
  private ActivityPreviewImageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[6]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[15]
        , (android.widget.LinearLayout) bindings[23]
        , (android.widget.RelativeLayout) bindings[7]
        , (com.getbase.floatingactionbutton.FloatingActionsMenu) bindings[11]
        , (android.widget.Button) bindings[8]
        , (android.widget.Button) bindings[9]
        , (android.widget.RelativeLayout) bindings[2]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[16]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[13]
        , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[19]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[18]
        , (android.widget.LinearLayout) bindings[21]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[17]
        , (android.view.View) bindings[5]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[14]
        , (androidx.viewpager.widget.ViewPager) bindings[3]
        , (android.widget.ProgressBar) bindings[20]
        , (com.getbase.floatingactionbutton.FloatingActionButton) bindings[12]
        , (com.sothree.slidinguppanel.SlidingUpPanelLayout) bindings[1]
        , (android.widget.TextView) bindings[10]
        , (androidx.appcompat.widget.Toolbar) bindings[4]
        , (com.yandex.mobile.ads.banner.BannerAdView) bindings[22]
        );
    // These three views were found through binding tags, so the tags are cleared here and the
    // views' tags are left free for other code.
    this.container.setTag(null);
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.slidingLayout.setTag(null);
    // Tags the root with this binding, which is how a later bind on the same view can find it.
    setRootTag(root);
    // Marks the new binding dirty and schedules the first, empty pass of executeBindings.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Overwrites, not ORs, the flags; any nonzero value is enough to make hasPendingBindings
      // report true.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Because mDirtyFlags starts with every bit set and invalidateAll leaves 0x2, this stays true
    // from construction until executeBindings runs.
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
    // Only BR.settings is accepted; any other id leaves state untouched and returns false, so a
    // caller can tell that this layout has no such variable.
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
    // Only stores the value: no dirty flag is set and no rebind is requested, because no
    // expression in this layout reads settings.
    this.mSettings = Settings;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered (local field count 0), so no change can require a
    // rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Clearing the flags is the whole rebind, since no view property depends on a variable.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
