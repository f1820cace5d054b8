/*
 * Runs a loopback HTTP server that answers the real-name register endpoints and a signed cloud ID
 * check, keeping registrations, name claims, reports and request paths in memory. One handler logs
 * each path, passes the exchange to route and replies with status 200 and a JSON body, a
 * RuntimeException becoming a code-0 body. route serves /returntime from now(), which follows
 * fixedTime. It sends / to cloudVerify. For any other path it XOR-decodes the body when isEncrypt
 * is 1, checks the gameCode and secret pair (or the appId and bizId pair) and dispatches on the
 * path. register and cloudVerify share namesById, so an ID first claimed under one name is refused
 * under any other until reset. An ID in pendingIds registers with code 2 until its first query.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in, on 127.0.0.1, for two servers that can't be had here:
 * - the real-name register server that RealNameAuth and IdCheckManager call: /userregister,
 *   /registerquery, /postdata, their /third... forms (bodies XOR-encoded JSON, header isEncrypt: 1)
 *   and GET /returntime;
 * - the cloud ID service that IdCardVerifier calls: a signed form POST to /.
 * It checks what it is sent and keeps what it learns in memory; nothing is canned.
 *
 * Start by hand: java stubs/standin/RealNameStandInServer.java [port]
 * Settings (system properties, -Dname=value): standin.port (18080), standin.gameCode,
 * standin.secret, standin.appId, standin.bizId, standin.secretId, standin.secretKey,
 * standin.pending (IDs answered "pending" first, comma separated), standin.holidays
 * (yyyy-MM-dd, comma separated), standin.time (fixed clock, yyyy-MM-dd HH:mm:ss).
 */
public class RealNameStandInServer {
    public static final int DEFAULT_PORT = 18080;
    private static final String NAME_PATTERN = "[\\u4e00-\\u9fa5·]+";
    private static final int SIGNATURE_MAX_AGE_SECONDS = 300;

    public String gameCode = setting("gameCode", "demo_game");
    public String secret = setting("secret", "demo_secret");
    public String appId = setting("appId", "demo_app");
    public String bizId = setting("bizId", "demo_biz");
    public String secretId = setting("secretId", "demo_secret_id");
    public String secretKey = setting("secretKey", "demo_secret_key");
    /** Host part of the string the cloud ID service's caller signs. */
    public String signHost = setting("signHost", "faceid.tencentcloudapi.com");
    public final Set<String> pendingIds = ConcurrentHashMap.newKeySet();
    public final Set<String> holidays = ConcurrentHashMap.newKeySet();
    /** Fixed clock in epoch milliseconds; null means the real clock. */
    public volatile Long fixedTime;
    /** Every report received at /postdata or /thirdpostdata, as sent. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** The path of every request received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> namesById = new ConcurrentHashMap<>();
    private HttpServer server;

    private static class Registration {
        String idNumber;
        int code;
        String pi;
    }

    public static void main(String[] args) throws Exception {
        RealNameStandInServer stub = new RealNameStandInServer();
        split(System.getProperty("standin.pending"), stub.pendingIds);
        split(System.getProperty("standin.holidays"), stub.holidays);
        String time = System.getProperty("standin.time");
        if (time != null) {
            stub.fixedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        stub.start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    private static String setting(String name, String def) {
        return System.getProperty("standin." + name, def);
    }

    private static void split(String value, Set<String> into) {
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    into.add(item.trim());
                }
            }
        }
    }

    public RealNameStandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                requests.add(exchange.getRequestURI().getPath());
                try {
                    answer = route(exchange);
                } catch (RuntimeException e) {
                    answer = "{\"code\":0,\"msg\":\"" + e + "\"}";
                }
                System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + answer);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets registrations, reports, requests, pending IDs, holidays and the fixed clock. */
    public void reset() {
        registrations.clear();
        namesById.clear();
        reports.clear();
        requests.clear();
        pendingIds.clear();
        holidays.clear();
        fixedTime = null;
    }

    private long now() {
        Long fixed = fixedTime;
        return fixed != null ? fixed : System.currentTimeMillis();
    }

