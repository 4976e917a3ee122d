/*
 * Drives meeting mode end to end against a local HTTP server from ServidorModelo: servir starts it
 * and points the vela.modelo.url system property at it, and cerrar stops it and clears the
 * property after each test. Two tests go through the UI, covering live transcription, the saved
 * log.json and a retry after a failed download. Two call Transcriptor.descargar directly, with a
 * truncated zip and with a zip holding an entry outside its folder.
 */
package com.lanromex.vela

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanromex.vela.audio.Transcriptor
import com.lanromex.vela.stubs.ServidorModelo
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(AndroidJUnit4::class)
class ReunionTest {
    @get:Rule val regla = createEmptyComposeRule()
    private var servidor: HttpServer? = null

    @Before fun preparar() = Anfitrion.preparar()

    @After fun cerrar() {
        servidor?.stop(0)
        // Cleared so the next test cannot download from a URL whose server is already stopped.
        System.clearProperty("vela.modelo.url")
    }

    /** Arranca el servidor de modelos de reemplazo y apunta la descarga a él. */
    private fun servir(puerto: Int = 0, cuerpo: ByteArray = ServidorModelo.zip()): Int {
        val (s, url) = ServidorModelo.arrancar(puerto, cuerpo)
        servidor = s
        System.setProperty("vela.modelo.url", url)
        // The port is read back from the URL because puerto 0 asks for any free one, and a caller
        // can pass it back to restart on the same address.
        return URL(url).port
    }

    @Test fun reunionDescargaElModeloYTranscribeCadaFragmento() {
        servir()
        Anfitrion.abrir()
        regla.onNodeWithText("reunión").performClick()
        regla.onNodeWithText("descargar").performClick()
        regla.esperar("reunión · transcribiendo")
        val holder = Anfitrion.servicio.holder
        // Partial text must show up first, then exactly two segments that all have text.
        regla.esperar(15_000) { holder.parcial.isNotBlank() }
        regla.esperar(15_000) { holder.segmentos.size == 2 && holder.segmentos.all { it.texto != null } }
        regla.detener()
        regla.esperar("reunión · transcrita · 16 kHz")
        // single() fails unless the recording left exactly one session folder.
        val dir = File(Anfitrion.app.filesDir, "sesiones").listFiles()!!.single()
        val segs = JSONObject(File(dir, "log.json").readText()).getJSONArray("segmentos")
        val palabras = File(Anfitrion.app.filesDir, "vosk/vosk-model-small-es-0.42/conf/palabras.txt").readLines()
        for (i in 0 until segs.length()) {
            val txt = segs.getJSONObject(i).getString("txt")
            // Every space-separated word of each saved segment must come from the model's
            // palabras.txt, and that text must also be on screen.
            assertTrue(txt.split(" ").all { it in palabras })
            regla.onNodeWithText(txt).assertExists()
        }
    }

    @Test fun descargaFallidaAvisaYSePuedeReintentar() {
        val puerto = servir()
        // Stopping right after start makes the first download fail while vela.modelo.url still
        // names this port, so servir(puerto) brings the same URL back for the retry.
        servidor!!.stop(0)
        Anfitrion.abrir()
        regla.onNodeWithText("reunión").performClick()
        regla.onNodeWithText("descargar").performClick()
        regla.esperar("no se pudo descargar el modelo")
        assertFalse(Transcriptor.modeloPresente(Anfitrion.app))
        servir(puerto)
        regla.onNodeWithText("descargar").performClick()
        regla.esperar("reunión · transcribiendo")
        regla.detener()
    }

    @Test fun zipCortadoNoDejaUnModeloAMedias() {
        val zip = ServidorModelo.zip()
        // ISO_8859_1 maps each byte to one char, so indexOf gives a byte offset; the body is cut 5
        // bytes past the end of the 12-character entry name, dropping the rest of the zip.
        servir(cuerpo = zip.copyOf(String(zip, Charsets.ISO_8859_1).indexOf("palabras.txt") + 17))
        assertTrue(runCatching { Transcriptor.descargar(Anfitrion.app) {} }.isFailure)
        assertFalse(Transcriptor.modeloPresente(Anfitrion.app))
    }

    @Test fun descomprimirSaltaLoQueCaeriaFueraDeLaCarpeta() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { z ->
            ZipInputStream(ServidorModelo.zip().inputStream()).use { m ->
                generateSequence { m.nextEntry }.forEach { z.putNextEntry(ZipEntry(it.name)); m.copyTo(z); z.closeEntry() }
            }
            // Added after a copy of every model entry, so the download must still install the
            // model while leaving out this entry, which points above its folder.
            z.putNextEntry(ZipEntry("../fuera.txt")); z.write(1); z.closeEntry()
        }
        servir(cuerpo = zip.toByteArray())
        val progreso = ArrayList<Float>()
        Transcriptor.descargar(Anfitrion.app) { progreso.add(it) }
        assertTrue(Transcriptor.modeloPresente(Anfitrion.app))
        assertFalse(File(Anfitrion.app.filesDir, "fuera.txt").exists())
        // The server sends the body length, so progress is expected to end at exactly 1.
        assertEquals(1f, progreso.last())
    }
}
