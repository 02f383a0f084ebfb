/*
 * Entry point for calling services with encrypted, signed HTTP requests. A lazily created
 * singleton holds the public key and an HttpTemplate over a pooled client, and builder() hands out
 * per-request Builder objects that collect gateway, service, api, query conditions or body
 * parameters. A terminal call then builds the request: login sends RSA-encrypted credentials,
 * while get, list and page send an AES-encrypted query as a URL parameter and post, put and form
 * send an AES-encrypted body. Each of these signs the plaintext with the session key, sends it,
 * decrypts a successful reply and marks it verified when its signature checks out.
 */
package com.oblatix.rpc.sdk.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.oblatix.rpc.sdk.pojo.PageVo;
import com.oblatix.rpc.sdk.pojo.QueryDto;
import com.oblatix.rpc.sdk.pojo.RestDto;
import com.oblatix.rpc.sdk.pojo.ResultVo;
import com.oblatix.rpc.sdk.utils.AES128;
import com.oblatix.rpc.sdk.utils.BeanUtils;
import com.oblatix.rpc.sdk.utils.HigUUID;
import com.oblatix.rpc.sdk.utils.NumberValueFilter;
import com.oblatix.rpc.sdk.utils.RSA256;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 微服务入口
 *
 */
public class OblatixRPC {

    /**
     * Shared by every Builder created from this instance, since Builder is an inner class.
     */
    private HttpTemplate httpTemplate;

    private static final String SCHEME = "http://";

    /**
     * Fixed IV used for every AES128 encrypt and decrypt call here, so requests and replies in a
     * session use the same session key and IV pair.
     */
    private static final String IV = "1565632248094105";

    private static final Logger log = LogManager.getLogger(OblatixRPC.class);

    /**
     * volatile so the double-checked locking in RPC() does not let another thread see a partly
     * constructed instance.
     */
    private static volatile OblatixRPC oblatixRPC;

    /**
     * Static and overwritten by the constructor; each Builder copies it when it is created.
     */
    private static String publicKey;

    private OblatixRPC() {

    }

    /**
     * With a null client a default pool from HttpClientPool.Builder is used, so RPC(publicKey)
     * gets 500 total and 100 per-route connections.
     */
    private OblatixRPC(String publicKey, CloseableHttpClient client) {
        OblatixRPC.publicKey = publicKey;
        if (client != null) {
            this.httpTemplate = new HttpTemplate(client);
        } else {
            this.httpTemplate = new HttpTemplate(new HttpClientPool.Builder().build());
        }
    }

    /**
     * 单例使用
     *
     * @param publicKey 公钥
     * @return OblatixRPC
     */
    public static OblatixRPC RPC(String publicKey) {
        // Double-checked creation: only the first call builds the instance, and later calls return
        // it unchanged and ignore their publicKey argument.
        if (oblatixRPC == null) {
            synchronized (OblatixRPC.class) {
                if (oblatixRPC == null) {
                    oblatixRPC = new OblatixRPC(publicKey, null);
                }
            }
        }
        return oblatixRPC;
    }

    /**
     * 单例使用
     *
     * @param publicKey 公钥
     * @param client    httpclient连接池
     * @return OblatixRPC
     */
    public static OblatixRPC RPC(String publicKey, CloseableHttpClient client) {
        // As in the one-argument version, the client argument only takes effect on the call that
        // first creates the singleton.
        if (oblatixRPC == null) {
            synchronized (OblatixRPC.class) {
                if (oblatixRPC == null) {
                    oblatixRPC = new OblatixRPC(publicKey, client);
                }
            }
        }
        return oblatixRPC;
    }

    /**
     * 初始化sessionKey token
     *
     * @return Builder
     */
    public Builder builder() {
        // Starts a session with a fresh key from HigUUID.UUID16() and no token, which is what
        // login() needs.
        return new Builder(HigUUID.UUID16(), null);
    }

