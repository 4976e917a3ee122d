// Stand-in de Vosk (org.vosk): el "modelo" es la lista de palabras conf/palabras.txt de su carpeta.
package org.vosk

import java.io.File
import java.io.IOException

class Model(ruta: String) : AutoCloseable {
    internal val palabras: List<String>

    init {
        val lista = File(ruta, "conf/palabras.txt")
        if (!lista.isFile) throw IOException("no hay modelo en $ruta")
        palabras = lista.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        if (palabras.isEmpty()) throw IOException("modelo vacío en $ruta")
    }

    override fun close() {}
}
