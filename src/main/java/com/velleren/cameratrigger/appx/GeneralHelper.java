/*
 * Gives a type-specific "empty" test: null is empty; a String is empty when it has no characters;
 * an Integer is empty when it is negative; a Double, Long or Date is never empty; a Boolean counts
 * as empty when it is true; any other type is always empty.
 */
package com.velleren.cameratrigger.appx;

import java.util.Date;

public class GeneralHelper {

    public static boolean IsNullOrEmpty(Object value) {
        boolean res = true;

        if (value != null) {
            if (value instanceof String) {
                String val = (String)value;
                // equalsIgnoreCase("") and length() >= 1 both just test for a non-zero length.
                if (val != null && !val.equalsIgnoreCase("") && val.length() >= 1) {
                    res = false;
                }
            }
            else if (value instanceof Integer) {
                Integer val = (Integer)value;
                // Zero counts as present: -1 returns true, while 0 returns false.
                if (val != null && val >= 0) {
                    res = false;
                }
            }
            else if (value instanceof Double) {
                Double val = (Double)value;
                if (val != null) {
                    res = false;
                }
            }
            else if (value instanceof Long) {
                Long val = (Long)value;
                if (val != null) {
                    res = false;
                }
            }
            else if (value instanceof Date) {
                Date val = (Date)value;
                if (val != null && val.toString().length() >= 1) {
                    res = false;
                }
            }
            else if (value instanceof Boolean) {
                Boolean val = (Boolean)value;
                if (val != null) {
                    // The result equals the Boolean itself, so Boolean.TRUE returns true and
                    // Boolean.FALSE returns false.
                    if (val)
                        res = true;
                    else
                        res = false;
                }
            }
        }
        return res;
    }

}
