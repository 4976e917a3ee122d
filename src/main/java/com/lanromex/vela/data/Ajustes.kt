/*
 * Stores recording settings in a Preferences DataStore named "ajustes" and exposes them as a Flow
 * of AjustesActuales snapshots, filling a default for any key never written. Callers either
 * collect flujo to follow changes or call actuales() to read the current values once. Each setter
 * writes a single key inside its own edit transaction, so the other stored values keep what they
 * had. The two format choices are stored as enum names and parsed back with a fallback.
 */
package com.lanromex.vela.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every Ajustes instance and every Context of the app reach the same
 * DataStore file instead of opening it again.
 */
private val Context.dataStore by preferencesDataStore(name = "ajustes")

class Ajustes(private val context: Context) {

    // The key strings are the stored identity: renaming one makes the old value unreachable, and
    // reads then fall back to the defaults in flujo.
    private companion object {
        val SENSIBILIDAD = floatPreferencesKey("sensibilidad")
        val SAMPLE_RATE = intPreferencesKey("sample_rate")
        val PREROLL = intPreferencesKey("preroll_ms")
        val COLA = intPreferencesKey("cola_ms")
        val PANTALLA = booleanPreferencesKey("mantener_pantalla")
        val FMT_VIGILIA = stringPreferencesKey("fmt_vigilia")
        val FMT_DIA = stringPreferencesKey("fmt_dia")
    }

    /** Flujo de ajustes como snapshot. */
    val flujo: Flow<AjustesActuales> = context.dataStore.data.map { p ->
        AjustesActuales(
            sensibilidad = p[SENSIBILIDAD] ?: 0.5f,
            sampleRate = p[SAMPLE_RATE] ?: 16000,
            preRollMs = p[PREROLL] ?: 300,
            colaSilencioMs = p[COLA] ?: 800,
            mantenerPantalla = p[PANTALLA] ?: false,
            formatoVigilia = formatoDe(p[FMT_VIGILIA], Formato.AAC),
            formatoDia = formatoDe(p[FMT_DIA], Formato.M4A),
        )
    }

    // Un nombre de enum inválido no puede crashear: cae al por defecto.
    private fun formatoDe(v: String?, def: Formato): Formato =
        runCatching { if (v != null) Formato.valueOf(v) else def }.getOrDefault(def)

    /** Valores actuales una sola vez. */
    suspend fun actuales(): AjustesActuales = flujo.first()

    // edit suspends until the write is done, so after setSampleRate(44100) a call to actuales()
    // returns 44100 and flujo collectors get a new snapshot.
    suspend fun setSensibilidad(v: Float) = context.dataStore.edit { it[SENSIBILIDAD] = v }
    suspend fun setSampleRate(v: Int) = context.dataStore.edit { it[SAMPLE_RATE] = v }
    suspend fun setPreRoll(v: Int) = context.dataStore.edit { it[PREROLL] = v }
    suspend fun setCola(v: Int) = context.dataStore.edit { it[COLA] = v }
    suspend fun setMantenerPantalla(v: Boolean) = context.dataStore.edit { it[PANTALLA] = v }
    /** Cada ajuste de formato persiste por separado: nunca pierde el otro elegido. */
    suspend fun setFormatoVigilia(v: Formato) = context.dataStore.edit { it[FMT_VIGILIA] = v.name }
    suspend fun setFormatoDia(v: Formato) = context.dataStore.edit { it[FMT_DIA] = v.name }
}
