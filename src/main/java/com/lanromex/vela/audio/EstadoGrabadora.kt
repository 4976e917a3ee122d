/*
 * Recorder states: idle, waiting for sound, or writing a segment.
 */
package com.lanromex.vela.audio

enum class EstadoGrabadora { INACTIVA, ESCUCHANDO, GRABANDO }
