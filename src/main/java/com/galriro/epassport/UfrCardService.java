/*
 * Adapts the uFR reader to the CardService that PassportService drives: each command APDU's bytes
 * go to the reader's APDUTransceive, and its reply becomes the response APDU. Opening and closing
 * only flip a flag; no connection is made here.
 */
package com.galriro.epassport;

import com.galriro.uFCoder;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/**
 * Card service that talks to the card on the uFR reader, one APDU at a time.
 */
public class UfrCardService extends CardService {

    private final uFCoder reader;
    private boolean open;

    public UfrCardService(uFCoder reader) {
        this.reader = reader;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        byte[] response = reader.APDUTransceive(command.getBytes());
        // A null reply becomes a CardServiceException, which makes the passport read fail.
        if (response == null) {
            throw new CardServiceException("No card on the reader");
        }
        return new ResponseAPDU(response);
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return false;
    }
}
