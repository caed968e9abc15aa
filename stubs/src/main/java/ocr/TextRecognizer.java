/*
 * Stand-in for an OCR engine, since none that runs here is served. It reads the luminance plane of
 * a camera frame as the text that it shows: its bytes as ASCII characters, zero bytes left out.
 */
package ocr;

import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    public String recognize(byte[] frame, int width, int height) {
        int length = Math.min(frame.length, width * height);
        return new String(frame, 0, length, StandardCharsets.US_ASCII).replace("\0", "");
    }
}
