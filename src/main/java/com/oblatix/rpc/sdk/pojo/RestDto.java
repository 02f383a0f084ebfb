/*
 * Request body for submitting data: the API path, a millisecond timestamp and the payload, one
 * object or a list. The gateway stub reads the "pojo" key and treats a JSON array as a batch,
 * answering with its count.
 */
package com.oblatix.rpc.sdk.pojo;

import java.io.Serializable;

/**
 * @description：TODO(rpc提交请求体)
 */
public class RestDto<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 访问接口
     */
    private String apiUri;

    /**
     * 请求时间戳，毫秒
     */
    private long timestamp;

    /**
     * 提交数据，单个或批量
     */
    private T pojo;

    public String getApiUri() {
        return apiUri;
    }

    public void setApiUri(String apiUri) {
        this.apiUri = apiUri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public T getPojo() {
        return pojo;
    }

    public void setPojo(T pojo) {
        this.pojo = pojo;
    }
}
