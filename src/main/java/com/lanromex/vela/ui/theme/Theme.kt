package com.lanromex.vela.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Vacio = Color(0xFF050507)
val Superficie = Color(0xFF0C0C12)
val SuperficieAlta = Color(0xFF14141C)
val NeonVerde = Color(0xFF7CFF4F)
val NeonRosa = Color(0xFFFF2E88)
val NeonCian = Color(0xFF00E5FF)
/**
 * Alpha 0xB3 is 179/255, about 70% white; MuyTenue's 0x66 is 40%.
 */
val Tenue = Color(0xB3FFFFFF)
val MuyTenue = Color(0x66FFFFFF)

/**
 * Roles not listed keep their darkColorScheme defaults.
 */
private val EsquemaVela: ColorScheme = darkColorScheme(
    primary = NeonVerde,
    onPrimary = Vacio,
    secondary = NeonCian,
    onSecondary = Vacio,
    tertiary = NeonRosa,
    onTertiary = Vacio,
    background = Vacio,
    onBackground = Color.White,
    surface = Superficie,
    onSurface = Color.White,
    surfaceVariant = SuperficieAlta,
    onSurfaceVariant = Tenue,
)

@Composable
fun VelaTheme(content: @Composable () -> Unit) {
    // Always this dark scheme; the system light setting is never consulted.
    MaterialTheme(colorScheme = EsquemaVela, content = content)
}
