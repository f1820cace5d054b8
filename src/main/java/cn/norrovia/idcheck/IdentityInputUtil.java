/*
 * Validates the name and ID number typed into the identity dialog, showing a toast for the first
 * rule that fails, and checks 18-digit numbers against the MOD 11-2 check digit and a real birth
 * date. Saved identity is written to and read from one preferences file under two keys, and
 * clearing works through the manager's current activity. Two helpers test a timestamp against
 * configured dates or allowed weekdays in the device's default time zone.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import cn.norrovia.idcheck.ui.ToastHelper;
import cn.norrovia.idcheck.util.PrefsHelper;
import cn.norrovia.idcheck.util.ResourceUtils;

/**
 * 身份信息输入、校验与存储
 */
public class IdentityInputUtil {
    /**
     * Only CJK ideographs and the middle dot, at least one character; Latin letters, digits and
     * spaces all fail.
     */
    private static final String NAME_PATTERN = "[\\u4e00-\\u9fa5·]+";
    /**
     * Accepts any mix of digits and upper-case X, in any position and at any length; position and
     * length are checked strictly by isValidIdNumber.
     */
    private static final String ID_PATTERN = "[0-9X]+";
    // 身份证号前17位的加权因子与校验码（ISO 7064 MOD 11-2）
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum modulo 11: a remainder of 0 expects '1', 2 expects 'X' and 10
     * expects '2'.
     */
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * 校验输入，不通过时弹出提示
     */
    protected static boolean validateInput(Activity activity, String name, String id) {
        // The branches run in order, so only the first problem found is reported, and two empty
        // fields get the combined message rather than a single-field one.
        String message = null;
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(id)) {
            message = IdCheckManager.nameAndIdEmptyMsg;
        } else if (TextUtils.isEmpty(name)) {
            message = IdCheckManager.nameEmptyMsg;
        } else if (TextUtils.isEmpty(id)) {
            message = IdCheckManager.idNumberEmptyMsg;
        } else if (!name.matches(NAME_PATTERN)) {
            message = IdCheckManager.namePromptHint;
        } else if (!id.matches(ID_PATTERN)) {
            message = IdCheckManager.idNumberPromptHint;
        } else if (id.length() == 15) {
            message = IdCheckManager.unsupported15DigitMsg;
        }
        if (message != null) {
            ToastHelper.showToast(activity, message, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * 18位居民身份证号：17位数字、校验码、有效的出生日期
     */
    protected static boolean isValidIdNumber(String id) {
        // Lower-case x fails here, and null returns false rather than throwing.
        if (id == null || !id.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Subtracting '0' turns each digit character into 0-9; for example, a weighted sum of
            // 189 leaves 189 % 11 = 2, so the 18th character must be 'X'.
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (ID_CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing makes impossible dates, such as month 13 or February 31, throw
        // ParseException instead of rolling over.
        format.setLenient(false);
        try {
            // substring(6, 14) takes characters 7 to 14, which hold the birth date as yyyyMMdd.
            format.parse(id.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    protected static String readName(Activity activity, View view) {
        return readText(activity, view, "ul_et_identity_name");
    }

    protected static String readIdNumber(Activity activity, View view) {
        return readText(activity, view, "ul_et_identity_number");
    }

    private static String readText(Activity activity, View view, String viewName) {
        EditText editText = view.findViewById(ResourceUtils.getViewId(activity, viewName));
        // Trimming keeps leading or trailing spaces from failing the patterns; if the resource
        // name resolves to no view under view, findViewById returns null and this line throws
        // NullPointerException.
        return editText.getText().toString().trim();
    }

    protected static void saveIdentityInfo(Activity activity, IdCheckManager.IdentityInfo info) {
        // Both fields go to the same preferences file, which loadIdentityInfo reads back.
        PrefsHelper.getInstance().putString(activity, IdentityConstants.PREF_IDENTITY_INFO, IdentityConstants.KEY_NAME, info.getName());
        PrefsHelper.getInstance().putString(activity, IdentityConstants.PREF_IDENTITY_INFO, IdentityConstants.KEY_IDENTITY_NUMBER, info.getIdentityNumber());
    }

    /**
     * 读取已保存的实名信息，没有时返回 null
     */
    public static IdCheckManager.IdentityInfo loadIdentityInfo(Context context) {
        String name = PrefsHelper.getInstance().getString(context, IdentityConstants.PREF_IDENTITY_INFO, IdentityConstants.KEY_NAME, "");
        String idNumber = PrefsHelper.getInstance().getString(context, IdentityConstants.PREF_IDENTITY_INFO, IdentityConstants.KEY_IDENTITY_NUMBER, "");
        // Returns null only when both values are missing; if just one was stored, the other comes
        // back as an empty string.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(idNumber)) {
            return null;
        }
        // The constructor takes the ID number first and the name second.
        return new IdCheckManager.IdentityInfo(idNumber, name);
    }

    protected static void clearIdentityInfo() {
        clear(IdentityConstants.PREF_IDENTITY_INFO);
    }

    protected static void clearSavedInput() {
        clear(IdentityConstants.PREF_INPUT_HISTORY);
    }

    private static void clear(String prefName) {
        // Uses the manager's current activity, not a context passed in by the caller.
        Activity activity = IdCheckManager.getInstance().getActivity();
        PrefsHelper.getInstance().remove(activity, prefName, IdentityConstants.KEY_NAME);
        PrefsHelper.getInstance().remove(activity, prefName, IdentityConstants.KEY_IDENTITY_NUMBER);
    }

    protected static void showInputDialog(Context context) {
        IdCheckManager.getInstance().showVerifyDialog(IdCheckManager.getInstance().getActivity());
    }

    /**
     * 时间是否落在配置的日期之一
     */
    protected static boolean isInCalendarWindow(List<Calendar> calendars, long time) {
        // The timestamp is read in the default time zone, so the day it falls on depends on the
        // device's zone.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        for (Calendar calendar : calendars) {
            // Matches on calendar day only and ignores the time of day; an empty list never
            // matches.
            if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 时间的星期（Calendar.DAY_OF_WEEK）是否为允许的类型
     */
    protected static boolean isInAllowedWindow(List<Integer> allowedTypes, long time) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a list holding 6, 7 and 1 allows
        // Friday through Sunday.
        return allowedTypes.contains(now.get(Calendar.DAY_OF_WEEK));
    }
}
