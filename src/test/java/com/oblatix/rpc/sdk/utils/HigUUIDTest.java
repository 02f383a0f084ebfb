/*
 * Checks that HigUUID gives lowercase hex strings of 8, 16 and 32 characters and that two
 * 16-character calls differ.
 */
package com.oblatix.rpc.sdk.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HigUUIDTest {

    @Test
    public void lengthsAreHexAndCallsDiffer() {
        assertTrue(HigUUID.UUID8().matches("[0-9a-f]{8}"));
        assertTrue(HigUUID.UUID16().matches("[0-9a-f]{16}"));
        assertTrue(HigUUID.UUID32().matches("[0-9a-f]{32}"));
        assertNotEquals(HigUUID.UUID16(), HigUUID.UUID16());
    }
}
