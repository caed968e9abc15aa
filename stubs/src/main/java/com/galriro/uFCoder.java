/*
 * Stand-in for the uFR NFC reader and its vendor's native library (a device), so that the app runs
 * without the hardware. It keeps in the process whether the reader is open, and passes APDUs to the
 * card that lies on the reader.
 */
package com.galriro;

import android.content.Context;

public class uFCoder {

    /** Answers one command APDU with a response APDU, as a contactless card does. */
    public interface Card {
        byte[] transceive(byte[] command);
    }

    /** The card lying on the reader, or null when there is none. */
    public static Card card;

    private static boolean opened;

    public uFCoder(Context context) {
    }

    public String GetDllVersionStr() {
        return "stand-in";
    }

    public int ReaderOpen() {
        opened = true;
        return 0;
    }

    /**
     * This stub ignores every argument and always reports success, while the vendor library uses
     * them to find a reader and fails when there is none.
     */
    public int ReaderOpenEx(int readerType, String portName, char portInterface, String arg) {
        opened = true;
        return 0;
    }

    /** Light and sound signal; fails (non-zero) while the reader is not open. */
    public int ReaderUISignal(byte lightMode, byte soundMode) {
        return opened ? 0 : 1;
    }

    /** Sends a command APDU to the card on the reader; null when the reader is closed or no card lies on it. */
    public byte[] APDUTransceive(byte[] command) {
        Card current = card;
        return opened && current != null ? current.transceive(command) : null;
    }
}
