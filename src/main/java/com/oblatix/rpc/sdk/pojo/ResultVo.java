/*
 * Wraps a gateway answer: success flag, response code, data, the gateway's signature and the
 * client-side check result. The gateway stub answers 20000 on success, and 40000, 40100, 40300 or
 * 40400 on failure, the last when no record is found.
 */
package com.oblatix.rpc.sdk.pojo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * @description：TODO(rpc响应结果)
 */
public class ResultVo<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 请求是否成功
     */
    private boolean status;

    /**
     * 响应码，20000为成功
     */
    private int code;

    /**
     * 响应数据，成功时为密文
     */
    private T data;

    /**
     * 网关对明文数据的签名
     */
    private String sign;

    /**
     * 验签是否通过
     */
    private boolean verify;

    /**
     * Named getStatus and getVerify rather than isStatus and isVerify; fastjson still maps them to
     * properties status and verify.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean getVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    @Override
    public String toString() {
        // Serialises every getter-backed property with fastjson, so printing a result shows data
        // and sign as well as the flags.
        return JSON.toJSONString(this);
    }
}
