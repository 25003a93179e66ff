/*
 * Where a server was found; each source carries a label for display.
 */
package dev.spawn.android.data.discovery

enum class DiscoverySource(val label: String) {
    SAVED("已保存"),
    LOCAL("本机回环"),
    MDNS("mDNS"),
    LAN("局域网"),
}
