/*
 * addVar saves the int under key var plus one, counting from 0, through apply, which writes
 * asynchronously.
 */
package renrizo.the.android.mania

import android.content.Context

// Keeps the app's page-load count in its SharedPreferences, so it lasts across launches.
class PrefManager(context: Context) {
    private val prefs = context.getSharedPreferences("PrefManager", Context.MODE_PRIVATE)

    fun addVar() {
        prefs.edit().putInt("var", prefs.getInt("var", 0) + 1).apply()
    }
}
