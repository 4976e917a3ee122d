package com.lanromex.vela.data

/** Formato de salida del audio, con la extensión de su archivo. */
enum class Formato(val ext: String) { AAC("aac"), M4A("m4a") }
