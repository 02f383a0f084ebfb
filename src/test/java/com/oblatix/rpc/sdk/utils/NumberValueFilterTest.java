/*
 * Fixes the JSON fastjson writes with NumberValueFilter: whole doubles lose their .0, while 2.5
 * and large values such as 5.0E9 stay as they are. Long values and long arrays, primitive or
 * boxed, become strings, and LocalDateTime and LocalDate become epoch milliseconds.
 */
package com.oblatix.rpc.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class NumberValueFilterTest {

    @Test
    public void numbersAndDatesAsTheSdkSendsThem() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("whole", 3.0d);
        values.put("half", 2.5d);
        values.put("big", 5.0e9d);
        values.put("bigFloat", 5.0e9f);
        values.put("id", 1234567890123L);
        values.put("ids", new long[]{1L, 2L});
        values.put("boxedIds", new Long[]{3L});
        // Both expected values match reading local times at UTC+8: 08:00 on 1970-01-01 is epoch 0,
        // and midnight on 1970-01-02 is 16 hours later, 57600000 ms.
        values.put("time", LocalDateTime.of(1970, 1, 1, 8, 0));
        values.put("day", LocalDate.of(1970, 1, 2));

        assertEquals("{\"whole\":3,\"half\":2.5,\"big\":5.0E9,\"bigFloat\":5.0E9,"
                        + "\"id\":\"1234567890123\",\"ids\":[\"1\",\"2\"],\"boxedIds\":[\"3\"],\"time\":0,\"day\":57600000}",
                JSON.toJSONString(values, new NumberValueFilter()));
    }
}
