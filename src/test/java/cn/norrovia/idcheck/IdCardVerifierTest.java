/*
 * Checks IdCardVerifier against the local test server, which a system property overriding its URL
 * points to. Each verify call waits for the first callback and returns it as a string, so result
 * codes with their messages and error codes can be compared directly.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdCardVerifierTest extends SdkTestBase {
    /**
     * A CopyOnWriteArrayList, so the callback can add entries while await polls the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final IdCardVerifier.VerifyCallback callback = new IdCardVerifier.VerifyCallback() {
        @Override
        public void onResult(int code, String message) {
            // Stored as code:message using getErrorMessage, so code 0 yields an empty message.
            results.add(code + ":" + IdCardVerifier.getErrorMessage(code));
        }

        @Override
        public void onError(String code, String message) {
            results.add(code);
        }
    };

    private String verify(String name, String id) {
        results.clear();
        IdCardVerifier.getInstance().verify(name, id, callback);
        await("verify result", new Check() {
            @Override
            public boolean ok() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }

    @After
    public void clearSetting() {
        // The URL override is a JVM-wide property and would carry into later tests if left set.
        System.clearProperty(IdCardVerifier.URL_SETTING);
    }

    @Test
    public void signedRequestGetsResultsAndErrors() {
        System.setProperty(IdCardVerifier.URL_SETTING, HOST + "/");
        IdCardVerifier.getInstance().init(server.secretId, server.secretKey, initCallback);
        assertEquals("init:ok", events.get(0));

        assertEquals("0:", verify(NAME, ADULT_ID));
        assertEquals("-1:姓名和身份证号不匹配", verify("李四", ADULT_ID));
        assertEquals("-2:身份证号无效", verify(NAME, "110101199001011238"));
        // A Latin-letter name is rejected as a format error.
        assertEquals("-3:姓名格式错误", verify("Tom", TEEN_ID));

        // Init again with a wrong key; the signature failure arrives through onError as a string
        // code.
        IdCardVerifier.getInstance().init(server.secretId, "wrong key", null);
        assertEquals("AuthFailure.SignatureFailure", verify(NAME, ADULT_ID));

        // a reply without the expected fields is a failed request
        System.setProperty(IdCardVerifier.URL_SETTING, HOST + "/returntime");
        assertEquals("1000:网络异常，请检查网络设置", verify(NAME, ADULT_ID));

        System.setProperty(IdCardVerifier.URL_SETTING, DEAD_HOST + "/");
        // An unreachable host maps to the same 1000 network error as a reply that lacks the
        // expected fields.
        assertEquals("1000:网络异常，请检查网络设置", verify(NAME, ADULT_ID));
    }

    @Test
    public void initNamesMissingKeys() {
        // An empty id and a null key fail init with a single message that names both.
        IdCardVerifier.getInstance().init("", null, initCallback);
        assertEquals("init:fail:secretId and secretKey cannot be null or empty", events.get(0));
        assertEquals("请检查本地时间是否和标准时间同步。", IdCardVerifier.getMessageForCode("AuthFailure.SignatureExpire"));
    }
}
