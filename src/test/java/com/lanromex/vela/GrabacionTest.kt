package com.lanromex.vela

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class GrabacionTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() = Anfitrion.preparar()

    private fun log(): JSONObject {
        val dir = File(Anfitrion.app.filesDir, "sesiones").listFiles()!!.single()
        return JSONObject(File(dir, "log.json").readText())
    }

    @Test fun grabarGuardaUnFragmentoPorRafaga() {
        Anfitrion.abrir()
        regla.onNodeWithText("grabar").performClick()
        regla.esperar("sonido detectado")
        regla.esperar("en silencio · escuchando")
        regla.esperar("sonido detectado")
        regla.esperar(6_000) { Anfitrion.servicio.holder.segmentos.size == 2 }
        regla.detener()
        regla.esperar("grabación · 16 kHz")
        val log = log()
        val segs = log.getJSONArray("segmentos")
        assertEquals(2, segs.length())
        assertTrue(File(File(Anfitrion.app.filesDir, "sesiones/${log.getLong("id")}"), "audio.m4a").length() > 0)
    }
}
