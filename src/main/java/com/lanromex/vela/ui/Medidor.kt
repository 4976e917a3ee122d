package com.lanromex.vela.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.lanromex.vela.audio.GrabadoraHolder
import com.lanromex.vela.ui.theme.neonCian
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.neonVerde
import com.lanromex.vela.ui.theme.superficie

/**
 * Medidor en vivo: la onda de niveles recientes, la línea del umbral de la puerta
 * y, abajo, el nivel actual con su pico.
 */
@Composable
fun Medidor(holder: GrabadoraHolder, modifier: Modifier = Modifier) {
    Canvas(modifier.clip(RoundedCornerShape(12.dp)).background(superficie)) {
        // ondas es un arreglo plano: leer ondasVer hace que se redibuje al cambiar.
        holder.ondasVer
        val umbral = holder.umbralDb
        val ondas = holder.ondas
        val alto = size.height - 10f
        val ancho = size.width / ondas.size
        ondas.forEachIndexed { i, db ->
            val h = nivelFrac(db) * alto
            drawRect(if (db > umbral) neonRosa else neonVerde,
                Offset(i * ancho, alto - h), Size(ancho * 0.7f, h))
        }
        val y = alto * (1f - nivelFrac(umbral))
        drawLine(neonCian, Offset(0f, y), Offset(size.width, y), 2f)
        drawRect(neonVerde, Offset(0f, size.height - 6f), Size(size.width * nivelFrac(holder.nivelDb), 6f))
        drawRect(neonRosa, Offset(size.width * nivelFrac(holder.picoDb) - 3f, size.height - 8f), Size(3f, 8f))
    }
}
