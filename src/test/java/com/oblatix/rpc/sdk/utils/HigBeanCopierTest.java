package com.oblatix.rpc.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertNull(target.getApiUri());
        assertEquals("kept", target.getPojo());
    }

    @Test
    public void nullSourceOrTargetDoesNotThrow() {
        RestDto<String> target = new RestDto<>();
        target.setPojo("kept");
        HigBeanCopier.copyProperties(null, target);
        HigBeanCopier.copyProperties(new QueryDto<String>(), null);
        assertEquals("kept", target.getPojo());
    }
}
