/*
 * Shows an anti-addiction question overlay inflated from a named layout through the
 * ActivityOverlay base; createView wires the confirm button so a click detaches the root view from
 * its parent and then calls the optional OnDismissListener.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.norrovia.idcheck.util.ResourceUtils;
import cn.norrovia.idcheck.ui.ActivityOverlay;

public class AntiAddictionQuestionDialog extends ActivityOverlay {
    private static final String layoutName = "ul_identity_check_anti_addiction_question_layout";

    private OnDismissListener listener;

    public interface OnDismissListener {
        void onDismiss();
    }

    public AntiAddictionQuestionDialog(Activity activity) {
        super(activity, layoutName);

    }

    public AntiAddictionQuestionDialog(Activity activity, OnDismissListener listener) {
        this(activity);
        this.listener = listener;
    }

    private void notifyDismiss() {
        // Reading the field once into a local keeps the null check and the call on the same
        // reference.
        OnDismissListener tempListener = listener;
        if (tempListener != null) {
            tempListener.onDismiss();
        }
    }

    @Override
    public View createView() {
        final View view = super.createView();
        Button confirm = view
                .findViewById(ResourceUtils.getViewId(getActivity(), "ul_identity_check_anti_addiction_rules_dialog_confirm"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog leaves the screen by pulling its root view out of whatever parent
                // holds it; when it is not attached the removal is skipped but the listener still
                // fires.
                ViewGroup parentView = (ViewGroup) view.getParent();
                if (parentView != null) {
                    parentView.removeView(view);
                }

                notifyDismiss();
            }
        });

        return view;
    }

}