    /**
     * 根据session key，token请求资源
     *
     * @param sessionKey 会话密钥
     * @param token      Bearer token
     * @return Builder
     */
    public Builder builder(String sessionKey, String token) {
        // Reuses a session key and token obtained earlier, for calls that need the Authorization
        // and Session-Key headers.
        return new Builder(sessionKey, token);
    }


    /**
     * One Builder holds the state of one request chain: pojo, pojos, query and isPut persist
     * between terminal calls on the same instance.
     */
    public class Builder {
        //请求网关
        private String gateway;
        //请求服务
        private String service;
        //访问接口
        private String api;
        //接口url
        private String url;
        //请求参数
        private Map<String, Object> pojo = new HashMap<>();
        //批量请求参数
        private List<Map<String, Object>> pojos = new ArrayList<>();
        //请求body
        private QueryDto<Map<String, Object>> query;
        //访问token
        private String token;
        //公钥
        private String publicKey;
        //请求参数
        private String pkey;
        //会话密钥
        private String sessionKey;
        //应用appKey
        private String appKey;
        //应用appSecret
        private String appSecret;
        //是否使用put方法
        private boolean isPut;


        private Builder() {
        }

        /**
         * Copies the static public key at construction, so a later singleton change does not
         * affect an existing Builder.
         */
        Builder(String sessionKey, String token) {
            this.publicKey = OblatixRPC.publicKey;
            this.token = token;
            this.sessionKey = sessionKey;
        }

        public Builder setGateway(String gateway) {
            this.gateway = gateway;
            return this;
        }

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setApi(String api) {
            this.api = api;
            if (gateway != null) {
                this.url = gateway + "/" + this.service + api;
            } else {
                this.url =  SCHEME + this.service + api;
            }
            return this;
        }

        public Builder setQuery(QueryDto<Map<String, Object>> query) {
            this.query = query;
            return this;
        }

        /**
         * Creates the QueryDto and its equal map on first use; a repeated key replaces the earlier
         * value.
         */
        public Builder setQuery(String key, Object value) {
            if (query == null) {
                query = new QueryDto<>();
            }
            if (query.getEqual() == null) {
                query.setEqual(new HashMap<>());
            }
            query.getEqual().put(key, value);
            return this;
        }


        /**
         * Puts into the current map, which after setPojo(Map) is the caller's own map object.
         */
        public Builder setPojo(String key, Object value) {
            this.pojo.put(key, value);
            return this;
        }

        public Builder setPojo(Map<String, Object> map) {
            this.pojo = map;
            return this;
        }

        public Builder setPojo(Object obj) {
            // Converts any bean to a map by a fastjson round trip, so keys are the property names
            // fastjson writes and null properties are not included.
            this.pojo = JSON.parseObject(JSON.toJSONString(obj)).getInnerMap();
            return this;
        }

        /**
         * Each call appends one element; once pojos is non-empty, post() sends it as a batch and
         * ignores pojo.
         */
        public Builder setPojos(Map<String, Object> map) {
            this.pojos.add(map);
            return this;
        }

        public Builder setPojos(List<Object> objects) {
            for (Object object : objects) {
                this.pojos.add(JSON.parseObject(JSON.toJSONString(object)).getInnerMap());
            }
            return this;
        }

