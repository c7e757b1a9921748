package com.google.atap.tangoservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tango service SDK's TangoConfig (a device SDK that no registry serves): the
 * switches a client turns on before it connects; the stand-in Tango sends camera frames and
 * point clouds only when they are on.
 */
public class TangoConfig {
    public static final int CONFIG_TYPE_DEFAULT = 0;
    public static final String KEY_BOOLEAN_COLORCAMERA = "config_enable_color_camera";
    public static final String KEY_BOOLEAN_DEPTH = "config_enable_depth";

    private final Map<String, Boolean> values = new HashMap<String, Boolean>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    boolean getBoolean(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }
}
