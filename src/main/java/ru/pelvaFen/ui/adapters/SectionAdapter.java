/*
 * Feeds a RecyclerView with navigation rows built from Section objects. When the settings-menu
 * config flag is off, the list instead has a fixed five rows, and position 4 becomes an inflated
 * menu of actions and switches. The owner fills mItems through setData or addData and can reorder
 * it with sortByAZ or sortByCount. Row taps reach SectionListener, while menu taps and switch
 * releases reach OnMenuClickListener. selectedPosition, each Section's selection flag and lastView
 * together track the highlighted row; onItemClick updates all three and then rebinds every row.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.ViewUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.entities.Section;
import ru.pelvaFen.ui.interfaces.SectionListener;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.best.BestWallpaperHelper;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekHelper;

/**
 * The adapter itself is the click target: row holders call back onItemClick, and every menu row
 * and switch gets this object as its click or touch listener, which forwards to
 * OnMenuClickListener.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements GeneralRecyclerAdapter.ClickListener, View.OnClickListener,View.OnTouchListener {

    /**
     * Adapter positions index this list directly, so any change must be followed by a rebind,
     * which each mutator here does itself except clear and setData given null.
     */
    protected ArrayList<Section> mItems = new ArrayList<>();
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_MENU = 1;
    private final Context mContext;
    private final LinearLayoutManager linearLayoutManager;
    private final SectionListener sectionListener;
    /**
     * May be null; the menu's rows and switches are then bound without any listener.
     */
    OnMenuClickListener mOnMenuClickListener;
    /**
     * Index in mItems of the highlighted row; the row just above it (selectedPosition - 1) also
     * hides its divider, so no line borders the highlight.
     */
    private int selectedPosition;
    /**
     * View of the highlighted row, kept so the next tap can clear its selected state and restore
     * its divider directly on the view.
     */
    private View lastView;
    /**
     * Set by the constructor through checkNewVersion or by setNewVersion, and read only when the
     * menu row binds.
     */
    boolean isNewVersion;

    public SectionAdapter(final Context context, SectionListener sectionListener, int selectedPosition, LinearLayoutManager linearLayoutManager
            , OnMenuClickListener  listener) {
        this.mContext = context;
        this.linearLayoutManager = linearLayoutManager;
        this.selectedPosition = selectedPosition;
        this.sectionListener = sectionListener;
        mOnMenuClickListener = listener;
        // Runs once per adapter, so a stored version written later is not picked up unless
        // setNewVersion is called.
        checkNewVersion();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any type other than VIEW_TYPE_SECTION inflates the menu layout; getItemViewType only
        // ever yields the two constants.
        if (viewType == VIEW_TYPE_SECTION)
        return new Holder(LayoutInflater.from(mContext).inflate(
                R.layout.item_section, viewGroup, false));
        else
            return new MenuHolder(LayoutInflater.from(mContext).inflate(
                    R.layout.popup_example, viewGroup, false));

    }

    // A stored version code above the installed one means an update is available
    private void checkNewVersion(){
        // -1 is the fallback when nothing is stored.
        int current_version = new PrefHelper(mContext,Pref.MAIN).getInt(Pref.CURRENT_VERION,-1);
        isNewVersion = false;
        // A stored value of zero or below skips the comparison, so isNewVersion stays false and
        // SettingsHelper is not written.
        if (current_version > 0)
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            if (current_version > pInfo.versionCode)
            {
                isNewVersion = true;
            }else
            {
                isNewVersion = false;
            }
            // The result is also stored through SettingsHelper; if the package lookup throws, this
            // line is skipped and isNewVersion keeps its false value.
            SettingsHelper.setNewVersion(mContext, isNewVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * No rebind is requested here; the update row changes only at the next bind of the menu.
     */
    public void setNewVersion(boolean isNewVersion) {
        this.isNewVersion = isNewVersion;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Positions past the end of mItems bind nothing, so with the settings flag off the menu at
        // position 4 is wired only when mItems holds at least five entries; otherwise it stays as
        // inflated.
        if (mItems.size() > 0 && position <= mItems.size() - 1) {
            // The instanceof check routes positions 0 to 3 to the section branch even while the
            // settings flag is off.
            if (!ConfigHelper.isEnableSettingsMenu() && viewHolder instanceof MenuHolder ){
                MenuHolder menuHolder = ((MenuHolder) viewHolder);
                // Listeners are attached only when an OnMenuClickListener exists, because onClick
                // and onTouch call it without a null check.
                if (mOnMenuClickListener!= null) {
                    menuHolder.action_settings.setOnClickListener(this);
                    menuHolder.action_website.setOnClickListener(this);
                    menuHolder.action_auto_wallpaper.setOnClickListener(this);
                    menuHolder.action_feedback.setOnClickListener(this);
                    menuHolder.switchRemoveAds.setOnTouchListener(this);
                    menuHolder.action_developer_link.setOnClickListener(this);
                    menuHolder.action_rate_app.setOnClickListener(this);
                    menuHolder.action_exit.setOnClickListener(this);
                    menuHolder.action_update.setOnClickListener(this);
                    menuHolder.switchBestImageDay.setOnTouchListener(this);
                    menuHolder.switchBestImageWeek.setOnTouchListener(this);
                    menuHolder.new_app_link.setOnClickListener(this);
                    menuHolder.action_pro.setOnClickListener(this);
                }
                // The ads switch is unchecked only when SUBSCRIBED_STATUS is 0 and the session
                // count is above AD_SHOW, for example a count of 4 against AD_SHOW 3; any other
                // status keeps it checked.
                if (FonApplication.SUBSCRIBED_STATUS == 0 &&
                        FonApplication.mCountSessionApp > FonApplication.AD_SHOW){
                    menuHolder.switchRemoveAds.setChecked(false);
                }else{
                    menuHolder.switchRemoveAds.setChecked(true);
                }
                // These rows are only ever hidden here and never made visible again. A recycled
                // menu view keeps GONE rows even if the config flips later.
                if (!ConfigHelper.isEnableBestDayWallpaper())
                menuHolder.item_best_image_day.setVisibility(View.GONE);
                if (!ConfigHelper.isEnableBestWeekWallpaper())
                menuHolder.item_best_image_week.setVisibility(View.GONE);
                if (!ConfigHelper.isShowAutoChange())
                    menuHolder.action_auto_wallpaper.setVisibility(View.GONE);
                if (!ConfigHelper.isShowDeveloperLink())
                    menuHolder.action_developer_link.setVisibility(View.GONE);
                if (!ConfigHelper.isShowSubscribe())
                    menuHolder.action_remove_ads.setVisibility(View.GONE);
                if (!ConfigHelper.isNewApp())
                    menuHolder.new_app_link.setVisibility(View.GONE);
                menuHolder.action_update.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
                // Update (above) and PRO are the menu rows whose visibility is set both ways on
                // every bind.
                if (FonApplication.SUBSCRIBED_STATUS != 1 && ConfigHelper.isShowPRO())
                    menuHolder.action_pro.setVisibility(View.VISIBLE);
                else
                    menuHolder.action_pro.setVisibility(View.GONE);
            }else {
                // The guard above ensures position indexes a real Section here.
                Holder holder = (Holder) viewHolder;
                holder.setClickListener(this);
                Section section = mItems.get(position);
                // Alignment follows the is_rtl resource rather than the view's own direction;
                // layout gravity and text gravity are both set, so the title sits at the same edge
                // within its row and within its own bounds.
                boolean isRTL = mContext.getResources().getBoolean(R.bool.is_rtl);
                ViewUtils.isLayoutRtl(holder.title);
                if (isRTL) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
                    params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    holder.title.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    holder.title.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
                    params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    holder.title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    holder.title.setLayoutParams(params);
                }
                // A row bound as selected becomes lastView, so the next onItemClick can clear it
                // even when the selection came from the data rather than from a tap.
                if (section.isSelect()) {
                    lastView = holder.root_item;
                    holder.root_item.setSelected(true);
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.root_item.setSelected(false);
                    holder.divider.setVisibility(View.VISIBLE);
                }
                // The row directly above the selection loses its divider too: with
                // selectedPosition 3, rows 2 and 3 both hide theirs.
                if (selectedPosition - 1 == position) holder.divider.setVisibility(View.INVISIBLE);
                holder.title.setText(section.getTitle());
                // Type 3 shows either the stored MAX_SCREENS number (0 when missing) or its count
                // with a plus sign (count 12 gives "+12"), and it never shows a divider.
                if (section.getType() == 3) {
                    if (ConfigHelper.isShowMaxCountInNewItemMenu()){
                        PrefHelper prefHelper = new PrefHelper(mContext, Pref.MAIN);
                        holder.badge.setText(""+prefHelper.getLong(Pref.MAX_SCREENS,0));
                    }else
                    holder.badge.setText("+" + String.valueOf(section.getCount()));
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.badge.setText(String.valueOf(section.getCount()));
                }
                // Type 0 hides the icon; types 1 to 6 show it only when a non-zero drawable id is
                // set, and with a zero id the icon's visibility is not touched.
                if (section.getType() == 0)
                    holder.icon.setVisibility(View.GONE);
                else if ((section.getType() == 1
                        || section.getType() == 2
                        || section.getType() == 4
                        || section.getType() == 5
                        || section.getType() == 6
                        || section.getType() == 3
                ) && section.getIcon() != 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(ResourceUtils.getDrawableById(mContext,
                            section.getIcon()));
                }
                // Only type 6 hides the badge; every other type makes it visible again, which
                // matters for recycled views.
                if (section.getType() == 6)
                    holder.badge.setVisibility(View.GONE);
                else
                    holder.badge.setVisibility(View.VISIBLE);

                // Types 1 and 2 replace the text set above with the live sizes of
                // LikeHelper.mItems and LoadedImgHelper.mItems, so their Section counts are not
                // shown.
                if (section.getType() == 1)
                    holder.badge.setText(String.valueOf(LikeHelper.mItems.size()));
                else if (section.getType() == 2)
                    holder.badge.setText(String.valueOf(LoadedImgHelper.mItems.size()));
                // Rows 0 to 3 use the top divider color and row 4 onward the other one.
                if (position < 4)
                holder.divider.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.menu_divider_top_dark_color));
                else
                    holder.divider.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.menu_divider_dark_color));
                // Selection takes priority over type when picking the background; among unselected
                // rows, type 0 gets the down color and every other type the top color.
                if (holder.root_item.isSelected()) {
                    holder.root_item.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.bg_menu_dark_pressed));
                } else if (section.getType() != 0) {
                    holder.root_item.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.menu_top_item_dark_color));
                } else {
                    holder.root_item.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.menu_down_item_dark_color));
                }

                // Badge color and size are reset on every bind, so the smaller yellow badge given
                // to the first row below does not carry over when that view is recycled for
                // another position.
                holder.badge.setTextColor(ResourceUtils.getColorById(mContext,R.color.menu_txt_badge_color_dark));
                holder.badge.setTextSize(13);
                // Only position 0 gets the premium styling, and only for type 5 or 6; it overrides
                // the selected background set above. Type 5 also replaces the badge text with the
                // without_ads string.
                if (position ==0){
                    if (section.getType() == 5)
                    {
                        holder.root_item.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.memu_premium));
                        holder.badge.setText(mContext.getString(R.string.without_ads));
                        holder.badge.setTextColor(Color.parseColor("#FFEB3B"));
                        holder.divider.setVisibility(View.GONE);
                        holder.badge.setTextSize(11);
                    } else
                    if (section.getType() == 6){
                        holder.root_item.setBackgroundColor(ResourceUtils.getColorById(mContext, R.color.memu_premium));
                        holder.divider.setVisibility(View.GONE);
                        holder.badge.setTextSize(11);
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The menu takes position 4 only when the settings flag is off and mItems holds more than
        // two entries; with two or fewer, position 4 is a section holder that the bind guard
        // leaves empty.
        if (!ConfigHelper.isEnableSettingsMenu() && position == 4){
            if (mItems.size()>2)
            return VIEW_TYPE_MENU;
            else
                return VIEW_TYPE_SECTION;
        }else
            return VIEW_TYPE_SECTION;
    }

    @Override
    public int getItemCount() {
        // With the flag off the count is fixed at 5 whatever mItems holds.
        if (ConfigHelper.isEnableSettingsMenu())
            return mItems.size();
        else
            return 5;
    }

    @Override
    public void onItemClick(int position, View v) {
        // sectionListener is told before any view or flag changes; any exception in the steps that
        // follow is caught and printed.
        try {
            Section item = getItemByPosition(position);
            if (sectionListener != null) sectionListener.sectionSelect(item);
            // Clears the previously highlighted view and gives back its divider.
            if (lastView != null) {
                lastView.setSelected(false);
                lastView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            lastView = v;
            // The divider above the old selection is restored before selectedPosition moves;
            // findViewByPosition returns null for a row that is not laid out, and that row is then
            // skipped.
            View view = linearLayoutManager.findViewByPosition(selectedPosition-1);
            if (view != null) view.findViewById(R.id.divider).setVisibility(View.VISIBLE);

            v.setSelected(true);
            v.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            // The Section flags move from the old index to the new one, so the rebind below, which
            // reads isSelect, agrees with the views changed directly here.
            if (getItemByPosition(selectedPosition) != null)
                getItemByPosition(selectedPosition).setSelection(false);
            selectedPosition = position;
            if (getItemByPosition(position) != null)
                getItemByPosition(selectedPosition).setSelection(true);
            View view1 = linearLayoutManager.findViewByPosition(selectedPosition - 1);
            if (view1 != null) view1.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            lastPosition = position;
            // The full rebind redoes every divider and background from the updated flags and
            // selectedPosition.
            notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
    }

    int lastPosition;

    /**
     * Does not notify, so the caller must request a rebind.
     */
    public void clear(){
        mItems.clear();
    }

    /**
     * Row holder that looks up the five views of item_section once; onBindViewHolder hands it this
     * adapter through setClickListener.
     */
    public static class Holder extends GeneralRecyclerAdapter.ViewHolder {
        TextView title;
        ImageView icon;
        TextView badge;
        View divider;
        RelativeLayout root_item;

        public Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            badge = view.findViewById(R.id.badge);
            icon = view.findViewById(R.id.icon);
            divider = view.findViewById(R.id.divider);
            root_item = view.findViewById(R.id.root_item);
        }
    }

    /**
     * Holds every action row and switch of the menu layout; its constructor also sets up the two
     * wallpaper switches.
     */
    public static class MenuHolder extends GeneralRecyclerAdapter.ViewHolder {
        LinearLayout action_settings;
        LinearLayout action_website;
        LinearLayout action_auto_wallpaper;
        LinearLayout action_feedback;
        LinearLayout action_remove_ads;
        LinearLayout action_developer_link;
        LinearLayout action_rate_app;
        LinearLayout action_exit;
        LinearLayout action_update;
        LinearLayout item_best_image_day;
        LinearLayout item_best_image_week;
        LinearLayout new_app_link;
        SwitchCompat switchBestImageDay;
        SwitchCompat switchBestImageWeek;
        SwitchCompat switchRemoveAds;
        LinearLayout action_pro;

        public MenuHolder(View view) {
            super(view);
            action_settings = view.findViewById(R.id.action_settings);
            action_website = view.findViewById(R.id.action_website);
            action_auto_wallpaper = view.findViewById(R.id.action_auto_wallpaper);
            action_feedback = view.findViewById(R.id.action_feedback);
            action_remove_ads = view.findViewById(R.id.action_remove_ads);
            action_developer_link = view.findViewById(R.id.action_developer_link);
            action_rate_app = view.findViewById(R.id.action_rate_app);
            action_exit = view.findViewById(R.id.action_exit);
            action_update = view.findViewById(R.id.action_update);
            item_best_image_day = view.findViewById(R.id.item_best_image_day);
            item_best_image_week = view.findViewById(R.id.item_best_image_week);
            new_app_link = view.findViewById(R.id.new_app_link);
            switchBestImageDay = view.findViewById(R.id.switchBestImageDay);
            switchBestImageWeek = view.findViewById(R.id.switchBestImageWeek);
            switchRemoveAds = view.findViewById(R.id.switchRemoveAds);
            action_pro = view.findViewById(R.id.action_pro);
            // Switch states are read only here, when the holder is created, and before the
            // listeners are attached, so these setChecked calls do not trigger start or cancel.
            final BestWallpaperHelper mBestWallpaperHelper = new BestWallpaperHelper(Cache.getContext());
            switchBestImageDay.setChecked(mBestWallpaperHelper.isEnabled(Cache.getContext()));
            final BestWallpaperWeekHelper mBestWallpaperWeekHelper = new BestWallpaperWeekHelper(Cache.getContext());
            switchBestImageWeek.setChecked(mBestWallpaperWeekHelper.isEnabled(Cache.getContext()));

            // Each change stores the flag, starts or cancels the helper, and marks the setting as
            // changed by the user; this also runs for any setChecked call made after this point.
            switchBestImageDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBestWallpaperHelper.enabled(Cache.getContext(), isChecked);
                    if (isChecked) {
                        mBestWallpaperHelper.start();
                    } else {
                        mBestWallpaperHelper.cancel();
                    }
                    mBestWallpaperHelper.setChangedByUser(Cache.getContext(), true);
                }
            });

            // Same sequence as the daily switch, applied to the weekly helper.
            switchBestImageWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBestWallpaperWeekHelper.enabled(Cache.getContext(), isChecked);
                    if (isChecked) {
                        mBestWallpaperWeekHelper.start();
                    } else {
                        mBestWallpaperWeekHelper.cancel();
                    }
                    mBestWallpaperWeekHelper.setChangedByUser(Cache.getContext(), true);
                }
            });
        }
    }

    @Override
    public void onClick(View v){
        // Relies on mOnMenuClickListener being set, which bind ensures by attaching this listener
        // only when it is non-null.
        mOnMenuClickListener.onSelectMenuItem(v);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the touch's end counts, so a tap reports the switch once.
        if (event.getAction() == MotionEvent.ACTION_UP) mOnMenuClickListener.onSelectMenuItem(v);
        // Returning false leaves the touch to the switch, so it still toggles and its own
        // checked-change listener still runs.
        return false;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface OnMenuClickListener {
        void onSelectMenuItem(View v);
    }

    /**
     * The app's own rows (types 1 to 6) stay ahead of the server sections in their order; the
     * server sections are sorted by getAz.
     */
    public void sortByAZ() {
        // An empty list, or a selectedPosition at or past the end, returns without sorting or
        // rebinding.
        if (mItems.size() == 0) return;
        if (selectedPosition >= mItems.size()) return;
        // The selected row is remembered by its getRzr key, because its index may change; the key
        // is matched case-insensitively after sorting.
        String rzr = mItems.get(selectedPosition).getRzr();
        Collections.sort(mItems, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                // Boolean.compare(rhsFixed, lhsFixed) gives -1 when only lhs has a type from 1 to
                // 6 and 0 when both do, so the stable Collections.sort keeps those rows in their
                // original order.
                boolean lhsFixed = lhs.getType() >= 1 && lhs.getType() <= 6;
                boolean rhsFixed = rhs.getType() >= 1 && rhs.getType() <= 6;
                if (lhsFixed || rhsFixed) {
                    return Boolean.compare(rhsFixed, lhsFixed);
                }
                // Ascending getAz, so 2 comes before 5; rows with equal values keep their order.
                if (lhs.getAz() > rhs.getAz()) return 1;
                else if (lhs.getAz() < rhs.getAz()) return -1;
                return 0;
            }
        });
        // If no row matches the key, every flag is cleared and the index falls back to 0; if
        // several rows match, all are flagged and the last index is kept.
        int position = 0;
        for (int x = 0; x < mItems.size();x++)
        {
            if (mItems.get(x).getRzr().equalsIgnoreCase(rzr))
            {
                mItems.get(x).setSelection(true);
                position = x;
            }
            else
            {
                mItems.get(x).setSelection(false);
            }
        }
        selectedPosition = position;
        notifyDataSetChanged();
    }
    /**
     * This works like sortByAZ but orders the server sections by getDown in descending order.
     */
    public void sortByCount() {
        if (mItems.size() == 0) return;
        if (selectedPosition >= mItems.size()) return;
        // The key is captured before sorting and matched afterwards, as in sortByAZ.
        String rzr = mItems.get(selectedPosition).getRzr();
        Collections.sort(mItems, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                boolean lhsFixed = lhs.getType() >= 1 && lhs.getType() <= 6;
                boolean rhsFixed = rhs.getType() >= 1 && rhs.getType() <= 6;
                if (lhsFixed || rhsFixed) {
                    return Boolean.compare(rhsFixed, lhsFixed);
                }
                // Descending getDown, so 40 comes before 10, while rows of type 1 to 6 still come
                // first.
                if (lhs.getDown() > rhs.getDown()) return -1;
                else if (lhs.getDown() < rhs.getDown()) return 1;
                return 0;
            }
        });
        int position = 0;
        for (int x = 0; x < mItems.size();x++)
        {
            if (mItems.get(x).getRzr().equalsIgnoreCase(rzr))
            {
                mItems.get(x).setSelection(true);
                position = x;
            }
            else
            {
                mItems.get(x).setSelection(false);
            }
        }
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * A null list empties the adapter without notifying.
     */
    public void setData(List<Section> data) {
        mItems.clear();
        if (data != null) {
            mItems.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Section flags are left unchanged, so after this rebind the dividers follow this index while
     * the highlight still follows isSelect.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows and rebinds; null is ignored.
     */
    public void addData(List<Section> data) {
        if (data != null) {
            mItems.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a single row and rebinds; null is ignored.
     */
    public void addData(Section data) {
        if (data != null) {
            mItems.add(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for a position at or past the end; a negative position makes ArrayList throw.
     */
    public Section getItemByPosition(int position) {
        Section section=null;
        if (position<mItems.size()) {
            section = mItems.get(position);
        }
        return section;
    }
}
