/* Stand-in for the utility library's JSON import/export contract: only the members this module calls. */
package org.songjian.utils.json;

/**
 * An object that reads itself from, and writes itself to, a JSON object.
 */
public interface IJSonIEObject {

    /** Fills this object from the JSON object. */
    void importFromJSon(JSONObject aJSON);

    /** Writes this object into aJSONObject, or into a new JSON object when it is null, and returns it. */
    JSONObject exportToJSon(JSONObject aJSONObject);

    /** Resets every field. */
    void clear();
}