        /**
         * When set, get, list and page send it as the equal field and ignore any query conditions.
         */
        public Builder setPkey(String pkey) {
            this.pkey = pkey;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * 应用使用appKey，appSecret获取token
         *
         * @return ResultVo
         */
        public ResultVo<String> login() {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/x-www-form-urlencoded");

            long now = System.currentTimeMillis();
            // The raw appSecret is never sent: the server gets the MD5 hex of appKey + appSecret +
            // timestamp together with that timestamp.
            String secret = DigestUtils.md5Hex(appKey + appSecret + now);

            StringBuilder params = new StringBuilder();
            params.append("appKey=").append(appKey).append("&")
                    .append("appSecret=").append(secret).append("&")
                    .append("timestamp=").append(now);
            log.info("request -> {}", params);

            // The whole form string is RSA-encrypted with the public key, and no AES or Sign
            // header is used for login.
            String encrypt = RSA256.publicKeyEncrypt(params.toString(), publicKey);

            String response = httpTemplate.postCipher(url, encrypt, header);

            // The reply is parsed directly, with no decryption or signature check, and the token
            // arrives in data.
            return JSON.parseObject(response, new TypeReference<ResultVo<String>>() {});
        }

        public <T> ResultVo<T> get(Class<T> clazz) {

            // The session key goes in the Session-Key header RSA-encrypted with the public key, so
            // the server can recover it and decrypt the query.
            String secretKey = RSA256.publicKeyEncrypt(sessionKey, publicKey);

            Map<String, String> header = new HashMap<>();
            header.put("Session-Key", secretKey);
            header.put("Authorization", "Bearer " + token);

            // Three cases: a primary key, explicit conditions, or no conditions with only apiUri
            // and timestamp.
            String query;
            if (pkey != null) {
                QueryDto<String> queryDto = new QueryDto<>();
                queryDto.setApiUri(api);
                queryDto.setTimestamp(System.currentTimeMillis());
                queryDto.setEqual(this.pkey);
                query = JSON.toJSONString(queryDto,new NumberValueFilter());
            } else if (this.query != null) {
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                if (this.query.getEqual() != null) {
                    // Sorting the condition keys makes the serialized JSON, and so the Sign value,
                    // independent of insertion order.
                    this.query.setEqual(BeanUtils.mapSort(this.query.getEqual()));
                }
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            } else {
                // The empty query is stored on the builder, so a repeat call on this Builder takes
                // the middle branch.
                this.query = new QueryDto<>();
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            }

            if (StringUtils.isNotBlank(sessionKey)) {
                //有sessionKey 默认开启签名
                String md5str = DigestUtils.md5Hex(query);
                // The plaintext JSON is signed before encryption: Sign = uppercase SHA-256 hex of
                // sessionKey followed by the MD5 hex of that JSON.
                String sign = DigestUtils.sha256Hex(sessionKey + md5str).toUpperCase();
                header.put("Sign", sign);
            }
            log.info("request get -> {}", query);

            Map<String, Object> params = new HashMap<>();
            // The query JSON is AES-encrypted with the session key and IV, Base64-encoded and sent
            // as the "query" URL parameter.
            params.put("query", Base64.encodeBase64String(AES128.encrypt(query, sessionKey, IV)));

            String response = httpTemplate.get(url, params, header);
            log.info("RPC response -> {}", response);
            // A blank body yields null rather than a ResultVo, so callers must check for null.
            if (StringUtils.isBlank(response)) {
                return null;
            }
            ResultVo<Object> vo = JSON.parseObject(response, new TypeReference<ResultVo<Object>>() {});

            // Data is decrypted only when status is true and code is 20000; otherwise it stays as
            // the server sent it.
            if (vo.getStatus() && vo.getCode() == 20000) {
                //解密数据
                byte[] bytes = AES128.decrypt(vo.getData().toString(), sessionKey, IV);
                // When decryption returns null, data keeps the encrypted string and is still
                // checked below.
                if (bytes != null) {
                    String data = new String(bytes, StandardCharsets.UTF_8);
                    log.debug("RPC plaintext -> {}", data);
                    vo.setData(JSON.parseObject(data));
                }
            }
            //验签
            if (vo.getData() != null && RSA256.valid(vo.getData().toString(), vo.getSign(), publicKey)) {
                vo.setVerify(true);
            }

            // vo.toString() is parsed again, so this round trip converts the generic data into T.
            if(clazz != null){
                return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<T>>(clazz) {});
            }

            return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<T>>() {});
        }

