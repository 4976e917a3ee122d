/*
 * Keeps each session as a folder under the app's private files directory, named by its numeric id
 * and holding a JSON log. escribirLog turns a session's fields and segments into that log, and
 * listar and cargar parse it back into Sesion and Segmento, filling defaults for missing fields.
 * Folders whose log is absent or cannot be parsed are treated as no session, and borrar removes a
 * session's whole folder.
 */
package com.lanromex.vela.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Una carpeta por sesión: audio + log. Plano y simple, sin base de datos. */
class Repositorio(context: Context) {
    private val base = File(context.filesDir, "sesiones")

    /**
     * The folder is created on every call, so callers get a directory that exists even before
     * anything is written to it.
     */
    fun carpeta(id: Long): File = File(base, id.toString()).apply { mkdirs() }

    fun escribirLog(
        id: Long, inicioEpoch: Long, sampleRate: Int, modo: Modo, formato: Formato,
        duracionRealMs: Long, duracionSonoraMs: Long, segmentos: List<Segmento>,
    ) {
        val json = JSONObject().apply {
            put("id", id)
            put("inicioEpoch", inicioEpoch)
            put("sampleRate", sampleRate)
            put("modo", modo.name)
            put("fmt", formato.name)
            put("duracionRealMs", duracionRealMs)
            put("duracionSonoraMs", duracionSonoraMs)
            put("segmentos", JSONArray().apply {
                segmentos.forEach { s ->
                    put(JSONObject().apply {
                        put("i", s.indice)
                        put("ini", s.inicioRealMs)
                        put("dur", s.duracionMs)
                        put("arch", s.archivoMs)
                        put("pico", s.picoDb)
                        put("medio", s.medioDb)
                        // The txt key is left out when the text is null or blank, and loading
                        // turns a missing or blank txt back into null.
                        if (!s.texto.isNullOrBlank()) put("txt", s.texto)
                    })
                }
            })
        }
        // Escribir al final (rename) evita un log a medias si el proceso muere.
        val dir = carpeta(id)
        // The temporary file sits in the same folder as the final log, so the rename stays inside
        // one directory.
        val tmp = File(dir, "log.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(File(dir, "log.json"))
    }

    fun listar(): List<Sesion> {
        // listFiles gives null when the base folder does not exist yet, and orEmpty turns that
        // into an empty list. Sessions come back newest first by inicioEpoch.
        return base.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { cargarDe(it) }
            ?.sortedByDescending { it.inicioEpoch }
            .orEmpty()
    }

    fun cargar(id: Long): Sesion? = cargarDe(File(base, id.toString()))

    private fun cargarDe(dir: File): Sesion? {
        val logFile = File(dir, "log.json")
        if (!logFile.exists()) return null
        return try {
            val j = JSONObject(logFile.readText())
            // A log with no segmentos array loads with zero segments. A missing i falls back to
            // the array position, and a missing pico or medio becomes -70 dB.
            val arr = j.optJSONArray("segmentos") ?: JSONArray()
            val segs = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Segmento(
                    indice = o.optInt("i", i),
                    inicioRealMs = o.optLong("ini"),
                    duracionMs = o.optLong("dur"),
                    archivoMs = o.optLong("arch"),
                    picoDb = o.optDouble("pico", -70.0).toFloat(),
                    medioDb = o.optDouble("medio", -70.0).toFloat(),
                    texto = o.optString("txt", "").ifBlank { null },
                )
            }
            // id and inicioEpoch are read with getLong, so a log without them throws, the catch
            // below returns null, and listar skips that folder.
            Sesion(
                id = j.getLong("id"),
                inicioEpoch = j.getLong("inicioEpoch"),
                sampleRate = j.optInt("sampleRate", 16000),
                // los valores de enum ausentes/desconocidos caen al default en vez de tumbar la carga
                modo = try { Modo.valueOf(j.optString("modo", Modo.NORMAL.name)) } catch (_: Throwable) { Modo.NORMAL },
                formato = try { Formato.valueOf(j.optString("fmt", Formato.M4A.name)) } catch (_: Throwable) { Formato.M4A },
                duracionRealMs = j.optLong("duracionRealMs"),
                duracionSonoraMs = j.optLong("duracionSonoraMs"),
                segmentos = segs,
                dir = dir,
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Deletes the audio, the log and any other file in the session's folder.
     */
    fun borrar(id: Long) {
        File(base, id.toString()).deleteRecursively()
    }
}
