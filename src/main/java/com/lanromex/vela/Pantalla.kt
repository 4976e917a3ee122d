package com.lanromex.vela

/** Pantallas de la app; [com.lanromex.vela.ui.VelaApp] muestra la actual. */
sealed interface Pantalla {
    data object Sesiones : Pantalla
    data object Grabando : Pantalla
    data class Ver(val id: Long) : Pantalla
    data object Modelo : Pantalla
    data object Ajustes : Pantalla
}
