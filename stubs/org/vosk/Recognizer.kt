// Stand-in de Vosk (org.vosk): no reconoce voz. Separa enunciados por nivel (sonido y luego una
// pausa) y da una palabra de la lista del modelo por cada tramo de sonido, elegida por el propio
// audio: el silencio no da texto, más sonido da más palabras. Responde el JSON de Vosk.
package org.vosk

import org.json.JSONObject
import kotlin.math.abs

class Recognizer(private val modelo: Model, private val sampleRate: Float) : AutoCloseable {
    private val palabras = ArrayList<String>()
    private var sonido = 0      // muestras con sonido en el tramo de la palabra en curso
    private var huella = 0L     // suma de |muestra| del tramo: elige la palabra
    private var pausa = 0       // muestras de silencio seguidas tras el último sonido
    private var listo = ""      // texto del último enunciado cerrado

    /** true cuando un enunciado acaba de cerrarse (sonido seguido de una pausa). */
    fun acceptWaveForm(pcm: ShortArray, n: Int): Boolean {
        var suma = 0L
        for (i in 0 until n) suma += abs(pcm[i].toInt())
        if (n > 0 && suma / n > UMBRAL) {
            sonido += n; huella += suma; pausa = 0
            if (sonido >= sampleRate * SEG_PALABRA) cerrarPalabra()
            return false
        }
        if (sonido == 0 && palabras.isEmpty()) return false
        pausa += n
        if (pausa < sampleRate * SEG_PAUSA) return false
        cerrarPalabra()
        listo = palabras.joinToString(" ")
        palabras.clear(); pausa = 0
        return true
    }

    val result: String get() = JSONObject().put("text", listo).toString().also { listo = "" }
    val partialResult: String get() = JSONObject().put("partial", palabras.joinToString(" ")).toString()
    val finalResult: String get() {
        cerrarPalabra()
        return JSONObject().put("text", palabras.joinToString(" ")).toString().also { reset() }
    }

    fun reset() { palabras.clear(); sonido = 0; huella = 0; pausa = 0; listo = "" }

    override fun close() {}

    private fun cerrarPalabra() {
        if (sonido == 0) return
        palabras.add(modelo.palabras[(huella % modelo.palabras.size).toInt()])
        sonido = 0; huella = 0
    }

    private companion object {
        const val UMBRAL = 600          // nivel medio que cuenta como sonido (~-35 dBFS)
        const val SEG_PALABRA = 0.3f    // segundos de sonido por palabra
        const val SEG_PAUSA = 0.5f      // pausa que cierra un enunciado
    }
}
