package com.oblatix.rpc.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblatix.rpc.sdk.utils.AES128;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the microservice gateway, which can't be had here. It plays the gateway's side of the
 * SDK's protocol for real on 127.0.0.1: its own RSA 2048 key pair, login of one app by appKey/appSecret,
 * Bearer tokens, RSA-wrapped session keys, AES-encrypted requests checked by their Sign header, and
 * AES-encrypted answers signed with SHA256withRSA. The services behind the gateway are replaced by one
 * in-memory collection per path less its last segment.
 */
public class GatewayStub {

    private static final String IV = "1565632248094105";

    private final HttpServer server;

    private final KeyPair keyPair;

    private final String appKey;

    private final String appSecret;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Map<String, List<JSONObject>> collections = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    /**
     * @param port      port on 127.0.0.1, 0 takes a free one
     * @param appKey    the one app's key
     * @param appSecret the one app's secret
     */
    public GatewayStub(int port, String appKey, String appSecret) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    /**
     * @return Base64 X.509 public key, as OblatixRPC.RPC takes it
     */
    public String getPublicKey() {
        return Base64.encodeBase64String(keyPair.getPublic().getEncoded());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            answer = failure(40000, e.toString());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getRequestHeaders();
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        if (path.endsWith("/login")) {
            return login(body);
        }

        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            return failure(40100, "unauthorized");
        }
        String sessionKey = rsaDecrypt(headers.getFirst("Session-Key"));
        String cipher = "GET".equals(method)
                ? URLDecoder.decode(pairs(exchange.getRequestURI().getRawQuery()).get("query"), "UTF-8") : body;
        byte[] bytes = AES128.decrypt(cipher, sessionKey, IV);
        if (bytes == null) {
            return failure(40000, "cannot decrypt");
        }
        String plaintext = new String(bytes, StandardCharsets.UTF_8);
        String sign = DigestUtils.sha256Hex(sessionKey + DigestUtils.md5Hex(plaintext)).toUpperCase();
        if (!sign.equals(headers.getFirst("Sign"))) {
            return failure(40300, "wrong sign");
        }

        int slash = path.lastIndexOf('/');
        List<JSONObject> records = collections.computeIfAbsent(path.substring(0, slash), k -> new CopyOnWriteArrayList<>());
        Object data;
        String contentType = String.valueOf(headers.getFirst("Content-Type"));
        if ("GET".equals(method)) {
            data = query(records, path.substring(slash + 1), JSON.parseObject(plaintext).get("equal"));
        } else if ("PUT".equals(method)) {
            data = update(records, JSON.parseObject(plaintext).getJSONObject("pojo"));
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            JSONObject pojo = new JSONObject(new LinkedHashMap<String, Object>(pairs(plaintext)));
            pojo.remove("apiUri");
            pojo.remove("timestamp");
            data = save(records, pojo);
        } else {
            Object pojo = JSON.parseObject(plaintext).get("pojo");
            if (pojo instanceof JSONArray) {
                for (Object each : (JSONArray) pojo) {
                    save(records, (JSONObject) each);
                }
                data = ((JSONArray) pojo).size();
            } else {
                data = save(records, (JSONObject) pojo);
            }
        }
        if (data == null) {
            return failure(40400, "not found");
        }
        return success(data, sessionKey);
    }

    private JSONObject login(String body) throws GeneralSecurityException {
        Map<String, String> params = pairs(rsaDecrypt(body));
        String secret = DigestUtils.md5Hex(appKey + appSecret + params.get("timestamp"));
        if (!appKey.equals(params.get("appKey")) || !secret.equals(params.get("appSecret"))) {
            return failure(40100, "unknown app or wrong secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("code", 20000);
        answer.put("data", token);
        return answer;
    }

    /**
     * get, list or page the records whose id is the key, or whose fields equal every query value
     */
    private Object query(List<JSONObject> records, String operation, Object equal) {
        List<JSONObject> found = records.stream().filter(record -> matches(record, equal)).collect(Collectors.toList());
        switch (operation) {
            case "get":
                return found.isEmpty() ? null : found.get(0);
            case "list":
                return found;
            case "page":
                JSONObject page = new JSONObject();
                page.put("total", found.size());
                page.put("list", found);
                return page;
            default:
                return null;
        }
    }

    private static boolean matches(JSONObject record, Object equal) {
        if (equal instanceof String) {
            return equal.equals(record.getString("id"));
        }
        if (equal instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) equal).entrySet()) {
                if (!String.valueOf(entry.getValue()).equals(String.valueOf(record.get(entry.getKey())))) {
                    return false;
                }
            }
        }
        return true;
    }

    private JSONObject save(List<JSONObject> records, JSONObject pojo) {
        JSONObject record = new JSONObject();
        record.putAll(pojo);
        record.put("id", String.valueOf(ids.incrementAndGet()));
        records.add(record);
        return record;
    }

    private static JSONObject update(List<JSONObject> records, JSONObject pojo) {
        for (JSONObject record : records) {
            if (record.getString("id").equals(pojo.getString("id"))) {
                record.putAll(pojo);
                return record;
            }
        }
        return null;
    }

    private JSONObject success(Object data, String sessionKey) throws GeneralSecurityException {
        String plaintext = JSON.toJSONString(data);
        //签名取SDK解析明文后的toString()
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(JSON.parse(plaintext).toString().getBytes(StandardCharsets.UTF_8));

        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("code", 20000);
        answer.put("data", Base64.encodeBase64String(AES128.encrypt(plaintext, sessionKey, IV)));
        answer.put("sign", Base64.encodeBase64String(signature.sign()));
        return answer;
    }

    private static JSONObject failure(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    private String rsaDecrypt(String content) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(cipher.doFinal(Base64.decodeBase64(content)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            pairs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return pairs;
    }
}
