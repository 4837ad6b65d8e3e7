/*
 * Gathers shared constants: RSA key sizes in bits, server request paths, and cipher and
 * key-derivation algorithm names.
 */
package com.belnovia.jw;

public class Constant {
	
	public static final int TOKEN_RSA_KEY_SIZE =  2048;
	public static final int SERVER_RSA_KEY_SIZE =  2048;
	
	// Server URL paths
	public static final String baseInitUrl = "/wikid/InitDevice6AES";
	public static final String basePasscodeUrl = "/wikid/WikidCode6AES";
	public static final String baseInitUrlFallback =
		"/wikid/servlet/com.belnovia.server.InitDevice5AES";
	public static final String basePasscodeUrlFallback =
		"/wikid/servlet/com.belnovia.server.WikidCode5AES";
	public static final String baseNoProxyInitUrl = "/wikid/InitDevice42AES";
	public static final String baseNoProxyPasscodeUrl = "/wikid/WikidCode32AES";
	public static final String basePreRegUrl = "/wikid/PreRegister";
	public static final String basePreRegLUUrl = "/wikid/PreRegisterLookup";
	public static final String baseDomainDataUrl = "/wikid/DomainData";

	/*
	 * RSA
	 */
	public static final String RSA_OAEP =
            "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
	/**
	 * Transformation strings follow the standard Java algorithm/mode/padding form; OAEP with
	 * SHA-256 and PKCS#1 v1.5 padding are the two RSA choices.
	 */
	public static final String RSA_PKCS1 = "RSA/ECB/PKCS1PADDING";

	/*
	 * AES
	 */
	public static final String AES_KEY_ALG = "PBKDF2WithHmacSHA512";
	/**
	 * AES_KEY_ALG names a PBKDF2 password-based key derivation, not a cipher; AES_GCM uses no
	 * padding because GCM works as a stream mode.
	 */
	public static final String AES_GCM = "AES/GCM/NoPadding";

	
	
}
