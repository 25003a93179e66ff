/*
 * Renders a top bar that shows the current server profile's name, a colored status dot and a state
 * label, with a scanner button at the end. The live state is mapped once per composition to a
 * color and label pair. That pair drives the dot, the optional trailing label and the
 * accessibility description. Tapping the profile area calls onOpenConnectSheet, and the icon
 * button calls onOpenScanner. The only state the component keeps is the dot's pulse animation.
 */
package dev.spawn.android.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

@Composable
fun TopStatusBar(
  profile: ServerProfile,
  liveStatus: LiveStatus,
  isLoading: Boolean,
  onOpenConnectSheet: () -> Unit,
  onOpenScanner: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = SpawnThemeTokens.colors
  // "403" when the error message mentions it, otherwise "401".
  val errorCode = when {
    // A null error falls through to "401". For example, "HTTP 403 Forbidden" yields "403", while
    // null or "timeout" yields "401". The value is computed for every state but only shown for
    // UNAUTHORIZED.
    liveStatus.error?.contains("403") == true -> "403"
    else -> "401"
  }
  // This when is used as an expression and has no else branch, so any new state value must be
  // mapped here before the code compiles.
  val (dotColor, label) = when (liveStatus.state) {
    LiveState.LIVE -> c.success to "Live"
    LiveState.CONNECTING -> c.info to "同步中"
    LiveState.RETRYING -> c.warning to "重连中"
    LiveState.UNAUTHORIZED -> c.danger to errorCode
    LiveState.PAUSED -> c.textMuted to "暂停"
    LiveState.IDLE -> c.textMuted to "离线"
  }
  // Slow alpha pulse on the dot when LIVE or CONNECTING.
  val transition = rememberInfiniteTransition(label = "live-dot-pulse")
  // The transition runs in every state. Alpha goes from 0.45 to 1.0 in 2400 ms and then reverses,
  // so one full pulse takes 4800 ms.
  val dotAlpha by transition.animateFloat(
    initialValue = 0.45f,
    targetValue = 1.0f,
    animationSpec = infiniteRepeatable(
      animation = tween(
        durationMillis = 2400,
        easing = FastOutSlowInEasing,
      ),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "live-dot-alpha",
  )
  // In all other states the dot is drawn at full alpha and does not pulse.
  val pulseActive = liveStatus.state == LiveState.LIVE ||
    liveStatus.state == LiveState.CONNECTING
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(c.canvas)
      .statusBarsPadding()
      .padding(horizontal = 22.dp, vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Weight 1 lets this clickable area fill whatever the fixed 36 dp scanner button leaves. The
    // clip comes before clickable so the ripple stays inside the rounded shape.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier
        .weight(1f)
        .clip(RoundedCornerShape(SpawnRadius.control))
        .clickable(onClick = onOpenConnectSheet)
        .padding(vertical = 6.dp)
        .semantics {
          // Screen readers always hear the state label here, even for LIVE, where the visible
          // label is hidden.
          contentDescription = "${profile.name} $label"
        },
    ) {
      Box(
        modifier = Modifier
          .size(6.dp)
          .alpha(if (pulseActive) dotAlpha else 1f)
          .clip(CircleShape)
          .background(dotColor),
      )
      Spacer(Modifier.width(8.dp))
      Text(
        text = profile.name,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Medium,
        color = c.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false),
      )
      Spacer(Modifier.width(4.dp))
      Icon(
        imageVector = SpawnIcons.chevronDown,
        contentDescription = "切换或配对服务端",
        tint = c.textMuted,
        modifier = Modifier.size(14.dp),
      )
      // LIVE shows no text and relies on the green dot alone; every other state also prints its
      // label in the dot's color.
      if (liveStatus.state != LiveState.LIVE) {
        Spacer(Modifier.width(8.dp))
        Text(
          text = label,
          color = dotColor,
          style = MaterialTheme.typography.labelSmall,
        )
      }
      // The spinner depends only on isLoading, so it can appear alongside any live state.
      if (isLoading) {
        Spacer(Modifier.width(6.dp))
        CircularProgressIndicator(
          modifier = Modifier.size(11.dp),
          strokeWidth = 1.6.dp,
          color = c.accent,
        )
      }
    }
    IconButton(
      onClick = onOpenScanner,
      modifier = Modifier.size(36.dp),
    ) {
      Icon(
        imageVector = SpawnIcons.qrScan,
        contentDescription = "扫码连接",
        tint = c.textSecondary,
        modifier = Modifier.size(18.dp),
      )
    }
  }
}
