/*
 * Checks the two reports sent to /thirdpostdata and that both carry the same session ID. The plain
 * upload, made before any identity exists, has bt 0 and no pi. The report after verification has
 * bt 1, the SDK's userId and the pi stored on the device.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Map;

import cn.norrovia.idcheck.util.PrefsHelper;

public class ReportTest extends SdkTestBase {

    @Test
    public void uploadAndVerificationReportCarrySessionAndPi() throws Exception {
        startAndCheck(builder(HOST).build());
        manager().uploadData();
        awaitRequest("/thirdpostdata", 1);
        Map<String, String> upload = server.reports.get(0);
        String session = (String) getStatic(RealNameAuth.class, "sessionId");
        assertNotNull(session);
        assertEquals(session, upload.get("si"));
        assertEquals("0", upload.get("bt"));
        assertNull(upload.get("pi"));

        manager().verifyIdentity(activity, NAME, ADULT_ID);
        awaitEvent("age:36");
        awaitRequest("/thirdpostdata", 2);
        Map<String, String> report = server.reports.get(1);
        assertEquals("1", report.get("bt"));
        assertEquals(session, report.get("si"));
        assertEquals(report.get("userId"), getStatic(RealNameAuth.class, "userId"));
        String pi = PrefsHelper.getInstance().getString(activity, "officialAuth", "pi", "");
        // 38 characters, because the server's piOf writes 19 SHA-256 bytes as two hex digits each.
        assertEquals(38, pi.length());
        assertEquals(pi, report.get("pi"));
    }
}
