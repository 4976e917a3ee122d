package com.lanromex.vela

import com.lanromex.vela.audio.Puerta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PuertaTest {
    @Test fun abreSobreElSueloYCierraConHisteresis() {
        val p = Puerta(0.5f)                  // abre a suelo + 10 dB, cierra bajo suelo + 4.5 dB
        repeat(200) { p.procesar(-60f) }
        assertEquals(-60f, p.sueloDb, 0.1f)
        assertFalse(p.procesar(-51f))
        assertTrue(p.procesar(-45f))
        assertTrue(p.procesar(-55f))          // entre ambos umbrales sigue abierta
        val suelo = p.sueloDb
        repeat(50) { p.procesar(-20f) }
        assertEquals(suelo, p.sueloDb)        // abierta, el suelo no sube con la voz
        assertFalse(p.procesar(-58f))
    }

    @Test fun laSensibilidadAchicaElMargen() {
        val alta = Puerta(1f)
        val baja = Puerta(0f)
        assertTrue(alta.procesar(-45f))       // -50 + 4
        assertFalse(baja.procesar(-45f))      // -50 + 16
    }
}
