/*
 * Works on one session saved by guardarSesion before each test: opening its row, playing and
 * pausing, jumping to a fragment and deleting it. It also checks the notice shown when the session
 * is deleted after the list is drawn. Playback time moves forward by idling the Robolectric main
 * looper.
 */
package com.lanromex.vela

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanromex.vela.data.Repositorio
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SesionTest {
    @get:Rule val regla = createEmptyComposeRule()

    /**
     * Passed to guardarSesion, then used to find the folder sesiones/$id on disk.
     */
    private val id = 1_700_000_000_000L
    private val FILA = "2 fragmentos · 6 s con sonido"

    @Before fun preparar() {
        Anfitrion.preparar()
        guardarSesion(id)
    }

    @Test fun reproduceSaltaPorFragmentoYBorra() {
        Anfitrion.abrir()
        regla.esperar(FILA)
        regla.onNodeWithText(FILA).performClick()
        regla.esperar("vigilia nocturna · 16 kHz")
        regla.onNodeWithText("hola").assertExists()
        regla.esperar("0:00 / 0:06")
        regla.onNodeWithText("▶").performClick()
        // The main looper clock moves 1.5 s forward, so the position label must read 0:01 of the
        // 0:06 recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        regla.esperar("0:01 / 0:06")
        regla.onNodeWithText("❚❚").performClick()
        regla.esperar("▶")
        // pulsar el segundo fragmento salta a su lugar en el archivo (2 s) y suena
        regla.onNodeWithText("hola").performClick()
        regla.esperar("0:02 / 0:06")
        regla.esperar("❚❚")
        regla.onNodeWithText("borrar").performClick()
        regla.esperar("nada grabado todavía")
        // Deleting must remove the session's folder under filesDir, not only its row.
        assertFalse(File(Anfitrion.app.filesDir, "sesiones/$id").exists())
    }

    @Test fun sesionQueYaNoEstaAvisa() {
        Anfitrion.abrir()
        regla.esperar(FILA)
        // Deleted after the list is drawn, so the row stays visible while its data is gone and
        // opening it must show the not-found notice.
        Repositorio(Anfitrion.app).borrar(id)
        regla.onNodeWithText(FILA).performClick()
        regla.esperar("sesión no encontrada")
    }
}
