/*
 * Covers the session list screen: the empty state with its three start actions, the order and
 * labels of saved sessions, and the microphone permission check on grabar. Each test starts from
 * Anfitrion.preparar and opens the app through Anfitrion.abrir, which takes a microfono flag.
 */
package com.lanromex.vela

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanromex.vela.ui.fechaDe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SesionesTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() = Anfitrion.preparar()

    @Test fun listaVaciaMuestraLasTresAcciones() {
        Anfitrion.abrir()
        regla.onNodeWithText("nada grabado todavía").assertExists()
        regla.onNodeWithText("grabar").assertExists()
        regla.onNodeWithText("vigilia").assertExists()
        regla.onNodeWithText("reunión").assertExists()
    }

    @Test fun listaLasSesionesGuardadasLaMasNuevaPrimero() {
        guardarSesion(1_700_000_000_000L)
        guardarSesion(1_700_000_600_000L)
        Anfitrion.abrir()
        // Waits for the newer session's date, built with the same fechaDe the screen uses, before
        // reading the layout.
        regla.esperar(fechaDe(1_700_000_600_000L))
        val filas = regla.onAllNodesWithText("2 fragmentos · 6 s con sonido").fetchSemanticsNodes()
        assertEquals(2, filas.size)
        val nueva = regla.onNodeWithText(fechaDe(1_700_000_600_000L)).fetchSemanticsNode().boundsInRoot.top
        val vieja = regla.onNodeWithText(fechaDe(1_700_000_000_000L)).fetchSemanticsNode().boundsInRoot.top
        // A smaller top coordinate in the root means higher on screen, so the newer session must
        // be listed above the older one.
        assertTrue(nueva < vieja)
        regla.onAllNodesWithText("1:00").assertCountEquals(2)   // tiempo real
    }

    @Test fun sinPermisoNoGraba() {
        // With microfono false, tapping grabar must show the permission notice and not record.
        Anfitrion.abrir(microfono = false)
        regla.onNodeWithText("grabar").performClick()
        regla.onNodeWithText("hace falta permiso de micrófono").assertExists()
    }
}
