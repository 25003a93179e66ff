/*
 * Serializable user settings: server profiles, the selected profile's id and a theme mode,
 * defaulting to two built-in local profiles.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val activeProfileId: String = DEFAULT_ADB_REVERSE_PROFILE.id,
    val profiles: List<ServerProfile> = listOf(DEFAULT_ADB_REVERSE_PROFILE, DEFAULT_EMULATOR_PROFILE),
    val themeMode: ThemeMode = ThemeMode.DARK
) {
    val activeProfile: ServerProfile
        get() = profiles.firstOrNull { it.id == activeProfileId } ?: profiles.firstOrNull() ?: DEFAULT_ADB_REVERSE_PROFILE

    companion object {
        val DEFAULT_ADB_REVERSE_PROFILE = ServerProfile(
            id = "local-adb-reverse",
            name = "本机 Spawn (127.0.0.1)",
            baseUrl = "http://127.0.0.1:8787",
            token = ""
        )
        val DEFAULT_EMULATOR_PROFILE = ServerProfile(
            id = "local-emulator",
            name = "模拟器宿主机 (${System.getProperty("spawn.emulatorHost", "10.0.2.2")})",
            baseUrl = "http://${System.getProperty("spawn.emulatorHost", "10.0.2.2")}:8787",
            token = ""
        )
    }
}
