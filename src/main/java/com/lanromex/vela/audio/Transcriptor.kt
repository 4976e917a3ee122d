package com.lanromex.vela.audio

import android.content.Context
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipInputStream

// Transcriptor local: Vosk en español, sin conexión, en el dispositivo.
//
// El modelo (vosk-model-small-es-0.42) se descarga aparte y vive en `files/vosk/`.
//
// El reconocedor corre en su propia hebra; se le alimentan buffers PCM por una cola de tareas.
class Transcriptor private constructor(
    private val modelo: Model,
    private val onParcial: (idx: Int, texto: String) -> Unit,
    private val onFinal: (idx: Int, texto: String) -> Unit,
) {
    private val recognizer = Recognizer(modelo, 16000f)
    private val cola = LinkedBlockingQueue<Tarea>()
    /**
     * All recognizer calls run on this single thread, in the order tasks were queued.
     */
    private val worker = Thread({ bucle() }, "vela-vosk").apply { start() }

    // Empieza una nota nueva. Se resetea lo anterior.
    fun abrir(idx: Int) { cola.put(Abrir(idx)) }
    // PCM a 16 kHz. Copia los primeros n valores del buffer.
    fun alimentar(pcm: ShortArray, n: Int, idx: Int) { cola.put(Audio(pcm.copyOf(n), n, idx)) }
    // Nota lista: entrega la transcripción final por onFinal.
    fun cerrar(idx: Int) { cola.put(Cerrar(idx)) }
    /**
     * Fin is queued behind pending audio, which is processed first. The join gives up after 4 s,
     * and the thread may still be running then.
     */
    fun detener() { cola.put(Fin); worker.join(4000) }

    private fun bucle() {
        var acum = StringBuilder()
        var tics = 0
        while (true) {
            when (val t = cola.take()) {
                is Abrir -> { recognizer.reset(); acum = StringBuilder(); tics = 0 }
                is Audio -> {
                    if (recognizer.acceptWaveForm(t.pcm, t.n)) {
                        // A true result means an utterance ended. Its text is kept in acum,
                        // separated by a space.
                        acum.append(textoDe(recognizer.result, "text")).append(' ')
                    }
                    // El parcial se emite solo cada 5 buffers.
                    if (tics % 5 == 0) {
                        val parcial = textoDe(recognizer.partialResult, "partial")
                        onParcial(t.idx, (acum.toString() + parcial).trim())
                    }
                    tics++
                }
                is Cerrar -> {
                    // Only Abrir resets the recognizer and tics. Cerrar clears only acum.
                    acum.append(textoDe(recognizer.finalResult, "text"))
                    onFinal(t.idx, acum.toString().trim())
                    acum = StringBuilder()
                }
                Fin -> { try { recognizer.close() } catch (e: Throwable) {}
                         try { modelo.close() } catch (e: Throwable) {}
                         // Tasks queued after Fin are never processed.
                         return }
            }
        }
    }

    /**
     * Malformed JSON or a missing key yields "".
     */
    private fun textoDe(json: String, clave: String): String =
        try { JSONObject(json).optString(clave, "") } catch (e: Throwable) { "" }

    private sealed interface Tarea
    private class Audio(val pcm: ShortArray, val n: Int, val idx: Int) : Tarea
    private data class Abrir(val idx: Int) : Tarea
    private data class Cerrar(val idx: Int) : Tarea
    private data object Fin : Tarea

    companion object {
        private const val CARPETA = "vosk-model-small-es-0.42"
        private const val URL_MODELO = "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip"

        private fun base(context: Context) = File(context.filesDir, "vosk")
        private fun ruta(context: Context) = File(base(context), CARPETA)

        /**
         * Either the "am" or the "conf" folder counts as a present model.
         */
        fun modeloPresente(context: Context): Boolean =
            File(ruta(context), "am").exists() || File(ruta(context), "conf").exists()

        // Descarga el modelo y lo descomprime. onProgreso(0..1), o -1f si no hay total.
        @Throws(IOException::class)
        fun descargar(context: Context, onProgreso: (Float) -> Unit) {
            val base = base(context); base.mkdirs()
            val zipTmp = File(base, "modelo.zip.tmp")
            // La propiedad vela.modelo.url apunta la descarga a otro servidor (el de stubs/, aquí).
            val conn = (URL(System.getProperty("vela.modelo.url") ?: URL_MODELO).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000; readTimeout = 30000
            }
            try {
                conn.connect()
                // contentLength is -1 when unknown, which gives -1f progress. Otherwise 20 MB read
                // of 40 MB reports 0.5.
                val total = conn.contentLength.toLong()
                conn.inputStream.use { input ->
                    FileOutputStream(zipTmp).use { out ->
                        val buf = ByteArray(65536); var leido = 0L; var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n)
                            leido += n
                            onProgreso(if (total > 0) leido.toFloat() / total else -1f)
                        }
                    }
                }
                // Si la extracción falla a medias, se borra la carpeta: un modelo a medias no cuenta.
                try { descomprimir(zipTmp, base) } catch (e: Exception) { ruta(context).deleteRecursively(); throw e }
            } finally {
                conn.disconnect()
                // The temporary zip is deleted on success or failure. Exceptions still propagate.
                zipTmp.delete()
            }
        }

        // Las entradas que caerían fuera de destino se saltan.
        private fun descomprimir(zip: File, destino: File) {
            ZipInputStream(zip.inputStream().buffered()).use { zis ->
                var ze = zis.nextEntry
                while (ze != null) {
                    val out = File(destino, ze.name)
                    // The separator is appended so sibling prefixes and destino itself don't pass.
                    // Entries like "../x" are skipped.
                    if (!out.canonicalPath.startsWith(destino.canonicalPath + File.separator)) { ze = zis.nextEntry; continue }
                    if (ze.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zis.copyTo(it) }
                    }
                    zis.closeEntry()
                    ze = zis.nextEntry
                }
            }
        }

        // null si el modelo no está (o no cargó).
        fun crear(context: Context, onParcial: (Int, String) -> Unit, onFinal: (Int, String) -> Unit): Transcriptor? {
            // Also returns null if loading the model throws.
            if (!modeloPresente(context)) return null
            return try {
                LibVosk.setLogLevel(LogLevel.WARNINGS)
                Transcriptor(Model(ruta(context).absolutePath), onParcial, onFinal)
            } catch (e: Throwable) { null }
        }
    }
}
