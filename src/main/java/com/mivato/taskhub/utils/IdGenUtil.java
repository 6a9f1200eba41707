package com.mivato.taskhub.utils;

import java.util.UUID;

/**
 * Request ids for ad loads and reward notifies.
 */
public class IdGenUtil {

    /**
     * A random UUID without dashes: 32 hex characters, new on each call.
     */
    public static String uuid32() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