    private String route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/returntime".equals(path)) {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(now());
            return "{\"date\":" + now() / 1000 + ",\"isHoliday\":" + (holidays.contains(today) ? 1 : 0) + "}";
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("/".equals(path)) {
            return cloudVerify(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        if ("1".equals(exchange.getRequestHeaders().getFirst("isEncrypt"))) {
            body = xor(body);
        }
        Map<String, String> json = parseFlatJson(new String(body, StandardCharsets.UTF_8));
        boolean third = path.startsWith("/third");
        boolean allowed = third
                ? gameCode.equals(json.get("gameCode")) && secret.equals(json.get("secret")) && json.get("pkg") != null
                : appId.equals(json.get("appId")) && bizId.equals(json.get("bizId"));
        if (!allowed) {
            return "{\"code\":0,\"msg\":\"invalid params\"}";
        }
        String kind = third ? path.substring("/third".length()) : path.substring(1);
        switch (kind) {
            case "userregister":
                return register(json);
            case "registerquery":
                return query(json.get("userId"));
            case "postdata":
                reports.add(json);
                return "{\"code\":1,\"msg\":\"OK\"}";
            default:
                return "{\"code\":0,\"msg\":\"unknown path\"}";
        }
    }

    private String register(Map<String, String> json) {
        String idNumber = json.get("idNumber");
        String name = json.get("userName");
        String userId = json.get("userId");
        if (!isResidentId(idNumber)) {
            return "{\"code\":0,\"msg\":\"BUS AUTH IDNUM ILLEGAL\"}";
        }
        if (name == null || !name.matches(NAME_PATTERN) || !claimName(idNumber, name)) {
            return "{\"code\":0,\"msg\":\"authentication failed\"}";
        }
        Registration registration = new Registration();
        registration.idNumber = idNumber;
        registration.pi = piOf(idNumber);
        registration.code = pendingIds.contains(idNumber) ? 2 : 1;
        registrations.put(userId, registration);
        return answer(registration);
    }

    private String query(String userId) {
        Registration registration = userId == null ? null : registrations.get(userId);
        if (registration == null) {
            return "{\"code\":0,\"msg\":\"BUS AUTH CODE NO AUTH RECODE\"}";
        }
        if (registration.code == 2) {
            // the first query after a pending registration finds it settled
            registration.code = 1;
            pendingIds.remove(registration.idNumber);
        }
        return answer(registration);
    }

    private static String answer(Registration registration) {
        if (registration.code == 1) {
            return "{\"code\":1,\"msg\":\"OK\",\"pi\":\"" + registration.pi + "\"}";
        }
        return "{\"code\":2,\"msg\":\"OK\"}";
    }

    /** True when the ID is free or already held under this name; then it is held under it. */
    private boolean claimName(String idNumber, String name) {
        String held = namesById.putIfAbsent(idNumber, name);
        return held == null || held.equals(name);
    }

    private String cloudVerify(Map<String, String> form) {
        if (!secretId.equals(form.get("SecretId"))) {
            return cloudError("AuthFailure.SecretIdNotFound", "SecretId not found");
        }
        String signature = form.remove("Signature");
        StringBuilder toSign = new StringBuilder("POST" + signHost + "/?");
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (toSign.charAt(toSign.length() - 1) != '?') {
                toSign.append('&');
            }
            toSign.append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (signature == null || !signature.equals(hmacSha1(toSign.toString()))) {
            return cloudError("AuthFailure.SignatureFailure", "signature mismatch");
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(form.get("Timestamp"));
        } catch (NumberFormatException e) {
            return cloudError("InvalidParameter", "Timestamp");
        }
        if (System.currentTimeMillis() / 1000 - timestamp > SIGNATURE_MAX_AGE_SECONDS) {
            return cloudError("AuthFailure.SignatureExpire", "signature expired");
        }
        String idCard = form.get("IdCard");
        String name = form.get("Name");
        if (!isResidentId(idCard)) {
            return cloudResult("-2", "身份证号码不合法");
        }
        if (name == null || !name.matches(NAME_PATTERN)) {
            return cloudResult("-3", "姓名格式不正确");
        }
        // Here a name and ID agree only when the ID was not first claimed under a different name,
        // whether by this check or by register. The public ID service instead compares the pair
        // with its own identity records.
        if (!claimName(idCard, name)) {
            return cloudResult("-1", "姓名和身份证号不一致");
        }
        return cloudResult("0", "姓名和身份证号一致");
    }

    private static String cloudResult(String result, String description) {
        return "{\"Response\":{\"Result\":\"" + result + "\",\"Description\":\"" + description + "\"}}";
    }

    private static String cloudError(String code, String message) {
        return "{\"Response\":{\"Error\":{\"Code\":\"" + code + "\",\"Message\":\"" + message + "\"}}}";
    }

    private String hmacSha1(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 18 characters: 17 digits, a mod 11-2 check character, a real birth date. */
    static boolean isResidentId(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += Character.digit(id.charAt(i), 10) * weights[i];
        }
        if ("10X98765432".charAt(total % 11) != id.charAt(17)) {
            return false;
        }
        SimpleDateFormat birth = new SimpleDateFormat("yyyyMMdd");
        birth.setLenient(false);
        try {
            birth.parse(id.substring(6, 14));
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String piOf(String idNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(idNumber.getBytes(StandardCharsets.UTF_8));
            StringBuilder pi = new StringBuilder();
            for (int i = 0; i < 19; i++) {
                pi.append(String.format("%02x", digest[i]));
            }
            return pi.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The XOR of HexUtils.xorEncode is its own inverse: key = length % 127, 127 for 0. */
    private static byte[] xor(byte[] bytes) {
        byte key = (byte) (bytes.length % 127);
        if (key == 0) {
            key = 127;
        }
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ key);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A flat JSON object of strings, numbers, booleans and nulls. */
    private static Map<String, String> parseFlatJson(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher matcher = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(text);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? unescape(matcher.group(3)) : matcher.group(2);
            map.put(unescape(matcher.group(1)), "null".equals(value) && matcher.group(3) == null ? null : value);
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char next = s.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: out.append(next);
            }
        }
        return out.toString();
    }
}
