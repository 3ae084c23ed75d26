/*
 * Integer codes shared by the cipher classes for algorithm, chaining mode and padding. The three
 * groups reuse small numbers, so DES, ECB and NoPadding are all 1, and a code means something only
 * inside its own group.
 */
package com.caltato.crypto.fmsymmetry;

/**
 * 对称算法、工作模式和填充方式的整数标识。
 */
public class AlgDefine {
	final public static int DES = 1;
	final public static int DES3 = 2;
	final public static int AES = 3;
	final public static int SM1 = 4;
	final public static int RC2 = 5;
	final public static int RC4 = 6;
	final public static int RC6 = 7;
	final public static int RSA = 8;
	final public static int SM4 = 9;
	final public static int ECB = 1;
	final public static int CBC = 2;
	final public static int NoPadding = 1;
	final public static int PKCS5Padding = 2;
	final public static int PKCS7Padding = 3;
	final public static int ZeroPadding = 4;
}
