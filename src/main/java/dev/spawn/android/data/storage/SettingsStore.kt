/*
 * Keeps AppSettings as one JSON string in private SharedPreferences, and falls back to default
 * AppSettings when the data is missing, corrupt or has no profiles. Each mutator takes the current
 * settings and builds a modified copy. Any change it makes is saved before the copy is returned,
 * so callers should keep working with the returned value.
 */
package dev.spawn.android.data.storage

import android.content.Context
import android.content.SharedPreferences
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.ThemeMode
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): AppSettings {
        val raw = prefs.getString(KEY_SETTINGS, null)
        return if (raw != null) {
            try {
                val parsed = json.decodeFromString<AppSettings>(raw)
                // Settings with an empty profile list are replaced by the defaults, just like
                // missing data.
                if (parsed.profiles.isEmpty()) AppSettings() else parsed
            } catch (_: Exception) {
                // Corrupt settings must not crash the app; fall back to defaults.
                AppSettings()
            }
        } else {
            AppSettings()
        }
    }

    fun save(settings: AppSettings) {
        // apply() commits to disk in the background, but later reads through the same prefs see
        // the new value at once.
        prefs.edit().putString(KEY_SETTINGS, json.encodeToString(settings)).apply()
    }

    fun saveProfileAndSelect(
        current: AppSettings,
        name: String,
        baseUrl: String,
        token: String,
    ): AppSettings {
        val normalizedUrl = ServerProfile.normalizeBaseUrl(baseUrl)
        val safeName = name.trim().ifEmpty { normalizedUrl }
        // Matching on the normalized URL, ignoring case, means saving a known server again updates
        // that profile and keeps its id instead of adding a duplicate.
        val existing = current.profiles.find { it.normalizedBaseUrl().equals(normalizedUrl, ignoreCase = true) }
        val profile = if (existing != null) {
            existing.copy(name = safeName, baseUrl = normalizedUrl, token = token.trim())
        } else {
            // The new id is "srv-" plus the first 8 characters of a random UUID.
            ServerProfile(
                id = "srv-${UUID.randomUUID().toString().take(8)}",
                name = safeName,
                baseUrl = normalizedUrl,
                token = token.trim(),
            )
        }
        val nextProfiles = if (existing != null) {
            current.profiles.map { if (it.id == existing.id) profile else it }
        } else {
            current.profiles + profile
        }
        val next = current.copy(activeProfileId = profile.id, profiles = nextProfiles)
        save(next)
        return next
    }

    fun selectProfile(current: AppSettings, profileId: String): AppSettings {
        // An unknown id leaves the settings unchanged and nothing is saved.
        if (current.profiles.none { it.id == profileId }) return current
        return current.copy(activeProfileId = profileId).also { save(it) }
    }

    fun deleteProfile(current: AppSettings, profileId: String): AppSettings {
        // The last remaining profile can't be deleted, and an unknown id also returns the settings
        // unchanged.
        if (current.profiles.size <= 1) return current
        val remaining = current.profiles.filter { it.id != profileId }
        if (remaining.size == current.profiles.size) return current
        // If the active profile was removed, the first remaining profile becomes active.
        val nextActive = if (current.activeProfileId == profileId) remaining.first().id else current.activeProfileId
        return current.copy(activeProfileId = nextActive, profiles = remaining).also { save(it) }
    }

    fun setThemeMode(current: AppSettings, mode: ThemeMode): AppSettings =
        current.copy(themeMode = mode).also { save(it) }

    companion object {
        private const val PREFS_NAME = "spawn_android_settings"
        private const val KEY_SETTINGS = "app_settings_v1"
    }
}
