/*
 * Fills the whole window and picks which screen to draw from the view model's current screen
 * value. Each screen's callbacks go straight to view-model methods, so screens raise events and
 * the view model decides where to go next. The Ver case loads its session by id and shows a
 * centered notice when loading returns null.
 */
package com.lanromex.vela.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.lanromex.vela.Pantalla
import com.lanromex.vela.VelaViewModel
import com.lanromex.vela.data.Modo
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.vacio

/** Enrutador de pantallas según la pantalla actual del [vm]. */
@Composable
fun VelaApp(vm: VelaViewModel) {
    // Background comes before the inset padding, so the color fills behind the status and
    // navigation bars while the content stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // Binding p gives the Ver branch access to the id carried by that variant; the other
        // branches match fixed cases.
        when (val p = vm.pantalla) {
            // The three record buttons call the same grabar method, each with a different Modo.
            Pantalla.Sesiones -> SesionesScreen(
                sesiones = vm.sesiones,
                errorMic = vm.errorMic,
                onGrabarNormal = { vm.grabar(Modo.NORMAL) },
                onGrabarVigilia = { vm.grabar(Modo.VIGILIA) },
                onGrabarReunion = { vm.grabar(Modo.REUNION) },
                onAbrir = { sesionId -> vm.abrir(sesionId) },
                onAjustes = vm::irAjustes,
            )
            // The keep-screen-on flag comes from the shared settings, so a change made in Ajustes
            // applies here.
            Pantalla.Grabando -> GrabandoScreen(
                holder = vm.holder,
                mantenerPantalla = vm.cfg.mantenerPantalla,
                onDetener = vm::detener,
            )
            is Pantalla.Ver -> {
                // Se carga una sola vez por id (remember con clave), no en cada recomposición.
                val sesion = remember(p.id) { vm.cargar(p.id) }
                // A null result from cargar, for example an id whose session has been deleted,
                // shows a message instead of SesionScreen.
                if (sesion == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("sesión no encontrada", color = muyTenue, fontSize = 14.sp)
                    }
                } else {
                    SesionScreen(
                        sesion = sesion,
                        onVolver = vm::volver,
                        onBorrar = { sesionId -> vm.borrar(sesionId) },
                    )
                }
            }
            Pantalla.Modelo -> ModeloScreen(
                descargando = vm.modeloDescargando,
                progreso = vm.modeloProgreso,
                error = vm.modeloError,
                onDescargar = vm::descargarModelo,
                onVolver = vm::volver,
            )
            // Each setting has its own setter reference; Ver, Modelo and Ajustes all go back
            // through vm.volver.
            Pantalla.Ajustes -> AjustesScreen(
                cfg = vm.cfg,
                onSensibilidad = vm::setSensibilidad,
                onSampleRate = vm::setSampleRate,
                onPreRoll = vm::setPreRoll,
                onCola = vm::setCola,
                onMantenerPantalla = vm::setMantenerPantalla,
                onFormatoVigilia = vm::setFormatoVigilia,
                onFormatoDia = vm::setFormatoDia,
                onVolver = vm::volver,
            )
        }
    }
}
