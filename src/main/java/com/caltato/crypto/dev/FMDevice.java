/*
 * Public static settings, limits and type codes that other code reads; nothing here enforces them,
 * and any caller can change them at run time.
 */
package com.caltato.crypto.dev;

public class FMDevice
{
	public static int maxBits = 2048;
	public static int MAX_RSA_COUNT = 768;// 最大RSA密钥个数
	public static int MAX_SM2_COUNT = 64;// 最大SM2密钥个数
	public static int MAX_CIPHER_LEN = 160;

	// 数据类型
	public static int SM2SignDataType = 1;
	public static int SM2CipherDataType = 1;

	public static int HASH = 0;
	public static int PADDINGTYPE = 0;
	// 设备类型
	public static int DEVICETYPE = 0xe100;// 57600

	//pkcs7设备类型
	public static int P7ENVTYPE=0;
}
