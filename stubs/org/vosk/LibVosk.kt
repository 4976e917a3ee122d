// Stand-in de Vosk (org.vosk) para esta máquina: la biblioteca Android de Vosk no se sirve aquí.
// Sólo los miembros que usa Transcriptor.
package org.vosk

enum class LogLevel { WARNINGS }

object LibVosk {
    @JvmStatic
    fun setLogLevel(nivel: LogLevel) {}
}
