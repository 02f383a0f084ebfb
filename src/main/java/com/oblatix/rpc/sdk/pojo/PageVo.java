/*
 * Holds one page of results: the total number of matching records across all pages and the records
 * of the current page, as returned inside a ResultVo by the SDK's page call.
 */
package com.oblatix.rpc.sdk.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * @description：TODO(分页结果)
 */
public class PageVo<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 总条数
     */
    private long total;

    /**
     * 当前页数据
     */
    private List<T> list;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
