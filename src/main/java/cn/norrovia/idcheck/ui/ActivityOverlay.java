package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.idcheck.util.ResourceUtils;

/**
 * <p>ActivityOverlay.java
 *
 * <p>parent view wrapping to add custom view in activity
 */
public abstract class ActivityOverlay {
    private View contentView;
    private Activity activity;
    private String layoutName;
    //    view is in show state
    protected boolean visible;
    private int orientation;

    /**
     * @param activity wrapped child view context
     * @param layoutName layout res name
     */
    public ActivityOverlay(Activity activity, String layoutName) {
        super();
        this.activity = activity;
        this.layoutName = layoutName;
        // Orientation at construction; onConfigurationChanged compares against it to ignore
        // changes that keep the same orientation.
        orientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * create real content view
     *
     * @return view
     */
    public View createView() {
        View view =
                activity.getLayoutInflater()
                        .inflate(
                                ResourceUtils.getLayoutId(activity, layoutName),
                                null); // 获得自定义布局
        // Inflated hidden; show() makes it visible only after it has been added to the activity.
        view.setVisibility(View.GONE);
        return view;
    }

    /** remove real content view */
    public void removeView() {
        // Cleared first, so a later orientation change does not rebuild an overlay that was
        // removed. Calling this with nothing shown is a no-op, and contentView is null afterwards.
        visible = false;
        if (null != contentView) {
            ViewGroup viewGroup = (ViewGroup) contentView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(contentView);
            }
        }
        contentView = null;
    }

    /**
     * get real content view
     *
     * @return view
     */
    public View getView() {
        return contentView;
    }

    /**
     * screen size changed callback
     *
     * @param newConfig newConfig
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an orientation change counts. Other configuration changes leave the overlay as it
        // is.
        if (orientation == newConfig.orientation) {
            return;
        }
        orientation = newConfig.orientation;
        // A hidden overlay only records the new orientation. A visible one is re-inflated so the
        // layout matches the new orientation.
        if (visible) {
            removeView();
            show();
        }
    }

    /** add content view to activity */
    public void show() {
        // Every call inflates and adds a new view, so call removeView first, as
        // onConfigurationChanged does.
        contentView = createView();
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(contentView, lp);
        contentView.setVisibility(View.VISIBLE);
        visible = true;
    }

    public Activity getActivity() {
        return activity;
    }
}
