package com.caltato.crypto.fmsymmetry;

import javax.crypto.IllegalBlockSizeException;

/**
 * Pass-through padding: the input must already be a whole number of blocks.
 */
final class PaddingNone extends Padding {
    private int algid = 0;

    PaddingNone(int algid){
        this.algid = algid;
    }

    /*
     * Fill/split the data to alignment data to be handled in the clipboard and
     * return the result.
     */
    final byte[] corePad(byte[] inBuf, int toPad)
            throws IllegalBlockSizeException {
        // No need to pad the data at all. But we require the length of
        // data be multiples of the underlying cipher engin. If inBuf is
        // null, and in is not a multiple of BlockSize, throw an error.
        if (inBuf == null) {
            inBuf = new byte[0];
        }
        // A length of 0 passes, so a null inBuf with toPad 0 yields an empty array; a null inBuf
        // with a nonzero aligned toPad makes the copy below throw IndexOutOfBoundsException.
        if ((toPad % getBlockSize()) != 0) {
            throw new IllegalBlockSizeException(
                    "Input buffer not a multiple of BlockSize(" + getBlockSize()
                            + ")");
        } else {
            // Exactly toPad bytes are copied, so any bytes of inBuf past toPad are dropped.
            byte[] t = new byte[toPad];
            System.arraycopy(inBuf, 0, t, 0, toPad);
            return t;
        }
    }

    // Delete the padding data of the data in the clipboard and return the
    // result.
    final int coreUnPad(byte[] in, int len) {
        // No padding at all.
        return len;
    }

    // Gets the number of bytes in the input to make the data aligned.
    final int getPadSize(int len) {
        // No padding at all.
        return 0;
    }

    /**
     * Block size in bytes: 8 for DES and 3DES, 16 for AES, SM1, SM4 and any unlisted id. RC4 and
     * RC6 leave it at 0, so taking a remainder by it throws ArithmeticException.
     */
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
