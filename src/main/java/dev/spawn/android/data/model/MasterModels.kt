/*
 * Shared limits: byte caps for text and key, plus two durations.
 */
package dev.spawn.android.data.model

public const val MAX_MASTER_TEXT_BYTES: Int = 8192

public const val MAX_MASTER_KEY_BYTES: Int = 240

/**
 * 5 × 60 × 1000 = 300,000 ms, i.e. five minutes.
 */
public const val INTERRUPT_EXPIRY_MS: Long = 5 * 60 * 1000L

public const val MASTER_TIMEOUT_MS: Long = 15_000L
