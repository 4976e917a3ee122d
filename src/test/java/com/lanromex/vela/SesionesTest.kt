package com.lanromex.vela

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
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

    @Test fun sinPermisoNoGraba() {
        Anfitrion.abrir(microfono = false)
        regla.onNodeWithText("grabar").performClick()
        regla.onNodeWithText("hace falta permiso de micrófono").assertExists()
    }
}
