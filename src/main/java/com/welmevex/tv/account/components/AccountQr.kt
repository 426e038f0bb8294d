/*
 * Renders a verification URI as a QR code image: ZXing encodes it into a bit matrix on a
 * background dispatcher, the matrix is painted into a square bitmap, and the Image appears only
 * once that bitmap exists.
 */
package com.welmevex.tv.account.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AccountQr(
    verificationUri: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on verificationUri, so a new URI restarts encoding; the state stays null until the
    // first bitmap is ready.
    val bitmap by produceState<Bitmap?>(initialValue = null, verificationUri) {
        value = withContext(Dispatchers.Default) {
            // Any encoding or bitmap failure becomes null, which leaves the composable showing
            // nothing.
            runCatching {
                val matrix = MultiFormatWriter().encode(
                    verificationUri,
                    BarcodeFormat.QR_CODE,
                    QR_BITMAP_SIZE,
                    QR_BITMAP_SIZE,
                )
                val pixels = IntArray(QR_BITMAP_SIZE * QR_BITMAP_SIZE)
                for (pixelIndex in pixels.indices) {
                    // Pixels are row-major: index 650 gives x = 650 % 320 = 10 and y = 650 / 320 =
                    // 2.
                    val x = pixelIndex % QR_BITMAP_SIZE
                    val y = pixelIndex / QR_BITMAP_SIZE
                    pixels[pixelIndex] = if (matrix.get(x, y)) {
                        android.graphics.Color.BLACK
                    } else {
                        android.graphics.Color.WHITE
                    }
                }
                Bitmap.createBitmap(
                    QR_BITMAP_SIZE,
                    QR_BITMAP_SIZE,
                    Bitmap.Config.ARGB_8888,
                ).apply {
                    // Stride equals the width because the array holds rows back to back with no
                    // padding.
                    setPixels(pixels, 0, QR_BITMAP_SIZE, 0, 0, QR_BITMAP_SIZE, QR_BITMAP_SIZE)
                }
            }.getOrNull()
        }
    }

    bitmap?.let { qrBitmap ->
        Image(
            bitmap = qrBitmap.asImageBitmap(),
            contentDescription = "QR для входа через Telegram",
            modifier = modifier.size(196.dp),
        )
    }
}

private const val QR_BITMAP_SIZE = 320
