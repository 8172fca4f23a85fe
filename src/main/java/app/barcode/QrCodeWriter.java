/*
 * Turns a text string into a QR code bitmap using the ZXing encoder. encode checks the contents,
 * the format and the sizes, and reads the optional error-correction and margin hints. It then
 * passes the encoded QRCode to renderMatrix. renderMatrix scales each module into a square block
 * and centres the code on a canvas at least as large as requested.
 */
package app.barcode;

import com.google.zxing.WriterException;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class QrCodeWriter implements Writer {
    /**
     * Each module whose value is 1 becomes a scale-by-scale filled block. The margin only enlarges
     * the minimum canvas and is never drawn itself.
     */
    public static BitMatrix renderMatrix(QRCode code, int width, int height, int margin) {

        ByteMatrix input;
        input = code.getMatrix();

        if (input != null) {
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            int doubleMargin = margin << 1;
            int paddedWidth = inputWidth + doubleMargin;
            int paddedHeight = doubleMargin + inputHeight;
            // The canvas never shrinks below the padded code size, so width or height 0 gives the
            // smallest bitmap.
            int targetWidth = java.lang.Math.max(width, paddedWidth);
            int targetHeight = java.lang.Math.max(height, paddedHeight);

            // Integer division keeps the blocks the same size. For a 21x21 matrix with margin 4
            // the padded side is 29, so on a 100x100 canvas the scale is 100/29 = 3 and the offset
            // is (100-63)/2 = 18.
            int scale = Math.min(targetWidth / paddedWidth, targetHeight / paddedHeight);
            // outputWidth and outputHeight hold the offset of the centred code
            int outputWidth = (targetWidth - (inputWidth * scale)) / 2;
            int outputHeight = (targetHeight - (inputHeight * scale)) / 2;
            BitMatrix output = new BitMatrix(targetWidth, targetHeight);
            for (int i = 0; i < inputHeight; i++) {
                int outputX = outputWidth;
                for (int j = 0; j < inputWidth; j++) {
                    // The column index goes first, because ByteMatrix.get takes x before y.
                    if (input.get(j, i) == 1) {
                        output.setRegion(outputX, outputHeight, scale, scale);
                    }
                    outputX += scale;
                }
                outputHeight += scale;
            }
            return output;
        } else {
            // A QRCode with no matrix cannot be drawn, so this fails instead of returning an empty
            // bitmap.
            throw new IllegalStateException();
        }

    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(
        String contents,
        BarcodeFormat format,
        int width,
        int height,
        Map hints
    ) throws WriterException {
        // Empty contents are rejected before the format check, so they fail even for other
        // formats.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format == BarcodeFormat.QR_CODE) {
            // Zero is accepted here, since renderMatrix raises any smaller size to the padded code
            // size.
            if (width >= 0 && height >= 0) {
                ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
                // These defaults hold unless the hints map overrides them: the lowest correction
                // level, L, and a four-module margin.
                int margin = 4;

                if (hints != null) {
                    if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                        // The hint is read through its string form, so either an
                        // ErrorCorrectionLevel or its name works. Any other value makes valueOf
                        // throw.
                        errorCorrectionLevel = ErrorCorrectionLevel.valueOf(
                            hints.get(EncodeHintType.ERROR_CORRECTION).toString()
                        );
                    }
                    if (hints.containsKey(EncodeHintType.MARGIN)) {
                        margin = Integer.parseInt(
                            hints.get(EncodeHintType.MARGIN).toString()
                        );
                    }
                }
                // The same hints are also passed to the ZXing encoder, which may read further keys
                // such as the character set.
                return renderMatrix(Encoder.encode(contents, errorCorrectionLevel, hints), width, height, margin);
            }

            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        throw new IllegalArgumentException("Can only encode QR_CODE, but got ".concat(String.valueOf(format)));
    }
}
