/*
 * Decides, by value type, whether an arbitrary object counts as null or empty.
 */
package com.velleren.cameratrigger.util2;

import java.util.Date;

public class GeneralHelper {

    /**
     * null, "", a negative Integer and any unlisted type count as empty; a non-null Double, Long
     * or Date does not. Example: -1 is empty, 0 is not.
     */
    public static boolean IsNullOrEmpty(Object value) {
        boolean result = false;
        if (value == null) {
            result = true;
        } else if (value instanceof String) {
            String v = (String) value;
            result = (v == null || v.equalsIgnoreCase("") || v.length() < 1) ? true : false;
        } else if (value instanceof Integer) {
            Integer v = (Integer) value;
            result = (v == null || v < 0) ? true : false;
        } else if (value instanceof Double) {
            Double v = (Double) value;
            result = (v == null) ? true : false;
        } else if (value instanceof Long) {
            Long v = (Long) value;
            result = (v == null) ? true : false;
        } else if (value instanceof Date) {
            Date v = (Date) value;
            result = (v == null || v.toString().length() < 1) ? true : false;
        } else if (value instanceof Boolean) {
            // A Boolean returns its own value, so true counts as empty and false does not.
            Boolean v = (Boolean) value;
            result = (v == null) ? true : v;
        } else {
            result = true;
        }

        return result;
    }

}
