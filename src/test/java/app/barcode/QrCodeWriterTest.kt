package app.barcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QrCodeWriterTest {
    @Test fun aUserIdBecomesACentredScaledCode() {
        // a version-1 code has 21 modules; with the default margin of 4 it needs 29, so 100 scales by 3
        val matrix = QrCodeWriter().encode("user-42", BarcodeFormat.QR_CODE, 100, 100)
        assertEquals(100, matrix.width)
        val offset = (100 - 21 * 3) / 2
        // the top-left finder pattern starts dark right at the offset, with light margin before it
        assertTrue(matrix.get(offset, offset))
        assertFalse(matrix.get(offset - 1, offset - 1))
    }

    @Test fun theMarginHintAndTheMinimumSizeAreHonoured() {
        val matrix = QrCodeWriter().encode("x", BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
        assertEquals(21, matrix.width)
        assertTrue(matrix.get(0, 0))
    }

    @Test(expected = IllegalArgumentException::class)
    fun otherFormatsAreRefused() {
        QrCodeWriter().encode("x", BarcodeFormat.EAN_13, 10, 10)
    }

    @Test(expected = IllegalArgumentException::class)
    fun emptyContentsAreRefused() {
        QrCodeWriter().encode("", BarcodeFormat.QR_CODE, 10, 10)
    }
}
