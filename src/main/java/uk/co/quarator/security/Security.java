package uk.co.quarator.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Opens values encrypted with AES/ECB/PKCS5Padding under the secret_key in security.properties
 */
public class Security {
	private String secretKey;

	public Security()
	{
		Properties props = new Properties();
		InputStream in= this.getClass().getClassLoader().getResourceAsStream("security.properties");
		try{
			props.load( in );
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		secretKey=props.getProperty("secret_key");
	}

	/**
	 * Returns the plain text of a Base64 cipher text, as printed by
	 * openssl enc -aes-128-ecb -K secret_key -a
	 * 
	 * @param encrypted
	 * @throws Exception
	 */
	public String decrypt(String encrypted) throws Exception
	{
		Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(secretKey), "AES"));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
