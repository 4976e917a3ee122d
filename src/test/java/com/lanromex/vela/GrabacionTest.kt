package com.lanromex.vela

import android.Manifest
import android.media.AudioRecord
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanromex.vela.audio.Grabadora
import com.lanromex.vela.audio.GrabadoraHolder
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Repositorio
import com.lanromex.vela.data.Sesion
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Micrófono tomado por otra app: AudioRecord no llega a inicializarse. */
@Implements(AudioRecord::class)
class MicrofonoOcupado {
    @Implementation protected fun getState(): Int = AudioRecord.STATE_UNINITIALIZED
}

@RunWith(AndroidJUnit4::class)
class GrabacionTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() = Anfitrion.preparar()

    private val holder get() = Anfitrion.servicio.holder
    private val sesiones get() = File(Anfitrion.app.filesDir, "sesiones").listFiles().orEmpty()

    private fun log() = JSONObject(File(sesiones.single(), "log.json").readText())

    @Test fun grabarGuardaUnFragmentoPorRafaga() {
        Anfitrion.abrir()
        regla.onNodeWithText("grabar").performClick()
        regla.esperar("sonido detectado")
        regla.esperar("en silencio · escuchando")
        regla.esperar("sonido detectado")
        regla.esperar(15_000) { holder.segmentos.size == 2 }
        regla.detener()
        regla.esperar("grabación · 16 kHz")
        val segs = log().getJSONArray("segmentos")
        assertEquals(2, segs.length())
        val (a, b) = segs.getJSONObject(0) to segs.getJSONObject(1)
        // el segundo empieza después y, en el archivo, justo donde acaba el primero
        assertTrue(b.getLong("ini") > a.getLong("ini") + a.getLong("dur"))
        assertEquals(a.getLong("dur"), b.getLong("arch"))
        assertTrue(File(sesiones.single(), "audio.m4a").length() > 0)
    }

    @Test fun vigiliaGrabaUnFlujoAdts() {
        Anfitrion.abrir()
        regla.onNodeWithText("vigilia").performClick()
        regla.esperar("velando la noche")
        regla.esperar(15_000) { holder.segmentos.size == 1 }
        regla.detener()
        regla.esperar("vigilia nocturna · 16 kHz")
        assertEquals("AAC", log().getString("fmt"))
        // cada trama ADTS empieza con 0xFFF y dice su largo: encadenadas llegan justo al final
        val aac = File(sesiones.single(), "audio.aac").readBytes()
        var p = 0
        while (p < aac.size) {
            assertEquals(0xFF, aac[p].toInt() and 0xFF)
            assertEquals(0xF0, aac[p + 1].toInt() and 0xF0)
            p += ((aac[p + 3].toInt() and 3) shl 11) or ((aac[p + 4].toInt() and 0xFF) shl 3) or
                ((aac[p + 5].toInt() and 0xFF) shr 5)
        }
        assertEquals(aac.size, p)
    }

    @Test @Config(shadows = [MicrofonoOcupado::class])
    fun microfonoQueNoAbreVuelveALaLista() {
        Anfitrion.abrir()
        regla.onNodeWithText("grabar").performClick()
        regla.esperar("no se pudo abrir el micrófono")
        regla.onNodeWithText("nada grabado todavía").assertExists()
    }

    @Test fun alVolverConUnaGrabacionEnCursoLaMuestra() {
        shadowOf(Anfitrion.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Anfitrion.servicio.iniciar(Modo.VIGILIA) {}
        regla.esperar { holder.activa }
        val id = holder.sesionId
        Anfitrion.abrir()
        regla.esperar("velando la noche")
        assertEquals(id, holder.sesionId)
        regla.detener()
        regla.esperar("vigilia nocturna · 16 kHz")
        assertEquals(1, sesiones.size)
    }

    // --- reglas de la grabadora, sin la interfaz ---

    /** Graba con la Grabadora hasta que el log tenga [segmentos] fragmentos y devuelve la sesión. */
    private fun grabar(ajustes: AjustesActuales, modo: Modo = Modo.NORMAL, segmentos: Int = 0): Sesion {
        shadowOf(Anfitrion.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val repo = Repositorio(Anfitrion.app)
        val g = Grabadora(Anfitrion.app, repo, ajustes, GrabadoraHolder(), modo)
        assertTrue(g.iniciar())
        val limite = System.currentTimeMillis() + 15_000
        while ((repo.listar().firstOrNull()?.segmentos?.size ?: 0) < segmentos &&
            System.currentTimeMillis() < limite) Thread.sleep(50)
        g.detener()
        return repo.listar().first()
    }

    /** 1 s de silencio, 1 s de tono fuerte y 1.5 s de silencio, a 16 kHz. */
    private fun wavTono(): File {
        val pcm = ShortArray(56_000) {
            if (it !in 16_000 until 32_000) 0 else if (it / 20 % 2 == 0) 8000 else -8000
        }
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        return File.createTempFile("tono", ".wav").apply { writeBytes(b.array()) }
    }

    @Test fun elFragmentoLlevaPreRollYCola() {
        for ((preRoll, cola) in listOf(300 to 800, 0 to 200)) {
            Anfitrion.preparar(wavTono())
            val s = grabar(AjustesActuales(preRollMs = preRoll, colaSilencioMs = cola), segmentos = 1)
            val seg = s.segmentos.single()
            assertEquals(preRoll + 1_000L + cola, seg.duracionMs)
            assertEquals(0L, seg.archivoMs)
            assertTrue(seg.inicioRealMs >= 980)      // abrió con el tono, tras 1 s de silencio
            Repositorio(Anfitrion.app).borrar(s.id)
        }
    }

    @Test fun formatoYSampleRateSegunElModo() {
        val a = AjustesActuales(sampleRate = 44_100, formatoVigilia = Formato.M4A, formatoDia = Formato.AAC)
        for ((modo, rate, fmt) in listOf(Triple(Modo.NORMAL, 44_100, Formato.AAC),
                Triple(Modo.VIGILIA, 44_100, Formato.M4A), Triple(Modo.REUNION, 16_000, Formato.AAC))) {
            val s = grabar(a, modo)
            assertEquals(rate, s.sampleRate)
            assertEquals(fmt, s.formato)
            assertTrue(s.audio.exists())
            Repositorio(Anfitrion.app).borrar(s.id)
        }
    }

    @Test fun elTextoDeUnFragmentoAunAbiertoSeDescarta() {
        shadowOf(Anfitrion.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val g = Grabadora(Anfitrion.app, Repositorio(Anfitrion.app), AjustesActuales(), GrabadoraHolder(), Modo.REUNION)
        Grabadora::class.java.getDeclaredMethod("ponerTexto", Int::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(g, 0, "hola")
        assertFalse(File(Anfitrion.app.filesDir, "sesiones").exists())
    }
}
