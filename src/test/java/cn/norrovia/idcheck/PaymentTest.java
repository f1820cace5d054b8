/*
 * Checks the per-payment and monthly spending limits IdCheckManager applies once an identity of a
 * given age is verified. Each test verifies an ID through startAndVerify. It then asks
 * checkPayment whether an amount may be paid now, and uses recordPayment to add amounts to the
 * month's total.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

import cn.norrovia.idcheck.util.PrefsHelper;

public class PaymentTest extends SdkTestBase {

    private void startAndVerify(IdentityCheckConfig.Builder builder, String id) throws Exception {
        // A fixed server clock gives each test ID the same age on every run, and so the same limit
        // band.
        serverTime("2026-12-18 20:15:00");
        startAndCheck(builder.build());
        awaitIdentityDialog();
        submit(NAME, id);
        // calcAge supplies the age the listener must report, so the wait follows the fixed clock
        // without a hard-coded age.
        awaitEvent("age:" + IdCheckManager.IdentityInfo.calcAge(id));
    }

    @Test
    public void childMayPayFiftyAtOnceAndTwoHundredAMonth() throws Exception {
        startAndVerify(builder(HOST), CHILD_ID);
        assertFalse(manager().checkPayment(60));
        assertTrue(manager().checkPayment(50));
        // Four payments of 50 make 200, the monthly cap, so even 1 more is expected to be refused.
        for (int i = 0; i < 4; i++) {
            manager().recordPayment(50);
        }
        assertFalse(manager().checkPayment(1));

        // the monthly total is kept across a restart
        CountLimiter.countCache.clear();
        CountLimiter.timeCache.clear();
        assertFalse(manager().checkPayment(1));

        // and starts again in a new month
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Moves this child's stored payment time one month back. Clearing timeCache makes it be
        // read again, so the total is expected to start over.
        PrefsHelper.getInstance().putString(activity, CountLimiter.COUNT_TIME_MAP_KEY, "payment_" + CHILD_ID,
                String.valueOf(lastMonth.getTimeInMillis()));
        CountLimiter.timeCache.clear();
        assertTrue(manager().checkPayment(50));
    }

    @Test
    public void teenMayPayHundredAtOnceAndFourHundredAMonth() throws Exception {
        startAndVerify(builder(HOST), TEEN_ID);
        assertTrue(manager().checkPayment(100));
        assertFalse(manager().checkPayment(101));
        // Three payments of 100 make 300, so one more 100 still fits under 400. After it is
        // recorded, 1 more is refused.
        for (int i = 0; i < 3; i++) {
            manager().recordPayment(100);
        }
        assertTrue(manager().checkPayment(100));
        manager().recordPayment(100);
        assertFalse(manager().checkPayment(1));
    }

    @Test
    public void underEightMayNotPay() throws Exception {
        startAndVerify(builder(HOST), KID_ID);
        assertFalse(manager().checkPayment(1));
    }

    @Test
    public void adultMayPayAnyAmount() throws Exception {
        startAndVerify(builder(HOST), ADULT_ID);
        assertTrue(manager().checkPayment(100000));
    }

    @Test
    public void withoutRechargeTipEveryAmountIsAllowed() throws Exception {
        // KID_ID is under eight and is normally refused. With the recharge tip off, the test
        // expects no limit even after 1000 is recorded.
        startAndVerify(builder(HOST).setRechargeTipShown(false), KID_ID);
        manager().recordPayment(1000);
        assertTrue(manager().checkPayment(1000));
    }
}
