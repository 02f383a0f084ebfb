/*
 * Pins down HigBeanCopier.copyProperties: properties with the same name and type are copied, a
 * null in the source overwrites the target, and a null argument or a same-named property of
 * another type throws IllegalArgumentException.
 */
package com.oblatix.rpc.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.oblatix.rpc.sdk.pojo.QueryDto;
import com.oblatix.rpc.sdk.pojo.RestDto;
import org.junit.Test;

public class HigBeanCopierTest {

    @Test
    public void copiesSameNamedPropertiesAndNullsOverwrite() {
        QueryDto<String> source = new QueryDto<>();
        source.setTimestamp(42L);
        RestDto<String> target = new RestDto<>();
        target.setApiUri("/get");
        target.setPojo("kept");

        HigBeanCopier.copyProperties(source, target);

        assertEquals(42L, target.getTimestamp());
        // apiUri was never set on the source, so its null replaces /get.
        assertNull(target.getApiUri());
        // QueryDto has no pojo property, so the target keeps its own value.
        assertEquals("kept", target.getPojo());
    }

    @Test
    public void nullArgumentOrMismatchedTypeThrows() {
        assertThrows(IllegalArgumentException.class, () -> HigBeanCopier.copyProperties(null, new RestDto<String>()));
        assertThrows(IllegalArgumentException.class,
                () -> HigBeanCopier.copyProperties(new TextStamp(), new QueryDto<String>()));
    }

    /**
     * Its timestamp is a String where QueryDto has a long, which makes the type mismatch case.
     */
    public static class TextStamp {
        public String getTimestamp() {
            return "today";
        }
    }
}
