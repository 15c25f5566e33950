package de.beltevia.media.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.beltevia.media.DeviceKind

/** Geräteart und Bildschirmgröße. */
data class LayoutInfo(val kind: DeviceKind, val widthDp: Dp, val heightDp: Dp = 800.dp) {
    /** Ein Handy mit weniger als 600 dp Breite. */
    val isPhone: Boolean get() = kind == DeviceKind.PHONE && widthDp < 600.dp

    /** Mindestens 700 dp Breite. */
    val wide: Boolean get() = widthDp >= 700.dp

    /** Breite eines Posters, sie wächst mit dem freien Platz mit. */
    val posterWidth: Dp
        get() = when {
            // For example, 650 dp width gives 140 dp posters, and 900 dp or more gives 160 dp.
            widthDp < 400.dp -> 108.dp
            widthDp < 600.dp -> 120.dp
            widthDp < 900.dp -> 140.dp
            else -> 160.dp
        }

    /**
     * The 600 dp limit matches isPhone, but wide starts at 700 dp, so 600–699 dp gets 24 dp
     * padding without being wide.
     */
    val sidePadding: Dp get() = if (widthDp < 600.dp) 12.dp else 24.dp
}