        /**
         * Same flow as get(), except that decrypted data is parsed as a JSON array and the result
         * is typed as a list of T.
         */
        public <T> ResultVo<List<T>> list(Class<T> clazz) {
            String secretKey = RSA256.publicKeyEncrypt(sessionKey, publicKey);

            Map<String, String> header = new HashMap<>();
            header.put("Session-Key", secretKey);
            header.put("Authorization", "Bearer " + token);

            String query;
            if (pkey != null) {
                QueryDto<String> queryDto = new QueryDto<>();
                queryDto.setApiUri(api);
                queryDto.setTimestamp(System.currentTimeMillis());
                queryDto.setEqual(this.pkey);
                query = JSON.toJSONString(queryDto,new NumberValueFilter());
            } else if (this.query != null) {
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                if (this.query.getEqual() != null) {
                    this.query.setEqual(BeanUtils.mapSort(this.query.getEqual()));
                }
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            } else {
                this.query = new QueryDto<>();
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            }

            if (StringUtils.isNotBlank(sessionKey)) {
                //有sessionKey 默认开启签名
                String md5str = DigestUtils.md5Hex(query);
                String sign = DigestUtils.sha256Hex(sessionKey + md5str).toUpperCase();
                header.put("Sign", sign);
            }
            log.info("request list -> {}", query);

            Map<String, Object> params = new HashMap<>();
            params.put("query", Base64.encodeBase64String(AES128.encrypt(query, sessionKey, IV)));

            String response = httpTemplate.get(url, params, header);
            log.info("RPC response -> {}", response);
            if (StringUtils.isBlank(response)) {
                return null;
            }
            ResultVo<Object> vo = JSON.parseObject(response, new TypeReference<ResultVo<Object>>() {});
            if (vo.getStatus() && vo.getCode() == 20000) {
                //解密数据
                byte[] bytes = AES128.decrypt(vo.getData().toString(), sessionKey, IV);
                if (bytes != null) {
                    String data = new String(bytes, StandardCharsets.UTF_8);
                    log.debug("RPC plaintext -> {}", data);
                    vo.setData(JSON.parseArray(data));
                }
            }
            //验签
            if (vo.getData() != null && RSA256.valid(vo.getData().toString(), vo.getSign(), publicKey)) {
                vo.setVerify(true);
            }

            if(clazz != null){
                return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<List<T>>>(clazz) {});
            }

