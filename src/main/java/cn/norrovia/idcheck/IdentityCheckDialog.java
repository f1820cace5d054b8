/*
 * Shows the name and ID-number entry overlay and reports through IdentityCheckListener. The
 * constructor copies age level, reason flag and limit type from the shared config; createView then
 * fills the fields from saved identity info or the input history, saves each edit back to that
 * history, and wires submit, close and the two rules links, which remove this overlay before
 * opening another dialog. A caller-supplied custom view is hosted in a container and detached
 * again in removeView so it can be re-added later.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrovia.idcheck.util.PrefsHelper;
import cn.norrovia.idcheck.util.ResourceUtils;
import cn.norrovia.idcheck.ui.ActivityOverlay;

/**
 * 身份信息输入界面
 *
 */
public class IdentityCheckDialog extends ActivityOverlay {
	private static final String layoutName = "ul_identity_check_dialog_layout";
	private static final String containerIdName = "ul_identity_check_activity_container";

	private IdentityCheckListener listener;
	private View customView;
	private FrameLayout container;
	
	private int ageLevel;
	
	private boolean hideIdReason;
	
	private int limitType;
	
	
	public interface IdentityCheckListener {

		void onClose(boolean gameCloseAndFail);

		void onSubmit(String name, String identityNumber);
	}

	public IdentityCheckDialog(Activity activity) {
		super(activity, layoutName);
		
		// Read once at construction; without a config ageLevel, hideIdReason and limitType stay 0,
		// false and 0, so no badge is drawn, the reason shows, and close is not a failure.
		IdentityCheckConfig config = IdCheckManager.getInstance().getConfig();
		if (null != config) {
            ageLevel = config.getAgeLevel();
            hideIdReason = config.getHideIdReason();
            limitType = config.getLimitType();
        }
	}

	public IdentityCheckDialog(Activity activity, IdentityCheckListener listener) {
		this(activity);
		this.listener = listener;
	}

	private void notifyClose(boolean gameCloseAndFail) {
		IdentityCheckListener tempListener = listener;
		if (tempListener != null) {
			tempListener.onClose(gameCloseAndFail);
		}
	}

