/*
 * Stand-in for an ePassport chip (a device), so that the app can be run and tested without a
 * passport. Given the MRZ data and the files that it holds (EF.COM, DG1, DG2, EF.SOD, by file
 * identifier), it answers as ICAO 9303 says a chip with BAC does: SELECT of the eMRTD applet,
 * GET CHALLENGE and EXTERNAL AUTHENTICATE, refused for keys that do not match the MRZ data, then,
 * under 3DES secure messaging, SELECT of a file and READ BINARY.
 */
package chip;

import com.galriro.uFCoder;

import org.jmrtd.Util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Acts as the chip behind the card interface. The constructor derives the BAC keys from the MRZ
 * data. Before a session exists, transceive handles the plain commands, and authenticate sets the
 * session keys and the send sequence counter. After that, secure-messaging commands go to secure,
 * which raises the counter once for the command and once for the answer. A bad MAC or a new applet
 * SELECT drops the session.
 */
public class PassportChip implements uFCoder.Card {

    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final SecretKey keyEnc;
    private final SecretKey keyMac;
    private final Map<Short, byte[]> files;
    private final SecureRandom random = new SecureRandom();
    private byte[] challenge;
    private SecretKey sessionEnc;
    private SecretKey sessionMac;
    private long ssc;
    private byte[] selected;

    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, Map<Short, byte[]> files)
            throws GeneralSecurityException {
        byte[] keySeed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true);
        keyEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        keyMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        this.files = files;
    }

    @Override
    public synchronized byte[] transceive(byte[] apdu) {
        try {
            if (sessionMac != null && (apdu[0] & 0x0C) == 0x0C) {
                return secure(apdu);
            }
            byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length > 5 ? 5 + (apdu[4] & 0xFF) : 5);
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    if (apdu[2] != 0x04 || !Arrays.equals(data, APPLET)) {
                        return status(0x6982);
                    }
                    sessionEnc = sessionMac = null;
                    return status(0x9000);
                case 0x84:
                    challenge = randomBytes(8);
                    return concat(challenge, status(0x9000));
                case 0x82:
                    return authenticate(data);
                default:
                    return status(0x6982);
            }
        } catch (GeneralSecurityException e) {
            return status(0x6F00);
        }
    }

    /** EXTERNAL AUTHENTICATE of BAC: checks the terminal's cryptogram and sets up the session keys. */
    private byte[] authenticate(byte[] data) throws GeneralSecurityException {
        byte[] cryptogram = Arrays.copyOf(data, 32);
        if (challenge == null || data.length != 40
                || !Arrays.equals(mac(keyMac, cryptogram), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6300);
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE, keyEnc, cryptogram);
        byte[] rndIfd = Arrays.copyOfRange(plain, 0, 8);
        byte[] rndIcc = Arrays.copyOfRange(plain, 8, 16);
        if (!Arrays.equals(rndIcc, challenge)) {
            return status(0x6300);
        }
        challenge = null;
        byte[] keyIcc = randomBytes(16);
        byte[] answer = cipher(Cipher.ENCRYPT_MODE, keyEnc, concat(rndIcc, rndIfd, keyIcc));

        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (plain[16 + i] ^ keyIcc[i]);
        }
        sessionEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE);
        sessionMac = Util.deriveKey(sessionSeed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).getLong();
        return concat(answer, mac(keyMac, answer), status(0x9000));
    }

    /** A command under secure messaging: checks its MAC, runs it and protects the answer. */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        ssc++;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] encrypted = null;
        byte[] checksum = null;
        int le = 256;
        int macStart = body.length;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int length = body[i + 1] & 0xFF;
            int head = 2;
            // Only one-byte lengths and 0x81 lengths are read. A 0x82 length, which BER-TLV
            // allows, is taken here as a value length of 130.
            if (length == 0x81) {
                length = body[i + 2] & 0xFF;
                head = 3;
            }
            byte[] value = Arrays.copyOfRange(body, i + head, i + head + length);
            if (tag == 0x87) {
                encrypted = Arrays.copyOfRange(value, 1, value.length);
            } else if (tag == 0x97 && value[value.length - 1] != 0) {
                le = value[value.length - 1] & 0xFF;
            } else if (tag == 0x8E) {
                checksum = value;
                macStart = i;
            }
            i += head + length;
        }
        byte[] header = Util.pad(Arrays.copyOf(apdu, 4), 8);
        if (checksum == null || !Arrays.equals(checksum, mac(sessionMac, concat(counter(), header, Arrays.copyOf(body, macStart))))) {
            sessionEnc = sessionMac = null;
            return status(0x6988);
        }

        byte[] answer = new byte[0];
        int status = 0x9000;
        if ((apdu[1] & 0xFF) == 0xA4 && encrypted != null) {
            byte[] fid = Util.unpad(cipher(Cipher.DECRYPT_MODE, sessionEnc, encrypted));
            selected = files.get((short) (((fid[0] & 0xFF) << 8) | (fid[1] & 0xFF)));
            status = selected == null ? 0x6A82 : 0x9000;
        } else if ((apdu[1] & 0xFF) == 0xB0) {
            // P1 bit 8 is masked off and the rest read as an offset into the selected file. ISO
            // 7816-4 instead reads a P1 with bit 8 set as a short file identifier, with the offset
            // in P2.
            int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
            if (selected == null) {
                status = 0x6986;
            } else if (offset > selected.length) {
                status = 0x6B00;
            } else {
                answer = Arrays.copyOfRange(selected, offset, Math.min(offset + le, selected.length));
            }
        } else {
            status = 0x6D00;
        }

        ssc++;
        byte[] dataObject = new byte[0];
        if (answer.length > 0) {
            byte[] value = concat(new byte[]{1}, cipher(Cipher.ENCRYPT_MODE, sessionEnc, Util.pad(answer, 8)));
            byte[] length = value.length < 128 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
            dataObject = concat(new byte[]{(byte) 0x87}, length, value);
        }
        byte[] statusObject = concat(new byte[]{(byte) 0x99, 2}, status(status));
        byte[] checksumObject = concat(new byte[]{(byte) 0x8E, 8}, mac(sessionMac, concat(counter(), dataObject, statusObject)));
        return concat(dataObject, statusObject, checksumObject, status(0x9000));
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
