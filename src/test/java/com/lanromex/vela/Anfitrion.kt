package com.lanromex.vela

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanromex.vela.data.Ajustes
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Repositorio
import com.lanromex.vela.data.Segmento
import com.lanromex.vela.service.VigiliaService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * La parte del teléfono que Robolectric no hace, para las pruebas y el arranque: crea el
 * VigiliaService real y lo entrega a bindService, alimenta el micrófono con un WAV, dice al
 * reproductor la duración de cada audio y contesta el pedido de permiso.
 */
object Anfitrion {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var servicio: VigiliaService

    /** Antes de abrir la app: [wav] es lo que oye el micrófono (PCM 16 bit mono). */
    fun preparar(wav: File = File("src/test/resources/voz.wav")) {
        // DataStore queda vivo entre pruebas del mismo sandbox: se vuelve a los valores por defecto.
        val d = AjustesActuales()
        runBlocking {
            Ajustes(app).run {
                setSensibilidad(d.sensibilidad); setSampleRate(d.sampleRate); setPreRoll(d.preRollMs)
                setCola(d.colaSilencioMs); setMantenerPantalla(d.mantenerPantalla)
                setFormatoVigilia(d.formatoVigilia); setFormatoDia(d.formatoDia)
            }
        }
        // AndroidViewModelFactory guarda en un estático la primera Application; cada prueba trae la suya.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        servicio = Robolectric.setupService(VigiliaService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VigiliaService::class.java), servicio.onBind(null))
        val (pcm, rate) = leerWav(wav)
        // Robolectric pide la fuente en cada lectura: cada hilo de captura oye el WAV desde el principio.
        val microfonos = ConcurrentHashMap<Thread, Microfono>()
        ShadowAudioRecord.setSourceProvider { microfonos.getOrPut(Thread.currentThread()) { Microfono(pcm, rate) } }
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val audio = File(app.filesDir, "sesiones").walk()
                .first { it.name.startsWith("audio.") && DataSource.toDataSource(it.absolutePath) == ds }
            val log = JSONObject(File(audio.parentFile, "log.json").readText())
            ShadowMediaPlayer.MediaInfo(log.getInt("duracionSonoraMs"), 0)
        }
    }

    /** Abre MainActivity y contesta su pedido de micrófono con [microfono]. */
    fun abrir(microfono: Boolean = true): ActivityScenario<MainActivity> {
        val escena = ActivityScenario.launch(MainActivity::class.java)
        escena.onActivity { a ->
            if (microfono) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            shadowOf(a).lastRequestedPermission?.let {
                val r = if (microfono) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                @Suppress("DEPRECATION")
                a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(r))
            }
        }
        return escena
    }

    private fun leerWav(f: File): Pair<ShortArray, Int> {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        while (String(b.array(), p, 4) != "data") p += 8 + b.getInt(p + 4)
        return ShortArray(b.getInt(p + 4) / 2) { b.getShort(p + 8 + it * 2) } to b.getInt(24)
    }
}

/**
 * Micrófono del anfitrión: el WAV a ritmo real, llevado al sample rate de la captura, y luego
 * silencio. Grabadora lee de a 20 ms, así que su sample rate es lo pedido × 50.
 */
private class Microfono(private val pcm: ShortArray, private val rateWav: Int) :
    ShadowAudioRecord.AudioRecordSource {
    private var inicio = 0L
    private var leidas = 0L

    override fun readInShortArray(datos: ShortArray, desde: Int, n: Int, bloquea: Boolean): Int {
        val rate = n * 50
        if (inicio == 0L) inicio = System.nanoTime()
        for (i in 0 until n) {
            val j = ((leidas + i) * rateWav / rate).toInt()
            datos[desde + i] = if (j < pcm.size) pcm[j] else 0
        }
        leidas += n
        val espera = inicio + leidas * 1_000_000_000L / rate - System.nanoTime()
        if (espera > 0) Thread.sleep(espera / 1_000_000)
        return n
    }
}

/** Espera a que se cumpla [cond], dejando correr el hilo principal y su reloj (Robolectric no lo hace solo). */
fun ComposeTestRule.esperar(ms: Long = 10_000, cond: () -> Boolean) =
    waitUntil(ms) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }

/** Espera a que la pantalla muestre [texto]. */
fun ComposeTestRule.esperar(texto: String, ms: Long = 10_000) =
    esperar(ms) { onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

/** Toca el botón redondo de detener: el último tocable de GrabandoScreen (su rótulo va debajo, aparte). */
fun ComposeTestRule.detener() = onAllNodes(hasClickAction()).onLast().performClick()

/** Una sesión guardada de vigilia de un minuto, con dos fragmentos y un audio. */
fun guardarSesion(id: Long) {
    val repo = Repositorio(Anfitrion.app)
    repo.escribirLog(id, id, 16000, Modo.VIGILIA, Formato.AAC, 60_000, 6_000, listOf(
        Segmento(0, 1_000, 2_000, 0, -10f, -20f), Segmento(1, 30_000, 4_000, 2_000, -5f, -15f, "hola")))
    File(repo.carpeta(id), "audio.aac").writeBytes(ByteArray(64))
}
