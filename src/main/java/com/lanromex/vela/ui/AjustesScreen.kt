/*
 * Renders the recording settings as a scrollable column that only reads values from an
 * AjustesActuales snapshot and reports every change through the caller's callbacks, holding no
 * state of its own. Three sliders, two sample-rate options, two format rows and a screen-on switch
 * are built from small private composables. Each control shows only the value passed in, so it
 * moves once the caller hands back an updated cfg. Sliders emit Float, which is converted to Int
 * here for the millisecond settings, while the option chips emit fixed constants.
 */
package com.lanromex.vela.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficie
import com.lanromex.vela.ui.theme.tenue
import com.lanromex.vela.ui.theme.vacio

/** Ajustes: sensibilidad, pre-roll, cola y sample rate (ej. 16 kHz = voz en menos espacio). */
@Composable
fun AjustesScreen(
    cfg: AjustesActuales,
    onSensibilidad: (Float) -> Unit,
    onSampleRate: (Int) -> Unit,
    onPreRoll: (Int) -> Unit,
    onCola: (Int) -> Unit,
    onMantenerPantalla: (Boolean) -> Unit,
    onFormatoVigilia: (Formato) -> Unit,
    onFormatoDia: (Formato) -> Unit,
    onVolver: () -> Unit,
) {
    // verticalScroll lets the settings run past the screen height, and rememberScrollState keeps
    // the scroll position across the recompositions that each setting change causes.
    Column(
        Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())
    ) {
        // clickable comes before padding, so the padded area around the text also triggers
        // onVolver.
        Text(
            "‹ volver", color = tenue, fontSize = 15.sp,
            modifier = Modifier.clickable { onVolver() }.padding(top = 12.dp, bottom = 4.dp)
        )
        Text("ajustes", color = neonVerde, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))

        // Sensibilidad stays a 0..1 fraction and is shown as a percentage rounded to whole units,
        // e.g. 0.456 is shown as "46%".
        Deslizador(
            etiqueta = "sensibilidad",
            descripcion = "cuánto sonido hace falta para disparar la grabación",
            valor = cfg.sensibilidad,
            rango = 0f..1f,
            textoValor = "%.0f%%".format(cfg.sensibilidad * 100),
            onCambio = onSensibilidad
        )
        // The slider yields fractional values and toInt truncates them, so 347.8 is sent as 347
        // ms; the range caps pre-roll at 600 ms.
        Deslizador(
            etiqueta = "pre-roll",
            descripcion = "cuánto se guarda ANTES de detectar sonido (no corta el arranque)",
            valor = cfg.preRollMs.toFloat(),
            rango = 0f..600f,
            textoValor = "${cfg.preRollMs} ms",
            onCambio = { onPreRoll(it.toInt()) }
        )
        // Unlike pre-roll, the tail cannot go below 200 ms because the slider range starts there;
        // values are truncated to Int the same way.
        Deslizador(
            etiqueta = "cola",
            descripcion = "cuánto se sigue grabando tras el último sonido (no corta el final)",
            valor = cfg.colaSilencioMs.toFloat(),
            rango = 200f..2000f,
            textoValor = "${cfg.colaSilencioMs} ms",
            onCambio = { onCola(it.toInt()) }
        )

        Spacer(Modifier.height(8.dp))
        Text("calidad", color = tenue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("16 kHz mono basta para voz y gasta menos batería/espacio", color = muyTenue, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // An option is highlighted only on an exact match with 16000 or 44100, so any other stored
        // rate leaves both unselected.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OpcionSR(etiqueta = "16 kHz · voz", valor = 16000, actual = cfg.sampleRate, onSeleccion = onSampleRate)
            OpcionSR(etiqueta = "44.1 kHz · alta", valor = 44100, actual = cfg.sampleRate, onSeleccion = onSampleRate)
        }

        Spacer(Modifier.height(20.dp))
        Text("formato de audio", color = tenue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            ".aac = flujo a prueba de cortes (si se muere la batería, se oye hasta donde llegó). .m4a = mejor para buscar, pero un corte a media grabación puede dañarlo.",
            color = muyTenue, fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))
        // Night watch and day recording keep separate formats, and each row writes through its own
        // callback.
        FormatoFila("vigilia nocturna", cfg.formatoVigilia, onFormatoVigilia)
        Spacer(Modifier.height(8.dp))
        FormatoFila("grabar / reunión", cfg.formatoDia, onFormatoDia)

        Spacer(Modifier.height(20.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts the width left after the Switch, so long labels wrap
            // instead of pushing the switch off screen.
            Column(Modifier.weight(1f)) {
                Text("mantener pantalla encendida", color = tenue, fontSize = 15.sp)
                Text("durante la sesión en vivo (la vigilia no la necesita)", color = muyTenue, fontSize = 12.sp)
            }
            // checked comes from cfg, so the switch flips only after the caller stores the new
            // value and recomposes.
            Switch(
                checked = cfg.mantenerPantalla,
                onCheckedChange = onMantenerPantalla,
                colors = SwitchDefaults.colors(checkedThumbColor = vacio, checkedTrackColor = neonVerde)
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Puts the label and its formatted value on one row above the description and slider. The slider's
 * onValueChange fires on every drag step, not only on release, so callers receive a stream of
 * intermediate values.
 */
@Composable
private fun Deslizador(
    etiqueta: String,
    descripcion: String,
    valor: Float,
    rango: ClosedFloatingPointRange<Float>,
    textoValor: String,
    onCambio: (Float) -> Unit,
) {
    Column(Modifier.padding(bottom = 16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(etiqueta, color = tenue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(textoValor, color = neonCian, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        }
        Text(descripcion, color = muyTenue, fontSize = 12.sp)
        Slider(
            value = valor,
            onValueChange = onCambio,
            valueRange = rango,
            colors = SliderDefaults.colors(thumbColor = neonVerde, activeTrackColor = neonVerde)
        )
    }
}

/**
 * Selection is decided by equality with the passed formato. Tapping the chip that is already
 * selected still calls onFormato with the same value.
 */
@Composable
private fun FormatoFila(etiqueta: String, formato: Formato, onFormato: (Formato) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(etiqueta, color = tenue, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Chip(".aac", formato == Formato.AAC) { onFormato(Formato.AAC) }
            Chip(".m4a", formato == Formato.M4A) { onFormato(Formato.M4A) }
        }
    }
}

@Composable
private fun Chip(etiqueta: String, seleccionado: Boolean, onClick: () -> Unit) {
    // clip comes before background so the fill takes the rounded shape, and the border uses the
    // same radius to match it; clickable sits before padding so the whole chip reacts to taps.
    Text(
        etiqueta,
        color = if (seleccionado) vacio else tenue,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (seleccionado) neonVerde else superficie)
            .border(1.dp, neonVerde.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp)
    )
}

/**
 * Same look as Chip, but without the monospace font and with slightly taller padding. It is
 * selected only when valor equals actual, and it sends its fixed valor when tapped.
 */
@Composable
private fun OpcionSR(etiqueta: String, valor: Int, actual: Int, onSeleccion: (Int) -> Unit) {
    val seleccionado = valor == actual
    Text(
        etiqueta,
        color = if (seleccionado) vacio else tenue,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (seleccionado) neonVerde else superficie)
            .border(1.dp, neonVerde.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .clickable { onSeleccion(valor) }
            .padding(horizontal = 14.dp, vertical = 10.dp)
    )
}
