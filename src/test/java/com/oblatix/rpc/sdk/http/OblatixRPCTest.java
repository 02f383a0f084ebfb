/*
 * Exercises the SDK end to end against a GatewayStub on a free local port. One client and one
 * login token are made before all tests and shared by them, and the gateway is stopped after the
 * last. Each test builds its calls through call(), which sets a fresh HigUUID.UUID16() value, the
 * shared token, the stub URL and the pay service. The stub keeps every saved record for the whole
 * run, so tests that count records use a fresh random merchant id to avoid rows saved by other
 * tests.
 */
package com.oblatix.rpc.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.oblatix.rpc.sdk.pojo.PageVo;
import com.oblatix.rpc.sdk.pojo.QcpayBizData;
import com.oblatix.rpc.sdk.pojo.ResultVo;
import com.oblatix.rpc.sdk.utils.HigUUID;
import com.oblatix.rpc.stub.GatewayStub;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OblatixRPCTest {

    private static final String APP_KEY = "app-test";

    private static final String APP_SECRET = "secret-test";

    private static GatewayStub gateway;

    private static OblatixRPC rpc;

    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        gateway = new GatewayStub(0, APP_KEY, APP_SECRET);
        // This client, with a 3-second socket timeout, is the one every later test gets, as
        // clientFromPoolBuilderIsKeptBySingleton asserts.
        rpc = OblatixRPC.RPC(gateway.getPublicKey(), new HttpClientPool.Builder().setSocketTimeout(3000).build());
        // Runs after rpc is set because login goes through it; if login fails, token is null and
        // later calls are refused.
        token = login(APP_SECRET).getData();
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /**
     * The secret is a parameter so wrongAppSecretIsRefused can reuse this path with a bad one.
     */
    private static ResultVo<String> login(String appSecret) {
        return rpc.builder().setGateway(gateway.getUrl()).setService("auth").setApi("/login")
                .setAppKey(APP_KEY).setAppSecret(appSecret).login();
    }

    private static OblatixRPC.Builder call(String api) {
        return rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl()).setService("pay").setApi(api);
    }

    private static QcpayBizData order(String merId) {
        QcpayBizData order = new QcpayBizData();
        order.setMerId(merId);
        order.setBizOrderId(HigUUID.UUID16());
        // 9007199254740993 is 2^53 + 1, the first integer a double cannot hold exactly;
        // getByPkeyAndByQuery checks it comes back intact.
        order.setQcpayOrderId(9007199254740993L);
        order.setTxnAmt(1250);
        // The trade time is compared on read-back, so it must survive the round trip through JSON.
        order.setTradeTime(LocalDateTime.of(2026, 12, 12, 10, 30));
        return order;
    }

    private static String save(QcpayBizData order) {
        return call("/qcpay/save").setPojo(order).post(JSONObject.class).getData().getString("id");
    }

    @Test
    public void clientFromPoolBuilderIsKeptBySingleton() {
        // RPC with a different key still returns the first instance, so the client built in
        // start() stays in use.
        assertSame(rpc, OblatixRPC.RPC("another key"));
        assertTrue(call("/qcpay/list").list(QcpayBizData.class).getStatus());
    }

    @Test
    public void loginGivesToken() {
        ResultVo<String> vo = login(APP_SECRET);
        assertTrue(vo.getStatus());
        assertEquals(20000, vo.getCode());
        // The stub issues a UUID with its hyphens removed, which is 32 characters.
        assertEquals(32, vo.getData().length());
    }

    @Test
    public void getByPkeyAndByQuery() {
        QcpayBizData order = order("M-get");
        String id = save(order);

        ResultVo<QcpayBizData> byKey = call("/qcpay/get").setPkey(id).get(QcpayBizData.class);
        assertTrue(byKey.getStatus() && byKey.getVerify());
        assertEquals(order.getBizOrderId(), byKey.getData().getBizOrderId());
        assertEquals(order.getQcpayOrderId(), byKey.getData().getQcpayOrderId());
        assertEquals(order.getTradeTime(), byKey.getData().getTradeTime());

        // The stub compares each query value as text against the stored field, so the number 1250
        // matches the saved txnAmt.
        ResultVo<QcpayBizData> byQuery = call("/qcpay/get").setQuery("bizOrderId", order.getBizOrderId())
                .setQuery("txnAmt", 1250).get(QcpayBizData.class);
        assertTrue(byQuery.getStatus() && byQuery.getVerify());
        assertEquals("M-get", byQuery.getData().getMerId());
    }

    @Test
    public void listMatchesQuery() {
        // A random 8-character merchant id keeps records saved by other tests out of the count.
        String merId = HigUUID.UUID8();
        save(order(merId));
        save(order(merId));
        save(order("other"));

        ResultVo<List<QcpayBizData>> vo = call("/qcpay/list").setQuery("merId", merId).list(QcpayBizData.class);
        assertTrue(vo.getStatus() && vo.getVerify());
        assertEquals(2, vo.getData().size());
        // The stub returns matches in save order; index 1 shows the second saved record is there
        // too.
        assertEquals(merId, vo.getData().get(1).getMerId());
    }

    @Test
    public void pageMatchesQuery() {
        String merId = HigUUID.UUID8();
        save(order(merId));
        save(order(merId));

        ResultVo<PageVo<QcpayBizData>> vo = call("/qcpay/page").setQuery("merId", merId).page(QcpayBizData.class);
        assertTrue(vo.getStatus() && vo.getVerify());
        // The stub puts every match in a single page, so total equals the number of records saved
        // here.
        assertEquals(2, vo.getData().getTotal());
        assertEquals(merId, vo.getData().getList().get(0).getMerId());
    }

    @Test
    public void postOnePojo() {
        ResultVo<QcpayBizData> vo = call("/qcpay/save").setPojo(order("M-post")).post(QcpayBizData.class);
        assertTrue(vo.getStatus() && vo.getVerify());
        assertEquals("M-post", vo.getData().getMerId());
        assertEquals(Integer.valueOf(1250), vo.getData().getTxnAmt());
    }

    @Test
    public void postBatch() {
        String merId = HigUUID.UUID8();
        List<Object> orders = Arrays.asList(order(merId), order(merId));
        // setPojos sends a list; the stub saves each element and answers with how many, hence
        // Integer as the data type.
        ResultVo<Integer> vo = call("/qcpay/save").setPojos(orders).post(Integer.class);
        assertTrue(vo.getStatus());
        assertEquals(Integer.valueOf(2), vo.getData());
        assertEquals(2, call("/qcpay/list").setQuery("merId", merId).list(QcpayBizData.class).getData().size());
    }

    @Test
    public void putMergesIntoRecord() {
        String id = save(order("M-put"));
        // Only id and tradeStatus are sent; merId still being M-put shows the stub merges into the
        // record rather than replacing it.
        ResultVo<QcpayBizData> vo = call("/qcpay/update").setPojo("id", id).setPojo("tradeStatus", 1)
                .put(QcpayBizData.class);
        assertTrue(vo.getStatus());
        assertEquals(Integer.valueOf(1), vo.getData().getTradeStatus());
        assertEquals("M-put", vo.getData().getMerId());
    }

    @Test
    public void formSavesPairs() {
        // The stub reads a form-urlencoded POST as key=value pairs and drops apiUri and timestamp
        // before saving the rest.
        ResultVo<QcpayBizData> vo = call("/qcpay/form").setPojo("merId", "M-form").setPojo("txnAmt", 300)
                .form(QcpayBizData.class);
        assertTrue(vo.getStatus() && vo.getVerify());
        assertEquals("M-form", vo.getData().getMerId());
        // The stub stores form values as strings, so 300 comes back as text and must be converted
        // to the Integer field when parsed.
        assertEquals(Integer.valueOf(300), vo.getData().getTxnAmt());
    }

    @Test
    public void wrongAppSecretIsRefused() {
        ResultVo<String> vo = login("wrong");
        assertFalse(vo.getStatus());
        // 40100 is the stub's code both for a failed login and for a missing or unknown token.
        assertEquals(40100, vo.getCode());
    }

    @Test
    public void postWithoutTokenIsRefused() {
        // builder() without arguments carries no token, so the stub rejects the call before
        // decrypting anything.
        ResultVo<QcpayBizData> vo = rpc.builder().setGateway(gateway.getUrl()).setService("pay")
                .setApi("/qcpay/save").setPojo(order("M-none")).post(QcpayBizData.class);
        assertFalse(vo.getStatus());
        assertEquals(40100, vo.getCode());
    }

    @Test
    public void silentGatewayGivesNull() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that is most likely free, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The test expects an unreachable gateway to make the call return null itself, not a
        // ResultVo with a failure code.
        assertNull(rpc.builder(HigUUID.UUID16(), token).setGateway("http://127.0.0.1:" + port).setService("pay")
                .setApi("/qcpay/get").setPkey("1").get(QcpayBizData.class));
    }

    @Test
    public void getOfUnknownIdFails() {
        ResultVo<QcpayBizData> vo = call("/qcpay/get").setPkey("no-such-id").get(QcpayBizData.class);
        assertFalse(vo.getStatus());
        // 40400 is the stub's answer when get finds no matching record.
        assertEquals(40400, vo.getCode());
    }
}
