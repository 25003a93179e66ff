/*
 * Whether a discovered server can be used as is or first needs a token.
 */
package dev.spawn.android.data.discovery

enum class DiscoveryAuthState {
    READY,
    NEEDS_TOKEN,
}
