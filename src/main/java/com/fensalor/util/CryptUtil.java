/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, using one key that is
 * built from an embedded string on first use and cached in a static field. The ciphertext text is
 * each byte's signed decimal value followed by '*'. Decryption parses that text back into bytes
 * before deciphering it. Both directions convert between text and bytes with the platform default
 * charset.
 */
package com.fensalor.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加解密工具类，用DES加密和解密
 * 
 */
public class CryptUtil {
	/**
	 * Shared by all instances and set lazily without a lock; threads making their first call at
	 * the same time may each build the key.
	 */
	static Key storedKey=null;
	
	/**
	 * 进行加密
	 * @param str	原文
	 * @return	密文
	 */
	public String getEncryptString(String str){	
		if(storedKey==null){
			storedKey = getStoredKey();
		}
		
		//给出给定明文字符串的加密字符
		byte[] src = str.getBytes();
		byte[] result = doEncrypt(storedKey, src);
		StringBuffer encryptString = new StringBuffer();
		// E.g. cipher bytes {12, -3} become "12*-3*"; the decoder relies on the '*' that follows
		// every byte.
		for(int i=0;i<result.length;i++){
			encryptString.append(new Byte(result[i]).toString()+"*");
		}
		return encryptString.toString();
	}

	/**
	 * 进行解密
	 * @param str	密文
	 * @return	原文
	 */
	public String getDecryptString(String str){
		if(storedKey==null){
			storedKey = getStoredKey();
		}
		
		//给出给定加密字符串的解密字符
		//首先,对字符串进行解析,得到形如key[i]的串,然后,再将key[i]转化为byte,并返回
		int i = 0;//统计key的个数	
		int DlimIndex = 0;//key前一个分隔符“*”的位置
		int SlimIndex = 0;//key后一个分隔符“*”的位置
		// Counts the '*' characters to size the byte array, so every field must end with '*'; text
		// after the last '*' is not counted.
		while((SlimIndex = str.indexOf("*", DlimIndex))>=0){
			i++;
			DlimIndex = SlimIndex+1;
		}
		//有多少个key,就申请多少个byte数组
		byte[] result = new byte[i];
		
		for(int j=0;j<result.length;j++){
			 //得到每一个key的位置
			int KeyIndex = str.indexOf("*");
			//得到每一个key
			String encryptString = str.substring(0, KeyIndex);
			byte x = new Byte(encryptString);
			result[j] = x;
			if( j == result.length - 1 ){//切割到最后一个字符串,结束
				break;
			}
			//把key从原字符串中删去
			str = str.substring(KeyIndex+1);
		}
		// If deciphering fails, doDecrypt returns null and the String constructor throws
		// NullPointerException.
		return new String(doDecrypt(storedKey, result));
	}
	
	/**
	 * 获取一个Key
	 * @return Key
	 */
	private Key getStoredKey(){
		StringBuffer KeyString = new StringBuffer();
				
		//这里的keyString包含了本加密机制中生成DESKey的关键参数
		KeyString.append("0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:" +
	             "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:" +
	             "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:" +
	             "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:" +
	             "0:0:0:0:0:0:0:0:0:0:0:0:0:");
	
		//解析"-107:56:6:-25:-76:-106:-87:33:"形式的字符串，得到一个byte数组
		byte[] keyByte = new byte[93]; 
		// Reads 93 colon-terminated signed decimal fields; DESKeySpec uses only the first 8 bytes.
		for(int i = 0; i < keyByte.length; i++){
			int index = KeyString.indexOf(":");
			String temp = KeyString.substring(0, index);
			keyByte[i] = new Byte(temp);
			KeyString = KeyString.delete(0,index+1);
		}
		
		//下面为产生一个DESKey
		SecretKey key = null;
		try{
			String algorithm = "DES";
			
			DESKeySpec dks = new DESKeySpec(keyByte);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
			
			// On failure the exception is printed and null is returned; later cipher init then
			// fails as well, and that is printed and yields null too.
			key = keyFactory.generateSecret(dks);
		
		}catch(Exception ee){
//			DES密钥生成异常
			ee.printStackTrace();
		}
		return key;
	}
	
	
	/**
	 * 进行DES加密
	 * @param key	密钥
	 * @param src	原文
	 * @return 密文
	 */
	private byte[] doEncrypt(Key key, byte[] src){
		byte[] result = null;
		Cipher cipher = null;
		try{
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			result = cipher.doFinal(src);
		}catch(Exception ee){
//			DES加密异常
			ee.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 进行DES解密
	 * @param key	密钥
	 * @param res	密文
	 * @return 原文
	 */
	private byte[] doDecrypt(Key key, byte[] res){
		byte[] result = null;
		Cipher cipher = null;
		try{
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			result = cipher.doFinal(res);
		}catch(Exception ee){
//			DES解密异常
			ee.printStackTrace();
		}
		return result;
	}
	
}
