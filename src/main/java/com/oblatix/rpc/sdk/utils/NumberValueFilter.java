/*
 * Acts as a fastjson ValueFilter that rewrites each property value before it is written.
 * Whole-valued Double, Float and BigDecimal values within int range become Integer. Long values
 * and Long or long arrays become strings. LocalDateTime and LocalDate become epoch milliseconds
 * read at offset +08:00. Any other value passes through unchanged, and null stays null.
 */
package com.oblatix.rpc.sdk.utils;

import com.alibaba.fastjson.serializer.ValueFilter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * @description：TODO（fastjson泛型精度处理）
 */
public class NumberValueFilter implements ValueFilter {

    /**
     * The owning object and property name are ignored, so the result depends only on the value's
     * type.
     */
    @Override
    public Object process(Object object, String name, Object value) {
        if (null != value) {
            if (value instanceof Double) {
                Double number = (Double) value;
                double eps = 1e-10;
                // Whole-valued doubles within int range become Integer, e.g. 3.0 becomes 3 and 2.5
                // stays 2.5; 5.0E9 stays a Double.
                if (number - Math.floor(number) < eps
                        && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    // intValue truncates, and a value just above a whole number, such as
                    // 3.0000000000001, is within eps and also becomes 3.
                    return number.intValue();
                }
                return value;
            } else if (value instanceof Float) {
                Float number = (Float) value;
                double eps = 1e-10;
                if (number - Math.floor(number) < eps
                        && number.doubleValue() >= Integer.MIN_VALUE && number.doubleValue() <= Integer.MAX_VALUE) {
                    return number.intValue();
                }
                return value;
            } else if (value instanceof BigDecimal) {
                BigDecimal number = (BigDecimal) value;
                // Only exact whole numbers within int range compare equal; 2.00 becomes 2, while
                // 2.50 and 5000000000 stay a BigDecimal.
                if (new BigDecimal(number.intValue()).compareTo(number) == 0) {
                    return number.intValue();
                }
                return value;
            } else if (value instanceof Long[]) {
                String[] strings = new String[((Long[]) value).length];
                for (int i = 0; i < ((Long[]) value).length; i++) {
                    // A null element becomes the string "null" through String.valueOf.
                    strings[i] = String.valueOf(((Long[]) value)[i]);
                }
                return strings;
            } else if (value instanceof long[]) {
                String[] strings = new String[((long[]) value).length];
                for (int i = 0; i < ((long[]) value).length; i++) {
                    strings[i] = String.valueOf(((long[]) value)[i]);
                }
                return strings;
            } else if (value instanceof Long) {
                return  String.valueOf(value);
            } else if (value instanceof LocalDateTime) {
                LocalDateTime localDateTime = (LocalDateTime) value;
                // The local time is taken as being at +08:00 whatever the JVM default zone is.
                return localDateTime.toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
            } else if (value instanceof LocalDate) {
                LocalDate localDate = (LocalDate) value;
                // Midnight at the start of the day, also at +08:00.
                return localDate.atStartOfDay(ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
            } else {
                return value;
            }
        }
        return null;
    }
}
