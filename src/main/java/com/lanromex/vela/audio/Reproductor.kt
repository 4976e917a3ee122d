package com.lanromex.vela.audio

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// Reproductor de una nota de audio. Expone su estado (sonando, posición, duración, listo) como estado
// observable de Compose.
class Reproductor {
    private var mp: MediaPlayer? = null

    var sonando by mutableStateOf(false); private set
    var posicionMs by mutableStateOf(0); private set
    var duracionMs by mutableStateOf(0); private set
    var listo by mutableStateOf(false); private set

    fun cargar(archivo: File) {
        // Releases any previous player and clears state first, so a missing file leaves nothing
        // loaded and listo false.
        soltar()
        if (!archivo.exists()) return
        val p = MediaPlayer()
        mp = p
        p.setDataSource(archivo.absolutePath)
        // Duration is read only once async preparation finishes, and listo turns true only then.
        p.setOnPreparedListener { duracionMs = it.duration; listo = true }
        // Rewinds on completion so the next alternar() plays from the start.
        p.setOnCompletionListener { sonando = false; posicionMs = 0; p.seekTo(0) }
        p.prepareAsync()
    }

    fun irA(ms: Int) {
        // Seeking while paused also starts playback.
        mp?.let { it.seekTo(ms); posicionMs = ms; if (!it.isPlaying) { it.start(); sonando = true } }
    }

    fun alternar() {
        val p = mp ?: return
        if (p.isPlaying) { p.pause(); sonando = false } else { p.start(); sonando = true }
    }

    // Actualiza la posición mientras suena; se llama periódicamente desde fuera.
    fun sincronizar() { val p = mp; if (p != null && p.isPlaying) posicionMs = p.currentPosition }

    fun soltar() {
        try { mp?.release() } catch (e: Throwable) { /* se ignora el error al liberar */ }
        mp = null; sonando = false; listo = false; posicionMs = 0
    }
}
