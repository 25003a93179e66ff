/*
 * Defines the app's text styles: a Material 3 Typography that overrides eight roles, plus
 * standalone TextStyle values kept outside it. Every style uses the platform sans-serif family
 * except the two monospace ones. The numeric styles turn on the OpenType "tnum" feature, which
 * gives every digit the same width so that changing numbers don't shift sideways. All values are
 * immutable top-level vals, so order of use doesn't matter.
 */
package dev.spawn.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not passed here, such as the display and headline roles and labelLarge, keep the Material
 * 3 defaults.
 */
val spawnTypography = Typography(
  titleLarge = TextStyle(
    fontSize = 21.sp,
    lineHeight = 29.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = (-0.25).sp,
    fontFamily = FontFamily.SansSerif,
  ),
  titleMedium = TextStyle(
    fontSize = 15.5.sp,
    lineHeight = 22.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.sp,
    fontFamily = FontFamily.SansSerif,
  ),
  titleSmall = TextStyle(
    fontSize = 14.sp,
    lineHeight = 20.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.sp,
    fontFamily = FontFamily.SansSerif,
  ),
  bodyLarge = TextStyle(
    fontSize = 14.5.sp,
    lineHeight = 23.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.SansSerif,
  ),
  bodyMedium = TextStyle(
    fontSize = 13.sp,
    lineHeight = 20.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.SansSerif,
  ),
  bodySmall = TextStyle(
    fontSize = 12.sp,
    lineHeight = 18.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.SansSerif,
  ),
  labelMedium = TextStyle(
    fontSize = 12.sp,
    lineHeight = 16.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.SansSerif,
  ),
  labelSmall = TextStyle(
    fontSize = 11.5.sp,
    lineHeight = 16.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.SansSerif,
  ),
)

/**
 * Matches titleLarge except for a 30 sp line height, one sp taller.
 */
val briefHeadlineStyle = TextStyle(
  fontSize = 21.sp,
  lineHeight = 30.sp,
  fontWeight = FontWeight.Medium,
  letterSpacing = (-0.25).sp,
  fontFamily = FontFamily.SansSerif,
)

/**
 * Uses 14 sp text with bodyLarge's 23 sp line height, a ratio of about 1.64.
 */
val briefNarrativeStyle = TextStyle(
  fontSize = 14.sp,
  lineHeight = 23.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = FontFamily.SansSerif,
)

/**
 * The -0.6 sp tracking is 2% of 30 sp, a ratio close to heroMetricStyle's.
 */
val heroNumberStyle = TextStyle(
  fontSize = 30.sp,
  lineHeight = 36.sp,
  fontWeight = FontWeight.Medium,
  fontFamily = FontFamily.SansSerif,
  letterSpacing = (-0.6).sp,
  fontFeatureSettings = "tnum",
)

/**
 * Equals bodyMedium except for an 18 sp line height.
 */
val heroUnitStyle = TextStyle(
  fontSize = 13.sp,
  lineHeight = 18.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = FontFamily.SansSerif,
)

/**
 * This is labelSmall with 0.25 sp of positive letter spacing added.
 */
val sectionEyebrowStyle = TextStyle(
  fontSize = 11.5.sp,
  lineHeight = 16.sp,
  fontWeight = FontWeight.Medium,
  letterSpacing = 0.25.sp,
  fontFamily = FontFamily.SansSerif,
)

/**
 * This uses tabular figures as in heroNumberStyle. The -0.4 sp spacing is about 1.8% of 22 sp.
 */
val heroMetricStyle = TextStyle(
  fontSize = 22.sp,
  lineHeight = 26.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = FontFamily.SansSerif,
  letterSpacing = (-0.4).sp,
  fontFeatureSettings = "tnum",
)

/**
 * Has titleSmall's size, weight and line height, with tabular figures added.
 */
val numericMetricStyle = TextStyle(
  fontSize = 14.sp,
  lineHeight = 20.sp,
  fontWeight = FontWeight.Medium,
  fontFamily = FontFamily.SansSerif,
  fontFeatureSettings = "tnum",
)

/**
 * Uses bodySmall's size but a 17 sp line height.
 */
val numericMetaStyle = TextStyle(
  fontSize = 12.sp,
  lineHeight = 17.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = FontFamily.SansSerif,
  fontFeatureSettings = "tnum",
)

val monoTextStyle = TextStyle(
  fontSize = 11.5.sp,
  lineHeight = 17.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = FontFamily.Monospace,
  fontFeatureSettings = "tnum",
)

/**
 * SemiBold at 13 sp, so it reads heavier than monoTextStyle.
 */
val monoMetricStyle = TextStyle(
  fontSize = 13.sp,
  lineHeight = 18.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = FontFamily.Monospace,
  fontFeatureSettings = "tnum",
)
