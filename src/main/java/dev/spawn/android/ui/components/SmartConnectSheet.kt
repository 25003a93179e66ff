/*
 * Builds the modal bottom sheet where the user picks, adds or tests a server connection.
 * SmartConnectSheet merges discovered servers and saved profiles into one sorted list, keyed by a
 * lowercase, normalized address. A tap on a row opens an inline token prompt, connects directly,
 * or switches profile, depending on the row. The token prompt's host and text live in
 * SmartConnectSheet as MutableState and are handed to ServerRowContent, so the row click handler,
 * the inline field and a scanned `pair` all read and write the same two values. Manual entry, a
 * suspend connection test, clipboard import and a theme selector fill the rest, and the small
 * private composables only draw labels and results.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.data.discovery.PairingParser
import dev.spawn.android.data.discovery.PairingPayload
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.ThemeMode
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.network.ConnectionTestResult
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.SyncSheetSystemBars
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Connection sheet. `pair` is a scanned (baseUrl, token) pair or null. Every path that connects,
 * switches profile or opens the pairing scanner also calls onDismiss, so the sheet never stays open
 * behind the next step. The token scanner of a row leaves the sheet open: its token comes back here
 * as `pair`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SmartConnectSheet(
    settings: AppSettings,
    liveStatus: LiveStatus,
    discovery: DiscoveryState,
    pair: Pair<String, String>?,
    onClearScannedToken: () -> Unit,
    onStartDiscovery: () -> Unit,
    onOpenScanner: () -> Unit,
    onOpenTokenScanner: (DiscoveredServer) -> Unit,
    onConnectDiscovered: (DiscoveredServer, String) -> Unit,
    onConnectPairing: (PairingPayload) -> Unit,
    onSelectProfile: (String) -> Unit,
    onSaveProfile: (String, String, String) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onChangeTheme: (ThemeMode) -> Unit,
    onTestConnection: suspend (String, String) -> ConnectionTestResult,
    onReconnect: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height resting stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Discovered host whose inline token prompt is open; null means no prompt is shown. Both the
    // row click handler and ServerRowContent compare hosts by baseUrl, not by identity, so a
    // refreshed DiscoveredServer with the same address keeps its prompt open.
    val tokenPromptHost = remember { mutableStateOf<DiscoveredServer?>(null) }
    // Text of the inline token prompt. It sits outside any row, so a token delivered through
    // `pair` waits here until the user opens a prompt.
    val tokenPromptValue = remember { mutableStateOf("") }
    // 扫到的 token 对应已发现的主机时直接连接,否则把 token 填入输入框。
    LaunchedEffect(pair) {
        if (pair != null) {
            val (baseUrl, token) = pair
            // The match is an exact string comparison on baseUrl; no trimming or case folding is
            // applied here, unlike the merge below.
            val discovered = discovery.servers.firstOrNull { it.baseUrl == baseUrl }
            if (discovered != null) {
                onConnectDiscovered(discovered, token)
                // The scanned pair is cleared only in this connect branch. Because the effect is
                // keyed on `pair` alone, a host discovered after the pair arrived does not trigger
                // a connect later.
                onClearScannedToken()
                onDismiss()
            } else {
                // Only the value is filled; tokenPromptHost stays as it was, so the user still
                // taps the host's row to see the field. Opening a prompt when none is open does
                // not clear this value.
                tokenPromptValue.value = token
            }
        }
    }
    // The Unit key runs discovery once, when the sheet enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { onStartDiscovery() }
    // 以规范化的小写地址合并已发现的服务与已保存的档案,并按当前 / 需令牌 / 可达 / 延迟 / 名称排序。
    val unifiedServers = remember(discovery.servers, settings.profiles, settings.activeProfileId) {
        val activeProfileId = settings.activeProfileId
        // The active profile's address in the same lowercase form as the keys. A discovered row
        // with no linked profile can still be marked current when its key equals this value.
        val activeUrl = settings.activeProfile.normalizedBaseUrl().lowercase(Locale.ROOT)
        val merged = LinkedHashMap<String, Pair<DiscoveredServer?, ServerProfile?>>()
        discovery.servers.forEach { server ->
            val key = server.baseUrl.trim().trimEnd('/').lowercase(Locale.ROOT)
            // The explicit savedProfileId link is preferred. When there is no link, the code falls
            // back to the first profile whose normalized address equals the key, ignoring case.
            val saved = server.savedProfileId?.let { id -> settings.profiles.firstOrNull { it.id == id } }
                ?: settings.profiles.firstOrNull { it.normalizedBaseUrl().equals(key, ignoreCase = true) }
            // If two discovered servers produce the same key, the later one replaces the earlier
            // pair.
            merged[key] = server to saved
        }
        // Profiles whose own key is not already present become rows with no discovered server,
        // which later sort as rank 3 unless they are current.
        settings.profiles.forEach { profile ->
            val key = profile.normalizedBaseUrl().lowercase(Locale.ROOT)
            if (!merged.containsKey(key)) {
                merged[key] = null to profile
            }
        }
        merged.entries.map { (key, value) ->
            val (server, profile) = value
            // Every map entry has at least one side non-null, so the "" fallback is not reached by
            // the two loops above. The profile's normalized address wins over the raw discovered
            // one.
            val url = profile?.normalizedBaseUrl() ?: server?.baseUrl ?: ""
            UnifiedServerRow(
                key,
                profile?.name?.takeIf { it.isNotBlank() } ?: server?.name ?: url,
                url,
                server,
                profile,
                profile != null && profile.id == activeProfileId || key == activeUrl,
                server?.authState == DiscoveryAuthState.NEEDS_TOKEN,
                server != null,
            )
        }.sortedWith(
            compareBy<UnifiedServerRow>(
                { if (it.isCurrent) 0 else if (it.needsToken) 1 else if (it.reachable) 2 else 3 },
                { it.discovered?.latencyMs ?: Long.MAX_VALUE },
                { it.name.lowercase(Locale.ROOT) },
            ),
        )
    }
    // 剪贴板内容可解析为配对信息且与当前配置不同时,提供一键导入。
    val clipboard = LocalClipboardManager.current
    // The clipboard is parsed once, because remember has no keys, so text copied while the sheet
    // is open is not picked up. A parsed pairing is kept when its address differs from the active
    // profile ignoring case, or when its token differs.
    val clipboardPairing = remember { PairingParser.parse(clipboard.getText()?.text).takeIf { parsed ->
        parsed == null || !parsed.baseUrl.equals(settings.activeProfile.normalizedBaseUrl(), ignoreCase = true) ||
            parsed.token != settings.activeProfile.token
    } }
    // The manual section starts collapsed each time the sheet is composed.
    var manualExpanded by remember { mutableStateOf(false) }
    // These three fields are keyed on the active profile id. Switching the active profile resets
    // them to that profile's values and drops any unsaved edits.
    var profileName by remember(settings.activeProfile.id) { mutableStateOf(settings.activeProfile.name) }
    var baseUrl by remember(settings.activeProfile.id) { mutableStateOf(settings.activeProfile.baseUrl) }
    var token by remember(settings.activeProfile.id) { mutableStateOf(settings.activeProfile.token) }
    var showToken by remember { mutableStateOf(false) }
    // testing and testResult are not keyed, so they survive a profile switch while the sheet stays
    // open.
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<ConnectionTestResult?>(null) }
    // 底部 sheet:当前连接状态、扫码 / 搜索入口、可用与已保存服务、折叠的手动配置,最底部是主题切换。
    val scope = rememberCoroutineScope()
    // scrim 随亮暗主题调整透明度(深色 40% / 浅色 25%),顶边用 SpawnRadius.sheet 圆角。
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = SpawnRadius.sheet, topEnd = SpawnRadius.sheet),
        containerColor = colors.surface,
        contentColor = colors.textPrimary,
        scrimColor = Color.Black.copy(alpha = if (colors.isDark) 0.40f else 0.25f),
        dragHandle = {},
    ) {
        SyncSheetSystemBars(colors.isDark)
        // This colour is computed once here and shared by every theme segment below.
        val themeSelectedBackground = if (colors.isDark) Color(0xFF26262E) else Color.White
        // verticalScroll comes before the paddings, so the padding scrolls with the content.
        // navigationBarsPadding keeps the last items above the system navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).navigationBarsPadding().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("连接 Spawn", style = MaterialTheme.typography.titleLarge, color = colors.textPrimary)
                // 状态 + 重连同行:点"重连"立即重试并收起 sheet。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Any state not listed here, including idle or unknown states, shows a muted
                    // dot.
                    val dot = when (liveStatus.state) {
                        LiveState.LIVE -> colors.success
                        LiveState.CONNECTING -> colors.info
                        LiveState.RETRYING -> colors.warning
                        LiveState.UNAUTHORIZED -> colors.danger
                        else -> colors.textMuted
                    }
                    Box(Modifier.size(6.dp).clip(CircleShape).background(dot))
                    // Renders "name · state label · #event id", and drops the last part when
                    // lastEventId is null. The text is kept to one line with an ellipsis, so the
                    // 重连 link always fits.
                    Text(
                        buildString {
                            append(settings.activeProfile.name)
                            append(" · ").append(liveStatus.state.label)
                            liveStatus.lastEventId?.let { append(" · #").append(it) }
                        },
                        modifier = Modifier.weight(1f),
                        style = numericMetaStyle,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Text(
                        "重连",
                        modifier = Modifier.clip(RoundedCornerShape(SpawnRadius.tag)).clickable {
                            // The retry is requested before the sheet closes.
                            onReconnect()
                            onDismiss()
                        }.padding(horizontal = 6.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.accent,
                    )
                }
                // The error, when present, is shown under the status line in the danger colour.
                liveStatus.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.danger) }
            }

            // --- 主入口:扫码(主按钮)+ 搜索(副按钮) ---
            // 点扫码先收起 sheet 再打开扫码页;点搜索重新发起服务发现(搜索中不可点)。
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The semantics label gives the whole tappable surface one accessible name; the
                // icon inside has no description.
                Surface(
                    modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp)).clickable { onDismiss(); onOpenScanner() }.semantics { contentDescription = "扫码连接" },
                    color = colors.primaryAction,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    ScanConnectLabel(colors)
                }
                Surface(
                    modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp)).clickable(enabled = !discovery.scanning, onClick = onStartDiscovery),
                    color = colors.surfaceRaised,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    DiscoverLabel(discovery, colors)
                }
            }

            // 剪贴板里的配对信息与当前配置不同 → 一键导入。
            clipboardPairing?.let { pairing ->
                Surface(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(SpawnRadius.control)).clickable { onConnectPairing(pairing); onDismiss() },
                    color = colors.accentTint,
                    shape = RoundedCornerShape(SpawnRadius.control),
                ) {
                    // The token in the pairing is not rendered, only its name and address.
                    ClipboardPairingLabel(colors, pairing)
                }
            }

            // 可用 / 已保存服务合并列表:
            // - 需要令牌的已发现服务:点击展开 / 收起令牌输入。
            // - 新发现但未保存:点击直接连接。
            // - 已保存:点击切换到该档案。
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count includes saved-only profiles as well as discovered hosts.
                    Text("可用与已保存服务 (${unifiedServers.size})", style = MaterialTheme.typography.labelMedium, color = colors.textSecondary)
                    discovery.statusText?.let {
                        Text(
                            it,
                            style = numericMetaStyle,
                            color = colors.textMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
                // 用普通 Column 逐项排布,由外层 verticalScroll 负责整体滚动。
                if (unifiedServers.isEmpty() && !discovery.scanning) {
                    // 空状态提示块。
                    Surface(modifier = Modifier.fillMaxWidth(), color = colors.surfaceRaised, shape = RoundedCornerShape(SpawnRadius.control)) {
                        // This block shows only when the list is empty and no scan is running, so
                        // a first scan does not flash "no services" before results arrive.
                        EmptyServersMessage(colors)
                    }
                } else {
                    // While a scan runs with no rows yet, this loop draws nothing, and the section
                    // shows only its header and status text.
                    unifiedServers.forEach { row ->
                        val discovered = row.discovered
                        // needsToken is checked before reachable, and both only hold for
                        // discovered rows. Saved-only rows therefore always get the muted dot.
                        val statusColor = when {
                            row.needsToken -> colors.warning
                            row.reachable -> colors.success
                            else -> colors.textMuted
                        }
                        // Only current rows get a tint; every other row has a transparent
                        // background.
                        val rowBackground = if (row.isCurrent) colors.accentTint else Color.Transparent
                        Surface(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(RoundedCornerShape(14.dp)).clickable {
                                // Tapping the host whose prompt is open closes it. Tapping another
                                // host moves the prompt there. Either way the typed value is
                                // cleared. Opening a prompt while none is open keeps a token
                                // pre-filled from a scan.
                                if (row.needsToken && discovered != null) {
                                    val prompt = tokenPromptHost.value
                                    tokenPromptHost.value = if (prompt?.baseUrl == discovered.baseUrl) null else discovered
                                    if (prompt != null) tokenPromptValue.value = ""
                                } else if (discovered != null && row.saved == null) {
                                    // A new open host connects with an empty token.
                                    onConnectDiscovered(discovered, "")
                                    onDismiss()
                                } else if (row.saved != null) {
                                    // This branch is reached only when the row does not need a
                                    // token. A saved host that now reports NEEDS_TOKEN opens the
                                    // prompt instead of switching profile.
                                    onSelectProfile(row.saved.id)
                                    onDismiss()
                                }
                            },
                            color = rowBackground,
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            // The shared MutableState holders go down as-is, so the inline field
                            // and the click handler above read and write the same prompt state.
                            ServerRowContent(
                                row = row,
                                discovered = discovered,
                                statusColor = statusColor,
                                colors = colors,
                                settings = settings,
                                onDeleteProfile = onDeleteProfile,
                                tokenPromptHost = tokenPromptHost,
                                tokenPromptValue = tokenPromptValue,
                                onOpenTokenScanner = onOpenTokenScanner,
                                onConnectDiscovered = onConnectDiscovered,
                                onDismiss = onDismiss,
                            )
                        }
                    }
                }
            }

            // 手动输入:默认收起。
            Spacer(Modifier.height(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(SpawnRadius.tag)).clickable { manualExpanded = !manualExpanded }.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("手动输入地址", style = MaterialTheme.typography.labelMedium, color = colors.textSecondary)
                    // 右侧小 chevron 明示"可展开/收起"。
                    Icon(
                        imageVector = if (manualExpanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                        contentDescription = null,
                        tint = colors.textMuted,
                        modifier = Modifier.size(18.dp),
                    )
                }
                if (manualExpanded) {
                    // These fields change only local state. Nothing reaches settings until 保存并使用
                    // is pressed.
                    OutlinedTextField(profileName, { profileName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("档案名") }, singleLine = true)
                    OutlinedTextField(baseUrl, { baseUrl = it }, modifier = Modifier.fillMaxWidth(), label = { Text("服务器地址") }, placeholder = { Text("https://spawn.example.com") }, singleLine = true)
                    OutlinedTextField(
                        token,
                        { token = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("访问令牌(可选)") },
                        trailingIcon = { PasswordToggle(colors, showToken) { showToken = it } },
                        visualTransformation = if (showToken) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Surface(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(SpawnRadius.control)).clickable(enabled = !testing && baseUrl.isNotBlank()) {
                                // Both values are set before the launch, so the label switches to
                                // the spinner and any old result disappears in the same frame.
                                testing = true
                                testResult = null
                                scope.launch {
                                    // A blank or whitespace-only token means no token: the
                                    // repository trims it and sends no Authorization header.
                                    testResult = onTestConnection(baseUrl, token)
                                    testing = false
                                }
                            },
                            color = colors.surfaceRaised,
                            shape = RoundedCornerShape(SpawnRadius.control),
                        ) { TestConnectionLabel(colors, testing) }
                        // The raw, untrimmed name, address and token are handed over before the
                        // sheet closes. A blank name is allowed; the list then falls back to the
                        // discovered name or the address.
                        Button(
                            onClick = { onSaveProfile(profileName, baseUrl, token); onDismiss() },
                            modifier = Modifier.weight(1f),
                            enabled = baseUrl.isNotBlank(),
                            shape = RoundedCornerShape(SpawnRadius.control),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.primaryAction, contentColor = colors.onPrimaryAction),
                        ) { Text("保存并使用") }
                    }
                    // A result stays visible until the next test starts or the sheet leaves
                    // composition.
                    testResult?.let { result ->
                        Surface(modifier = Modifier.fillMaxWidth(), color = if (result.ok) colors.successTint else colors.dangerTint, shape = RoundedCornerShape(SpawnRadius.control)) {
                            ConnectionResultContent(result, colors)
                        }
                    }
                }
            }

            // 主题单选:点按即切换。
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("外观主题", style = MaterialTheme.typography.labelMedium, color = colors.textSecondary)
                Row(
                    modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(SpawnRadius.control)).background(colors.surfaceRaised).padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One equal-width segment per ThemeMode constant, in declaration order. A tap
                    // only reports the mode; the highlight moves once settings.themeMode changes.
                    ThemeMode.values().forEach { mode ->
                        val selected = settings.themeMode == mode
                        Surface(
                            modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(9.dp)).clickable { onChangeTheme(mode) },
                            // 选中态用固定底色:深色主题为深灰,浅色主题为白色。
                            color = if (selected) themeSelectedBackground else Color.Transparent,
                            shape = RoundedCornerShape(9.dp),
                        ) {
                            ThemeOptionContent(mode, selected, colors)
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

// 主按钮文字:扫码图标 + "扫码连接"。
@Composable
private fun ScanConnectLabel(colors: SpawnColors) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it carries the meaning.
        Icon(SpawnIcons.qrScan, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.onPrimaryAction)
        Text("扫码连接", color = colors.onPrimaryAction, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }
}

// 副按钮文字:搜索中显示细环形加载,否则雷达图标 + "搜索"。
@Composable
private fun DiscoverLabel(discovery: DiscoveryState, colors: SpawnColors) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same scanning flag also disables the surrounding Surface, so the spinner and the
        // disabled tap always go together.
        if (discovery.scanning) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = colors.accent)
            Text("搜索中…", color = colors.textSecondary, style = MaterialTheme.typography.titleSmall)
        } else {
            Icon(SpawnIcons.radar, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textPrimary)
            Text("搜索", color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
        }
    }
}

// 剪贴板导入横幅:名称与地址,右侧"连接 →"。令牌本身不显示。
@Composable
private fun ClipboardPairingLabel(colors: SpawnColors, pairing: PairingPayload) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("剪贴板中有配对信息:${pairing.name}", style = MaterialTheme.typography.labelMedium, color = colors.textPrimary)
            // The address uses the mono style and one line, and is cut with an ellipsis when it is
            // long.
            Text(pairing.baseUrl, style = monoTextStyle, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text("连接 →", style = MaterialTheme.typography.labelMedium, color = colors.accent)
    }
}

// 空状态:没有已发现也没有已保存的服务。
@Composable
private fun EmptyServersMessage(colors: SpawnColors) {
    Text(
        "未发现服务。确认电脑上的 Spawn 已启动、与手机在同一网络,或扫码 / 手动输入地址。",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = colors.textMuted,
    )
}

/**
 * One row of the merged list: status dot, name with 当前 / 需令牌 tags, source · address · latency,
 * and a delete button for saved profiles (the store keeps the last one, so none is offered then).
 * A needs-token host whose prompt is open shows the token field, its scanner and 连接.
 */
