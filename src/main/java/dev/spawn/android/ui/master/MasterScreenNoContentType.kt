package dev.spawn.android.ui.master

/** Default content type for a LazyColumn `items` block: no item has one. */
internal val MasterScreenNoContentType: (Any?) -> Any? = { null }
