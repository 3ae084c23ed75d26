package com.caltato.crypto.fmsymmetry;

import javax.crypto.IllegalBlockSizeException;

/**
 * Zero padding: removal strips every trailing zero byte, so data that itself ends in zero bytes
 * comes back shorter.
 */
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
        // Example with block 8: toPad 13 gives count 5 and a 16-byte array, while toPad 16 gives a
        // 24-byte array. The new array is already zero-filled, so no fill loop is needed.
        byte[] t = new byte[toPad + getBlockSize()-count];
        System.arraycopy(inBuf, 0, t, 0, toPad);
        return t;
    }

    // Strip trailing zero bytes and return the remaining length.
    final int coreUnPad(byte[] padding, int end) {
        // If every byte before end is zero, or end is 0, the result is 0.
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
        // Reports 0; corePad works out its own added length.
        return 0;
    }

    final int getBlockSize() {
        int blocksize=0;
        switch(algid){
            case AlgDefine.DES://DES
            case AlgDefine.DES3://3DES
                blocksize = 8;
                break;
            case AlgDefine.AES://AES
            case AlgDefine.SM1://SM1
            case AlgDefine.SM4://SM4
                blocksize = 16;
                break;
            case AlgDefine.RC4:
            case AlgDefine.RC6:
                break;
            default:
                blocksize = 16;
                break;
        }
        return blocksize;
    }
}
