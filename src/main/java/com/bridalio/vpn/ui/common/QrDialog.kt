/*
 * Shows a string as a QR code inside a Material3 alert dialog with a close button and a hint line.
 * qrBitmap encodes the string with ZXing into a bit matrix and writes each module as one black or
 * white pixel. The dialog caches that bitmap for each content value. It then scales the bitmap up
 * on screen without smoothing, inside a white padded frame.
 */
package com.bridalio.vpn.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows [content] as a QR code in a dialog. ZXing only encodes the matrix;
 * we draw it ourselves onto a bitmap.
 */
@Composable
fun QrDialog(content: String, onDismiss: () -> Unit) {
    // Keyed on content, so encoding runs again only when the text changes and not on every
    // recomposition.
    val bitmap = remember(content) { qrBitmap(content) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.connect_qr)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The white padded frame is the light quiet zone around the code, because the
                // matrix is encoded with zero margin. It also keeps the code readable when the
                // theme background is dark.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The bitmap has one pixel per module, so it is stretched to 240dp.
                    // FilterQuality.None keeps module edges sharp instead of blurring them.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(240.dp),
                        filterQuality = FilterQuality.None,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.connect_qr_hint), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

private fun qrBitmap(content: String): ImageBitmap {
    val writer = QRCodeWriter()
    // Width and height of 0 make the writer return its minimum size, one cell per module. MARGIN 0
    // drops the built-in quiet zone, which the Box padding replaces.
    val matrix = writer.encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    // Row-major pixel buffer, one entry per matrix cell.
    val pixels = IntArray(matrix.width * matrix.height)
    for (i in pixels.indices) {
        // For example, with width 25, index 27 gives x = 2 and y = 1.
        val x = i % matrix.width
        val y = i / matrix.width
        // These are opaque ARGB colours. The literals are Longs because they exceed the Int range,
        // so toInt keeps their bit pattern.
        pixels[i] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // Builds an ARGB_8888 bitmap exactly the size of the matrix, and asImageBitmap adapts it for
    // Compose's Image.
    val bmp = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    return bmp.asImageBitmap()
}
