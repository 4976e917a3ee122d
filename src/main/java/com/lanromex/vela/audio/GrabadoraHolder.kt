/*
 * Holds the recorder state that the UI observes as Compose snapshot state. Only this module can
 * write it, and Grabadora does so mostly through posts to the main looper.
 */
package com.lanromex.vela.audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Segmento

class GrabadoraHolder {
    var estado by mutableStateOf(EstadoGrabadora.INACTIVA)
        internal set
    var modo by mutableStateOf(Modo.NORMAL)
        internal set
    var activa by mutableStateOf(false)
        internal set
    var sesionId by mutableStateOf(0L)
        internal set
    var inicioEpoch by mutableStateOf(0L)
        internal set
    var nivelDb by mutableStateOf(-70f)
        internal set
    var picoDb by mutableStateOf(-70f)
        internal set
    var umbralDb by mutableStateOf(-40f)
        internal set
    var duracionRealMs by mutableStateOf(0L)
        internal set
    var duracionSonoraMs by mutableStateOf(0L)
        internal set
    var parcial by mutableStateOf("")
        internal set

    val segmentos = mutableStateListOf<Segmento>()

    /**
     * Rolling level history of ANCHO_ONDA dB values, oldest first. It is a plain array, so writers
     * bump ondasVer to signal a change.
     */
    val ondas = FloatArray(ANCHO_ONDA) { -70f }
    var ondasVer by mutableStateOf(0)
        internal set

    /**
     * Clears per-session values only; estado, modo, activa, sesionId, inicioEpoch and umbralDb are
     * left for iniciar to set right after.
     */
    internal fun reset() {
        segmentos.clear()
        ondas.fill(-70f)
        ondasVer = 0
        nivelDb = -70f
        picoDb = -70f
        duracionRealMs = 0
        duracionSonoraMs = 0
        parcial = ""
    }

    companion object { const val ANCHO_ONDA = 160 }
}
