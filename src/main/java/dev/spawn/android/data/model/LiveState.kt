/*
 * Connection states of the live channel, each carrying its display label.
 */
package dev.spawn.android.data.model

enum class LiveState(val label: String) {
    IDLE("待连接"),
    PAUSED("已暂停"),
    CONNECTING("连接中"),
    LIVE("实时同步"),
    RETRYING("重连中"),
    UNAUTHORIZED("鉴权失败"),
}
