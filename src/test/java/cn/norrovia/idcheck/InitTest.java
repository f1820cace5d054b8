/*
 * Covers starting the SDK: the argument checks and their order, the single server-time fetch,
 * official versus third-party registration, missing credentials, an unreachable time server, and a
 * saved identity found again after a simulated restart. events records init results, ages and play
 * states in the order the listener heard them.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

import java.util.Arrays;

import cn.norrovia.idcheck.util.JsonUtils;

public class InitTest extends SdkTestBase {

    @Test
    public void thirdPartyStartFetchesServerTimeAndOpensIdentityDialog() throws Exception {
        serverTime("2026-12-18 20:15:00");
        startAndCheck(builder(HOST).build());

        assertEquals("init:ok", events.get(0));
        // Right after start, the manager's current time equals the fixed server time, fetched with
        // one request.
        assertEquals(server.fixedTime.longValue(), manager().getCurrentTime());
        assertEquals(1, requests("/returntime"));
        awaitIdentityDialog();
        // getLongOrDefault falls back to the default when the key is absent.
        assertEquals(0L, JsonUtils.getLongOrDefault(new JsonObject(), "date", 0L));
    }

    @Test
    public void argumentsAreCheckedInOrder() {
        IdentityCheckConfig good = builder(HOST).build();
        // Each bad call fails with its own message and leaves the manager uninitialized, so the
        // later good init still succeeds.
        manager().init2(null, good, initCallback);
        manager().init2(activity, null, initCallback);
        manager().init2(activity, new IdentityCheckConfig.Builder().build(), initCallback);
        // limitType 0 turns the check off and is reported as closed, not as a bad argument.
        manager().init2(activity, builder(HOST).setLimitType(0).build(), initCallback);
        assertEquals(Arrays.asList("init:fail:init:Activity cannot be null",
                "init:fail:init:ULIdCheckConfig cannot be null",
                "init:fail:init:OfficialAuthenticationConfig cannot be null",
                "init:fail:id check is closed"), events);
        events.clear();

        manager().init2(activity, good, initCallback);
        // A second init on the same manager fails with already init.
        manager().init2(activity, good, initCallback);
        assertEquals(Arrays.asList("init:ok", "init:fail:init:already init"), events);
    }

    @Test
    public void officialModeRegistersWithAppIdAndBizId() {
        IdentityCheckConfig.ResultInfo info = new IdentityCheckConfig.ResultInfo();
        JsonObject extra = new JsonObject();
        // Host, app id and biz id in extra select official mode, so submitting registers through
        // /userregister and not through the third-party endpoint.
        extra.set(IdentityConstants.KEY_OFFICIAL_AUTH_HOST, HOST);
        extra.set(IdentityConstants.KEY_OFFICIAL_AUTH_APP_ID, server.appId);
        extra.set(IdentityConstants.KEY_OFFICIAL_AUTH_BIZ_ID, server.bizId);
        info.setExtra(extra);
        startAndCheck(new IdentityCheckConfig.Builder().setListener(info).build());
        awaitIdentityDialog();

        submit(NAME, ADULT_ID);
        awaitEvent("age:36");
        assertEquals(1, requests("/userregister"));
        assertEquals(0, requests("/thirduserregister"));
    }

    @Test
    public void missingCredentialsFailAndLeaveSdkStopped() {
        IdentityCheckConfig.ResultInfo info = new IdentityCheckConfig.ResultInfo();
        info.setMessage(server.gameCode);
        // Only the game code is set, so init fails before any request, and after settle the server
        // has seen nothing.
        start(new IdentityCheckConfig.Builder().setListener(info).build());

        assertEquals(Arrays.asList("init:fail:any official authentication params cannot be null or empty"), events);
        assertFalse(manager().isRealNameVerified(activity));
        settle();
        assertEquals(0, server.requests.size());
    }

    @Test
    public void unreachableTimeServerShowsServerUnavailable() {
        // With the time server unreachable, only the server-unavailable notice shows, and the
        // identity dialog stays closed.
        start(builder(DEAD_HOST).build());
        awaitDialog(string("ul_identity_check_server_unavailable"));
        assertFalse(identityDialogShown());
    }

    @Test
    public void savedIdentityFromLocalCheckIsFoundAtNextStart() throws Exception {
        startAndCheck(builder(HOST).setLimitType(2).build());
        // limitType 2 verifies locally: the age is reported without any third-party registration
        // request.
        manager().verifyIdentity(activity, NAME, ADULT_ID);
        settle();
        assertEquals("age:36", events.get(events.size() - 1));
        assertEquals(0, requests("/thirduserregister"));

        // the next start of the game
        setStatic(IdCheckManager.class, "instance", null);
        events.clear();
        startAndCheck(builder(HOST).build());
        assertTrue(manager().isRealNameVerified(activity));
        assertEquals(Arrays.asList("init:ok", "age:36"), events);
        assertFalse(identityDialogShown());
        // That start then sends one /thirdpostdata request.
        awaitRequest("/thirdpostdata", 1);
    }
}
