package gr.peldero.hellas.net

import org.json.JSONArray
import org.json.JSONObject

/** JSONArray → list of JSONObjects / non-empty strings; null gives an empty list. */
fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Empty strings are dropped, so positions in the result need not match the array.
 */
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
