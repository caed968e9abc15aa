/*
 * Runs complete passport reads against a PassportChip built from a made-up DG1, DG2 and EF.SOD,
 * through both the phone's NFC and the uFR reader. The chip receives APDUs through uFCoder.card
 * for the reader and through ShadowChipIsoDep for the phone's IsoDep tag. Each read goes the way a
 * user does, from the main screen through manual MRZ entry, then polls the status text until the
 * worker thread has finished. The tests vary the saved settings, the MRZ data, the signed files
 * and the host, and check what the read screen and the posted JSON show.
 */
package com.galriro.epassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.uFCoder;
import com.sun.net.httpserver.HttpServer;

import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import chip.PassportChip;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadPassportActivityTest.ShadowChipIsoDep.class)
public class ReadPassportActivityTest {

    /** Hands the APDUs that the app sends through the tag's IsoDep to the chip stand-in. */
    @Implements(IsoDep.class)
    public static class ShadowChipIsoDep extends ShadowIsoDep {
        /**
         * Static because Robolectric creates the shadow itself; read() sets it before a tag is
         * dispatched.
         */
        static uFCoder.Card card;

        @Implementation
        protected byte[] transceive(byte[] data) {
            return card.transceive(data);
        }
    }

    /**
     * The MRZ fields that both DG1 and the chip are built from, so BAC succeeds when they are
     * entered unchanged.
     */
    private static final String NUMBER = "L898902C3";
    private static final String BIRTH = "740812";
    private static final String EXPIRY = "341231";
    /**
     * Base64 of a PKCS#8 EC private key; the valid cases need it to match the certificate's public
     * key.
     */
    private static final String SIGNER_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgfhUi1OSZCvPzu+AwbFAX1d5Ihmx249gVBmJrhHS5CMahRANCAATf+qDcEOmkkHh+OxExsjCidy0sAdcAmIXcFcvK43HmUYvgSGw8ODw1GL5MXxexE1AL8R6yHXxzCAKgoGvxod+I";
    /**
     * Base64 of the X.509 certificate placed in the SOD, whose key isValid verifies with.
     */
    private static final String SIGNER_CERTIFICATE = "MIIBlTCCATugAwIBAgIUcxWI81PRFtQiS02NS4k9mKP6hN8wCgYIKoZIzj0EAwIwHzELMAkGA1UEBhMCVVQxEDAOBgNVBAMMB1Rlc3QgRFMwIBcNMjYxMjE2MTA1NjI2WhgPMjEyNjExMjIxMDU2MjZaMB8xCzAJBgNVBAYTAlVUMRAwDgYDVQQDDAdUZXN0IERTMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE3/qg3BDppJB4fjsRMbIwonctLAHXAJiF3BXLyuNx5lGL4EhsPDg8NRi+TF8XsRNQC/Eesh18cwgCoKBr8aHfiKNTMFEwHQYDVR0OBBYEFO2TM/9vXFUrtCVZxiWELJZvYZapMB8GA1UdIwQYMBaAFO2TM/9vXFUrtCVZxiWELJZvYZapMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgFdBG/l6p5Cz7lyo2z6UxyhdT4bIgDyiDC/0CeambbgECIQCwEL6vJd4Us3/r3WSzfHJiNde/sPi5FbP3Ns8/4dP+Ug==";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    /**
     * Card files by file identifier, handed to the chip; tests may swap entries before reading.
     */
    private final Map<Short, byte[]> files = new HashMap<>();
    /**
     * Data group hashes by number, which the SOD is signed over.
     */
    private final Map<Integer, byte[]> hashes = new HashMap<>();

    /**
     * Only the surname varies, so a changed DG1 can be made that still matches the BAC key.
     */
    private static byte[] dg1(String surname) {
        return new DG1File(MRZInfo.createTD3MRZInfo("P<", "UTO", surname, "ANNA", NUMBER, "UTO", BIRTH,
                Gender.FEMALE, EXPIRY, "")).getEncoded();
    }

