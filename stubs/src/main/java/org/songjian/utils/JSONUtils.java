/* Stand-in for the utility library's JSON helpers: only the members this module calls (hands on to fastjson). */
package org.songjian.utils;

import java.util.List;

import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** Parses JSON object text; null or blank text gives null. */
    public static JSONObject parseJSon(String aText) {
        if (StringUtils.isBlank(aText)) {
            return null;
        }
        return JSONObject.parseObject(aText);
    }

    /** A new aClass object filled from aJSON by its importFromJSon, or null when aJSON is null. */
    public static <T extends IJSonIEObject> T getImportJSonObj(JSONObject aJSON, Class<T> aClass) {
        if (aJSON == null) {
            return null;
        }
        T result;
        try {
            result = aClass.newInstance();
        } catch (Exception ex) {
            throw ExceptionUtils.newException(ex);
        }
        result.importFromJSon(aJSON);
        return result;
    }

    /** The object's own export, or null for a null object. */
    public static JSONObject toPutJSonObj(IJSonIEObject aObject) {
        if (aObject == null) {
            return null;
        }
        return aObject.exportToJSon(null);
    }

    /** Each item's own export, in list order (null items stay null); a null list gives null. */
    public static JSONArray toPutJSonList(List<? extends IJSonIEObject> aList) {
        if (aList == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (IJSonIEObject fItem : aList) {
            result.add(toPutJSonObj(fItem));
        }
        return result;
    }

    /** The object as JSON text. */
    public static String getJSonString(Object aObject) {
        return JSON.toJSONString(aObject);
    }

    /** JSON object text as an aClass bean; blank text gives null. */
    public static <T> T parseJSonStr_Class(String aText, Class<T> aClass) {
        if (StringUtils.isBlank(aText)) {
            return null;
        }
        return JSON.parseObject(aText, aClass);
    }

    /** Clears aList and fills it with the aClass beans of the JSON array text; blank text leaves it empty. */
    public static <T> void parseJSonListObj_Class(String aText, List<T> aList, Class<T> aClass) {
        aList.clear();
        if (StringUtils.isBlank(aText)) {
            return;
        }
        List<T> fItems = JSON.parseArray(aText, aClass);
        if (fItems != null) {
            aList.addAll(fItems);
        }
    }
}
