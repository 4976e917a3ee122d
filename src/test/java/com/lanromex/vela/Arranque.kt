package com.lanromex.vela

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque de la app aquí: MainActivity bajo Robolectric (el teléfono de reemplazo), con la
 * parte del anfitrión hecha, y una foto PNG de la pantalla. No es una prueba: corre con
 * `mvn test -Dtest=Arranque`, y estas propiedades:
 *  -Dvela.wav=archivo.wav        lo que oye el micrófono (PCM 16 bit mono; por defecto voz.wav)
 *  -Dvela.microfono=no           niega el permiso de micrófono
 *  -Dvela.pasos=grabar,6,detener textos a tocar y segundos a esperar, en orden
 *  -Dvela.png=target/vela.png    dónde guardar la foto
 *  -Dvela.modelo.url=…           de dónde baja el modelo la reunión (el servidor de stubs/)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val regla = createEmptyComposeRule()

    @Test fun arrancar() {
        Anfitrion.preparar(File(System.getProperty("vela.wav") ?: "src/test/resources/voz.wav"))
        Anfitrion.abrir(System.getProperty("vela.microfono") != "no").use { escena ->
            for (paso in System.getProperty("vela.pasos").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val segundos = paso.toDoubleOrNull()
                if (segundos != null) {
                    val fin = System.currentTimeMillis() + (segundos * 1000).toLong()
                    regla.esperar(fin - System.currentTimeMillis() + 5_000) { System.currentTimeMillis() >= fin }
                } else if (paso == "detener") regla.detener()
                else {
                    regla.esperar(paso)
                    regla.onAllNodesWithText(paso).onFirst().performClick()
                }
                regla.esperar { true }
            }
            val png = File(System.getProperty("vela.png") ?: "target/vela.png")
            regla.waitForIdle()
            escena.onActivity { a ->
                val vista = a.window.decorView
                val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(foto))
                png.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println(regla.onRoot().printToString().lines().filter { "Text = " in it }
                .joinToString("\n", "pantalla:\n") { it.substringAfter("Text = ") })
            println("foto: ${png.absolutePath}")
        }
    }
}
