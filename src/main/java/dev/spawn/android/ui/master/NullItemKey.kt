package dev.spawn.android.ui.master

import kotlin.jvm.functions.Function1

// Default per-item key/content type of a lazy list: always null.
internal object NullItemKey : Function1<Any?, Any?> {
    /**
     * A null result means no item gets an explicit key or content type.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
