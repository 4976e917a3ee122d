/*
 * Renders a vertical log of audio segments as Compose rows, inserting a divider wherever the quiet
 * time between consecutive segments reaches a threshold. RegistroDialogo walks the list in the
 * given order, tracking where the previous segment ended, and hands each segment to FilaFragmento
 * and each qualifying gap to MarcaSilencio. The caller drives selection and tapping through
 * indiceSeleccionado and alSeleccionar, and nothing here keeps state between recompositions.
 */
package com.lanromex.vela.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.vela.data.Segmento
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficieAlta
import com.lanromex.vela.ui.theme.tenue

/**
 * Inclusive threshold in milliseconds: a gap of exactly 4000 already produces a silence marker.
 */
private const val SILENCIO_MIN_MS = 4000L

/**
 * Lista cronológica de cada fragmento con sonido: su hora, una barrita de
 * nivel según el pico y el texto cuando lo hay. Entre dos fragmentos separados
 * por al menos SILENCIO_MIN_MS aparece una marca "X en silencio".
 */
@Composable
fun RegistroDialogo(
    segmentos: List<Segmento>,
    origenMs: Long,
    modifier: Modifier = Modifier,
    indiceSeleccionado: Int = -1,
    alSeleccionar: ((Segmento) -> Unit)? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With an empty list only this message appears, since the loop below then draws nothing.
        if (segmentos.isEmpty()) {
            Text(
                "aún no hay sonido — todo en silencio",
                color = muyTenue,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }

        // Starts at zero so that the finAnterior > 0 check suppresses a marker before the first
        // segment, whatever its start time.
        var finAnterior = 0L
        for (s in segmentos) {
            // The gap runs from the previous segment's end to this one's start. For example, a
            // segment at 1000 lasting 2000 ends at 3000, so a next start of 8000 gives 5000 and a
            // marker. Overlapping segments yield a negative gap and no marker.
            val hueco = s.inicioRealMs - finAnterior
            if (hueco >= SILENCIO_MIN_MS && finAnterior > 0) {
                MarcaSilencio(hueco)
            }
            // A row is highlighted when its indice equals indiceSeleccionado, so matching is by
            // the segment's own index rather than its position in the list.
            FilaFragmento(
                segmento = s,
                origenMs = origenMs,
                seleccionado = s.indice == indiceSeleccionado,
                alSeleccionar = alSeleccionar
            )
            finAnterior = s.inicioRealMs + s.duracionMs
        }
    }
}

@Composable
private fun MarcaSilencio(durMs: Long) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two weighted lines split the width left over after the label equally, which centres
        // the text between them.
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(Color(0x22FFFFFF))
        )
        Text(
            "  ·  ${duracionLarga(durMs)} en silencio  ·  ",
            color = muyTenue,
            fontSize = 11.sp
        )
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(Color(0x22FFFFFF))
        )
    }
}

@Composable
private fun FilaFragmento(
    segmento: Segmento,
    origenMs: Long,
    seleccionado: Boolean,
    alSeleccionar: ((Segmento) -> Unit)?
) {
    val bg = if (seleccionado) Color(0x2200E5FF) else superficieAlta
    // Without a callback the row gets no clickable modifier, so it shows no ripple and ignores
    // taps.
    val clickMod = if (alSeleccionar != null) Modifier.clickable { alSeleccionar(segmento) } else Modifier
    // The outer vertical padding comes before clip and background so the gap between rows stays
    // untinted. Clickable follows the clip so its ripple stays inside the rounded shape, and the
    // inner padding comes last so it insets only the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .then(clickMod)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The segment start is added to origenMs to obtain the time passed to horaDe.
            Text(
                horaDe(segmento.inicioRealMs + origenMs),
                color = if (seleccionado) neonCian else tenue,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.width(12.dp))
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x14FFFFFF))
            ) {
                // The fill occupies frac of the weighted track's width, and above 0.75 it switches
                // from green to pink.
                val frac = nivelFrac(segmento.picoDb)
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(
                            if (frac > 0.75f) neonRosa else neonVerde
                        )
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                duracion(segmento.duracionMs),
                color = tenue,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        val texto = segmento.texto
        // Null, empty or whitespace-only text skips both the spacer and the text line.
        if (!texto.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                texto,
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}
