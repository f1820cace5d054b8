/*
 * Wraps asynchronous HTTP calls: every method builds an OkHttp Request and enqueues it on one
 * shared client, so results arrive only through the Callback. Form posts encode a string map as a
 * form body, and the other post sends a body the caller built, such as the octet-stream body from
 * createBody, with extra headers.
 */
package cn.norrovia.idcheck.util;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 网络请求，回调在 OkHttp 的线程上执行
 */
public class HttpClient {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Shared, so all calls reuse one connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * 表单 POST
     */
    public static void post(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    public static void post(String url, Map<String, String> headers, RequestBody body, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header() replaces any earlier value of the same name instead of adding a second one.
            builder.header(entry.getKey(), entry.getValue());
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    public static RequestBody createBody(byte[] bytes) {
        return RequestBody.create(bytes, OCTET_STREAM);
    }
}
