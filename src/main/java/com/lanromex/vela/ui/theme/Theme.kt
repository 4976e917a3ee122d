/*
 * Builds a fixed dark Material 3 color scheme from near-black surfaces and neon accents, and wraps
 * Compose content in it.
 */
package com.lanromex.vela.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The leading 0xFF byte in these ARGB values is alpha, so each color is fully opaque.
 */
val vacio = Color(0xFF050507)
val superficie = Color(0xFF0C0C12)
val superficieAlta = Color(0xFF14141C)
val neonVerde = Color(0xFF7CFF4F)
val neonRosa = Color(0xFFFF2E88)
val neonCian = Color(0xFF00E5FF)
/**
 * Alpha 0xB3 is 179/255, about 70% white; muyTenue's 0x66 is 40%.
 */
val tenue = Color(0xB3FFFFFF)
val muyTenue = Color(0x66FFFFFF)

/**
 * Text on each neon accent uses near-black vacio, while text on the dark backgrounds and surfaces
 * uses white or tenue.
 */
private val EsquemaVela: ColorScheme = darkColorScheme(
    primary = neonVerde,
    onPrimary = vacio,
    secondary = neonCian,
    onSecondary = vacio,
    tertiary = neonRosa,
    onTertiary = vacio,
    background = vacio,
    onBackground = Color.White,
    surface = superficie,
    onSurface = Color.White,
    surfaceVariant = superficieAlta,
    onSurfaceVariant = tenue,
)

@Composable
fun VelaTheme(content: @Composable () -> Unit) {
    // The same scheme is passed on every call, with no light variant.
    MaterialTheme(colorScheme = EsquemaVela, content = content)
}