@Composable
private fun ServerRowContent(
    row: UnifiedServerRow,
    discovered: DiscoveredServer?,
    statusColor: Color,
    colors: SpawnColors,
    settings: AppSettings,
    onDeleteProfile: (String) -> Unit,
    tokenPromptHost: MutableState<DiscoveredServer?>,
    tokenPromptValue: MutableState<String>,
    onOpenTokenScanner: (DiscoveredServer) -> Unit,
    onConnectDiscovered: (DiscoveredServer, String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(statusColor))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize so the 当前 and
                    // 需令牌 tags stay visible. A short name takes only its own width.
                    Text(
                        row.name,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (row.isCurrent) Text("当前", style = MaterialTheme.typography.labelSmall, color = colors.accent)
                    if (row.needsToken) Text("需令牌", style = MaterialTheme.typography.labelSmall, color = colors.warning)
                }
                Text(
                    buildString {
                        append(discovered?.source?.label ?: "已保存")
                        append(" · ").append(row.baseUrl)
                        discovered?.let { append(" · ").append(it.latencyMs).append("ms") }
                        discovered?.agentCount?.let { append(" · ").append(it).append(" agents") }
                    },
                    style = numericMetaStyle,
                    color = colors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val saved = row.saved
            // The IconButton handles its own tap, so deleting does not also fire the row's
            // select-profile click.
            if (saved != null && settings.profiles.size > 1) {
                IconButton(onClick = { onDeleteProfile(saved.id) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Rounded.Close, contentDescription = "删除 ${row.name}", modifier = Modifier.size(16.dp), tint = colors.textMuted)
                }
            }
        }
        // The prompt appears under the row whose address matches the open prompt host, so at most
        // one row shows it.
        if (discovered != null && tokenPromptHost.value?.baseUrl == discovered.baseUrl) {
            OutlinedTextField(
                tokenPromptValue.value,
                { tokenPromptValue.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("访问令牌") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The token scanner gets the host, and the sheet stays open. The scanned token
                // later returns as `pair` and fills tokenPromptValue.
                Text(
                    "扫码填入",
                    modifier = Modifier.clip(RoundedCornerShape(SpawnRadius.tag)).clickable { onOpenTokenScanner(discovered) }.padding(horizontal = 8.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSecondary,
                )
                Spacer(Modifier.weight(1f))
                // The token is trimmed before use. The button is enabled only for non-blank text,
                // so a whitespace-only token cannot be sent. The prompt is closed and cleared
                // before the sheet is dismissed.
                Button(
                    onClick = {
                        onConnectDiscovered(discovered, tokenPromptValue.value.trim())
                        tokenPromptHost.value = null
                        tokenPromptValue.value = ""
                        onDismiss()
                    },
                    enabled = tokenPromptValue.value.isNotBlank(),
                    shape = RoundedCornerShape(SpawnRadius.control),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primaryAction, contentColor = colors.onPrimaryAction),
                ) { Text("连接") }
            }
        }
    }
}

