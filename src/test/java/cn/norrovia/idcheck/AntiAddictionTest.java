/*
 * Tests the minor play-time rules end to end against the test server. A fixed server time and a
 * saved minor identity decide whether the start shows the remaining-time notice or the
 * forbidden-time notice. The cases cover the allowed hour, weekdays, holidays and configured
 * calendar days, the two choices the forbidden notice offers, and a timer that ends play on the
 * hour.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class AntiAddictionTest extends SdkTestBase {

    /**
     * Builds the expected text for any minor in one way: the remaining minutes formatted into the
     * notice, a blank line, then the charge notice for the age band.
     */
    private String underAgeNotice(int minutes, String chargeNotice) {
        return String.format(string("ul_identity_check_anti_addiction_remain_game_time_notice"), minutes)
                + "\n\n" + string(chargeNotice);
    }

    @Test
    public void minorAtAllowedHourGetsRemainingMinutesAndChargeNotice() throws Exception {
        // At 20:15 the notice expects 45 minutes, the time left until 21:00.
        serverTime("2026-12-18 20:15:00");
        saveIdentity(CHILD_ID);
        startAndCheck(builder(HOST).build());

        assertEquals(Arrays.asList("init:ok", "age:10"), events);
        awaitDialog(underAgeNotice(45, "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice"));
        assertEquals(underAgeNotice(45, "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice"), dialogMessage());
    }

    @Test
    public void playWindowFollowsHourWeekdayHolidayAndCalendar() throws Exception {
        Calendar tuesday = Calendar.getInstance();
        tuesday.set(2026, Calendar.DECEMBER, 15);
        String forbidden = string("ul_identity_check_anti_addiction_forbidden_time_notice");
        // Friday at 20:15 may play. Tuesday may not, and neither may Saturday after 21:00 or
        // Friday before 20:00. Tuesday becomes allowed when it is listed as a holiday or set as a
        // configured calendar day.
        Object[][] cases = {
                // server time, holiday, configured day, may play
                {"2026-12-18 20:15:00", false, false, true},
                {"2026-12-15 20:15:00", false, false, false},
                {"2026-12-19 21:05:00", false, false, false},
                {"2026-12-18 19:59:00", false, false, false},
                {"2026-12-15 20:15:00", true, false, true},
                {"2026-12-15 20:15:00", false, true, true},
        };
        for (Object[] c : cases) {
            // Each row clears the singleton and the holidays so no state from the previous row
            // carries over.
            setStatic(IdCheckManager.class, "instance", null);
            server.holidays.clear();
            if ((Boolean) c[1]) {
                server.holidays.add("2026-12-15");
            }
            serverTime((String) c[0]);
            saveIdentity(TEEN_ID);
            IdentityCheckConfig.Builder builder = builder(HOST);
            if ((Boolean) c[2]) {
                builder.setCalendars(Arrays.asList(tuesday));
            }
            startAndCheck(builder.build());
            // Arrays.toString(c) names the failing row; the forbidden notice must appear exactly
            // when the row says play is not allowed.
            assertEquals(Arrays.toString(c), !(Boolean) c[3], dialogMessage().equals(forbidden));
            manager().onPause();
        }
    }

    @Test
    public void forbiddenNoticeReopensDialogOrExitsAndClearsIdentity() throws Exception {
        serverTime("2026-12-15 20:15:00");
        saveIdentity(TEEN_ID);
        startAndCheck(builder(HOST).build());
        awaitDialog(string("ul_identity_check_anti_addiction_forbidden_time_notice"));

        // Confirming the forbidden notice brings the identity dialog back rather than exiting.
        clickDialog("ul_message_dialog_confirm");
        awaitIdentityDialog();
        manager().dismissVerifyDialog();

        // back in the game: a minor's time is fetched again
        manager().onResume();
        // A count of 2 means one more time request on top of the one made at start.
        awaitRequest("/returntime", 2);
        awaitDialog(string("ul_identity_check_anti_addiction_forbidden_time_notice"));
        // Cancelling exits: the last event is exit and the saved identity is gone.
        clickDialog("ul_message_dialog_cancel");
        assertEquals("exit", events.get(events.size() - 1));
        assertNull(IdentityInputUtil.loadIdentityInfo(activity));
    }

    @Test
    public void timerEndsPlayAtNineOClock() throws Exception {
        // Two seconds before 21:00 the notice still reports 1 minute, and the end-of-play notice
        // then follows with no further call.
        serverTime("2026-12-18 20:59:58");
        saveIdentity(TEEN_ID);
        startAndCheck(builder(HOST).build());
        awaitDialog(underAgeNotice(1, "ul_identity_check_anti_addiction_16_to_17_years_old_charge_notice"));

        awaitDialog(string("ul_identity_check_anti_addiction_play_time_end_notice"));
        assertFalse(manager().canPlayNow());
        // The manager's clock must have run at least two seconds past the server time, so it keeps
        // counting after the fetch.
        assertTrue(manager().getCurrentTime() >= server.fixedTime + 2000);
    }
}
