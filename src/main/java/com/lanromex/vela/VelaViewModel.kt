/*
 * Drives the app's screen state and connects the UI to a bound recording service. Initialisation
 * binds the service, loads the session list and copies stored settings into cfg. grabar checks
 * microphone permission and, for meeting mode, whether the model is present, then starts the
 * service in the foreground. If the binder has not arrived yet, the requested mode waits in
 * modoPendiente and onServiceConnected starts it. Every field is Compose state, so screens
 * recompose when a call here changes it.
 */
package com.lanromex.vela

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.vela.audio.GrabadoraHolder
import com.lanromex.vela.audio.Transcriptor
import com.lanromex.vela.data.Ajustes
import com.lanromex.vela.data.AjustesActuales
import com.lanromex.vela.data.Formato
import com.lanromex.vela.data.Modo
import com.lanromex.vela.data.Repositorio
import com.lanromex.vela.data.Sesion
import com.lanromex.vela.service.VigiliaService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * ViewModel de la app: conecta con [VigiliaService] vía ServiceConnection;
 * la grabación la lleva el servicio.
 */
class VelaViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = Repositorio(app)
    val ajustes = Ajustes(app)

    var pantalla: Pantalla by mutableStateOf(Pantalla.Sesiones)
        private set
    var permiso by mutableStateOf(false)
    var errorMic by mutableStateOf<String?>(null)
        private set
    var sesiones by mutableStateOf<List<Sesion>>(emptyList())
        private set

    // Parámetros de captura (sensibilidad/sample rate/pre-roll/cola), persistidos y reactivos.
    var cfg by mutableStateOf(AjustesActuales())
        private set

    // Estado de descarga del modelo 🇪🇸 en la pantalla Modelo.
    var modeloDescargando by mutableStateOf(false)
        private set
    var modeloProgreso by mutableStateOf(0f)
        private set
    var modeloError by mutableStateOf<String?>(null)
        private set

    /**
     * Kept as Compose state so that reads of holder, which go through this field, recompose when
     * the binding connects or drops.
     */
    private var servicio by mutableStateOf<VigiliaService?>(null)
    /**
     * A mode asked for before the binder arrived. onServiceConnected uses it once and then clears
     * it.
     */
    private var modoPendiente: Modo? = null

    private val conexion = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? VigiliaService.LocalBinder)?.service ?: return
            servicio = service
            // When the service is already recording, its session is shown instead of starting
            // another, and any pending mode is dropped.
            if (service.holder.activa) {
                pantalla = Pantalla.Grabando
            } else {
                modoPendiente?.let { modo -> arrancar(modo) }
            }
            modoPendiente = null
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            servicio = null
        }
    }

    init {
        // BIND_AUTO_CREATE creates the service just for the binding. It becomes a started
        // foreground service only when grabar calls startForegroundService.
        app.bindService(Intent(app, VigiliaService::class.java), conexion, Context.BIND_AUTO_CREATE)
        recargar()
        // collectLatest keeps cfg equal to the stored settings for as long as viewModelScope
        // lives.
        viewModelScope.launch { ajustes.flujo.collectLatest { cfg = it } }
    }

    /** Holder de la sesión activa (o null). Usado por las pantallas. */
    val holder: GrabadoraHolder? get() = servicio?.holder

    fun recargar() {
        // The listing runs on IO, and the result is assigned back on viewModelScope's main
        // dispatcher.
        viewModelScope.launch { sesiones = withContext(Dispatchers.IO) { repo.listar() } }
    }

    fun grabar(modo: Modo) {
        errorMic = null
        if (!permiso) {
            errorMic = "hace falta permiso de micrófono"
            return
        }
        val app = getApplication<Application>()
        // 🇪🇸 sin modelo descargado: la reunión muestra su pantalla de descarga.
        if (modo == Modo.REUNION && !Transcriptor.modeloPresente(app)) {
            modeloError = null
            pantalla = Pantalla.Modelo
            return
        }
        // Started as well as bound, so the service keeps running independently of this binding.
        app.startForegroundService(Intent(app, VigiliaService::class.java))
        // When not bound yet, the screen still switches to Grabando at once, and recording begins
        // once onServiceConnected runs.
        if (servicio != null) arrancar(modo) else modoPendiente = modo
        pantalla = Pantalla.Grabando
    }

    /**
     * Descarga el modelo 🇪🇸 mostrando progreso; al terminar arranca la reunión.
     */
    fun descargarModelo() {
        // A second call while a download is running returns without doing anything.
        if (modeloDescargando) return
        modeloDescargando = true
        modeloProgreso = 0f
        modeloError = null
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    Transcriptor.descargar(getApplication()) { progreso ->
                        modeloProgreso = progreso
                    }
                }.isSuccess
            }
            modeloDescargando = false
            // On success this goes back through grabar, which now finds the model, checks
            // permission again and starts the meeting.
            if (ok) grabar(Modo.REUNION) else modeloError = "no se pudo descargar el modelo"
        }
    }

    private fun arrancar(modo: Modo) {
        // If servicio is null, nothing starts. The failure callback relaunches on viewModelScope
        // so the state changes happen on the main dispatcher.
        servicio?.iniciar(modo) {
            // Fallo al abrir el micrófono: volver a la lista mostrando el error.
            viewModelScope.launch {
                errorMic = "no se pudo abrir el micrófono"
                pantalla = Pantalla.Sesiones
            }
        }
    }

    fun detener() {
        // The id is read before the service is stopped. An id of 0 means there was no session and
        // shows the list; id 42 would open Pantalla.Ver(42).
        val id = holder?.sesionId ?: 0L
        servicio?.detener()
        recargar()
        pantalla = if (id != 0L) Pantalla.Ver(id) else Pantalla.Sesiones
    }

    fun abrir(id: Long) { pantalla = Pantalla.Ver(id) }
    fun irAjustes() { pantalla = Pantalla.Ajustes }
    fun volver() {
        // Going back from any screen returns to Grabando while a session is still active.
        pantalla = if (holder?.activa == true) Pantalla.Grabando else Pantalla.Sesiones
    }
    /**
     * Runs synchronously on the caller's thread, unlike recargar.
     */
    fun cargar(id: Long): Sesion? = repo.cargar(id)

    fun borrar(id: Long) {
        // Deletes synchronously on the caller's thread, then refreshes the list asynchronously.
        repo.borrar(id)
        recargar()
        pantalla = Pantalla.Sesiones
    }

    // --- Ajustes (persistidos) ---
    fun setSensibilidad(v: Float) = viewModelScope.launch { ajustes.setSensibilidad(v) }
    /**
     * Each setter returns the launched Job. The new value reaches cfg only through the collector
     * started in init.
     */
    fun setSampleRate(v: Int) = viewModelScope.launch { ajustes.setSampleRate(v) }
    fun setPreRoll(v: Int) = viewModelScope.launch { ajustes.setPreRoll(v) }
    fun setCola(v: Int) = viewModelScope.launch { ajustes.setCola(v) }
    fun setMantenerPantalla(v: Boolean) = viewModelScope.launch { ajustes.setMantenerPantalla(v) }
    fun setFormatoVigilia(v: Formato) = viewModelScope.launch { ajustes.setFormatoVigilia(v) }
    fun setFormatoDia(v: Formato) = viewModelScope.launch { ajustes.setFormatoDia(v) }

    override fun onCleared() {
        // Wrapped in runCatching because unbindService throws if the connection is no longer
        // bound.
        runCatching { getApplication<Application>().unbindService(conexion) }
        super.onCleared()
    }
}
