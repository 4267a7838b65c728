/*
 * Keeps a few flags and each device's dashboard look in one private SharedPreferences file named
 * "mai.prefs". Writes use apply, so they land in memory at once and reach disk in the background.
 * Defaults are notifications on, and keep-awake and onboarding off.
 */
package dev.mai.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Small preferences that must outlive both the process and the service. They are read fresh wherever
 * they matter.
 */
class Prefs(ctx: Context) {

  private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("mai.prefs", Context.MODE_PRIVATE)

  fun notifyEnabled(): Boolean = sp.getBoolean(K_NOTIFY, true)
  fun setNotifyEnabled(v: Boolean) { sp.edit().putBoolean(K_NOTIFY, v).apply() }

  /** Keep the screen from locking while mai is shown. Off by default. */
  fun keepAwake(): Boolean = sp.getBoolean(K_AWAKE, false)
  fun setKeepAwake(v: Boolean) { sp.edit().putBoolean(K_AWAKE, v).apply() }

  /** Whether the first-launch walkthrough has been completed (or skipped). */
  fun onboarded(): Boolean = sp.getBoolean(K_ONBOARDED, false)
  fun setOnboarded(v: Boolean) { sp.edit().putBoolean(K_ONBOARDED, v).apply() }

  /** How one device's dashboard is displayed. */
  fun look(id: String): Look = Look.parse(sp.getString(K_LOOK + id, null)) ?: Look.DEFAULT
  /**
   * Each device gets its own key, "look." followed by the id, so looks for different devices never
   * collide.
   */
  fun setLook(id: String, v: Look) { sp.edit().putString(K_LOOK + id, v.encode()).apply() }

  private companion object {
    const val K_NOTIFY = "notify"
    const val K_AWAKE = "awake"
    const val K_ONBOARDED = "onboarded"
    const val K_LOOK = "look."  // + device id
  }
}
