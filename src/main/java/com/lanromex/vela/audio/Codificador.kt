package com.lanromex.vela.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.lanromex.vela.data.Formato
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteOrder

/** Codificador AAC para el formato pedido: .aac (flujo ADTS) o .m4a (MPEG-4 vía MediaMuxer). */
fun crearCodificador(formato: Formato, sampleRate: Int, bitrate: Int, file: File): Codificador =
    Codificador(formato, sampleRate, bitrate, file)

/**
 * PCM 16 bit mono → encoder AAC de la plataforma → archivo.
 * El .aac se escribe trama a trama con su cabecera ADTS, así un corte deja audible lo escrito;
 * el .m4a sólo queda completo tras [finish].
 */
class Codificador(formato: Formato, private val sampleRate: Int, bitrate: Int, file: File) {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val muxer = if (formato == Formato.M4A)
        MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) else null
    private val adts = if (formato == Formato.AAC) FileOutputStream(file) else null
    private val info = MediaCodec.BufferInfo()
    private var pista = -1
    // Muestras entregadas al encoder: de ahí sale el tiempo del archivo.
    private var muestras = 0L

    init {
        val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1)
        f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    /** Tiempo de audio metido en el archivo hasta ahora, en µs. */
    fun currentFileUs(): Long = muestras * 1_000_000L / sampleRate

    fun feed(pcm: ShortArray, n: Int) {
        var desde = 0
        while (desde < n) {
            val i = codec.dequeueInputBuffer(10_000)
            if (i < 0) { drenar(false); continue }
            val buf = codec.getInputBuffer(i)!!
            buf.clear()
            val k = minOf(n - desde, buf.remaining() / 2)
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, desde, k)
            codec.queueInputBuffer(i, 0, k * 2, currentFileUs(), 0)
            muestras += k
            desde += k
            drenar(false)
        }
    }

    /** Vacía el encoder y cierra el archivo. */
    fun finish() {
        var i = codec.dequeueInputBuffer(10_000)
        while (i < 0) { drenar(false); i = codec.dequeueInputBuffer(10_000) }
        codec.queueInputBuffer(i, 0, 0, currentFileUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drenar(true)
        codec.stop(); codec.release()
        muxer?.run { if (pista >= 0) stop(); release() }
        adts?.close()
    }

    // Pasa al archivo lo que el encoder tenga listo; con fin, espera hasta el fin de flujo.
    private fun drenar(fin: Boolean) {
        while (true) {
            val o = codec.dequeueOutputBuffer(info, if (fin) 10_000 else 0)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxer?.let { pista = it.addTrack(codec.outputFormat); it.start() }
                continue
            }
            if (o < 0) { if (fin) continue else return }
            val out = codec.getOutputBuffer(o)!!
            val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
            if (info.size > 0 && !config) {
                out.position(info.offset).limit(info.offset + info.size)
                if (muxer != null) muxer.writeSampleData(pista, out, info)
                else adts?.run {
                    write(cabeceraAdts(info.size))
                    val bytes = ByteArray(info.size); out.get(bytes); write(bytes)
                }
            }
            codec.releaseOutputBuffer(o, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    // Cabecera ADTS de 7 bytes: AAC LC, mono, sin CRC.
    private fun cabeceraAdts(largoDatos: Int): ByteArray {
        val largo = largoDatos + 7
        val fi = FRECUENCIAS.indexOf(sampleRate).coerceAtLeast(0)
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(),
            ((1 shl 6) or (fi shl 2)).toByte(),
            ((1 shl 6) or (largo shr 11)).toByte(),
            ((largo shr 3) and 0xFF).toByte(),
            (((largo and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte())
    }

    private companion object {
        val FRECUENCIAS = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350)
    }
}
