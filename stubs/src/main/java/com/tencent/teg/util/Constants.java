/*
 * Stand-in for the TEG util library's constants, which no registry serves.
 */
package com.tencent.teg.util;

public class Constants {
    /** mqttReport type of a publish's result. */
    public static final int REPORT_TYPE_PUBLISH = 1;
    /** mqttReport type of a service start (watchdog). */
    public static final int REPORT_TYPE_WDOG = 2;
    /** Tag of a CMqttRequest that waits for no answer. */
    public static final String TCP_NOACK = "TCP_NOACK";
}
