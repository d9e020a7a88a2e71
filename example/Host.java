// Plays the file-transfer server's part for CaltaNor.Start, against stubs/directory.ldif served on localhost:10389.
// This host is unlicensed, so each login ends at isEnterprise() and info shows no action=success.
import java.util.Properties;

/**
 * Logs one user in twice, first with the password and then with a token made from that login's
 * info. args[0] is the username and args[1] the password; both must be given.
 */
public class Host{
	public static void main(String args[]) throws Exception{
		CaltaNor.Start start = new CaltaNor.Start();
		Properties settings = start.getDefaults();
		settings.put("enabled", "true");
		settings.put("debug", "true");
		settings.put("ldapURL", "ldap://localhost:10389/");
		settings.put("searchBase", "dc=example,dc=com");
		settings.put("adminUsername", "cn=search,dc=example,dc=com");
		settings.put("adminPassword", "searchpass");
		// Each line is "groupDN:roles". Members of the staff group get staff and shared, and
		// members of the blocked group are refused.
		settings.put("ldap_roles", "cn=staff,dc=example,dc=com:staff;shared\ncn=blocked,dc=example,dc=com:DISABLED");
		settings.put("createHomeDirectory", "true");
		start.setSettings(settings);
		Properties info = login(start, args[0], args[1]);
		System.out.println("password login: " + info);
		System.out.println("token login: " + login(start, args[0], start.generateToken(info)));
	}
	static Properties login(CaltaNor.Start start, String username, String password){
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		// run reads and fills these two tables, so both must be present.
		info.put("user", new Properties());
		info.put("user_info", new Properties());
		start.run(info);
		return info;
	}
}
