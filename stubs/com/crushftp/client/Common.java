// Stand-in for the file-transfer server's client Common: only the members that CaltaNor.Start calls.
package com.crushftp.client;

import java.security.SecureRandom;
import java.util.Properties;

public class Common{
	public static Properties System2 = new Properties(); // the host-wide values: none on this stand-in host
	public static boolean dmz_mode = false; // this host is no DMZ
	static SecureRandom random = new SecureRandom();
	
	public static String makeBoundary(int len){
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		String s = "";
		for(int x=0;x<len;x++){
			s += chars.charAt(random.nextInt(chars.length()));
		}
		return s;
	}
	public static String replace_str(String text, String find, String with){
		return text.replace(find, with);
	}
}
