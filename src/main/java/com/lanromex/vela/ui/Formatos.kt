package com.lanromex.vela.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val ES = Locale("es")

/** Fecha y hora de un epoch, p. ej. "17 dic 2026 · 21:05". */
fun fechaDe(epochMs: Long): String = SimpleDateFormat("d MMM yyyy · HH:mm", ES).format(Date(epochMs))

/** Hora del día de un epoch, p. ej. "21:05:09". */
fun horaDe(epochMs: Long): String = SimpleDateFormat("HH:mm:ss", ES).format(Date(epochMs))

/** Duración corta: "m:ss", o "h:mm:ss" desde una hora. */
fun duracion(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

fun duracion(ms: Int): String = duracion(ms.toLong())

/** Duración en palabras: "45 s", "3 min 20 s", "1 h 5 min". */
fun duracionLarga(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return when {
        s >= 3600 -> "${s / 3600} h ${s / 60 % 60} min"
        s >= 60 -> "${s / 60} min ${s % 60} s"
        else -> "$s s"
    }
}

/** dBFS (-70..0) → 0..1 para las barras de nivel. */
fun nivelFrac(db: Float): Float = ((db + 70f) / 70f).coerceIn(0f, 1f)
