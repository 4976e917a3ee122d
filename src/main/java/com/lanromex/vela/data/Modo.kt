package com.lanromex.vela.data

/** Modo de captura de una sesión. */
enum class Modo { NORMAL, VIGILIA, REUNION }
