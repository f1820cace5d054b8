/*
 * Applies the minor payment rules to the identity given through setIdentityInfo. checkPayment only
 * decides, and the monthly total that CountLimiter keeps under a key built from the ID number
 * grows only through recordPayment. Both methods register the monthly cap again before touching
 * the counter, so the cap always follows the current age.
 */
package cn.norrovia.idcheck;

import android.app.Activity;

import cn.norrovia.idcheck.util.Logger;

/**
 * 未成年人充值限制（单位：元）：8岁以下不能充值；8至15岁单次不超过50、每月不超过200；
 * 16至17岁单次不超过100、每月不超过400。每月累计存于 CountLimiter。
 */
public class PaymentManager {
    private static final String TAG = "PaymentManager";
    private static final String KEY_PREFIX = "payment_";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PaymentManager instance;

    private IdCheckManager.IdentityInfo identityInfo;

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    public void setIdentityInfo(IdCheckManager.IdentityInfo identityInfo) {
        this.identityInfo = identityInfo;
    }

    public boolean checkPayment(int amount) {
        // 未实名、年龄未知或成年人不限制
        if (identityInfo == null || identityInfo.getIdentityType() != 1) {
            return true;
        }
        int age = identityInfo.getAge();
        if (age < 8) {
            Logger.info(TAG, "under 8, no payment");
            return false;
        }
        // For example, 60 is refused at age 15, where the cap is 50, but passes this step at age
        // 16, where the cap is 100.
        if (amount > getSingleLimit(age)) {
            Logger.info(TAG, "over single limit:" + amount);
            return false;
        }
        // CountLimiter decides whether amount would take the month past the cap; this call counts
        // nothing.
        return !CountLimiter.getInstance().isOverLimit(prepareLimit(age), getKey(), amount);
    }

    public void recordPayment(int amount) {
        if (identityInfo == null || identityInfo.getIdentityType() != 1) {
            return;
        }
        CountLimiter.getInstance().addCount(prepareLimit(identityInfo.getAge()), getKey(), amount);
    }

    private int getSingleLimit(int age) {
        // The boundary sits at 16: age 15 gets the lower band and age 16 the higher one.
        return age < 16 ? 50 : 100;
    }

    private int getMonthLimit(int age) {
        return age < 16 ? 200 : 400;
    }

    private String getKey() {
        // Keyed by ID number, so different identities keep separate monthly totals.
        return KEY_PREFIX + identityInfo.getIdentityNumber();
    }

    private Activity prepareLimit(int age) {
        Activity activity = IdCheckManager.getInstance().getActivity();
        CountLimiter.getInstance().setLimit(activity, getKey(), getMonthLimit(age), CountLimiter.MODE_MONTH, 0);
        return activity;
    }
}
