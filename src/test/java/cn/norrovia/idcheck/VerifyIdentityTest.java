/*
 * Tests identity verification from input to outcome: the identity dialog or a direct
 * verifyIdentity call, the SDK's checks before any request, the /thirduserregister call and, for a
 * pending answer, the /thirdregisterquery poll. Each test reads the outcome from the toast, the
 * listener events, the saved identity and the server's request counts.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

public class VerifyIdentityTest extends SdkTestBase {

    @Test
    public void submittedIdentityIsVerifiedByServerSavedAndReported() {
        startAndCheck(builder(HOST).build());
        awaitIdentityDialog();

        // The server accepts this name and ID, binds the ID to this name and answers code 1 with a
        // pi.
        submit(NAME, ADULT_ID);
        awaitEvent("age:36");
        awaitToast("实名认证成功");
        assertEquals(ADULT_ID, IdentityInputUtil.loadIdentityInfo(activity).getIdentityNumber());
        assertEquals(1, requests("/thirduserregister"));
        assertFalse(identityDialogShown());
        assertTrue(manager().isRealNameVerified(activity));
    }

    @Test
    public void badInputGivesItsToastAndSendsNothing() {
        startAndCheck(builder(HOST).build());
        awaitIdentityDialog();
        // Each row is name, ID and expected toast, and the ID is the assertion message, so a
        // failing row can be told apart. The ID ending in 8 differs from ADULT_ID only in its
        // check character. In isResidentId, ADULT_ID's weighted sum is 126, and 126 mod 11 is 5,
        // which picks 7 from the check table, so 8 is a format error. The ID with 0230 in its
        // birth part names no real day.
        String[][] cases = {
                {"", "", IdCheckManager.nameAndIdEmptyMsg},
                {"", ADULT_ID, IdCheckManager.nameEmptyMsg},
                {NAME, "", IdCheckManager.idNumberEmptyMsg},
                {"Tom", ADULT_ID, IdCheckManager.namePromptHint},
                {NAME, "11010119900101123x", IdCheckManager.idNumberPromptHint},
                {NAME, "110101900101123", IdCheckManager.unsupported15DigitMsg},
                {NAME, "110101199001011238", IdCheckManager.idFormatError},
                {NAME, "110101199002301236", IdCheckManager.idFormatError},
        };
        for (String[] c : cases) {
            submit(c[0], c[1]);
            assertEquals(c[1], c[2], toastText());
        }
        // Gives any request that might have been started time to reach the server before the
        // count.
        settle();
        assertEquals(0, requests("/thirduserregister"));
        assertTrue(identityDialogShown());
    }

    @Test
    public void ageGateRefusesYoungerThanLevelAndReopensDialog() {
        startAndCheck(builder(HOST).setAgeLevel(12).build());
        // CHILD_ID is younger than the age level 12 set above, so the notice dialog is expected
        // instead of a request.
        manager().verifyIdentity(activity, NAME, CHILD_ID);
        settle();
        awaitDialog(String.format(string("ul_identity_check_game_age_level_notice"), 12));
        assertNull(IdentityInputUtil.loadIdentityInfo(activity));
        assertFalse(identityDialogShown());

        // Confirming the notice is expected to bring the identity dialog back.
        clickDialog("ul_message_dialog_confirm");
        assertTrue(identityDialogShown());
        assertEquals(0, requests("/thirduserregister"));
    }

    @Test
    public void savedIdentityIsNotSentAgain() {
        saveIdentity(ADULT_ID);
        startAndCheck(builder(HOST).build());
        // Cleared after start, so events.get(0) is the answer to this verifyIdentity call.
        events.clear();
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        settle();
        assertEquals("您已实名", toastText());
        assertEquals("age:36", events.get(0));
        assertEquals(0, requests("/thirduserregister"));
    }

    @Test
    public void noNetworkStopsVerification() {
        startAndCheck(builder(HOST).build());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the SDK is expected to stop before sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        settle();
        assertEquals(IdCheckManager.networkUnavailableMsg, toastText());
        assertEquals(0, requests("/thirduserregister"));
    }

    @Test
    public void serverRefusalReachesListener() throws Exception {
        startAndCheck(builder(HOST).build());
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitEvent("age:36");
        // Clearing the saved identity and lastRequestTime lets the second request go out at once.
        IdentityInputUtil.clearIdentityInfo();
        setStatic(RealNameAuth.class, "lastRequestTime", 0L);

        // the server holds this ID under another name
        manager().verifyIdentity(activity, "李四", ADULT_ID);
        awaitToast("实名认证失败,请检查姓名及身份证号是否填写正确");
        assertTrue(events.get(events.size() - 1).startsWith("failed:"));
        assertNull(IdentityInputUtil.loadIdentityInfo(activity));
    }

    @Test
    public void tooFrequentRequestsAreRefused() {
        startAndCheck(builder(HOST).build());
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        // Sent straight after the first call, this one is expected to be dropped by the SDK, so
        // only one register request arrives.
        manager().verifyIdentity(activity, "李四", "110101198510101236");
        settle();
        awaitEvent("age:36");
        assertEquals(1, requests("/thirduserregister"));
    }

    @Test
    public void unreachableServerGivesServiceUnavailable() throws Exception {
        startAndCheck(builder(HOST).build());
        // Changed after start, so the server time was still fetched from HOST. Nothing listens on
        // port 1.
        setStatic(RealNameAuth.class, "baseUrl", DEAD_HOST);
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitToast("当前认证服务不可用，请稍后再试");
        assertTrue(events.get(events.size() - 1).startsWith("failed:"));
    }

    @Test
    public void pendingIdentityIsSettledByPollingWithSameUserId() {
        // A pending ID is first answered with code 2. The first query under the same userId turns
        // it into code 1 and removes it from pendingIds.
        server.pendingIds.add(ADULT_ID);
        startAndCheck(builder(HOST).setNeedVerify(true).setDialogType(1000).build());
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitToast(IdCheckManager.pendingVerifyMsg);
        assertNull(IdentityInputUtil.loadIdentityInfo(activity));

        // The server finds a registration only under the userId sent with the register call, so
        // success here shows the query reused that userId.
        awaitRequest("/thirdregisterquery", 1);
        awaitToast("实名认证成功");
        assertEquals(ADULT_ID, IdentityInputUtil.loadIdentityInfo(activity).getIdentityNumber());
        assertFalse(RealNameAuth.isInAuth(ADULT_ID));
    }

    @Test
    public void pendingWithoutNeedVerifyFailsThenResubmissionIsQueried() throws Exception {
        server.pendingIds.add(ADULT_ID);
        startAndCheck(builder(HOST).build());
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitToast("您的身份信息实名系统正在认证中，请稍后重试");
        assertTrue(events.get(events.size() - 1).startsWith("failed:"));
        assertTrue(RealNameAuth.isInAuth(ADULT_ID));

        // The resubmission is expected to query the pending registration rather than register
        // again, as the two request counts below check.
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitEvent("age:36");
        assertEquals(1, requests("/thirduserregister"));
        assertEquals(1, requests("/thirdregisterquery"));
    }
}
