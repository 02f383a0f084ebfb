package com.oblatix.rpc.sdk.pojo;

/**
 * @description：TODO(rpc封装参数请求业务体)
 */
public class RpcBizData {
}
