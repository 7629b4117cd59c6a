/*
 * Stand-in for com.sothree.slidinguppanel.SlidingUpPanelLayout (AndroidSlidingUpPanel by
 * Umano/sothree). The real library is built against the old com.android.support libraries, which
 * are not available to this build, so this view keeps only what the project calls: the
 * PanelState enum and getPanelState()/setPanelState(). Like the real view it takes two children,
 * the main content first and the sliding panel second. There is no drag and no animation: the
 * panel sits at the bottom and is shown when EXPANDED or ANCHORED, and gone when COLLAPSED or
 * HIDDEN (a collapsed panel of height 0).
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    private PanelState mPanelState = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = getPanel();
        if (panel != null) {
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            // The panel slides up from the bottom edge unless the layout says otherwise.
            if (lp instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) lp).gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
                panel.setLayoutParams(lp);
            }
        }
        applyState();
    }

    public PanelState getPanelState() {
        return mPanelState;
    }

    /**
     * DRAGGING is a transient state of the real view and cannot be set; it is ignored, as there.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        mPanelState = state;
        applyState();
    }

    /** The sliding panel is the second child; null before inflation finishes. */
    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private void applyState() {
        View panel = getPanel();
        // Without a second child nothing changes here, while the real view throws
        // IllegalStateException when measured with other than two children.
        if (panel == null) {
            return;
        }
        boolean open = mPanelState == PanelState.EXPANDED || mPanelState == PanelState.ANCHORED;
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
    }
}
