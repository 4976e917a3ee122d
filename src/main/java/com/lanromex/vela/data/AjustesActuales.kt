package com.lanromex.vela.data

/** Copia inmutable de los ajustes, para leerlos de un golpe. */
data class AjustesActuales(
    val sensibilidad: Float = 0.5f,
    val sampleRate: Int = 16000,
    val preRollMs: Int = 300,
    val colaSilencioMs: Int = 800,
    val mantenerPantalla: Boolean = false,
    val formatoVigilia: Formato = Formato.AAC,
    val formatoDia: Formato = Formato.M4A,
)
