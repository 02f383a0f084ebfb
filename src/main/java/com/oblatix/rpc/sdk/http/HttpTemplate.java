/*
 * Sends GET, POST and PUT requests through one Apache HttpClient and returns the response body
 * decoded as UTF-8 text. get adds each parameter to the query string through URIBuilder, while
 * postCipher and putCipher send the body unchanged as a UTF-8 StringEntity. All three end in
 * execute, which applies the given headers and runs the call. A bad URI or an I/O failure is
 * logged and yields null instead of an exception, so callers must check for null.
 */
package com.oblatix.rpc.sdk.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * http请求模板
 *
 */
public class HttpTemplate {

    private static final Logger log = LogManager.getLogger(HttpTemplate.class);

    /**
     * Supplied by the caller and never closed here; only each response is closed, so one client
     * serves many requests.
     */
    private final CloseableHttpClient client;

    public HttpTemplate(CloseableHttpClient client) {
        this.client = client;
    }

    /**
     * GET请求，参数URL编码后拼入查询串
     *
     * @param url    请求地址
     * @param params 请求参数
     * @param header 请求头
     * @return 响应body，请求失败返回null
     */
    public String get(String url, Map<String, Object> params, Map<String, String> header) {
        try {
            URIBuilder builder = new URIBuilder(url);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null", which is then sent as
                // that text.
                builder.addParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return execute(new HttpGet(builder.build()), header);
        } catch (URISyntaxException e) {
            log.error("request {} failed: {}", url, e.getMessage());
            return null;
        }
    }

    /**
     * POST请求，body原样发送
     */
    public String postCipher(String url, String body, Map<String, String> header) {
        return send(new HttpPost(url), body, header);
    }

    /**
     * PUT请求，body原样发送
     */
    public String putCipher(String url, String body, Map<String, String> header) {
        return send(new HttpPut(url), body, header);
    }

    private String send(HttpEntityEnclosingRequestBase request, String body, Map<String, String> header) {
        request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return execute(request, header);
    }

    private String execute(HttpRequestBase request, Map<String, String> header) {
        //Content-Type由请求头决定
        for (Map.Entry<String, String> entry : header.entrySet()) {
            // setHeader replaces any earlier header of the same name, so each key in the map is
            // sent once.
            request.setHeader(entry.getKey(), entry.getValue());
        }
        // try-with-resources closes the response after its body is read, which hands the
        // connection back to the client.
        try (CloseableHttpResponse response = client.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("request {} failed: {}", request.getURI(), e.getMessage());
            return null;
        }
    }
}