// 令牌输入框右侧的显示 / 隐藏切换。
@Composable
private fun PasswordToggle(colors: SpawnColors, visible: Boolean, onChange: (Boolean) -> Unit) {
    // The parent owns the visibility flag; this button only reports the inverted value.
    IconButton(onClick = { onChange(!visible) }) {
        Icon(
            if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = if (visible) "隐藏令牌" else "显示令牌",
            tint = colors.textMuted,
        )
    }
}

// 测试按钮文字:测试中显示细环形加载。
@Composable
private fun TestConnectionLabel(colors: SpawnColors, testing: Boolean) {
    // A minimum height of 40 dp keeps the surface from shrinking when the spinner replaces the
    // text.
    Row(
        modifier = Modifier.heightIn(min = 40.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (testing) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = colors.accent)
            Text("测试中…", style = MaterialTheme.typography.labelLarge, color = colors.textSecondary)
        } else {
            Text("测试连接", style = MaterialTheme.typography.labelLarge, color = colors.textPrimary)
        }
    }
}

// 测试结果:成功时给出延迟、agent 数与写入状态,失败时给出错误。
@Composable
private fun ConnectionResultContent(result: ConnectionTestResult, colors: SpawnColors) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (result.ok) {
            Text("连接成功 · 延迟 ${result.latencyMs} ms", style = MaterialTheme.typography.labelMedium, color = colors.success)
            // The when is used as a value, so it must cover every WriteProbeState case, and these
            // three branches do. A ReadOnly reason is shown through MasterCodec.friendlyReadOnly's
            // title, not as raw text.
            val write = when (val probe = result.writeProbe) {
                is WriteProbeState.Writable -> "可写"
                is WriteProbeState.ReadOnly -> "只读:" + MasterCodec.friendlyReadOnly(probe.reason).title
                WriteProbeState.Checking -> "检测中"
            }
            Text("${result.agentCount} 个 agent · 写入:$write", style = numericMetaStyle, color = colors.textSecondary)
        } else {
            Text("连接失败", style = MaterialTheme.typography.labelMedium, color = colors.danger)
            // If the failed result has no error text, only the 连接失败 heading is shown.
            result.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary) }
        }
    }
}

// 主题分段的一格:选中为主文字色,否则为弱化色。
@Composable
private fun ThemeOptionContent(mode: ThemeMode, selected: Boolean, colors: SpawnColors) {
    // The Box fills the segment and centres the label, so the whole segment is tappable and the
    // text stays centred at any width.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(mode.label, style = MaterialTheme.typography.labelLarge, color = if (selected) colors.textPrimary else colors.textMuted)
    }
}
