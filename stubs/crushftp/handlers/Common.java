// Stand-in for the file-transfer server's handlers Common: password cipher, debug log, and no other plug-ins to run.
package crushftp.handlers;

import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common{
	static byte[] key = "StandIn8".getBytes(); // this stand-in host's own 8-byte key
	
	byte[] crypt(int mode, byte[] data, String method) throws Exception{
		Cipher cipher = Cipher.getInstance(method);
		cipher.init(mode, new SecretKeySpec(key, method));
		return cipher.doFinal(data);
	}
	public String encode_pass(String password, String method) throws Exception{
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, password.getBytes("UTF8"), method));
	}
	public String decode_pass(String password, String method) throws Exception{
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(password), method), "UTF8");
	}
	public static void debug(int level, String s){
		System.out.println(s);
	}
	public static void debug(int level, Exception e){
		System.out.println(e);
	}
	public static void runOtherPlugins(Properties info, boolean debug, Properties settings){
		// this host loads no other plug-in: info stays as it is
	}
}
