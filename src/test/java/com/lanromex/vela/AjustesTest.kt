package com.lanromex.vela

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanromex.vela.data.Ajustes
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.data.Repositorio
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AjustesTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() = Anfitrion.preparar()

    @Test fun losAjustesPersistenYLaSiguienteGrabacionLosUsa() {
        Anfitrion.abrir().use {
            regla.onNodeWithText("ajustes").performClick()
            val deslizadores = regla.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            for ((i, v) in listOf(0.8f, 500f, 1500f).withIndex())
                deslizadores[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
            regla.onNodeWithText("44.1 kHz · alta").performClick()
            regla.onAllNodesWithText(".m4a")[0].performClick()     // vigilia
            regla.onAllNodesWithText(".aac")[1].performClick()     // grabar / reunión
            regla.onNode(isToggleable()).performClick()
            regla.esperar("1500 ms")
        }
        val esperado = AjustesActuales(0.8f, 44_100, 500, 1500, true, Formato.M4A, Formato.AAC)
        assertEquals(esperado, runBlocking { Ajustes(Anfitrion.app).actuales() })

        // una nueva apertura los muestra y la vigilia graba con ellos, con la pantalla encendida
        Anfitrion.abrir().use { escena ->
            regla.onNodeWithText("ajustes").performClick()
            regla.esperar("80%")
            regla.onNodeWithText("500 ms").assertExists()
            regla.onNodeWithText("‹ volver").performClick()
            regla.onNodeWithText("vigilia").performClick()
            regla.esperar("velando la noche")
            escena.onActivity {
                assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
            regla.detener()
            regla.esperar("vigilia nocturna · 44 kHz")
            assertTrue(Repositorio(Anfitrion.app).listar().single().audio.name == "audio.m4a")
        }
    }
}
