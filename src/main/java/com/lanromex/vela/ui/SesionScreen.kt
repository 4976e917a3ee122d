/*
 * Shows one saved recording session: a header with back and delete actions, its date, mode label
 * and sample rate, three summary figures, a playback bar and a scrollable dialogue log. A single
 * Reproductor is shared by the playback control and the log; it is loaded for the current session
 * id and released when the screen leaves or the id changes. While it plays, a loop calls
 * sincronizar every 200 ms. Each new position selects the segment that contains it, and the log
 * highlights that segment. Tapping a segment seeks the player to that segment's offset in the
 * file.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.vela.audio.Reproductor
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Sesion
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficie
import com.lanromex.vela.ui.theme.tenue
import kotlinx.coroutines.delay

/**
 * Sesión guardada: reproduce su audio y muestra el log de diálogo, con el
 * fragmento activo siguiendo la reproducción; pulsar uno salta a él.
 */
@Composable
fun SesionScreen(
    sesion: Sesion,
    onVolver: () -> Unit,
    onBorrar: (Long) -> Unit,
) {
    // The player survives recomposition and is not keyed to the session, so a new session reuses
    // the same instance and relies on the effect below to reload it.
    val reproductor = remember { Reproductor() }
    // -1 means no fragment is highlighted yet; it stays so until the position first falls inside a
    // segment.
    var activo by remember { mutableStateOf(-1) }

    // Keyed on the id, so when the id changes the old onDispose calls soltar before cargar loads
    // the new audio; leaving the screen also releases the player.
    DisposableEffect(sesion.id) {
        reproductor.cargar(sesion.audio)
        onDispose { reproductor.soltar() }
    }

    // Mientras suena, sincronizar la posición cada 200 ms.
    LaunchedEffect(reproductor.sonando) {
        // The effect relaunches whenever sonando changes, so the loop ends once playback stops and
        // starts again on resume; the condition is rechecked after every delay.
        while (reproductor.sonando) {
            reproductor.sincronizar()
            delay(200)
        }
    }
    val pos = reproductor.posicionMs
    LaunchedEffect(pos) {
        // Picks the first segment whose span [archivoMs, archivoMs + duracionMs) holds pos: with
        // archivoMs 5000 and duracionMs 2000, pos 6999 selects it and 7000 does not. In a gap
        // between segments the previous index is kept, so the highlight stays on the last fragment
        // heard.
        activo = sesion.segmentos
            .firstOrNull { pos >= it.archivoMs &&
                    pos < it.archivoMs + it.duracionMs }
            ?.indice ?: activo
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹ volver", color = tenue, fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onVolver).padding(6.dp))
            Text("borrar", color = neonRosa, fontSize = 13.sp,
                modifier = Modifier.clickable { onBorrar(sesion.id) }.padding(6.dp))
        }

        Spacer(Modifier.height(8.dp))
        Text(fechaDe(sesion.inicioEpoch), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val etiqueta = when (sesion.modo) {
            Modo.VIGILIA -> "vigilia nocturna"
            Modo.REUNION -> "reunión · transcrita"
            else -> "grabación"
        }
        // Integer division truncates, so a sampleRate of 44100 is shown as 44 kHz.
        Text(
            "$etiqueta · ${sesion.sampleRate / 1000} kHz",
            color = when (sesion.modo) {
                Modo.VIGILIA -> neonCian
                Modo.REUNION -> neonRosa
                else -> neonVerde
            },
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            Dato("real", duracion(sesion.duracionRealMs))
            Dato("con sonido", duracion(sesion.duracionSonoraMs))
            Dato("fragmentos", sesion.segmentos.size.toString())
        }

        Spacer(Modifier.height(16.dp))
        Reproduccion(reproductor)
        Spacer(Modifier.height(16.dp))
        Text("log de diálogo", color = muyTenue, fontSize = 12.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the log all height left after the fixed rows, and the log scrolls
        // inside that box.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(superficie)
                .padding(10.dp),
        ) {
            // The selection is matched by segment indice against activo, which is set from the
            // playback position above.
            RegistroDialogo(
                segmentos = sesion.segmentos,
                origenMs = sesion.inicioEpoch,
                indiceSeleccionado = activo,
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                alSeleccionar = { reproductor.irA(it.archivoMs.toInt()) },
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Playback row with toggle button, progress bar and position over total time, all read from the
 * shared player on each recomposition.
 */
@Composable
private fun Reproduccion(reproductor: Reproductor) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(superficie).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taps are ignored until the player reports listo.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .border(2.dp, neonVerde, CircleShape)
                .clickable(enabled = reproductor.listo) { reproductor.alternar() },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (reproductor.sonando) "❚❚" else "▶", color = neonVerde, fontSize = 16.sp)
        }
        Spacer(Modifier.size(14.dp))
        Column(Modifier.weight(1f)) {
            // coerceAtLeast(1) keeps the division defined while duracionMs is still 0; with
            // position 30000 and duration 120000 the fraction is 0.25, so a quarter of the track
            // is filled.
            val total = reproductor.duracionMs.coerceAtLeast(1)
            val frac = reproductor.posicionMs.toFloat() / total
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0x14FFFFFF))) {
                // coerceIn keeps the fill within the track even if the position runs past the
                // duration.
                Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(3.dp)).background(neonVerde))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "${duracion(reproductor.posicionMs)} / ${duracion(reproductor.duracionMs)}",
                color = tenue, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Stacks a bold value over its smaller label; used for the three summary figures.
 */
@Composable
private fun Dato(etiqueta: String, valor: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valor, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(etiqueta, color = muyTenue, fontSize = 11.sp)
    }
}
