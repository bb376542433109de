package se.lornefen.darthvader

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON array of string maps saved under key (e.g. a link domain's "peers"). A missing key or
 * any parse error reads as an empty list; every value is read back as a string.
 */
fun loadList(prefs: SharedPreferences, key: String): List<Map<String, String>> {
    return try {
        val a = JSONArray(prefs.getString(key, "[]") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            o.keys().asSequence().associateWith { k -> o.optString(k) }
        }
    } catch (_: Throwable) { emptyList() }
}

/** Overwrites the whole list under key, in the format [loadList] reads. */
fun saveList(prefs: SharedPreferences, key: String, list: List<Map<String, String>>) {
    val a = JSONArray()
    for (m in list) {
        val o = JSONObject()
        for ((k, v) in m) o.put(k, v)
        a.put(o)
    }
    prefs.edit().putString(key, a.toString()).apply()
}

/** Saves one entry of a link domain's "peers" list (or the list under key), replacing the one labelled oldLabel. */
fun savePeer(prefs: SharedPreferences, oldLabel: String, entry: Map<String, String>, key: String = "peers") {
    val list = loadList(prefs, key).toMutableList()
    val i = list.indexOfFirst { it["label"] == oldLabel.ifBlank { entry["label"] } }
    if (i >= 0) list[i] = entry else list += entry
    saveList(prefs, key, list)
}

/** Removes the entry labelled label from a link domain's "peers" list. */
fun deletePeer(prefs: SharedPreferences, label: String, key: String = "peers") =
    saveList(prefs, key, loadList(prefs, key).filter { it["label"] != label })
