// Stand-in for the file-transfer server's ServerStatus: its common_code, one table of server values, and the licence state.
package crushftp.server;

import java.util.Properties;

public class ServerStatus{
	public static ServerStatus thisObj = new ServerStatus();
	static Properties server_info = new Properties();
	public static boolean enterprise = false; // this host is unlicensed; only a test's own call sets it
	public crushftp.handlers.Common common_code = new crushftp.handlers.Common();
	
	public static Object siPG(String key){
		return server_info.get(key);
	}
	public static void siPUT(String key, Object val){
		server_info.put(key, val);
	}
}
