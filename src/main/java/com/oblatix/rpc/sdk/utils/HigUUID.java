/*
 * Builds random hex identifiers from a random UUID, keeping its first group (8 digits), its first
 * three groups (16), or all 32 digits without hyphens.
 */
package com.oblatix.rpc.sdk.utils;

import java.util.UUID;

/**
 * @description：TODO(uuid生成自定义长度)
 */
public class HigUUID {
    public static String UUID8(){
        UUID id = UUID.randomUUID();
        String[] ids = id.toString().split("-");
        return ids[0];
    }

    public static String UUID16(){
        UUID id = UUID.randomUUID();
        String[] ids = id.toString().split("-");
        return ids[0]+ids[1]+ids[2];
    }

    public static String UUID32(){

        return UUID.randomUUID().toString().replace("-", "");
    }
}
