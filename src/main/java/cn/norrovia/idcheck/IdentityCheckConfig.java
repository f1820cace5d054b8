/*
 * Holds the settings the identity-check screens read, built once through the nested Builder.
 * Builder starts from fixed defaults, takes chained setters and copies each value into a new
 * config in build; the config's own setters are protected, so from outside the package and
 * subclasses a built config can only be read through its getters. Two small holders ride along:
 * StringPair for two strings and ResultInfo for a code, message and JSON extra.
 */
package cn.norrovia.idcheck;

import android.view.View;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 返回配置信息
 *
 */
public class IdentityCheckConfig {
	/**
	 * limitType is read by IdentityCheckDialog: above 1, closing that dialog is reported as a
	 * failure.
	 */
	private int limitType; 
	private boolean showReason; 
	private boolean cancelable;
	private List<Calendar> calendars; 
	private  int dialogType;
	private boolean rechargeTipShown;

	private boolean needVerify; // 必须认证


	/**
	 * idReasonHidden and hideIdReason are separate flags; the rules and identity dialogs read only
	 * hideIdReason through getHideIdReason.
	 */
	private boolean idReasonHidden;

	private List<Integer> allowedTypes;
    private int ageLevel;
    private boolean hideIdReason;
	private ResultInfo listener;
	private View view;
	
	protected void setView(View view) {
		this.view = view;
	}
	protected void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

    protected void setAgeLevel(int ageLevel) {
        this.ageLevel = ageLevel;
    }
    
    protected void setHideIdReason(boolean hideIdReason) {
    	this.hideIdReason = hideIdReason;
    }

	protected void setCalendars(List<Calendar> calendars) {
		this.calendars = calendars;
	}

	protected void setLimitType(int type) {
		this.limitType = type;
	}

	protected void setListener(ResultInfo listener) {
		this.listener = listener;
	}

	protected void setNeedVerify(boolean needVerify) {
		this.needVerify = needVerify;
	}

	protected void setRechargeTipShown(boolean rechargeTipShown) {
		this.rechargeTipShown = rechargeTipShown;
	}

	protected void setShowReason(boolean showReason) {
		this.showReason = showReason;
	}

	protected void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	
	protected void setIdReasonHidden(boolean idReasonHidden) {
		this.idReasonHidden = idReasonHidden;
	}
	protected void setAllowedTypes(List<Integer> allowedTypes) {
		this.allowedTypes = allowedTypes;
	}
	
	public View getView() {
		return view;
	}

	public int getAgeLevel() {
		return ageLevel;
	}

	public List<Calendar> getCalendars() {
		return calendars;
	}

	public int getLimitType() {
		return limitType;
	}

	public ResultInfo getListener() {
		return listener;
	}

	public int getDialogType() {
		return dialogType;
	}

	public List<Integer> getAllowedTypes() {
		return allowedTypes;
	}

	public boolean getCancelable() {
		return cancelable;
	}

	public boolean getHideIdReason() {
		return hideIdReason;
	}

	public boolean getNeedVerify() {
		return needVerify;
	}

	public boolean getRechargeTipShown() {
		return rechargeTipShown;
	}

	public boolean getShowReason() {
		return showReason;
	}

	public boolean getIdReasonHidden() {
		return idReasonHidden;
	}


	/**
	 * The same builder can call build again, and each result shares the builder's list objects
	 * because build passes references, not copies.
	 */
	public static class Builder {
		private int limitType;
		private boolean showReason;
		private boolean cancelable;
		private List<Calendar> calendars;
		private int dialogType;
		private boolean rechargeTipShown;
		private boolean needVerify; 

		private boolean idReasonHidden;
		private int ageLevel;

		private boolean hideIdReason;

		private List<Integer> allowedTypes;
		private ResultInfo listener;
		private View view;

		/**
		 * Defaults: limitType 3, reason shown, cancelable, allowed types 1, 6 and 7, no calendars,
		 * ageLevel -1, recharge tip shown, both hide flags false. Left at Java defaults:
		 * needVerify false, dialogType 0, listener and view null. ageLevel -1 matches none of the
		 * levels the identity dialog draws a badge for.
		 */
		public Builder() {
			limitType = 3;
			showReason = true;
			cancelable = true;
			allowedTypes = new ArrayList<>();
			allowedTypes.add(1);
			allowedTypes.add(6);
			allowedTypes.add(7);

			calendars = new ArrayList<>();
			ageLevel = -1;
			
			idReasonHidden = false;
			rechargeTipShown = true;
			hideIdReason = false;
		}
		
		public Builder setView(View v){
			view = v;
			return this;
		}

		/**
		 * Copies every builder field into a fresh config; a field added to both classes must also
		 * be copied here or the config keeps its Java default.
		 */
		public IdentityCheckConfig build() {
			IdentityCheckConfig config = new IdentityCheckConfig();
			config.setLimitType(limitType);
			config.setShowReason(showReason);
			config.setCancelable(cancelable);
			config.setCalendars(calendars);
			config.setAllowedTypes(allowedTypes);

			config.setNeedVerify(needVerify);
			config.setDialogType(dialogType);

			config.setAgeLevel(ageLevel);

			config.setIdReasonHidden(idReasonHidden);
			config.setRechargeTipShown(rechargeTipShown);

			config.setHideIdReason(hideIdReason);
			config.setView(view);
			
			config.setListener(listener);

			return config;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setAgeLevel(int ageLevel) {
			this.ageLevel = ageLevel;
			return this;
		}
		
		public Builder setHideIdReason(boolean hideIdReason) {
			this.hideIdReason = hideIdReason;
			return this;
		}

		/**
		 * The list is kept by reference; passing null leaves the built config with a null list.
		 */
		public Builder setCalendars(List<Calendar> calendars) {
			this.calendars = calendars;
			return this;
		}

		public Builder setLimitType(int limitType) {
			this.limitType = limitType;
			return this;
		}

		public Builder setListener(ResultInfo listener) {
			this.listener = listener;
			return this;
		}

		public Builder setNeedVerify(boolean needVerify) {
			this.needVerify = needVerify;
			return this;
		}

		public Builder setRechargeTipShown(boolean rechargeTipShown) {
			this.rechargeTipShown = rechargeTipShown;
			return this;
		}

		public Builder setShowReason(boolean showReason) {
			this.showReason = showReason;
			return this;
		}

		public Builder setDialogType(int dialogType) {
			this.dialogType = dialogType;
			return this;
		}
		
		public Builder setIdReasonHidden(boolean idReasonHidden) {
			this.idReasonHidden = idReasonHidden;
			return this;
		}
		
		/**
		 * Replaces the default list of 1, 6 and 7 entirely rather than adding to it.
		 */
		public Builder setAllowedTypes(List<Integer> allowedTypes) {
			this.allowedTypes = allowedTypes;
			return this;
		}
	}

	/**
	 * Plain mutable pair of strings; both start null.
	 */
	public static class StringPair {
		private String first;
		private String second;

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		public void setFirst(String first) {
			this.first = first;
		}

		public void setSecond(String second) {
			this.second = second;
		}
	}
	
	/**
	 * Mutable result record: a string code, a message and an optional minimal-json JsonObject for
	 * extra data, all null until set.
	 */
	public static class ResultInfo {
		private String code;
		private String message;
		private JsonObject extra;
		
		public JsonObject getExtra() {
			return extra;
		}
		
		public String getMessage() {
			return message;
		}
		public String getCode() {
			return code;
		}
		
		public void setExtra(JsonObject extra) {
			this.extra = extra;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		public void setCode(String code) {
			this.code = code;
		}
	}
}
