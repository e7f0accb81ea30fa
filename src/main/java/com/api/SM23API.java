/*
 * Wraps SM2 signing, verification, key generation and encryption around the shared SM2 helper,
 * with SM3 producing the signature digests. Every operation other than SM23APIInit and main first
 * checks the static initialized flag, which only SM23APIInit sets, and returns null or false until
 * a matching board id has been given. Keys move between methods as hex: generateKey returns X then
 * Y as 128 hex digits, which PubkeyCreateECPoint turns back into a point for sm2Verify and
 * SM2Encrypt. SM2Encrypt emits encoded C1, C2 and a 32-byte C3, while SM2Decrypt expects C1 as
 * bare 32-byte X and Y, so main drops the first output byte before decrypting.
 */
package com.api;

import com.cyravik.CipherSm2;
import com.cyravik.HandleData;
import com.cyravik.SM2;
import com.cyravik.SM2Result;
import com.cyravik.SM3Digest;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM23API {
	/**
	 * Shared helper supplying the curve, the field prime p, the key-pair generator and the Z, sign
	 * and verify routines used by every operation below.
	 */
	private static SM2 sm2 = SM2.Instance();

	/**
	 * Shared key state: generateKey overwrites both with a fresh pair and main assigns fixed
	 * values, while the sign, verify and cipher methods take their keys as parameters instead of
	 * reading these.
	 */
	public static BigInteger userD = null;
	public static ECPoint userKey = null;

	/**
	 * Set only by a matching SM23APIInit call and never reset, so one success unlocks every
	 * operation for the rest of the process.
	 */
	private static boolean initialized = false;

	private static byte[] authCode0 = { 'W', 'L', 'f', 0x00, '~', 0x00, '2', 0x00, 0x00, (byte) 0xFF, (byte) 0x85, 0x07, 'Q', 'Q', 'Q', '>' };
	private static byte[] authCode1 = { 'q', 0x0D, (byte) 0xD5, 'd', (byte) 0xF2, 'h', '{', (byte) 0x97, (byte) 0x83, (byte) 0x9F, (byte) 0xE3, (byte) 0xF9, 'L', 'T', (byte) 0xE9, 0x5D };
	private static byte[] authCode2 = { ')', (byte) 0x94, '"', (byte) 0xE5, (byte) 0xAE, 'Q', 'm', (byte) 0xF4, '>', (byte) 0xE1, ',', (byte) 0x93, '^', (byte) 0xC0, 'Y', (byte) 0xC1 };
	private static byte[] authCode3 = { 'h', 'I', 'W', 0x0E, (byte) 0x87, ',', 'M', (byte) 0xC7, 'l', (byte) 0xE5, (byte) 0xFE, (byte) 0xD7, (byte) 0xBD, 'w', '-', (byte) 0xCD };

	/**
	 * Hex strings built once at class load from the four byte arrays; SM23APIInit compares against
	 * these strings rather than the raw bytes.
	 */
	private static final String[] AuthCode = { HandleData.bytesToHexString1(authCode0), HandleData.bytesToHexString1(authCode1), HandleData.bytesToHexString1(authCode2), HandleData.bytesToHexString1(authCode3) };

	/**
	 * Uppercases the id and accepts it if it equals any of the four codes. A non-matching id
	 * returns false but leaves an earlier success in place, and a null id throws
	 * NullPointerException from toUpperCase.
	 */
	public static boolean SM23APIInit(String CpuBoardId) {
		if (CpuBoardId.toUpperCase().equals(AuthCode[0]) || CpuBoardId.toUpperCase().equals(AuthCode[1]) || CpuBoardId.toUpperCase().equals(AuthCode[2]) || CpuBoardId.toUpperCase().equals(AuthCode[3])) {
			initialized = true;
			return true;
		}

		return false;
	}

	public static void main(String[] args) {
		// Initialization must come first: without it every call below returns null and
		// c1c2c3.length would throw.
		SM23APIInit("574C66007E00320000FF85075151513E");
		for (int i = 0; i < 2; i++) {
			byte[] message = HandleData.HexString2Bytes("AF4F9B51055E20002000200020002000200020002000200020002000200031003000310031003900380038003000320030003200B36C575301779767DE5D025E1C4EDA5947952D8CB65B51679390B65BEA813671516718FF10FFF7532000200020002000200020002000200020002000200020002000200020003400310030003500320031003100390038003800300032003000320034003500350058009767DE5D025E6C51895B405C2000200020002000200020002000200020003200300031003200300036003300300032003000320032003000360033003000200020002000200020002000200020002000200020002000200020002000200020002000574C66007E00320000FF85075151513E710DD564F2687B97839FE3F94C54E95D299422E5AE516DF43EE12C935EC059C16849570E872C4DC76CE5FED7BD772DCD859B23769D8743B07A740C204CDCBBF8639D221C0471587EFD366708B438BB2C3E0DDCD1AE2C5251515A3E9C76F333DDDABAFF2BE7594A42E18134FA2EE849FD82A2782E7BABF36CBA851EEAB9406B545AC7B908D72403BFF4C7F8D5D4E59AF6CFC54136254B7A333B80CB813149D444B96AAC667B916FE14B8AEC6D2F23CEA3D3D9F780C8B229FDC5768ACF1DA16BD2B1846E6D61244B7043676304909EB0AF7E8E72213074309018E11C523A567DA07E5A35E1A5A307CA9632F40EFABE2E8B5237FB10D0553E40DA88C16DC79359B79234A059891B4C6FE1AF2114824D0462739F6CD7B363AA635CB760B6ACEEA5DDD3FFBDC27D7782FA1C5A2BD285D781F727C1A72C57806345301EF6FC7D9AAA975CD4F770B9C221ECF76987EC1FE4FF8A3B1E5258C4235808A72FB2AE51AC81BC58D2D57E53B4CD5E0B359A520461DB7E8BDEEA577B12373C0541E37D4E04C8303C71A452CE732A5E57383BA560F9D6EF26D3FF68F349C47B8753C0557E74B3FB9295942B3367A453C4C7DA2DF27892918AEFC11D6F7AC01DAE51DD0A1E8137141208B1BED671BE71435F9943BEF97E8F0E1131DCCC5E71226B891E0217489DD242491C767E15E4AE5104F37ED3FB89EE2658FCD01DEDA388BE18214277122062F41D9273431A89C7D3CF98D4DECF29EDC2370D9AC2E36BB260653BAA2C5ED3AB2DF36F2146DBAE51161BFB7328242B2DD44C228C6F0636DEA43996026857B563E46763A7B243C5B5C4826A40A559D41F72E33045F7034384D8AE516950AE51FE1C67171133E3DB41BC7C16941C943B567548C854269DA3C144DFFF14C3E94B4C7F8CAE51C3299860DE34494F375A6743094A6AAB19A9DAF2CFC88B9DA57E69AF97D0F6BA09270C14617472F0569F9648E5688975B9396A6FF1ADFFAAAAA831B89692C8CDFEC7E117B803F541CFBC43B148D141CF3A6611002C22B9B25B4F10608B8C70AF00FCF9FFDD26263DD959B195162BCBAF5E17CC92E445483C97DDBC226F5B9A29783AD6145682C0119E32F44D5A447184B9A3085DE9E6861EFB26E835A08E0F3180A4AA74EF558A7F78AFA3E116E827F82080B104269E9B42D279DAEB588C317D644D18060EF3628D9965DB41BDA9A57B76D25A3E09024A5B657FE8C786AB342C55F1E8490142225BAF4F86E424A0660CBBC45C36604F9010BC68367F89087A503FB5E682DC696343A8D86F926E027980DFC4010EC87A0399B209364D97918F0FA0154F5A3E88DC4D83AA1445D0C99EAE51A673BEFC399E0605EC559F6E8B42A2EC3F3EDE29EBAD3C3DE9244F73573EF8B0C460BC1EC336F67B934630A96427A7A0E5F2D3DA02509DC65D2907");
			userKey = PubkeyCreateECPoint("84f1370845ad72bfddf7d14331a3af38c7d3d71e14d8d87773f721e559a8a3ff35cb6d6c2fc832d0e5329bc15701787391954cfecb171592c87e657c6625870a");
			byte[] c1c2c3 = SM2Encrypt(userKey, message);
			System.out.println("c1c2c3:" + HandleData.bytesToHexString1(c1c2c3));
			// The decrypt side reads C1 as bare X and Y, so the first byte of the encoded C1 is
			// dropped, leaving X, Y, C2 and C3 back to back.
			byte[] cipherText = new byte[c1c2c3.length - 1];
			System.arraycopy(c1c2c3, 1, cipherText, 0, cipherText.length);
			userD = new BigInteger("ec57328a05fb838d0080dd32856fb31effe1ea53af1bbe90503e38da18098bee", 16);
			byte[] m = SM2Decrypt(userD, cipherText);
			System.out.println("明文：" + HandleData.bytesToHexString1(m));
		}
	}

	/**
	 * Signs the SM3 digest of Z followed by the message with private key d and returns r then s as
	 * fixed-width bytes. It returns null when uninitialized or when message or d is null. It also
	 * returns null on any exception during signing, after printing the stack trace.
	 */
	public static byte[] sm2sign(byte[] message, BigInteger d, ECPoint pubKey) {
		if (!initialized) {
			return null;
		}

		if (sm2 == null) {
			return null;
		}

		if (message == null) {
			return null;
		}

		if (d == null) {
			return null;
		}

		try {
			SM2Result sm2Result = new SM2Result();
			// 获得消息摘要
			SM3Digest sm3 = new SM3Digest();
			// Z binds the fixed user id to public key pubKey. Signer and verifier must use the same id
			// string, or the digests differ.
			byte[] z = sm2.Sm2GetZ("sm2user@vendor.example".getBytes(), pubKey);
			sm3.BlockUpdate(z, 0, z.length);
			sm3.BlockUpdate(message, 0, message.length);
			byte[] md = new byte[32];
			// md is the 32-byte digest of Z followed by the message, and sm2Verify must rebuild
			// exactly the same bytes.
			sm3.DoFinal(md, 0);

			sm2.Sm2Sign(md, d, sm2Result);

			String r = sm2Result.r.toString(16);
			String s = sm2Result.s.toString(16);
			// Padding fixes the width for values of up to 64 hex digits: an r of 1a3 becomes 61
			// zeros then 1a3, or 32 bytes. The signature is therefore 64 bytes, the only length
			// sm2Verify accepts.
			r = padHex(r);
			s = padHex(s);

			byte[] r1 = HandleData.HexString2Bytes(r);
			byte[] s1 = HandleData.HexString2Bytes(s);
			byte[] sign = new byte[r1.length + s1.length];
			System.arraycopy(r1, 0, sign, 0, r1.length);
			System.arraycopy(s1, 0, sign, r1.length, s1.length);

			return sign;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Recomputes the same Z-and-message digest as sm2sign and checks a 64-byte r then s signature;
	 * any other length returns false.
	 */
	public static boolean sm2Verify(byte[] message, ECPoint pubKey, byte[] sign) {
		if (!initialized) {
			return false;
		}

		if (sm2 == null) {
			return false;
		}
		// 获得消息摘要
		SM3Digest sm3 = new SM3Digest();
		byte[] z = sm2.Sm2GetZ("sm2user@vendor.example".getBytes(), pubKey);
		sm3.BlockUpdate(z, 0, z.length);
		sm3.BlockUpdate(message, 0, message.length);
		byte[] md = new byte[32];
		sm3.DoFinal(md, 0);

		SM2Result sm2Result = new SM2Result();
		if (sign.length == 64) {
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(sign, 0, r, 0, 32);
			// The first 32 bytes are r and the last 32 are s, both big-endian, mirroring the
			// layout sm2sign writes.
			System.arraycopy(sign, 32, s, 0, 32);

			String temp_r = HandleData.bytesToHexString1(r);
			String temp_s = HandleData.bytesToHexString1(s);

			sm2Result.r = new BigInteger(temp_r, 16);
			sm2Result.s = new BigInteger(temp_s, 16);

			// Verify
			sm2.Sm2Verify(md, pubKey, sm2Result.r, sm2Result.s, sm2Result);

			// Sm2Verify leaves its recomputed value in R, and the signature holds only when that
			// equals the supplied r.
			if (sm2Result.r.equals(sm2Result.R)) {
				return true;
			}

			return false;
		}
		return false;
	}

	/**
	 * 生成公钥私钥
	 * 
	 * @return String 公钥十六进制（X + Y）
	 * */
	public static String generateKey() {
		if (!initialized) {
			return null;
		}

		if (sm2 == null) {
			return null;
		}

		String temp_userD = null;
		String temp_userKey = null;

		// 产生密钥对
		// The new pair replaces userD and userKey. Only the public key is returned.
		AsymmetricCipherKeyPair keypair = sm2.ecc_key_pair_generator.generateKeyPair();
		// Generate private and public keys
		ECPrivateKeyParameters user_ecpriv = (ECPrivateKeyParameters) keypair.getPrivate();
		ECPublicKeyParameters user_ecpub = (ECPublicKeyParameters) keypair.getPublic();

		userD = user_ecpriv.getD();
		userKey = user_ecpub.getQ();

		// X and Y are each padded to 64 hex digits, giving 128 characters, exactly the length
		// PubkeyCreateECPoint demands.
		temp_userD = userD.toString(16);
		temp_userKey = padHex(userKey.getX().toBigInteger().toString(16)) + padHex(userKey.getY().toBigInteger().toString(16));
		if (temp_userD == null || temp_userD.equals("") || temp_userKey == null || temp_userKey.equals("")) {
			return null;
		} else {
			return temp_userKey;// 公钥
		}
	}

	/**
	 * Left-pads a hex string with zeros to 64 characters; a string already 64 or longer passes
	 * through unchanged rather than being cut.
	 */
	private static String padHex(String str) {
		if (str.length() < 64) {
			int k = 64 - str.length();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < k; i++) {
				sb.append("0");
			}
			return sb.toString() + str;
		} else {
			return str;
		}
	}

	/**
	 * 生成公钥ECPoint
	 * 
	 * @return ECPoint
	 * */
	public static ECPoint PubkeyCreateECPoint(String publickey) {
		if (!initialized) {
			return null;
		}

		if (publickey == null) {
			return null;
		}

		// The key must be exactly 128 hex digits, the first 64 being X and the last 64 Y; non-hex
		// text makes the BigInteger constructor throw NumberFormatException.
		if (publickey.length() != 128) {
			return null;
		}
		String sPublicKeyX = publickey.substring(0, 64);
		String sPublicKeyY = publickey.substring(64, 128);

		BigInteger pubx = new BigInteger(sPublicKeyX, 16);
		BigInteger puby = new BigInteger(sPublicKeyY, 16);
		ECFieldElement.Fp x = new ECFieldElement.Fp(sm2.ecc_p, pubx);
		ECFieldElement.Fp y = new ECFieldElement.Fp(sm2.ecc_p, puby);

		return new ECPoint.Fp(sm2.ecc_curve, x, y);
	}

	/**
	 * Encrypts message to pubKey and returns C1's encoding, then C2, then C3; it returns null when
	 * uninitialized or when pubKey is null.
	 */
	public static byte[] SM2Encrypt(ECPoint pubKey, byte[] message) {
		if (!initialized) {
			return null;
		}

		if (sm2 == null) {
			return null;
		}

		if (pubKey == null) {
			return null;
		}

		// message is handed to Encrypt and then copied out as C2, while this copy keeps the
		// original bytes for the C3 digest taken by Dofinal.
		byte[] temp_message = new byte[message.length];
		System.arraycopy(message, 0, temp_message, 0, message.length);

		CipherSm2 cipher = new CipherSm2();
		ECPoint c1 = cipher.Init_enc(sm2, pubKey);
		byte[] bc1 = c1.getEncoded();
		cipher.Encrypt(message);

		byte[] c3 = new byte[32];
		cipher.Dofinal(c3, temp_message);

		// 加密串组合
		byte[] cipherByte = new byte[bc1.length + message.length + c3.length];
		System.arraycopy(bc1, 0, cipherByte, 0, bc1.length);
		int j = bc1.length;
		System.arraycopy(message, 0, cipherByte, j, message.length);
		j += message.length;
		System.arraycopy(c3, 0, cipherByte, j, c3.length);

		return cipherByte;// c1c2c3
	}

	/**
	 * Splits cipherText into X(32), Y(32), C2 and C3(32) and rejects a C1 outside the field or off
	 * the curve. It then derives the keystream from d and C1 and returns the plaintext only if the
	 * recomputed C3 matches the trailing 32 bytes; otherwise it returns null.
	 */
	public static byte[] SM2Decrypt(BigInteger d, byte[] cipherText) {
		if (!initialized) {
			return null;
		}

		if (cipherText == null) {
			return null;
		}

		// 96 bytes is C1's 64 plus C3's 32, so an empty C2 is allowed. For example, 100 bytes
		// gives a 4-byte C2 starting at offset 64 and C3 starting at offset 68.
		if (cipherText.length < 96) {
			return null;
		}

		CipherSm2 cipher = new CipherSm2();

		byte[] c1xBytes = new byte[32];
		byte[] c1yBytes = new byte[32];
		System.arraycopy(cipherText, 0, c1xBytes, 0, 32);
		System.arraycopy(cipherText, 32, c1yBytes, 0, 32);

		byte[] c2 = new byte[cipherText.length - 32 - 64]; // c2
		System.arraycopy(cipherText, 64, c2, 0, c2.length);

		String c1x = HandleData.bytesToHexString1(c1xBytes);// 取出c1
		String c1y = HandleData.bytesToHexString1(c1yBytes);// 取出c1

		// 生成ECPoint(x, y)
		ECPoint.Fp c1;
		if (!initialized) {
			c1 = null;
		} else {
			BigInteger c1xValue = new BigInteger(c1x, 16);
			BigInteger c1yValue = new BigInteger(c1y, 16);
			// C1's coordinates must be below p to be field elements
			if (c1xValue.compareTo(sm2.ecc_p) >= 0 || c1yValue.compareTo(sm2.ecc_p) >= 0) {
				return null;
			}
			ECFieldElement.Fp x = new ECFieldElement.Fp(sm2.ecc_p, c1xValue);
			ECFieldElement.Fp y = new ECFieldElement.Fp(sm2.ecc_p, c1yValue);
			c1 = new ECPoint.Fp(sm2.ecc_curve, x, y);
			// C1 must lie on the curve before the private key multiplies it
			if (!c1.isValid()) {
				return null;
			}
		}

		cipher.Init_dec(d, c1);

		// c2 is returned as the plaintext, so Decrypt is relied on to transform it in place before
		// Dofinal digests it into c3.
		cipher.Decrypt(c2);

		byte[] c3 = new byte[32];
		cipher.Dofinal(c3, c2);

		byte[] receivedC3 = new byte[32];
		System.arraycopy(cipherText, cipherText.length - 32, receivedC3, 0, 32);
		// A mismatch means the ciphertext or the key does not fit, and no plaintext is released.
		if (!MessageDigest.isEqual(c3, receivedC3)) {
			return null;
		}

		return c2;// m
	}
}
