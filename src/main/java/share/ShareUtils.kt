package share

import org.json.JSONArray

object ShareUtils {
    /**
     * The share parameters' `String[]` from a JS array, or from one string.
     */
    fun convert(value: Any): Array<String> = when (value) {
        is JSONArray -> Array(value.length()) { value.getString(it) }
        else -> arrayOf(value.toString())
    }
}
