// Stand-in del servidor de modelos de Vosk: un servidor HTTP en esta máquina que sirve el modelo
// de reemplazo (carpeta vosk-model-small-es-0.42/ con conf/palabras.txt) como el zip que espera
// Transcriptor.descargar, con su largo para que el progreso vaya de 0 a 1.
// Se arranca (en 127.0.0.1:8765) con: mvn -q compile exec:java -Dexec.mainClass=com.lanromex.vela.stubs.ServidorModeloKt
package com.lanromex.vela.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ServidorModelo {
    const val ZIP = "vosk-model-small-es-0.42.zip"

    private val PALABRAS = """
        hola buenos días gracias entonces bueno vale claro mañana semana reunión proyecto equipo
        cliente presupuesto fecha entrega revisar acuerdo propuesta idea problema solución
        tiempo lunes martes miércoles jueves viernes informe datos número pregunta respuesta
        siguiente punto tema importante después antes ahora también nada todo sí no
    """.trim().split(Regex("\\s+"))

    /** El zip del modelo de reemplazo. */
    fun zip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            z.putNextEntry(ZipEntry("vosk-model-small-es-0.42/")); z.closeEntry()
            z.putNextEntry(ZipEntry("vosk-model-small-es-0.42/conf/")); z.closeEntry()
            z.putNextEntry(ZipEntry("vosk-model-small-es-0.42/conf/palabras.txt"))
            z.write(PALABRAS.joinToString("\n").toByteArray()); z.closeEntry()
        }
        return bytes.toByteArray()
    }

    /** Sirve [cuerpo] en 127.0.0.1:[puerto] (0 = uno libre); devuelve el servidor y la URL del zip. */
    fun arrancar(puerto: Int = 0, cuerpo: ByteArray = zip()): Pair<HttpServer, String> {
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        servidor.createContext("/$ZIP") { t ->
            t.sendResponseHeaders(200, cuerpo.size.toLong())
            t.responseBody.use { it.write(cuerpo) }
        }
        servidor.start()
        return servidor to "http://127.0.0.1:${servidor.address.port}/$ZIP"
    }
}

fun main(args: Array<String>) {
    val (_, url) = ServidorModelo.arrancar(args.firstOrNull()?.toInt() ?: 8765)
    println("modelo en $url  (-Dvela.modelo.url=$url)")
}
