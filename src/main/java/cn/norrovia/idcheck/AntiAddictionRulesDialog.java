/*
 * Shows the anti-addiction rules overlay from a named layout, trimmed by two flags copied from the
 * shared IdentityCheckConfig when the dialog is constructed. createView hides the
 * identity-collection reason and the recharge text as those flags say, then wires the confirm
 * button to detach the root view and call the optional OnRulesDismissListener.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.norrovia.idcheck.util.ResourceUtils;
import cn.norrovia.idcheck.ui.ActivityOverlay;

public class AntiAddictionRulesDialog extends ActivityOverlay {
    private static final String layoutName = "ul_identity_check_anti_addiction_rules_layout";

    private OnRulesDismissListener listener;
    
    // 是否隐藏收集身份信息的原因
    private boolean hideIdReason;
    // 是否显示充值提示
    private boolean rechargeTipShown;

    public interface OnRulesDismissListener {
        void onDismiss();
    }

    public AntiAddictionRulesDialog(Activity activity) {
        super(activity, layoutName);
        
        // Flags are copied once here, so later config changes don't reach this dialog. With no
        // config both stay false: the reason stays visible and the recharge text is hidden.
        IdentityCheckConfig config = IdCheckManager.getInstance().getConfig();
        if (null != config) {
            hideIdReason = config.getHideIdReason();
            rechargeTipShown = config.getRechargeTipShown();
        }
    }

    public AntiAddictionRulesDialog(Activity activity, OnRulesDismissListener listener) {
        this(activity);
        this.listener = listener;
    }

    private void notifyDismiss() {
        OnRulesDismissListener tempListener = listener;
        if (tempListener != null) {
            tempListener.onDismiss();
        }
    }

    @Override
    public View createView() {
        final View view = super.createView();
        
        if (hideIdReason) {
            View v = view
                    .findViewById(ResourceUtils.getViewId(getActivity(), "ul_identity_check_id_collection_reason_id"));
            v.setVisibility(View.GONE);
        }
        
        // The recharge text is shown only when the config asked for it; the config builder's
        // default is true.
        if (!rechargeTipShown) {
            TextView content = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_identity_check_anti_addiction_rules_dialog_recharge_text"));
            content.setVisibility(View.GONE);
        }
        
        Button confirm = view
                .findViewById(ResourceUtils.getViewId(getActivity(), "ul_identity_check_anti_addiction_rules_dialog_confirm"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removal is done directly on the parent, as in the question dialog, and the
                // listener runs only after the view is gone.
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
