/*
 * Draws the recorder's home screen: a header with a settings link, an optional microphone error,
 * three cards that start recording in different modes, and the list of past sessions. The screen
 * keeps no state of its own. Everything arrives as parameters, and every tap goes back through a
 * callback, so the caller owns the session list and decides what each action does. Accion draws
 * each card, and FilaSesion draws one session row tinted by its mode.
 */
package com.lanromex.vela.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Sesion
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficie
import com.lanromex.vela.ui.theme.superficieAlta
import com.lanromex.vela.ui.theme.tenue

@Composable
fun SesionesScreen(
    sesiones: List<Sesion>, errorMic: String?,
    onGrabarNormal: () -> Unit, onGrabarVigilia: () -> Unit, onGrabarReunion: () -> Unit,
    onAbrir: (Long) -> Unit, onAjustes: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text("vela", color = neonVerde, fontSize = 30.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Text("ajustes", color = muyTenue, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onAjustes).padding(8.dp))
        }
        Text("grabadora que escucha, compacta silencios y vela de noche",
            color = muyTenue, fontSize = 12.sp)

        // The error text and its spacer appear only when errorMic is non-null, so there is no
        // empty gap above the cards otherwise.
        if (errorMic != null) {
            Spacer(Modifier.height(12.dp))
            Text(errorMic, color = neonRosa, fontSize = 13.sp)
        }

        Spacer(Modifier.height(24.dp))

        // Both cards take weight 1f, so they split the row evenly. On a 360 dp screen with 20 dp
        // padding on each side and a 12 dp gap, each card gets (320 − 12) / 2 = 154 dp.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            Accion("grabar", "captura ahora", neonVerde, Modifier.weight(1f), onGrabarNormal)
            Accion("vigilia", "monitor nocturno", neonCian, Modifier.weight(1f), onGrabarVigilia)
        }
        Spacer(Modifier.height(12.dp))
        Accion("reunión", "transcribe lo que se habla · offline", neonRosa,
            Modifier.fillMaxWidth(), onGrabarReunion)

        Spacer(Modifier.height(24.dp))

        Text("sesiones", color = tenue, fontSize = 13.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(8.dp))

        // An empty list shows a placeholder centred in all the space left below the heading,
        // instead of an empty LazyColumn.
        if (sesiones.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("nada grabado todavía", color = muyTenue, fontSize = 14.sp)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by session id, so each row keeps its identity when the list is
                // reordered or changes. Ids must be unique, because LazyColumn rejects duplicate
                // keys. Tapping a row passes only that id to onAbrir.
                items(sesiones, key = { it.id }) { s -> FilaSesion(s) { onAbrir(s.id) } }
            }
        }
    }
}

/**
 * The caller's modifier is applied first, so the caller controls width through weight or
 * fillMaxWidth. Clipping comes before the background and the click, so the fill and the ripple
 * follow the rounded corners. The padding comes after clickable, so the whole card, padding
 * included, responds to taps.
 */
@Composable
private fun Accion(titulo: String, subtitulo: String, color: Color, mod: Modifier, onClick: () -> Unit) {
    Column(
        mod.clip(RoundedCornerShape(16.dp)).background(superficie)
            .border(1.dp, color.copy(alpha = .5f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(18.dp)
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(color))
        Spacer(Modifier.height(12.dp))
        Text(titulo, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(subtitulo, color = muyTenue, fontSize = 12.sp)
    }
}

@Composable
private fun FilaSesion(s: Sesion, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(superficieAlta).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any mode other than VIGILIA or REUNION falls back to green, the same colour as the
        // "grabar" card.
        val color = when (s.modo) {
            Modo.VIGILIA -> neonCian
            Modo.REUNION -> neonRosa
            else -> neonVerde
        }
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.size(14.dp))
        // This column takes all leftover width, which keeps the duration and the bar pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(fechaDe(s.inicioEpoch), color = Color.White, fontSize = 15.sp)
            Text("${s.segmentos.size} fragmentos · ${duracionLarga(s.duracionSonoraMs)} con sonido",
                color = muyTenue, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(duracion(s.duracionRealMs), color = tenue, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(4.dp))
            // Barra de proporción sonido/silencio
            Box(Modifier.size(56.dp, 5.dp).clip(RoundedCornerShape(3.dp))
                .background(Color(0x14FFFFFF))) {
                // The inner bar fills the share of the 56 dp track given by fraccionSonora, and
                // values outside 0..1 are clamped first. For example, 0.25 gives 14 dp of green,
                // and 1.7 is treated as 1 and gives the full 56 dp.
                Box(Modifier.fillMaxWidth(s.fraccionSonora.coerceIn(0f, 1f)).height(5.dp)
                    .clip(RoundedCornerShape(3.dp)).background(neonVerde))
            }
        }
    }
}
