/*
 * Captures microphone audio in 20 ms frames on its own thread and encodes only the stretches
 * Puerta marks as sound, plus pre-roll and a silence hangover, into one file per session. iniciar
 * opens the recorder, the encoder and, in REUNION, a Transcriptor, then starts bucle. detener
 * clears corriendo and lets bucle close the last segment and release everything. Closed segments
 * go into a lock-guarded list, into the repository log and, through main-looper posts, into
 * GrabadoraHolder.
 */
package com.lanromex.vela.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Repositorio
import com.lanromex.vela.data.Segmento
import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Captura PCM crudo → Puerta de Sonido → codificador → segmentos.
 * Cada segmento guarda su inicio en tiempo real y su duración dentro del archivo.
 * En modo REUNION además se transcribe cada segmento sonoro.
 */
class Grabadora(
    private val context: Context,
    private val repo: Repositorio,
    ajustes: AjustesActuales,
    val holder: GrabadoraHolder,
    private val modo: Modo,
    private val onSegmento: (Int) -> Unit = {}
) {
    // REUNION ignores the configured rate and captures at 16000 Hz.
    private val sampleRate = if (modo == Modo.REUNION) 16000 else ajustes.sampleRate
    // Samples per 20 ms frame: 16000 Hz gives 320.
    private val frame = sampleRate / 50
    // Milliseconds become 20 ms frame counts, truncated: 500 ms of pre-roll keeps 25 frames.
    private val preRollCuadros = (ajustes.preRollMs / 20).coerceAtLeast(0)
    private val colaCuadros = (ajustes.colaSilencioMs / 20).coerceAtLeast(0)
    private val formato = if (modo == Modo.VIGILIA) ajustes.formatoVigilia else ajustes.formatoDia
    private val puerta = Puerta(ajustes.sensibilidad)
    private val principal = Handler(Looper.getMainLooper())

    @Volatile private var corriendo = false
    private var hilo: Thread? = null
    private var record: AudioRecord? = null
    private var codificador: Codificador? = null
    private var transcriptor: Transcriptor? = null

    private var id = 0L
    private var inicioEpoch = 0L
    @Volatile private var lastReal = 0L
    @Volatile private var lastSonora = 0L
    // Guards segmentos, which the capture thread appends to and the transcriber callback rewrites.
    private val lock = Any()
    private val segmentos = ArrayList<Segmento>()

    @SuppressLint("MissingPermission")
    fun iniciar(): Boolean {
        if (corriendo) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return false
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false
        val buf = maxOf(minBuf, frame * 16)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf)
        } catch (e: Exception) { return false }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }

        val now = System.currentTimeMillis()
        // The start time doubles as the session id and picks the repository folder for the audio
        // file.
        id = now
        inicioEpoch = now
        codificador = crearCodificador(formato, sampleRate,
            if (sampleRate <= 16000) 32_000 else 64_000,
            File(repo.carpeta(now), "audio." + formato.ext))
        record = rec
        synchronized(lock) { segmentos.clear() }

        if (modo == Modo.REUNION) {
            transcriptor = Transcriptor.crear(
                context,
                { _, t -> principal.post { holder.parcial = t } },
                { i, t -> ponerTexto(i, t) }
            )
        }

        // record, codificador and corriendo are all set before the thread starts, because bucle
        // returns at once if either of the first two is null.
        rec.startRecording()
        corriendo = true
        holder.reset(); holder.modo = modo; holder.sesionId = id
        holder.inicioEpoch = inicioEpoch; holder.activa = true
        holder.estado = EstadoGrabadora.ESCUCHANDO
        hilo = Thread({ bucle() }, "vela-captura").apply { start() }
        return true
    }

    fun detener() {
        if (!corriendo) return
        corriendo = false
        // Waits up to 2 s so bucle can close its last segment before the transcriber is stopped;
        // after a timeout the thread carries on alone.
        hilo?.join(2000); hilo = null
        transcriptor?.detener(); transcriptor = null
    }

    // Each pass reads one frame, rates it with dbDe and Puerta, and then either writes it to the
    // open segment or keeps it as pre-roll.
    private fun bucle() {
        val rec = record ?: return
        val cod = codificador ?: return
        val voz = transcriptor
        val buf = ShortArray(frame)
        val preRoll = ArrayDeque<ShortArray>()

        var abierto = false
        var iSeg = 0
        var siguienteSeg = 0
        var colaRest = 0
        var segStreamMs = 0L
        var segFileUs = 0L
        var picoSeg = -120f
        var sumaSeg = 0f
        var cntSeg = 0
        var contMedidor = 0

        while (corriendo) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) continue

            val db = dbDe(buf, n)
            val hablando = puerta.procesar(db)

            if (hablando) {
                // Each voiced frame refills the hangover, so a segment closes only after
                // colaCuadros quiet frames in a row.
                colaRest = colaCuadros
                if (!abierto) {
                    abierto = true; iSeg = siguienteSeg++
                    holder.estado = EstadoGrabadora.GRABANDO
                    principal.post { holder.parcial = "" }
                    // The stream offset is taken at detection, but the file offset is taken before
                    // the pre-roll is written, so the file range includes the pre-roll.
                    segStreamMs = System.currentTimeMillis() - inicioEpoch
                    segFileUs = cod.currentFileUs()
                    voz?.abrir(iSeg)
                    while (preRoll.isNotEmpty()) {
                        val c = preRoll.removeFirst()
                        cod.feed(c, c.size)
                        voz?.alimentar(c, c.size, iSeg)
                    }
                    picoSeg = -120f; sumaSeg = 0f; cntSeg = 0
                }
            } else if (abierto) {
                // Hangover frames are still encoded: with 1000 ms of cola, 50 quiet frames follow
                // the last voiced one before the segment closes.
                if (colaRest > 0) colaRest--
                else {
                    // The closing frame itself is not encoded; it becomes pre-roll below.
                    abierto = false
                    cerrarSegmento(cod, iSeg, segStreamMs, segFileUs, picoSeg, sumaSeg, cntSeg)
                    voz?.cerrar(iSeg)
                    holder.estado = EstadoGrabadora.ESCUCHANDO
                }
            }

            if (abierto) {
                cod.feed(buf, n)
                voz?.alimentar(buf, n, iSeg)
                cntSeg++; sumaSeg += db
                if (db > picoSeg) picoSeg = db
            } else {
                // buf is reused by the next read, so the pre-roll keeps a copy trimmed to n; with
                // 0 pre-roll frames the copy is dropped at once.
                val copia = buf.copyOf(n)
                preRoll.addLast(copia)
                while (preRoll.size > preRollCuadros) preRoll.removeFirst()
            }

            // The meter updates on every second frame, that is, every 40 ms.
            if (contMedidor++ % 2 == 0) publicarMedidor(db, cod.currentFileUs())
        }

        if (abierto) {
            cerrarSegmento(cod, iSeg, segStreamMs, segFileUs, picoSeg, sumaSeg, cntSeg)
            voz?.cerrar(iSeg)
        }

        cod.finish()
        runCatching { rec.stop() }
        runCatching { rec.release() }
        record = null; codificador = null

        val reales = System.currentTimeMillis() - inicioEpoch
        // reales is the wall-clock time since iniciar and sonoros the encoded length; the gap
        // between them is roughly the silence the gate dropped.
        val sonoros = cod.currentFileUs() / 1000
        lastReal = reales; lastSonora = sonoros
        synchronized(lock) { guardarLog() }
        principal.post {
            holder.duracionRealMs = reales; holder.duracionSonoraMs = sonoros
            holder.parcial = ""
            holder.activa = false; holder.estado = EstadoGrabadora.INACTIVA
        }
    }

    private fun cerrarSegmento(
        cod: Codificador, idx: Int, streamMs: Long, fileUs: Long,
        pico: Float, suma: Float, cuadros: Int
    ) {
        // Length in the file is the encoder position now minus its position at open; fileUs / 1000
        // is the segment's start within the file.
        val fileMs = (cod.currentFileUs() - fileUs) / 1000
        val prom = if (cuadros > 0) suma / cuadros else -70f
        val seg = Segmento(idx, streamMs, fileMs, fileUs / 1000, pico, prom)
        lastReal = System.currentTimeMillis() - inicioEpoch
        lastSonora = cod.currentFileUs() / 1000
        // Each close rewrites the log under the lock with every segment closed so far.
        synchronized(lock) { segmentos.add(seg); guardarLog() }
        principal.post {
            holder.segmentos.add(seg)
            holder.duracionSonoraMs = lastSonora
            onSegmento(segmentos.size)
        }
    }

    // Segments are numbered from 0 and appended in order, so the transcriber's idx is also the
    // list position.
    private fun ponerTexto(idx: Int, texto: String) {
        var act: Segmento? = null
        synchronized(lock) {
            // Text for a segment that is not yet closed is dropped, and the return skips the post
            // as well.
            if (idx >= segmentos.size) return
            val viejo = segmentos[idx]
            val nuevo = viejo.copy(texto = texto.ifBlank { null })
            segmentos[idx] = nuevo
            act = nuevo
            guardarLog()
        }
        principal.post {
            if (idx < holder.segmentos.size) holder.segmentos[idx] = act!!
        }
    }

    private fun guardarLog() {
        repo.escribirLog(id, inicioEpoch, sampleRate, modo, formato,
            lastReal, lastSonora, ArrayList(segmentos))
    }

    private fun publicarMedidor(db: Float, fileUs: Long) {
        val umbral = puerta.umbralDb
        val real = System.currentTimeMillis() - inicioEpoch
        principal.post {
            holder.nivelDb = db
            holder.umbralDb = umbral
            // Peak hold falls 1.5 dB per update unless the level is higher: a peak of -10 followed
            // by quiet shows -11.5, then -13.
            holder.picoDb = maxOf(db, holder.picoDb - 1.5f)
            holder.duracionRealMs = real
            holder.duracionSonoraMs = fileUs / 1000
            val a = holder.ondas
            // Shifts the history left and writes the newest level last; ondasVer changes so
            // Compose readers see the in-place edit.
            System.arraycopy(a, 1, a, 0, a.size - 1)
            a[a.size - 1] = db
            holder.ondasVer++
        }
    }

    // Gives the RMS over full scale 32768 in dBFS, clamped to -70..0. An RMS of 3277 is about 0.1
    // of full scale, which gives -20. Silence hits the floor, and the 1e-9 term keeps log10
    // finite.
    private fun dbDe(buf: ShortArray, n: Int): Float {
        var sum = 0.0
        for (i in 0 until n) { val s = buf[i].toDouble(); sum += s * s }
        val rms = sqrt(sum / n)
        return (20.0 * log10(rms / 32768.0 + 1e-9)).toFloat().coerceIn(-70f, 0f)
    }
}
