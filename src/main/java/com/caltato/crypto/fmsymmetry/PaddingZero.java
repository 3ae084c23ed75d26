package com.caltato.crypto.fmsymmetry;

import javax.crypto.IllegalBlockSizeException;

final class PaddingZero extends Padding {
    private int algid = 0;

    PaddingZero(int algid){
        this.algid = algid;
    }

    /*
     * Fill/split the data to alignment data to be handled in the clipboard and
     * return the result.
     */
    final byte[] corePad(byte[] inBuf, int toPad)
            throws IllegalBlockSizeException {
        // Fill with zeros up to the next block boundary; an aligned input
        // gets a whole block of zeros appended.

        int count = toPad%getBlockSize();
        byte[] t = new byte[toPad + getBlockSize()-count];
        System.arraycopy(inBuf, 0, t, 0, toPad);
        return t;
    }

    // Strip trailing zero bytes and return the remaining length.
    final int coreUnPad(byte[] padding, int end) {
        int i = end - 1;
        for (i = end - 1; i >= 0; i--) {
            if (padding[i] != 0) {
                break;
            }
        }
        return (i+1);
    }

    // Gets the number of bytes in the input to make the data aligned.
    final int getPadSize(int length) {
        return 0;
    }

    final int getBlockSize() {
        int blocksize=0;
        switch(algid){
            case 1://DES
            case 2://3DES
                blocksize = 8;
                break;
            case 3://AES
            case 4://SM1
            case 9://SM4
                blocksize = 16;
                break;
            case 6:
            case 7:
                break;
            default:
                blocksize = 16;
                break;
        }
        return blocksize;
    }
}
