/*
 * Recursively converts a JSONObject into a map. Nested objects become maps, JSONObject.NULL
 * becomes null, and arrays become lists by reusing this conversion on an object keyed by index.
 */
package it.norrezo.android.appengine.library.common

import org.json.JSONArray
import org.json.JSONObject

fun org.json.JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    var value = get(it)
    if (value is JSONArray) {
        value = JSONObject(0.until(value.length()).associate {
            Pair(it.toString(), value[it])
        }).toMap().values.toList()
    } else if (value is JSONObject) {
        value = value.toMap()
    } else if (value == JSONObject.NULL) {
        value = null
    }
    value
}
