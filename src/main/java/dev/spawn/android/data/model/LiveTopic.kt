/*
 * The six named live topics, declared as a plain enum.
 */
package dev.spawn.android.data.model

enum class LiveTopic { FLEET, MASTER, FEATURES, NODES, DIGEST, ATTENTION }
