/*
 * Request body for query calls: the API path, a millisecond timestamp and an equality condition
 * that is either a primary key or field values to match. The gateway stub reads the condition from
 * the "equal" key of the decrypted JSON.
 */
package com.oblatix.rpc.sdk.pojo;

import java.io.Serializable;

/**
 * @description：TODO(rpc查询请求体)
 */
public class QueryDto<T> implements Serializable {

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
     * 查询条件，主键或字段等值
     */
    private T equal;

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

    public T getEqual() {
        return equal;
    }

    public void setEqual(T equal) {
        this.equal = equal;
    }
}
