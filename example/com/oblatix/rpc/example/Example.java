/*
 * Runs a local gateway stub on a free port and walks the SDK through one session against it. Login
 * yields a token, then save, get, list, page, update and form calls each use that token with a
 * fresh HigUUID.UUID16() value. The id returned by the save call feeds the get and update calls,
 * so the post must come before them. The finally block stops the gateway even when a call throws.
 */
package com.oblatix.rpc.example;

import com.alibaba.fastjson.JSONObject;
import com.oblatix.rpc.sdk.http.OblatixRPC;
import com.oblatix.rpc.sdk.pojo.QcpayBizData;
import com.oblatix.rpc.sdk.pojo.ResultVo;
import com.oblatix.rpc.sdk.utils.HigUUID;
import com.oblatix.rpc.stub.GatewayStub;

/**
 * 示例：启动替身网关，登录后依次调用post、get、list、page、put、form
 */
public class Example {

    public static void main(String[] args) throws Exception {
        GatewayStub gateway = new GatewayStub(0, "demo-app", "demo-secret");
        try {
            // The stub generates a new RSA key pair on every start, so the client must be built
            // from this instance's public key.
            OblatixRPC rpc = OblatixRPC.RPC(gateway.getPublicKey());

            ResultVo<String> login = rpc.builder().setGateway(gateway.getUrl()).setService("auth").setApi("/login")
                    .setAppKey("demo-app").setAppSecret("demo-secret").login();
            System.out.println("login -> " + login);
            String token = login.getData();

            QcpayBizData order = new QcpayBizData();
            order.setBizOrderId("B20261212001");
            order.setMerId("M001");
            order.setBizAppId(1001L);
            order.setTxnAmt(1250);
            ResultVo<JSONObject> saved = rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/save").setPojo(order).post(JSONObject.class);
            System.out.println("post -> " + saved);
            // The stub gives each saved record a string id counted up from 1, which the get and
            // update calls below address.
            String id = saved.getData().getString("id");

            System.out.println("get -> " + rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/get").setPkey(id).get(QcpayBizData.class));
            System.out.println("list -> " + rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/list").setQuery("merId", "M001").list(QcpayBizData.class));
            System.out.println("page -> " + rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/page").page(QcpayBizData.class));
            // Only id and tradeStatus are sent; the stub merges them into the stored record, so
            // the other saved fields come back unchanged.
            System.out.println("put -> " + rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/update").setPojo("id", id).setPojo("tradeStatus", 1)
                    .put(QcpayBizData.class));
            System.out.println("form -> " + rpc.builder(HigUUID.UUID16(), token).setGateway(gateway.getUrl())
                    .setService("pay").setApi("/qcpay/form").setPojo("merId", "M002").setPojo("txnAmt", 300)
                    .form(QcpayBizData.class));
        } finally {
            gateway.stop();
        }
    }
}
