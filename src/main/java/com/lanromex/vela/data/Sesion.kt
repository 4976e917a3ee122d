package com.lanromex.vela.data

import java.io.File

/** Una sesión guardada: su audio y el índice de segmentos. */
data class Sesion(
    val id: Long,
    val inicioEpoch: Long,
    val sampleRate: Int,
    val modo: Modo,
    val formato: Formato,
    val duracionRealMs: Long,
    val duracionSonoraMs: Long,
    val segmentos: List<Segmento>,
    val dir: File,
) {
    /** Archivo del audio, según el formato con que se grabó. */
    val audio: File get() = File(dir, "audio.${formato.ext}")
    /**
     * Sound share of real time, e.g. 30000 / 120000 ms = 0.25. A non-positive real duration gives
     * 0, avoiding division by zero.
     */
    val fraccionSonora: Float
        get() = if (duracionRealMs <= 0L) 0f else duracionSonoraMs.toFloat() / duracionRealMs
}
