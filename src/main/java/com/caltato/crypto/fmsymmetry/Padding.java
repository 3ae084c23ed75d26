package com.caltato.crypto.fmsymmetry;

import com.caltato.crypto.dev.FMDevice;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Base for the padding schemes used around the device cipher; each subclass takes its block size
 * from the algorithm id it was built with.
 */
abstract class Padding {
    // Get the corresponding Pad object by padding name
    static Padding getInstance(String paddingName, int algid)
            throws NoSuchPaddingException {
        // Names are compared case-insensitively, so a null name throws NullPointerException here
        // rather than NoSuchPaddingException.
        if (paddingName.equalsIgnoreCase("None") || paddingName.equalsIgnoreCase("NoPadding")) {
            return new PaddingNone(algid);
        } else if (paddingName.equalsIgnoreCase("PKCS5")
                || paddingName.equalsIgnoreCase("PKCS#5")
                || paddingName.equalsIgnoreCase("PKCS5Padding")) {
            // When FMDevice.PADDINGTYPE is 1 the FMPaddingPKCS5 variant is chosen; any other value
            // uses PaddingPKCS5.
            if(FMDevice.PADDINGTYPE == 1){
                return new FMPaddingPKCS5(algid);
            }

            return new PaddingPKCS5(algid);
        } else if (paddingName.equalsIgnoreCase("PKCS7")
                || paddingName.equalsIgnoreCase("PKCS#7")
                || paddingName.equalsIgnoreCase("PKCS7Padding")) {
            // PKCS7 names map to the same classes as PKCS5, so both pad up to the algorithm's
            // block size.
            if (FMDevice.PADDINGTYPE == 1) {
                return new FMPaddingPKCS5(algid);
            }

            return new PaddingPKCS5(algid);
        } else {
            throw new NoSuchPaddingException("Padding not available [" + paddingName + "]");
        }

    }

    /*
     * Fill/split the data to alignment data to be handled in the clipboard and
     * return the result.
     */
    abstract byte[] corePad(byte[] in, int length)
            throws IllegalBlockSizeException;

    // Delete the padding data of the data in the clipboard and return the
    // result.
    abstract int coreUnPad(byte[] in, int length) throws BadPaddingException;

    // Gets the number of bytes in the input to make the data aligned.
    abstract int getPadSize(int length);
}
