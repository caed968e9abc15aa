/*
 * Reads a passport chip over BAC with the document number, birth date and expiry date held in
 * MainActivity's static fields. With device 1 the read starts at once through UfrCardService.
 * Otherwise the phone's NFC runs in reader mode while the screen is resumed, and each ISO-DEP tag
 * found starts a read. Each read runs on its own worker thread and reads the data groups that the
 * saved settings ask for. It builds a JSON object and the display text, may check the SOD and post
 * the JSON, and passes the result to show.
 */
package com.galriro.epassport;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galriro.uFCoder;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.IsoDepCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the chip of the passport whose MRZ data MainActivity holds, with BAC, through the phone's
 * NFC (device 0) or the uFR reader (device 1), and shows what the settings ask for.
 */
public class ReadPassportActivity extends AppCompatActivity {

    public enum DialogType { OK, RETRY_CANCEL, YES_NO }

    private TextView statusText;
    private TextView dataText;
    private ImageView faceImage;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_passport_layout);

        statusText = findViewById(R.id.statusText);
        dataText = findViewById(R.id.dataText);
        faceImage = findViewById(R.id.faceImage);

        if (MainActivity.device == 1) {
            read(new UfrCardService(new uFCoder(getApplicationContext())));
        } else {
            statusText.setText(R.string.hold_passport);
            nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Reader mode is on only between onResume and onPause; it polls NFC-A and NFC-B and
            // skips the NDEF check, since only ISO-DEP access is used.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                public void onTagDiscovered(Tag tag) {
                    IsoDep isoDep = IsoDep.get(tag);
                    if (isoDep != null) {
                        read(new IsoDepCardService(isoDep));
                    }
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    private void read(final CardService cardService) {
        // Posted before the worker starts, so the status shows reading while the chip is being
        // talked to.
        show(getString(R.string.reading), "", null);
        new Thread(new Runnable() {
            public void run() {
                // All three read options default to true; MainActivity's Start refuses to come
                // here when all three are off.
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                boolean readPersonal = pref.getBoolean("ReadPersonal", true);
                boolean extractPicture = pref.getBoolean("ExtractPicture", true);
                boolean validityCheck = pref.getBoolean("ValidityCheck", true);
                try {
                    PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                            PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
                    // Order matters: the service is opened, the applet selected, and only then BAC
                    // run. BAC throws when the MRZ fields don't match the chip, which ends in the
                    // catch below.
                    service.open();
                    service.sendSelectApplet(false);
                    service.doBAC(new BACKey(MainActivity.docNumberStr, MainActivity.birthDateStr, MainActivity.expDateStr));

                    // The raw bytes of each data group read, by number, for the hash check.
                    Map<Integer, byte[]> groups = new TreeMap<>();
                    // DG1 is also read when only the validity check is on, so there is a data
                    // group whose hash the SOD check compares.
                    if (readPersonal || validityCheck) {
                        groups.put(1, readFile(service, PassportService.EF_DG1));
                    }
                    // A group not read here is also left out of the hash check in isValid.
                    if (extractPicture) {
                        groups.put(2, readFile(service, PassportService.EF_DG2));
                    }

                    JSONObject data = new JSONObject();
                    StringBuilder text = new StringBuilder();
                    if (readPersonal) {
                        // groups holds DG1 here, because readPersonal alone already caused it to
                        // be read.
                        MRZInfo mrz = new DG1File(new ByteArrayInputStream(groups.get(1))).getMRZInfo();
                        // Each row is JSON key, display label and value, so the JSON and the text
                        // get the same fields.
                        String[][] fields = {
                                {"surname", "Surname", mrz.getPrimaryIdentifier()},
                                {"givenNames", "Given names", mrz.getSecondaryIdentifier()},
                                {"documentNumber", "Document number", mrz.getDocumentNumber()},
                                {"nationality", "Nationality", mrz.getNationality()},
                                {"sex", "Sex", String.valueOf(mrz.getGender())},
                                {"dateOfBirth", "Date of birth", mrz.getDateOfBirth()},
                                {"dateOfExpiry", "Date of expiry", mrz.getDateOfExpiry()}};
                        for (String[] field : fields) {
                            data.put(field[0], field[2]);
                            text.append(field[1]).append(": ").append(field[2]).append('\n');
                        }
                    }
                    // readFace yields null when DG2 holds no image, which show treats as no
                    // picture.
                    Bitmap picture = extractPicture ? readFace(groups.get(2)) : null;
                    if (validityCheck) {
                        // The SOD is parsed straight from the card and is not put in groups,
                        // because only data groups are hashed.
                        boolean valid = isValid(new SODFile(service.getInputStream(PassportService.EF_SOD)), groups);
                        data.put("valid", valid);
                        text.append(valid ? "Document is valid" : "Document is NOT valid").append('\n');
                    }

                    String status = "Passport read";
                    String host = pref.getString("HostString", "");
                    // Posting needs both the switch on and a non-empty host; send never throws, so
                    // a failed post only adds a status line and the data read is still shown.
                    if (pref.getBoolean("SendAutomatically", false) && !host.isEmpty()) {
                        status += "\n" + send(host, data);
                    }
                    show(status, text.toString(), picture);
                } catch (Exception e) {
                    show("Reading failed: " + e.getMessage(), "", null);
                }
            }
        }).start();
    }

    /**
     * Callable from any thread; the views are only touched inside runOnUiThread.
     */
    private void show(final String status, final String data, final Bitmap picture) {
        runOnUiThread(new Runnable() {
            public void run() {
                statusText.setText(status);
                dataText.setText(data);
                if (picture != null) {
                    faceImage.setImageBitmap(picture);
                }
            }
        });
    }

    /**
     * Reads the whole file into an array sized by the length the card stream reports; readFully
     * throws if the stream ends early. The raw bytes are kept so that the same bytes are both
     * parsed and hashed.
     */
    private static byte[] readFile(PassportService service, short fid) throws Exception {
        CardFileInputStream in = service.getInputStream(fid);
        byte[] bytes = new byte[in.getLength()];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /**
     * Returns the first image of the first face record, decoded by BitmapFactory, or null when
     * there is none.
     */
    private static Bitmap readFace(byte[] dg2) throws Exception {
        for (FaceInfo faceInfo : new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos()) {
            for (FaceImageInfo image : faceInfo.getFaceImageInfos()) {
                return BitmapFactory.decodeStream(image.getImageInputStream());
            }
        }
        return null;
    }

    /**
     * True when the hashes of the data groups read match those in the SOD, and the SOD's signature
     * verifies with its document signer certificate.
     */
    private static boolean isValid(SODFile sod, Map<Integer, byte[]> groups) throws Exception {
        // The digest named in the SOD, such as SHA-256, is reused for every group, since digest()
        // resets it after each call.
        MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm());
        Map<Integer, byte[]> hashes = sod.getDataGroupHashes();
        for (Map.Entry<Integer, byte[]> group : groups.entrySet()) {
            // A group missing from the SOD gets a null hash, which Arrays.equals never matches, so
            // the document counts as not valid.
            if (!Arrays.equals(digest.digest(group.getValue()), hashes.get(group.getKey()))) {
                return false;
            }
        }

        Signature signature = Signature.getInstance(sod.getDigestEncryptionAlgorithm());
        if (sod.getDigestEncryptionAlgorithmParams() != null) {
            signature.setParameter(sod.getDigestEncryptionAlgorithmParams());
        }
        // The verifying key comes from the document signer certificate carried inside the SOD
        // itself.
        signature.initVerify(sod.getDocSigningCertificate());
        try {
            // The signed attributes, once their message digest is found to match the hashes' content.
            signature.update(sod.getEContent());
        } catch (SignatureException e) {
            return false;
        }
        return signature.verify(sod.getEncryptedDigest());
    }

    /** Posts the data read as JSON to the host; returns what the status shows of it. */
    private static String send(String host, JSONObject data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(data.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx code counts as sent: 204 / 100 is 2, while 404 / 100 is 4 and gives the
            // failure line.
            return code / 100 == 2 ? "Data sent to " + host : "Sending failed: HTTP " + code;
        } catch (Exception e) {
            // Covers a malformed host URL as well as connection errors; the exception's text goes
            // into the status.
            return "Sending failed: " + e;
        }
    }
}
