/*
 * Filter choices for features, each carrying its display label.
 */
package dev.spawn.android.ui.features

internal enum class FeatureFilter(val label: String) {
  ALL("全部"),
  LIVE("已上线"),
  VERIFIED("已验证"),
  IMPLEMENTED("已实现"),
  PLANNED("规划中"),
  BLOCKED("阻塞"),
  LIVE_UNVERIFIED("未验上线"),
}
