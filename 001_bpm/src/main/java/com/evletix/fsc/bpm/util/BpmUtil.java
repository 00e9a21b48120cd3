/*
 * Maps task lifecycle status names to three coarse business statuses: waiting states become
 * Pending, active or paused ones become Processing, and finished or failed ones become Processed.
 */
package com.evletix.fsc.bpm.util;

/**
 * Bpm工具类
 */
public class BpmUtil {
    /**
     * A null status throws NullPointerException, since a switch on a String dereferences it, and
     * matching is case-sensitive.
     */
    public static String transferTaskStatus(String status) {
        String businessStatus = "";
        switch (status) {
            case "Created": {
                businessStatus = "Pending";
                break;
            }
            case "Ready": {
                businessStatus = "Pending";
                break;
            }
            case "Reserved": {
                businessStatus = "Pending";
                break;
            }
            case "InProgress": {
                businessStatus = "Processing";
                break;
            }
            case "Suspended": {
                businessStatus = "Processing";
                break;
            }
            case "Failed": {
                businessStatus = "Processed";
                break;
            }
            case "Error": {
                businessStatus = "Processed";
                break;
            }
            case "Completed": {
                businessStatus = "Processed";
                break;
            }
            case "Obsolete": {
                businessStatus = "Processed";
                break;
            }
            // Any other value, such as lowercase completed, falls through here and the method
            // returns the empty string.
            default: {
            }
        }
        return businessStatus;
    }
}
