package com.caltato.crypto.fmsymmetry;

import fisher.man.util.FMLog;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * PKCS#5-style padding: every added byte holds the count of added bytes, from 1 to the block size.
 */
final class PaddingPKCS5 extends Padding {
    private int algid = 0;

    PaddingPKCS5(int algid){
        this.algid = algid;
    }

    private StackTraceElement emt = null;

    // Fill/split the data to alignment data to be handled in the clipboard and
    // return the result.
    final byte[] corePad(byte[] in, int length)
            throws IllegalBlockSizeException {
        // If in is null, an empty buffer is used instead.
        if (in == null) {
            in = new byte[0];
        }
        // Frame 0 of a fresh stack trace is this method, giving the log its method name and line.
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(0,this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "input data to pad length:" + length);

        // Example with block size 16 and length 20: padsize is 12, and the output is 32 bytes
        // ending in twelve 0x0C bytes.
        int padsize = getPadSize(length);
        byte[] padding = new byte[length + padsize];
        System.arraycopy(in, 0, padding, 0, length);
        // padsize is at most 16, so the byte cast keeps its value.
        byte padval = (byte) padsize;
        for (int i = 0; i < padsize; i++) {
            padding[length+i]= padval;
        }

        emt = new Exception().getStackTrace()[0];
        FMLog.printString(0,this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "pad data length:" + padding.length);
        return padding;
    }

    // Delete the padding data of the data in the clipboard and return the
    // result.
    final int coreUnPad(byte[] padding, int end)
            throws BadPaddingException {
        int pos = end - 1;
        // The mask reads the last byte as 0..255 instead of a signed value. end must be at least
        // 1, or the index is -1 and throws.
        int padval = padding[pos] & 0x00FF;
        // Rejecting a pad longer than the data also keeps the loop below from indexing before the
        // start of the buffer.
        if (padval == 0 || padval > end) {
            throw new BadPaddingException("Invalid padding in final block.");
        }
        // Every one of the last padval bytes must equal padval; a single mismatch rejects the
        // block.
        for (int i = 0; i < padval; i++) {
            if ((padding[end - i -1] & 0x00FF) != padval) {
                throw new BadPaddingException("Invalid padding in final block");
            }
        }
        // Padval normal, truncate padding data.
        return end - padval;
    }

    // Gets the number of bytes in the input to make the data aligned.
    final int getPadSize(int inLen) {
        // If inLen is already block aligned, an entire block will be added.
        int blocksize = getBlockSize();
        // The result is always 1..blocksize. Examples with block 16: inLen 20 gives 12, and inLen
        // 32 gives 16.
        return blocksize-(inLen % blocksize);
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
