package com.lanromex.vela.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.vela.ui.theme.muyTenue
import com.lanromex.vela.ui.theme.neonRosa
import com.lanromex.vela.ui.theme.tenue
import com.lanromex.vela.ui.theme.vacio

/** Descarga del modelo en español que necesita la reunión; progreso 0..1, o -1 si no se sabe. */
@Composable
fun ModeloScreen(
    descargando: Boolean,
    progreso: Float,
    error: String?,
    onDescargar: () -> Unit,
    onVolver: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text("‹ volver", color = tenue, fontSize = 15.sp,
            modifier = Modifier.clickable(onClick = onVolver).padding(top = 12.dp, bottom = 4.dp))
        Text("reunión", color = neonRosa, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("para transcribir sin conexión hace falta el modelo de voz en español; se descarga una sola vez",
            color = muyTenue, fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        if (descargando) {
            if (progreso < 0f) LinearProgressIndicator(Modifier.fillMaxWidth(), color = neonRosa)
            else {
                LinearProgressIndicator({ progreso }, Modifier.fillMaxWidth(), color = neonRosa)
                Text("%.0f%%".format(progreso * 100), color = tenue, fontSize = 13.sp)
            }
        } else {
            Text("descargar", color = vacio, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(neonRosa)
                    .clickable(onClick = onDescargar).padding(horizontal = 24.dp, vertical = 12.dp))
        }
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = neonRosa, fontSize = 13.sp)
        }
    }
}