    /** EF.SOD over the hashes, signed with the given key, with the test document signer's certificate. */
    private byte[] sod(PrivateKey key) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(SIGNER_CERTIFICATE)));
        // Signs whatever hashes holds at the time, so hashes must be filled before this is called.
        return new SODFile("SHA-256", "SHA256withECDSA", hashes, key, certificate).getEncoded();
    }

    /** A made-up passport: DG1, DG2 with a small JPEG, and an EF.SOD signed by a test document signer. */
    public ReadPassportActivityTest() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 black JPEG is enough for BitmapFactory to decode a picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        FaceImageInfo image = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0,
                new FaceImageInfo.FeaturePoint[0], 8, 8, new ByteArrayInputStream(jpeg.toByteArray()), jpeg.size(),
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(PassportService.EF_DG1, dg1("ERIKSSON"));
        files.put(PassportService.EF_DG2, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded());

        // Hashed from the exact encoded bytes the chip returns, just as isValid hashes what it
        // reads.
        hashes.put(1, MessageDigest.getInstance("SHA-256").digest(files.get(PassportService.EF_DG1)));
        hashes.put(2, MessageDigest.getInstance("SHA-256").digest(files.get(PassportService.EF_DG2)));
        files.put(PassportService.EF_SOD, sod(KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNER_KEY)))));
        // Lets MainActivity open straight to the main screen.
        pref.edit().putBoolean("PrivacyPolicyAccepted", true).commit();
    }

    /** Goes from the main screen through manual MRZ entry to the read screen, and waits for the read. */
    private ReadPassportActivity read(int device, String number) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PassportChip chip = new PassportChip(NUMBER, BIRTH, EXPIRY, files);
        // For uFR the chip is attached to the reader and the reader opened, since Start refuses
        // otherwise.
        if (device == 1) {
            uFCoder.card = chip;
            main.findViewById(R.id.ufrRB).performClick();
            main.findViewById(R.id.btnReaderOpen).performClick();
        } else {
            ShadowChipIsoDep.card = chip;
            // For the phone the IsoDep shadow answers with the chip, and NFC must be present and
            // on for Start.
            MainActivityTest.phoneNfc(context, true);
        }
        // A wrong number still passes the length check but gives a BAC key that the chip refuses.
        Intent intent = MainActivityTest.enterManually(main, number, BIRTH, EXPIRY);
        ReadPassportActivity activity = Robolectric.buildActivity(ReadPassportActivity.class, intent).setup().get();
        if (device == 0) {
            // Only the phone path needs a tag; the uFR path starts reading in onCreate.
            shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(Tag.createMockTag(new byte[4],
                    new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L));
        }
        // Up to 400 waits of 25 ms, about 10 seconds; idling the main looper runs the status
        // updates the worker posted. (?s) lets the pattern span the extra send line.
        for (int i = 0; i < 400 && !text(activity, R.id.statusText).matches("(?s)(Passport read|Reading failed).*"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(ReadPassportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void readsThroughEachDevice() throws Exception {
        for (int device = 0; device <= 1; device++) {
            ReadPassportActivity activity = read(device, NUMBER);
            // The default settings read all three parts.
            assertEquals("Passport read", text(activity, R.id.statusText));
            assertTrue(text(activity, R.id.dataText).contains("Surname: ERIKSSON"));
            assertTrue(text(activity, R.id.dataText).contains("Document is valid"));
            assertNotNull(((ImageView) activity.findViewById(R.id.faceImage)).getDrawable());
        }
    }

    @Test
    public void wrongMrzDataIsRefused() throws Exception {
        // BAC fails, so the read ends in the failure status.
        assertTrue(text(read(0, "X00000000"), R.id.statusText).startsWith("Reading failed"));
    }

    @Test
    public void settingsTurnedOffLeaveTheirPartOut() throws Exception {
        // With only the validity check on, DG1 is still read to be hashed, but nothing else is
        // shown.
        pref.edit().putBoolean("ReadPersonal", false).putBoolean("ExtractPicture", false).commit();
        ReadPassportActivity activity = read(1, NUMBER);
        assertEquals("Document is valid\n", text(activity, R.id.dataText));
        assertNull(((ImageView) activity.findViewById(R.id.faceImage)).getDrawable());
    }

    @Test
    public void changesAfterSigningAreNotValid() throws Exception {
        // put returns the original DG1 so it can be restored; the new surname no longer matches
        // its signed hash.
        byte[] dg1 = files.put(PassportService.EF_DG1, dg1("MALLORY"));
        assertTrue(text(read(1, NUMBER), R.id.dataText).contains("Document is NOT valid"));

        files.put(PassportService.EF_DG1, dg1);
        // The hashes match again, but a fresh random key makes the signature fail against the
        // certificate.
        files.put(PassportService.EF_SOD, sod(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate()));
        assertTrue(text(read(1, NUMBER), R.id.dataText).contains("Document is NOT valid"));
    }

    @Test
    public void sendsTheDataToTheHostOnlyWhenSendingIsOn() throws Exception {
        List<String> posts = new ArrayList<>();
        // Port 0 takes any free port; the handler keeps each request body and answers 200 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/passports";
        pref.edit().putString("HostString", host).commit();
        // SendAutomatically is still off by default, so nothing is posted.
        read(1, NUMBER);
        assertTrue(posts.isEmpty());

        pref.edit().putBoolean("SendAutomatically", true).commit();
        // The post result becomes the status's second line.
        assertEquals("Passport read\nData sent to " + host, text(read(1, NUMBER), R.id.statusText));
        JSONObject data = new JSONObject(posts.get(0));
        assertEquals("ERIKSSON", data.getString("surname"));
        assertTrue(data.getBoolean("valid"));

        // A host that can't be reached: the failure shows, and the data read stays.
        server.stop(0);
        ReadPassportActivity activity = read(1, NUMBER);
        assertTrue(text(activity, R.id.statusText).startsWith("Passport read\nSending failed"));
        assertTrue(text(activity, R.id.dataText).contains("Surname: ERIKSSON"));
    }
}
