/*
 * Posts one queued outbox entry as a master message, unless the profile epoch has moved.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.MasterVerdict
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.data.model.ServerProfile

/**
 * 发送单条 outbox。
 * 先比对纪元：期间若切换了配置，所用 [profile] 已过期，返回重试而不发送。
 * @return 出站判决。
 */
internal suspend fun SpawnRepository.sendOutboxEntry(entry: OutboxEntry, ep: Long, profile: ServerProfile): MasterVerdict {
    // For example, ep 3 with profileEpoch now 4 returns Retry and makes no api call.
    if (this.profileEpoch.get() != ep) {
        return MasterVerdict.Retry("配置已切换")
    }
    return this.api.postMasterMessage(profile, entry.text, entry.masterMode(), entry.key)
}
