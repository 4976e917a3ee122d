package com.lanromex.vela.audio

/**
 * Puerta de sonido con hysteresis sobre el nivel RMS en dBFS.
 *
 * "Sensibilidad" (0..1) define el margen con el que se abre sobre el suelo adaptativo:
 *  alta sensibilidad → margen chico (abre ante cualquier cosa); baja → exige una voz clara.
 */
class Puerta(sensibilidad: Float) {
    /**
     * Sensitivity 0 gives a 16 dB margin, 1 gives 4 dB, and 0.5 gives 10 dB.
     */
    private val margenApertura = lerp(16f, 4f, sensibilidad.coerceIn(0f, 1f))
    /**
     * Closing needs a lower level than opening. With floor -50 and margin 10, it opens above -40
     * and closes below -45.5.
     */
    private val margenCierre = margenApertura * 0.45f
    var sueloDb = -50f
        private set
    private var abierta = false

    val umbralDb: Float get() = sueloDb + margenApertura

    fun procesar(db: Float): Boolean {
        if (!abierta && db > sueloDb + margenApertura) abierta = true
        else if (abierta && db < sueloDb + margenCierre) abierta = false
        // The floor adapts only while closed, so speech never raises it.
        if (!abierta) {
            sueloDb += (db - sueloDb) * 0.05f
            sueloDb = sueloDb.coerceIn(-70f, -20f)
        }
        return abierta
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