            return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<List<T>>>() {});
        }

        /**
         * Same flow as get(); the decrypted object is converted into a PageVo of T.
         */
        public <T> ResultVo<PageVo<T>> page(Class<T> clazz) {
            String secretKey = RSA256.publicKeyEncrypt(sessionKey, publicKey);

            Map<String, String> header = new HashMap<>();
            header.put("Session-Key", secretKey);
            header.put("Authorization", "Bearer " + token);

            String query;
            if (pkey != null) {
                QueryDto<String> queryDto = new QueryDto<>();
                queryDto.setApiUri(api);
                queryDto.setTimestamp(System.currentTimeMillis());
                queryDto.setEqual(this.pkey);
                query = JSON.toJSONString(queryDto,new NumberValueFilter());
            } else if (this.query != null) {
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                if (this.query.getEqual() != null) {
                    this.query.setEqual(BeanUtils.mapSort(this.query.getEqual()));
                }
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            } else {
                this.query = new QueryDto<>();
                this.query.setApiUri(api);
                this.query.setTimestamp(System.currentTimeMillis());
                query = JSON.toJSONString(this.query,new NumberValueFilter());
            }

            if (StringUtils.isNotBlank(sessionKey)) {
                //有sessionKey 默认开启签名
                String md5str = DigestUtils.md5Hex(query);
                String sign = DigestUtils.sha256Hex(sessionKey + md5str).toUpperCase();
                header.put("Sign", sign);
            }
            log.info("request page -> {}", query);

            Map<String, Object> params = new HashMap<>();
            params.put("query", Base64.encodeBase64String(AES128.encrypt(query, sessionKey, IV)));

            String response = httpTemplate.get(url, params, header);
            log.info("RPC response -> {}", response);
            if (StringUtils.isBlank(response)) {
                return null;
            }
            ResultVo<Object> vo = JSON.parseObject(response, new TypeReference<ResultVo<Object>>() {});
            if (vo.getStatus() && vo.getCode() == 20000) {
                //解密数据
                byte[] bytes = AES128.decrypt(vo.getData().toString(), sessionKey, IV);
                if (bytes != null) {
                    String data = new String(bytes, StandardCharsets.UTF_8);
                    log.debug("RPC plaintext -> {}", data);
                    vo.setData(JSON.parseObject(data));
                }
            }
            //验签
            if (vo.getData() != null && RSA256.valid(vo.getData().toString(), vo.getSign(), publicKey)) {
                vo.setVerify(true);
            }

            if(clazz != null){
                return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<PageVo<T>>>(clazz) {});
            }

            return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<PageVo<T>>>() {});
        }

        /**
         * Sends pojo or pojos as an AES-encrypted JSON body with apiUri and timestamp; put()
         * routes through here with isPut set.
         */
        public <T> ResultVo<T> post(Class<T> clazz) {

            // A blank token is only logged; the request is still sent.
            if (StringUtils.isBlank(this.token)) {
                log.error("token is null");
            }
            //根据公钥加密sessionKey
            String secretKey = RSA256.publicKeyEncrypt(sessionKey, publicKey);

            Map<String, String> header = new HashMap<>();
            header.put("Session-Key", secretKey);
            header.put("Authorization", "Bearer " + this.token);
            header.put("Content-Type", "application/json");

            String params;
            // Batch mode: every map is key-sorted before serialization, so the signed JSON does
            // not depend on insertion order.
            if (pojos.size() > 0) {
                //批量请求
                RestDto<List<Map<String, Object>>> data = new RestDto<>();
                data.setApiUri(api);
                //转化Map，参数按首字母顺序排序
                List<Map<String, Object>> map_list = new ArrayList<>();
                for (Map<String, Object> map : this.pojos) {
                    Map<String, Object> sortMap = BeanUtils.mapSort(map);
                    map_list.add(sortMap);
                }
                data.setPojo(map_list);
                data.setTimestamp(System.currentTimeMillis());
                params = JSON.toJSONString(data,new NumberValueFilter());
            } else {
                //非批量请求
                RestDto<Map> data = new RestDto<>();
                data.setApiUri(api);
                // A single body is key-sorted for the same reason, and an empty pojo still sends
                // apiUri and timestamp.
                data.setPojo(BeanUtils.mapSort(this.pojo));
                data.setTimestamp(System.currentTimeMillis());
                params = JSON.toJSONString(data,new NumberValueFilter());

            }
            log.info("request post -> {}", params);

            // Signs the plaintext JSON body, the same way get() signs its query.
            if (StringUtils.isNotBlank(sessionKey)) {
                //有sessionKey 默认开启签名
                String md5str = DigestUtils.md5Hex(params);
                String sign = DigestUtils.sha256Hex(sessionKey + md5str).toUpperCase();
                header.put("Sign", sign);
            }
            //AES加密
            String encrypt = Base64.encodeBase64String(AES128.encrypt(params, sessionKey, IV));

            String response;
            // The flag is cleared before sending, so a later post() on this Builder uses POST
            // again.
            if (isPut) {
                isPut = false;
                response = httpTemplate.putCipher(url, encrypt, header);
            } else {
                response = httpTemplate.postCipher(url, encrypt, header);
            }
            log.info("RPC response -> {}", response);

            if (StringUtils.isBlank(response)) {
                return null;
            }
            ResultVo<Object> vo = JSON.parseObject(response, new TypeReference<ResultVo<Object>>() {});

            // Unlike get(), the signature is checked only inside the success branch, against the
            // generically parsed plaintext, while data is bound straight to clazz.
            if (vo.getStatus() && vo.getCode() == 20000) {
                //解密数据
                byte[] bytes = AES128.decrypt(vo.getData().toString(), sessionKey, IV);
                Object plain = null;
                if (bytes != null) {
                    String data = new String(bytes, StandardCharsets.UTF_8);
                    log.debug("RPC plaintext -> {}", data);
                    plain = JSON.parse(data);
                    vo.setData(JSON.parseObject(data,clazz));
                }
                //验签
                if (plain != null && RSA256.valid(plain.toString(), vo.getSign(), publicKey)) {
                    vo.setVerify(true);
                }
            }

            // On success with a class the typed TypeReference is used; otherwise the result is
            // parsed without it from JSON.toJSONString(vo).
            if(vo.getStatus() && vo.getCode() == 20000 && clazz !=null){
                return JSON.parseObject(JSON.toJSONString(vo), new TypeReference<ResultVo<T>>(clazz) {});
            }

            return JSON.parseObject(JSON.toJSONString(vo), new TypeReference<ResultVo<T>>() {});
        }

        public <T> ResultVo<T> put(Class<T> clazz) {
            // Sets the flag that post() reads and clears, so the body, signing and decryption
            // match post().
            isPut = true;

            return post(clazz);
        }

        /**
         * Sends pojo as an AES-encrypted form body; signing and decryption follow get().
         */
        public <T> ResultVo<T> form(Class<T> clazz) {

            //根据公钥加密sessionKey
            String secretKey = RSA256.publicKeyEncrypt(sessionKey, publicKey);

            Map<String, String> header = new HashMap<>();
            header.put("Session-Key", secretKey);
            header.put("Authorization", "Bearer " + token);
            header.put("Content-Type", "application/x-www-form-urlencoded");

            // apiUri and timestamp are written into pojo itself, so they stay in the map, which
            // may be the caller's own, for later calls.
            this.pojo.put("apiUri", api);
            this.pojo.put("timestamp", System.currentTimeMillis());
            // The string from BeanUtils.formatParams is what gets both signed and encrypted.
            String params = BeanUtils.formatParams(this.pojo);
            log.info("request form -> {}", params);

            if (StringUtils.isNotBlank(sessionKey)) {
                //有sessionKey 默认开启签名
                String md5str = DigestUtils.md5Hex(params);
                String sign = DigestUtils.sha256Hex(sessionKey + md5str).toUpperCase();
                header.put("Sign", sign);
            }
            //AES加密
            String encrypt = Base64.encodeBase64String(AES128.encrypt(params, sessionKey, IV));

            String response = httpTemplate.postCipher(url, encrypt, header);
            log.info("RPC response -> {}", response);

            if (StringUtils.isBlank(response)) {
                return null;
            }
            ResultVo<Object> vo = JSON.parseObject(response, new TypeReference<ResultVo<Object>>() {});

            if (vo.getStatus() && vo.getCode() == 20000) {
                //解密数据
                byte[] bytes = AES128.decrypt(vo.getData().toString(), sessionKey, IV);
                if (bytes != null) {
                    String data = new String(bytes, StandardCharsets.UTF_8);
                    log.debug("RPC plaintext -> {}", data);
                    vo.setData(JSON.parseObject(data));
                }
            }
            //验签
            if (vo.getData() != null && RSA256.valid(vo.getData().toString(), vo.getSign(), publicKey)) {
                vo.setVerify(true);
            }

            log.info("reponse plaintext -> {}", vo.toString());

            if(clazz != null){
                return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<T>>(clazz) {});
            }

            return JSON.parseObject(vo.toString(), new TypeReference<ResultVo<T>>() {});
        }

    }
}
