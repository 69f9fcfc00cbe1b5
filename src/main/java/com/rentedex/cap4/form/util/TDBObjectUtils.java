/*
 * Both methods return null whatever their input.
 */
package com.rentedex.cap4.form.util;

public class TDBObjectUtils {
    public static String DbObject2String(Object aValue){
        return null;
    }

    public static String getDBType(){
        return null;
    }
}