	private void notifySubmit(String name, String identityNumber) {
		IdentityCheckListener tempListener = listener;
		if (tempListener != null) {
			tempListener.onSubmit(name, identityNumber);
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

		container = view.findViewById(ResourceUtils.getViewId(getActivity(), containerIdName));

		// The custom view is added only if it has no parent, since a view with a parent can't be
		// added to another; setCustomView may also add it once the container exists.
		if (customView != null && customView.getParent() == null) {
			container.addView(customView);
		}

		final EditText nameEdit = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_et_identity_name"));
		final EditText idEdit = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_et_identity_number"));

		final ImageButton nameClear = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_et_identity_name_clear"));
		final ImageButton idClear = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_et_identity_number_clear"));

		nameClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameEdit.setText("");
			}
		});
		idClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				idEdit.setText("");
			}
		});

		// Saved identity info wins when it has a name or an ID number; then both fields come from
		// it, even if one is empty. Otherwise the last typed values from the input history are
		// used, or "" when none.
		IdCheckManager.IdentityInfo identityInfo = IdentityInputUtil.loadIdentityInfo(getActivity());
		String name = PrefsHelper.getInstance().getString(getActivity(), IdentityConstants.PREF_INPUT_HISTORY, IdentityConstants.KEY_NAME, "");
		String idNum = PrefsHelper.getInstance().getString(getActivity(), IdentityConstants.PREF_INPUT_HISTORY, IdentityConstants.KEY_IDENTITY_NUMBER, "");
		if (null != identityInfo && (!TextUtils.isEmpty(identityInfo.getName()) || !TextUtils.isEmpty(identityInfo.getIdentityNumber()))) {
			name = identityInfo.getName();
			idNum = identityInfo.getIdentityNumber();
		}
		nameEdit.setText(name);
		idEdit.setText(idNum);

		// Clear buttons use INVISIBLE, not GONE, so they keep their space in the layout while
		// hidden.
		if (TextUtils.isEmpty(name)) {
			nameClear.setVisibility(View.INVISIBLE);
		} else {
			nameClear.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(idNum)) {
			idClear.setVisibility(View.INVISIBLE);
		} else {
			idClear.setVisibility(View.VISIBLE);
		}

		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String nameStr = charSequence.toString();
				if (TextUtils.isEmpty(nameStr)) {
					nameClear.setVisibility(View.INVISIBLE);
				} else {
					nameClear.setVisibility(View.VISIBLE);
				}

				// Every change, including the clear button's setText(""), overwrites the saved
				// name, so a later dialog restores the partial input unless saved identity info
				// takes precedence.
				PrefsHelper.getInstance().putString(getActivity(), IdentityConstants.PREF_INPUT_HISTORY, IdentityConstants.KEY_NAME, nameStr);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		idEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String idStr = charSequence.toString();

				if (TextUtils.isEmpty(idStr)) {
					idClear.setVisibility(View.INVISIBLE);
				} else {
					idClear.setVisibility(View.VISIBLE);
				}

				// As with the name field, the ID-number history tracks each change.
				PrefsHelper.getInstance().putString(getActivity(), IdentityConstants.PREF_INPUT_HISTORY, IdentityConstants.KEY_IDENTITY_NUMBER, idStr);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		Button submitBt = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_btn_identity_check_submit"));
		submitBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Values are read through IdentityInputUtil from the root view rather than from
				// the local EditTexts; nothing is checked here, the listener gets them as read,
				// and the overlay stays on screen.
				String inputName = IdentityInputUtil.readName(getActivity(), view);
				String inputIdNumber = IdentityInputUtil.readIdNumber(getActivity(), view);

				notifySubmit(inputName, inputIdNumber);

			}
		});

		ImageButton closeBt = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_btn_identity_check_close"));
		closeBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog leaves the screen first. A limitType above 1 reports close as fail
				// and clears the saved input. 0 or 1 keeps it.
				removeView();
				if (limitType > 1) {
					notifyClose(true);
					IdentityInputUtil.clearSavedInput();
				} else {
					notifyClose(false);


				}

			}
		});

		TextView ruleBt = view.findViewById(ResourceUtils.getViewId(getActivity(), "ul_btn_identity_check_anti_addiction_rule_click"));
		// Replaces any existing flags.
		ruleBt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		ruleBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This overlay leaves first, then the manager is asked to show its popup dialog
				// with true; nothing here brings this overlay back when that one closes.
				removeView();
				IdCheckManager.getInstance().showPopupDialog(getActivity(), true);
			}
		});

		TextView questionBt = view
				.findViewById(ResourceUtils.getViewId(getActivity(), "ul_btn_identity_check_anti_addiction_question_click"));
		questionBt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		questionBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern for the question link, opening the manager's float dialog.
				removeView();
				IdCheckManager.getInstance().showFloatDialog(getActivity(), true);
			}
		});
		
		
        // The badge is made visible only for age levels 8, 12 and 16, each with its own drawable;
        // any other level, such as 20 or the builder's -1, leaves the badge as the layout set it.
        if (ageLevel == IdentityConstants.AGE_LEVEL_8 || ageLevel == IdentityConstants.AGE_LEVEL_12
                || ageLevel == IdentityConstants.AGE_LEVEL_16) {
            ImageView iv = view
                    .findViewById(ResourceUtils.getViewId(getActivity(), "ul_iv_age_level_notice"));
            iv.setVisibility(View.VISIBLE);
            
            switch (ageLevel) {
                case IdentityConstants.AGE_LEVEL_8:
                    iv.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ul_identity_check_game_age_level_8"));
                    break;
                case IdentityConstants.AGE_LEVEL_12:
                    iv.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ul_identity_check_game_age_level_12")); 
                    break;
                case IdentityConstants.AGE_LEVEL_16:
                    iv.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ul_identity_check_game_age_level_16"));
                    break;
    
                default:
                    iv.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        
        // Returned hidden; this method never makes it visible, so showing it is up to the caller.
        view.setVisibility(View.GONE); // 默认隐藏
		
		return view;
	}

	@Override
	public void removeView() {
		// After the base removal, the custom view is pulled out of the old container so createView
		// or setCustomView can attach it to a new one.
		super.removeView();
		if (customView != null) {
			ViewParent parent = customView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(customView);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// While the overlay is shown, the custom view is offered to the container again;
		// setCustomView adds it only when it has no parent.
		if (visible) {
			setCustomView(customView);
		}
	}

	/**
	 * Can be called before createView: the view is stored and createView adds it; after that it is
	 * added at once if unparented. Passing null just forgets the view without removing the old
	 * one.
	 */
	public void setCustomView(View view) {
		customView = view;
		if (container != null) {
			if (customView != null && customView.getParent() == null) {
				container.addView(customView);
			}
		}
	}
}
