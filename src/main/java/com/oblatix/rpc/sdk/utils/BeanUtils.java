/*
 * Builds a canonical parameter string: keys are sorted in natural String order and joined as
 * key=value pairs separated by &.
 */
package com.oblatix.rpc.sdk.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * @description：TODO(请求参数处理)
 */
public class BeanUtils {

    /**
     * 参数按key首字母顺序排序
     *
     * @param map 参数
     * @return 按key排序的参数
     */
    public static Map<String, Object> mapSort(Map<String, Object> map) {
        // TreeMap copies the entries and orders keys by String.compareTo, so uppercase letters
        // sort before lowercase; a null key throws.
        return new TreeMap<>(map);
    }

    /**
     * 参数按key排序后拼接为 key=value&key=value
     *
     * @param params 参数
     * @return 拼接后的参数
     */
    public static String formatParams(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : mapSort(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            // Values are appended as-is without URL encoding; for example {b=2, a=1} gives
            // a=1&b=2.
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }
}
