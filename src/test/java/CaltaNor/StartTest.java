/*
 * Tests the login plug-in against an in-memory LDAP directory that is loaded once per class from
 * stubs/directory.ldif and listens on a loopback port. Each test builds an info table shaped like
 * a login request, passes it to start.run, and reads back "action": "success" means accepted, and
 * "login" left in place means refused. setUp resets the licence flag and rebuilds settings from
 * getDefaults before every test, because tests change both and the flag lives in static
 * ServerStatus state. Tokens come from generateToken, and badTokens inspects the shared token
 * table through ServerStatus.siPG.
 */
package CaltaNor;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import crushftp.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest{
	static InMemoryDirectoryServer ldap;
	Start start = new Start();
	Properties settings;
	
	@BeforeClass
	public static void serve() throws Exception{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, so LDIF entries need not match any standard
		// object classes.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which setUp reads back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// Passing true clears existing entries before the import. The path is relative to the
		// working directory.
		ldap.importFromLDIF(true, "stubs/directory.ldif");
		ldap.startListening();
	}
	@AfterClass
	public static void stop(){
		ldap.shutDown(true);
	}
	@Before
	public void setUp() throws Exception{
		// disabledAndUnlicensed turns this static flag off, so resetting it here keeps results
		// independent of test order.
		ServerStatus.enterprise = true;
		settings = start.getDefaults();
		settings.put("enabled", "true");
		settings.put("ldapURL", "ldap://localhost:" + ldap.getListenPort() + "/");
		settings.put("searchBase", "dc=example,dc=com");
		settings.put("adminUsername", "cn=search,dc=example,dc=com");
		settings.put("adminPassword", "searchpass");
		// Each line holds a group DN, a colon, then its value. Members of the blocked group get
		// DISABLED, which refusedLogins expects to refuse.
		settings.put("ldap_roles", "cn=staff,dc=example,dc=com:staff;shared\ncn=blocked,dc=example,dc=com:DISABLED");
		start.setSettings(settings);
	}
	/**
	 * Fresh user and user_info tables are created on each call because run fills them in, and the
	 * tests read them afterwards.
	 */
	Properties info(String username, String password){
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", new Properties());
		return info;
	}
	/**
	 * run changes info in place, so its action entry is the result.
	 */
	String login(Properties info){
		start.run(info);
		return info.getProperty("action");
	}
	String login(String username, String password){
		return login(info(username, password));
	}
	
	@Test
	public void passwordLogin(){
		// File.delete removes only an empty directory, so a leftover directory with contents would
		// survive and weaken the check at the end.
		new File("target/home/alice").delete();
		settings.put("createHomeDirectory", "true");
		settings.put("debug", "true");
		Properties info = info("alice", "alicepass");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// With debug on, logging goes to System.out. The finally block restores it even if the
		// assertion fails.
		System.setOut(new PrintStream(log));
		try{
			assertEquals("success", login(info));
		}finally{
			System.setOut(out);
		}
		// Any exception printed by the debug log fails the test, and the log text is the failure
		// message.
		assertFalse(log.toString(), log.toString().contains("Exception"));
		Properties item = (Properties)((Vector)info.get("VFSItems")).elementAt(0);
		assertEquals("alice", item.getProperty("name"));
		assertTrue(new File("target/home/alice").isDirectory());
		assertEquals(settings.getProperty("privs"), ((Properties)info.get("permissions")).getProperty("/ALICE/"));
		assertEquals("Alice", ((Properties)info.get("user")).getProperty("ldap_sn"));
		// The staff role value "staff;shared" is expected to become the two linked VFS names.
		assertEquals("[staff, shared]", "" + info.get("linked_vfs"));
	}
	@Test
	public void tokenLogin(){
		assertEquals("success", login("alice", start.generateToken(info("alice", ""))));
		assertEquals("success", login("SSO_alice", start.generateToken(info("SSO_alice", "")))); // no LDAP lookup for SSO_ users
	}
	@Test
	public void localFolder(){
		settings.put("useLocalDirectory", "true");
		settings.put("UserHome", "target/local");
		settings.put("additional_paths", "/docs:(read)(view)");
		// The child is deleted first because the parent can be deleted only once it is empty.
		new File("target/local/bob/docs").delete();
		new File("target/local/bob").delete();
		Properties info = info("bob", "bobpass");
		assertEquals("success", login(info));
		assertTrue(new File("target/local/bob/docs").isDirectory());
		// Each additional_paths entry is a path, a colon, then its privileges, keyed as an
		// upper-case path with a trailing slash.
		assertEquals("(read)(view)", ((Properties)info.get("permissions")).getProperty("/BOB/DOCS/"));
		assertEquals(settings.getProperty("privs"), ((Properties)info.get("permissions")).getProperty("/BOB/"));
	}
	@Test
	public void authenticationOnly(){
		settings.put("authenticationOnly", "true");
		Properties info = info("alice", start.generateToken(info("alice", "")));
		// authenticationOnlyExists set to false for bob is the case where the test expects the
		// create_local_user settings to be copied into info.
		info.put("authenticationOnlyExists", "true");
		assertEquals("success", login(info));
		assertEquals("true", info.getProperty("authenticationOnly"));
		settings.put("create_local_user", "true");
		settings.put("create_local_user_template", "template");
		info = info("bob", start.generateToken(info("bob", "")));
		info.put("authenticationOnlyExists", "false");
		assertEquals("success", login(info));
		assertEquals("true", info.getProperty("create_local_user"));
		assertEquals("template", info.getProperty("create_local_user_template"));
	}
	@Test
	public void refusedLogins(){
		assertEquals("login", login("alice", "wrong"));
		// An empty name and "anonymous" are refused even when they hold a freshly issued token.
		assertEquals("login", login("", start.generateToken(info("", ""))));
		assertEquals("login", login("anonymous", start.generateToken(info("anonymous", ""))));
		assertEquals("login", login("nobody", "alicepass"));
		assertEquals("login", login("mallory", "mallorypass")); // DISABLED role
	}
	@Test
	public void disabledAndUnlicensed(){
		ServerStatus.enterprise = false;
		assertEquals("login", login("alice", "alicepass"));
		ServerStatus.enterprise = true;
		settings.put("enabled", "false");
		assertEquals("login", login("alice", "alicepass"));
		// When the plug-in is disabled, generateToken is expected to give null.
		assertNull(start.generateToken(info("alice", "")));
	}
	@Test
	public void serverItemAndConnectionGroup(){
		settings.put("server_item", "lan_2222");
		settings.put("user_connection_groups", "MainUsers");
		Properties info = info("alice", "alicepass");
		info.put("ServerGroup", "MainUsers");
		assertEquals("login", login(info));
		// With the group removed, only the bind IP and port are tested. Login succeeds only when
		// both match, at the last step.
		info.remove("ServerGroup");
		((Properties)info.get("user_info")).put("bind_ip_config", "lan");
		((Properties)info.get("user_info")).put("bind_port", "2222");
		assertEquals("login", login(info));
		info.put("ServerGroup", "MainUsers");
		// Reusing info works because a refused run leaves action as "login", the same as a new
		// request.
		assertEquals("success", login(info));
	}
	@Test
	public void badTokens(){
		assertEquals("login", login("alice", "token_madeup"));
		// A token issued for alice is refused for bob, so tokens are tied to a user name.
		assertEquals("login", login("bob", start.generateToken(info("alice", ""))));
		// The table exists only after a generateToken call, such as the one above. Without it,
		// siPG would give null.
		Properties tokens = (Properties)ServerStatus.siPG("caltaNor_tokens");
		// Keys are a millisecond timestamp, a colon, and the token, mapped to a user name. The
		// test expects an entry 31 seconds old to be refused and removed.
		String old = (System.currentTimeMillis() - 31000) + ":token_old";
		tokens.put(old, "alice");
		assertEquals("login", login("alice", "token_old"));
		assertFalse(tokens.containsKey(old));
	}
}
