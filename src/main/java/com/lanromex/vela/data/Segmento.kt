package com.lanromex.vela.data

/**
 * Un tramo registrado durante la grabación.
 * Tiempos en milisegundos; pico y medio en dB.
 *
 * [texto] es opcional.
 */
data class Segmento(
    val indice: Int,
    val inicioRealMs: Long,
    val duracionMs: Long,
    val archivoMs: Long,
    val picoDb: Float,
    val medioDb: Float,
    val texto: String? = null,
)
