package com.quadefen.android.ui.scanner

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold

/**
 * Takes a picture through the system camera and hands the text of the QR code in it to
 * [onImportLink]. The camera opens once when the screen opens; without a readable code the screen
 * stays, and its button takes another picture.
 */
@Composable
fun QrScannerScreen(
    onImportLink: (String) -> Unit,
    onBack: () -> Unit,
) {
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let(::decodeQr)?.let(onImportLink)
    }
    LaunchedEffect(Unit) { camera.launch(null) }
    ScreenScaffold(stringResource(R.string.main_scan_qr), onBack) {
        Button(onClick = { camera.launch(null) }, modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.main_scan_qr))
        }
    }
}

/** The text of the QR code in [bitmap], or null when none can be read. */
private fun decodeQr(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}
