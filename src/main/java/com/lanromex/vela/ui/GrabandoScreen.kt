/*
 * Renders the live recording screen from a GrabadoraHolder: a mode subtitle and status dot, a
 * level meter, three counters, a live partial-text box in meeting mode only, a scrolling dialogue
 * log and a stop button that calls onDetener. While the holder is null it shows only a placeholder
 * and returns early. When mantenerPantalla is set, it adds the keep-screen-on flag to the hosting
 * activity's window and clears it when the effect leaves composition. Metrica lays out one counter
 * as a bold monospace value above a small label.
 */
package com.lanromex.vela.ui

import android.app.Activity
import android.view.WindowManager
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.vela.audio.EstadoGrabadora
import com.lanromex.vela.audio.GrabadoraHolder
import com.lanromex.vela.data.Modo
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficie
import com.lanromex.vela.ui.theme.tenue

/**
 * Pantalla durante la grabación: estado, medidor en vivo, contadores,
 * parcial en vivo (sólo en reunión) y log de diálogo con los fragmentos.
 */
@Composable
fun GrabandoScreen(
    holder: GrabadoraHolder?,
    mantenerPantalla: Boolean,
    onDetener: () -> Unit,
) {
    // Returning here skips everything below, including the keep-screen-on effect, so the window
    // flag is only added once a holder exists.
    if (holder == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("iniciando…", color = tenue)
        }
        return
    }

    // Mantiene la pantalla prendida mientras esta pantalla esté visible.
    if (mantenerPantalla) {
        val contexto = LocalContext.current
        // With key Unit the effect runs once on entering composition. Because it sits inside the
        // if, turning mantenerPantalla false or leaving the screen removes it from composition and
        // runs onDispose, which clears the flag.
        DisposableEffect(Unit) {
            // If the context is not an Activity, as? yields null, so both addFlags and clearFlags
            // become no-ops and the screen is not kept on.
            val ventana = (contexto as? Activity)?.window
            ventana?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose { ventana?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }

    // Only GRABANDO counts as recording; every other estado gets the silent, listening styling.
    val grabando = holder.estado == EstadoGrabadora.GRABANDO
    val reunion = holder.modo == Modo.REUNION

    // The same colour is reused below for the stop button's ring and inner square, so the button
    // turns pink while sound is detected.
    val colorEstado = if (grabando) neonRosa else neonVerde   // grabando / escuchando en silencio

    // The else branch covers any Modo other than VIGILIA and REUNION.
    val subtitulo = when (holder.modo) {
        Modo.VIGILIA -> "velando la noche"
        Modo.REUNION -> "reunión · transcribiendo"
        else -> "grabando"
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(subtitulo, color = tenue, fontSize = 14.sp, letterSpacing = 3.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(9.dp).clip(CircleShape).background(if (grabando) neonRosa else neonCian)
            )
            Spacer(Modifier.size(8.dp))
            Text(
                if (grabando) "sonido detectado" else "en silencio · escuchando",
                color = if (grabando) neonRosa else neonCian, fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(28.dp))
        Medidor(holder, Modifier.fillMaxWidth().height(140.dp))
        Spacer(Modifier.height(24.dp))

        // The three counters share one evenly spaced, top-aligned row; the fragment count is the
        // current size of holder.segmentos.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Metrica("tiempo real", duracion(holder.duracionRealMs), tenue)
            Metrica("con sonido", duracion(holder.duracionSonoraMs), neonVerde)
            Metrica("fragmentos", holder.segmentos.size.toString(), neonCian)
        }

        // Reunión: caja del parcial en vivo.
        if (reunion) {
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color(0x14FF2E88)).padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val parcial = holder.parcial
                Text(
                    if (parcial.isBlank()) "escuchando la conversación…" else parcial,
                    color = if (parcial.isBlank()) muyTenue else Color.White,
                    fontSize = 16.sp,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("log de diálogo", modifier = Modifier.align(Alignment.Start), color = muyTenue, fontSize = 12.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the log whatever height the fixed-size items leave, which keeps the
        // stop button at the bottom. The verticalScroll on the inner content lets a long log
        // scroll inside that box.
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp))
                .background(superficie).padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The recording's start epoch is passed as the origin for the fragments listed in the
            // log.
            RegistroDialogo(
                segmentos = holder.segmentos,
                origenMs = holder.inicioEpoch,
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            )
        }

        Spacer(Modifier.height(20.dp))
        // clip comes before clickable, so the tap ripple stays circular and the whole 76 dp circle
        // is the touch target.
        Box(
            Modifier.size(76.dp).clip(CircleShape).border(2.dp, colorEstado, CircleShape).clickable { onDetener() },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(colorEstado))
        }
        Spacer(Modifier.height(6.dp))
        Text("detener", color = tenue, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shows one counter: the value in its given colour and monospace font, with the label dimmed
 * beneath it.
 */
@Composable
private fun Metrica(etiqueta: String, valor: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valor, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(etiqueta, color = muyTenue, fontSize = 11.sp)
    }
}
