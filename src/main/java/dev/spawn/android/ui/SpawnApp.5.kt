package dev.spawn.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.ui.components.SpawnIcons
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle

/**
 * Welcome screen shown before a server is chosen. All actions go out through the callbacks, and
 * the screen holds no state of its own.
 */
@Composable
private fun SmartWelcomeView(
    state: DiscoveryState,
    statusFallback: String?,
    onQrScan: () -> Unit,
    onRescan: () -> Unit,
    onServerClick: (DiscoveredServer) -> Unit,
    onManualConfig: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 雷达图标（扫描中带一点强调色）
        Icon(
            imageVector = SpawnIcons.radar,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = if (state.scanning) colors.accent else colors.textMuted,
        )
        Spacer(Modifier.height(14.dp))

        // 标题 + 状态
        Text(
            if (state.scanning) "正在自动寻找 Spawn 主控…" else "等待连接 Spawn",
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        // The status line falls through in order: discovery state text, then the caller's
        // fallback, then a fixed hint. Only null falls through.
        Text(
            state.statusText ?: statusFallback ?: "确保手机与宿主机在同一网络，或扫码一键配对",
            color = colors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))

        // 扫描中：一个细环形加载
        if (state.scanning) {
            // The spinner and its spacer exist only while scanning. When scanning stops, the
            // centered column shifts up by 40.dp (22 + 18).
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.height(18.dp))
        }

        // 自动发现到的实例（最多显示 4 个）
        if (state.servers.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the first four servers are shown, in list order, and nothing marks any that
                // are hidden. The row is clipped before clickable so the ripple keeps the rounded
                // shape.
                state.servers.take(4).forEach { server ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onServerClick(server) },
                        shape = RoundedCornerShape(14.dp),
                        color = colors.surface,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // 认证状态指示点：就绪为绿色，否则为警告色
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (server.authState == DiscoveryAuthState.READY) colors.success else colors.warning,
                                    ),
                            )
                            // weight(1f) gives the name and URL column the leftover width. This
                            // keeps the trailing label visible and lets a long URL ellipsize
                            // instead.
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text(server.name, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "${server.source.label} · ${server.baseUrl}",
                                    color = colors.textMuted,
                                    style = monoTextStyle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // This label follows the same READY test as the dot, and any other
                            // auth state asks for a token. Both cases call the same onServerClick,
                            // so the handler must branch on authState itself.
                            Text(
                                if (server.authState == DiscoveryAuthState.READY) "连接 →" else "填 Token",
                                color = colors.accent,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
        }

        // 主操作：扫码
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .clickable { onQrScan() },
            shape = RoundedCornerShape(999.dp),
            color = colors.primaryAction,
        ) {
            // The 999.dp corner radius above is larger than half the button height. Compose clamps
            // it, so the button is drawn as a pill at any height.
            Row(
                modifier = Modifier.padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = SpawnIcons.qrScan,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.onPrimaryAction,
                )
                Text("扫码一键连接", color = colors.onPrimaryAction, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
        }

        Spacer(Modifier.height(10.dp))

        // 次要操作：文字链接
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The order is clip, then clickable, then padding. The padding sits inside the click
            // area, so the tap target and ripple extend 8×6.dp around the text.
            Text(
                text = "重新扫描",
                color = colors.accent,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onRescan() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
            Text(
                text = "手动配置地址",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onManualConfig() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
