/*
 * Ordered feature stages, each pairing a wire string used for parsing with a display label and a
 * short description.
 */
package dev.spawn.android.data.model

enum class FeatureState(val wire: String, val label: String, val blurb: String) {
    PLANNED("planned", "规划中", "尚无落地记录：任务、合并 PR 或 Issue 不等同于能力实现"),
    IMPLEMENTED("implemented", "已实现", "已有代码落地至源码基线，尚未在运行产物中验证"),
    VERIFIED("verified", "已验证", "最新一次落地后已有验证通过记录，尚未部署上线"),
    LIVE("live", "已上线", "最新一次落地后已有成功的部署记录");

    /**
     * Matching is exact and case-sensitive, and a null value matches no entry.
     */
    companion object {
        /** Unknown or missing wire values fall back to PLANNED. */
        fun fromWire(value: String?): FeatureState =
            entries.firstOrNull { it.wire == value } ?: PLANNED
    }
}
