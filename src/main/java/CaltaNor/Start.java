/*
 * Authenticates logins against directory data through inherited helpers (lookupUser, roleCheck,
 * getMultiRoles, checkLogin) and, on success, fills the login info with a user record, VFS items
 * and folder permissions built from directory home-directory fields and role mappings. run filters
 * login events by server item and connection group, then hands them to loadUser. generateToken and
 * validateSSO share one server-wide token table stored in ServerStatus under "caltaNor_tokens",
 * whose keys carry a creation time and whose tokens are accepted for 30 seconds. setSettings must
 * supply a settings object with "enabled" and "debug" keys, as getDefaults does, before run,
 * generateToken or msg are called, because those read the keys without fallbacks.
 */
package CaltaNor;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;

import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Methods called here but not declared, such as lookupUser, roleCheck, checkLogin,
 * replace_user_vars and isEnterprise, are resolved from the superclass.
 */
public class Start extends CrushLDAPGroup.Start{
	/**
	 * Replaced wholesale by setSettings, so every get and msg call reads whatever object was last
	 * passed in.
	 */
	Properties settings = new Properties();
	String version = "6.1";
	
	public Start(){}

	/**
	 * Each value is a String except user_home_config, which is a nested Properties holding a
	 * placeholder entry.
	 */
	public Properties getDefaults(){
		Properties defaults = new Properties();
		defaults.put("enabled", "false");
		defaults.put("debug", "false");
		defaults.put("usernameTemplate", "default");
		defaults.put("createFolder", "true");
		defaults.put("appendUsername", "true");
		defaults.put("server_item", "All");
		defaults.put("user_connection_groups", "All");
		defaults.put("version", version);
		defaults.put("user_multi_role_lookup", "false");
		defaults.put("authenticationOnly", "false");
		defaults.put("additional_paths", "");
		defaults.put("create_local_user", "false");
		defaults.put("create_local_user_template", "");
		defaults.put("randomize_home_name", "false");
		defaults.put("UserHome", "");
		
		defaults.put("homeDirectory", "homeDirectory");
		defaults.put("searchBase", "DC=domain,DC=com");
		defaults.put("key_mappings", "");
		defaults.put("useLocalDirectory", "false");
		defaults.put("ldap_roles", "");
		defaults.put("memberOf", "member");
		defaults.put("groupquerydirect", "false");
		defaults.put("adminUsername", "ldapSearch");
		defaults.put("adminPassword", "fakepassword");
		defaults.put("ldapURL", "ldap://ldap.company.com/");
		defaults.put("auth_method", "simple");
		defaults.put("searchFilter", "sAMAccountName");
		defaults.put("addon_privs", "(share)(slideshow)");
		defaults.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		defaults.put("createHomeDirectory", "false");
		defaults.put("overwrite_vfs", "false");
		defaults.put("follow_referral", "follow");
		defaults.put("acceptAnyCert", "false");
		defaults.put("retry_fullusername_login", "true");
		defaults.put("simple_username_login_first", "false");
		defaults.put("allow_reverse", "true");
		defaults.put("allow_forward", "true");
		Properties home_config = new Properties();
		home_config.put("holder", "true");
		defaults.put("user_home_config", home_config);
		defaults.put("show_error_message", "false");
		defaults.put("validate_before_other_plugins", "false");
		return defaults;
	}
	public static void main(String args[]){
	}
	
	/**
	 * The superclass receives the settings first, so inherited lookups and this class read the
	 * same object.
	 */
	public void setSettings(Properties settings) throws Exception{
		super.setSettings(settings);
		this.settings = settings;
	}
	
	/**
	 * Overwrites any stored version with this class's value on every call.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Returns null in every case; all results are written into info by loadUser.
	 */
	public Object run(Properties info){
		if(!this.settings.getProperty("enabled").equalsIgnoreCase("true")){
			return null;
		}else if(info.getProperty("action", "").equals("login")){
			Properties user_info = (Properties)info.get("user_info");
			if(user_info == null){
				user_info = new Properties();
			}
			boolean found_server_item = false;
			// A blank setting splits into one empty entry, which matches, so blank behaves like
			// All. Otherwise an entry must equal bind_ip_config and bind_port joined by an
			// underscore, e.g. lan1 and 2121 match only "lan1_2121".
			String server_items[] = get("server_item").trim().split(",");
			for(int x=0;x<server_items.length;x++){
				String s = server_items[x];
				if(s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(s.trim())){
					found_server_item = true;
				}
			}
			
			// Same rule as server items, compared against the ServerGroup value from info.
			boolean found_connection_group = false;
			String connection_groups[] = get("user_connection_groups").trim().split(",");
			for(int x=0;x<connection_groups.length;x++){
				String s = connection_groups[x];
				if(s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || info.getProperty("ServerGroup","").equals(s.trim())){
					found_connection_group = true;
				}
			}

			// Both filters must match before any lookup is attempted.
			if(found_server_item && found_connection_group){
				loadUser(info);
			}
		}
		return null;
	}
	
	/**
	 * The stored key is "<millis>:token_<20 chars>" with the username as value, and only the part
	 * after the colon is returned, so the caller never sees the timestamp.
	 */
	public String generateToken(Properties info){
		if(!this.settings.getProperty("enabled").equalsIgnoreCase("true")){
			return null;
		}
		String s = System.currentTimeMillis() + ":token_" + Common.makeBoundary(20);
		// The table is created lazily and kept in ServerStatus, so tokens made here are visible to
		// validateSSO in any later call.
		Properties tokens = (Properties)ServerStatus.siPG("caltaNor_tokens");
		if(tokens==null){
			tokens = new Properties();
			ServerStatus.siPUT("caltaNor_tokens", tokens);
		}
		tokens.put(s, info.getProperty("username"));
		msg("CaltaNor:" + info.getProperty("username") + " token created");
		return s.split(":")[1];
	}
	/**
	 * Returns true only when the password equals an unexpired token created for the same username.
	 */
	public boolean validateSSO(Properties info) throws Exception{
		Properties user_info = (Properties)info.get("user_info");
		if(user_info == null){
			return false;
		}
		Properties tokens = (Properties)ServerStatus.siPG("caltaNor_tokens");
		if(tokens==null){
			tokens = new Properties();
			ServerStatus.siPUT("caltaNor_tokens", tokens);
		}
		// tokens are keyed as "<created millis>:<token>" with the username as value
		msg("CaltaNor:Checking tokens in memory:" + tokens.size());
		for(Enumeration e=tokens.keys();e.hasMoreElements();){
			String s = e.nextElement().toString();
			String val = tokens.getProperty(s);
			
			// check age
			if((System.currentTimeMillis()-Long.parseLong(s.split(":")[0]))>(1000*30)){
				tokens.remove(s);
				msg("CaltaNor:" + val + " token expired");
				continue;
			}
			
			// check entry
			if(s.split(":")[1].equals(info.getProperty("password")) && info.getProperty("username").equals(val)){
				msg("CaltaNor:" + val + " token consumed");
				return true;
			}
		}
		// Logs only when the password looks like a token, so ordinary password logins stay quiet.
		if(info.getProperty("password").startsWith("token_")){
			msg("CaltaNor:" + info.getProperty("username") + " token invalid");
		}
		return false;
	}
	/**
	 * Builds the user for one login and reports success solely by setting action to "success" in
	 * info; every early return leaves action unchanged.
	 */
	public void loadUser(Properties info){
		if(!isEnterprise())return;
		boolean found_user = false;
		Properties user = (Properties)info.get("user");
		String username = info.getProperty("username");
		String password = info.getProperty("password");
		
		// Blank and anonymous logins are left to other handlers.
		if(username.trim().equals("") || username.equalsIgnoreCase("anonymous")){
			return;
		}
		try{
			msg("Checking login information for user.");
			
			// An empty password skips all checks, so found_user stays false and no success is set.
			if(!password.trim().equals("")){
				msg("Looking up user's information...");
				boolean ok = false;
				if(validateSSO(info)){
					ok = true;
				}
				username = info.getProperty("username");
				
				Properties ldapUser = null;
				// Names starting with SSO_ skip the directory lookup entirely; ok then reflects
				// only the token check.
				if(username.startsWith("SSO_") || username.equalsIgnoreCase("") || username.equalsIgnoreCase("ANONYMOUS")){
				}else{
					// Under the DMZ queue or DMZ mode nothing is resolved locally and the login is
					// not marked successful.
					if(Common.System2.get("crushftp.dmz.queue.sock")!=null || Common.dmz_mode){
						return;
					}
					if(!get("authenticationOnly").equals("true")){
						String prior_action = info.getProperty("action", "");
						// If another plugin ran and failed, the login stops here; if it succeeded,
						// action is restored and the user counts as found even without directory
						// data.
						crushftp.handlers.Common.runOtherPlugins(info, true, this.settings);
						msg("Ran other plugin:" + info.getProperty("ran_other_plugin", "false"));
						if(info.getProperty("ran_other_plugin", "false").equals("true")){
							msg("Ran other plugin result:" + info.getProperty("action", ""));
							if(!info.getProperty("action", "").equals("success")){
								return;
							}else{
								info.put("ran_other_plugin", "false");
								info.put("action", prior_action);
								ldapUser = new Properties();
								found_user = true;
							}
						}
						msg("saml_provider_url:" + get("saml_provider_url") + "  for username:" + username);
						// The directory lookup runs unless a saml_provider_url is set and another
						// plugin already produced ldapUser.
						if(get("saml_provider_url")==null || ldapUser==null){ // don't need to query LDAP at all for saml!
							ldapUser = lookupUser(username);
						}
						msg("ldapUser:" + (ldapUser!=null?""+ldapUser.size():"null"));
						if(ldapUser!=null && ldapUser.size()>0){
							msg("Getting LDAP roles:" + ldapUser.getProperty("fullUsernamePath") + " / " + username);
							// Roles are matched first by the full directory path and, if none
							// result, by the plain username.
							String roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), true);
							if(roles.trim().equals("")){
								roles = roleCheck(username, get("ldap_roles"), true);
							}
							roles = getMultiRoles(ldapUser, roles);
							ldapUser.put("roles", roles);
							ldapUser.put("username", username);
							
							// NTLM logins and token-validated logins skip the password bind;
							// otherwise the password is encoded with the DES scheme before
							// checkLogin.
							if(!password.startsWith("NTLM:") && !ok){
								ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"), null, false);
							}
						}else{
							ok = false;
						}
					}
				}
				msg("authenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", ""));
				// Three outcomes: authentication only for an existing local user, authentication
				// only with a local user created from a template, or a full directory-built user.
				if(ok && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")){
					user.put("username", username);
					user.put("userpass", password);
					found_user = true;
					info.put("authenticationOnly", "true");
				}
				else if(ok && get("authenticationOnly").equals("true") && get("create_local_user").equals("true") && !get("create_local_user_template").equals("") && info.getProperty("authenticationOnlyExists", "").equals("false")){ // authenticationOnlyExists==false
					user.put("username", username);
					user.put("userpass", password);
					user.put("email", username);
					found_user = true;
					info.put("authenticationOnly", "true");
					info.put("CaltaNor_trusted", "true");
					info.put("create_local_user", "true");
					info.put("create_local_user_template", get("create_local_user_template"));
				}else if(ok){
					user.put("username", username);
					user.put("userpass", password);
					found_user = true;
					
					if(ldapUser!=null){
						for(Enumeration e=ldapUser.keys();e.hasMoreElements();){
							String key = e.nextElement().toString();
							try{
							Object o = ldapUser.get(key);
							// Unwraps up to two nesting levels of Vector, keeping the first
							// element, so a multi-valued attribute like ["a","b"] becomes ldap_key
							// = "a".
							if(o!=null && o instanceof Vector && ((Vector)o).size()>0){
								o = ((Vector)o).elementAt(0);
							}
							if(o!=null && o instanceof Vector && ((Vector)o).size()>0){
								o = ((Vector)o).elementAt(0);
							}
							user.put("ldap_" + key, "" + o);
							String str_o = "" + o;
							// Values of 200 characters or more are logged as their first 50
							// characters.
							if(str_o.length()<200){
								msg("LDAP Property:ldap_" + key + ":" + str_o);
							}else{
								msg("LDAP Property:ldap_" + key + ":" + str_o.substring(0,50) + "........");
							}
							}catch (Exception e2) {
							}
						}
					}
					
					// The same VFSItems and permissions objects are placed in info now and filled
					// in place later.
					Vector VFSItems = new Vector();
					Properties permissions = new Properties();
					info.put("VFSItems", VFSItems);
					info.put("permissions", permissions);
					info.put("templateUser", get("usernameTemplate"));
					user.put("root_dir", "/");
					// Default per-user VFS location; replaced by the shared SSOUsers path once a
					// home folder is mapped.
					info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSO_VFS/" + username);
					info.put("overwrite_vfs", "false");
					if(ldapUser==null)ldapUser = new Properties();
					String roles = ldapUser.getProperty("roles", "");
					
					msg("Creating file system for user..." + roles);
					Vector linked_vfs = new Vector();
					boolean negative_role = false;
					// Role lines look like "role:vfs1;vfs2"; each named entry is linked, and a
					// DISABLED entry blocks the login.
					if(roles.indexOf(":")>=0){
						msg("Going through role entries:" + roles);
						info.put("linked_vfs", linked_vfs);
						BufferedReader br = new BufferedReader(new StringReader(roles));
						String data = "";
						while((data=br.readLine())!=null){
							if(data.indexOf(":")>=0){
								String s = data.split(":")[1].trim();
								msg("Role entry:" + data.split(":")[0].trim() + " with VFS user:" + data.split(":")[1].trim());
								for(int x=0;x<s.split(";").length;x++){
									if(s.split(";")[x].trim().equalsIgnoreCase("DISABLED")){
										msg("User is being blocked due to a negative role that disabled their access.");
										negative_role = true;
									}
									// Stops adding entries from this line once DISABLED is seen;
									// the flag also blocks the whole login below.
									if(negative_role){
										break;
									}
									linked_vfs.addElement(s.split(";")[x].trim());
								}
							}
						}
					}
					// Returning here skips the final success step, so the login fails even though
					// found_user was set.
					if(negative_role)return;
					String homeDirs[] = null;
					// Each field is "attribute[:alias[:suffix]]"; the suffix is appended to every
					// value read from that attribute.
					if(get("homeDirFields")!=null){
						homeDirs = get("homeDirFields").split(",");
					}else{
						homeDirs = get("homeDirectory").split(",");
					}
					for(int x=0;x<homeDirs.length;x++){
						msg("Getting homedir field:" + homeDirs[x].trim());
						String homeDirVal = homeDirs[x].trim();
						String homeDirAlias = "";
						String addOn = "";
						if(homeDirVal.indexOf(":")>=0){
							homeDirAlias = homeDirVal.split(":")[1].trim();
							if(homeDirVal.split(":").length>2){
								addOn = homeDirVal.split(":")[2].trim();
							}
							homeDirVal = homeDirVal.split(":")[0].trim();
						}
						// The attribute is expected to hold a Vector of values; each value is
						// tried as a home directory.
						Vector vals = (Vector)ldapUser.get(homeDirVal);
						msg("Got homedir field:" + vals);
						if(vals!=null){
							for(int xx=0;xx<vals.size();xx++){
								boolean foundHomeDir = false;
								// With randomize_home_name, each mapped folder gets "_" plus four
								// random characters, keeping folder names distinct.
								String random_suffix = settings.getProperty("randomize_home_name", "false").equals("true")?"_" + Common.makeBoundary(4):"";
								String localPath = vals.elementAt(xx).toString().trim() + addOn;
								localPath = Common.replace_str(localPath, "%username%", username);
								msg("Found HomeDir record of:" + localPath);
								if(localPath != null && !new File_U(localPath).exists() && get("createHomeDirectory").equals("true")){
									msg("Making HomeDir:" + localPath);
									new File_U(localPath).mkdirs();
								}
								if(localPath != null && new File_U(localPath).exists()){
									foundHomeDir = true;
								}else{
									// Falls back to a local folder only when useLocalDirectory is
									// true; otherwise localPath stays null.
									msg("Homedir cannot be accessed, looking for local folder for user.");
									localPath = null;
									if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
										// Builds base + "/" + username + "/", e.g. "/data" and bob
										// give "/data/bob/", before user variables are
										// substituted.
										localPath = settings.getProperty("UserHome", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
										if(!localPath.endsWith("/")){
											localPath = localPath + "/";
										}
										if(settings.getProperty("appendUsername", "true").equals("true")){
											localPath = localPath + username + "/";
										}
										localPath = replace_user_vars(localPath, username, password, false, user);
										if(settings.getProperty("createFolder", "true").equals("true")){
											(new File_U(localPath)).mkdirs();
										}
										foundHomeDir = (new File_U(localPath)).exists();
										msg("Local folder exists:" + foundHomeDir);
										msg("Using local folder:" + localPath);
									}
								}
								if(foundHomeDir){
									// Each additional_paths line is "sub/path" or
									// "sub/path:privs"; the folder is created under the home, and
									// privs set permissions for it.
									BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
									String line = "";
									while((line=br.readLine())!=null){
										if(line.replace('\\', '/').startsWith("/")){
											line = line.substring(1);
										}
										if(line.indexOf(":")>=0){
											String priv = line.substring(line.indexOf(":")+1).trim();
											line = line.substring(0, line.indexOf(":")).replace('\\', '/');
											if(line.endsWith("/")){
												line = line.substring(0, line.length()-1);
											}
											// The key combines the home folder name and sub path
											// in upper case, e.g. home "/data/bob", line "docs",
											// no suffix gives "/BOB/DOCS/".
											permissions.put("/" + (new File_U(localPath).getName() + random_suffix).toUpperCase() + "/" + line.toUpperCase() + "/", priv);
										}
										
										line = localPath + "/" + line;
										line = replace_user_vars(line, username, password, false, user);
										(new File_U(line)).mkdirs();
									}
								}
								info.put("VFSItems", VFSItems);
								info.put("permissions", permissions);
								info.put("templateUser", get("usernameTemplate"));
								user.put("root_dir", "/");
								
								if(localPath!=null){
									if(!get("authenticationOnly").equals("true")){
										// The folder appears at the VFS root under its own name
										// plus any random suffix, with the privs setting as its
										// permissions.
										String unique_name = (new File_U(localPath)).getName();
										unique_name += random_suffix;
										String buildPrivs = replace_user_vars(get("privs"), username, password, false, user);
										permissions.put("/" + unique_name.toUpperCase() + "/", buildPrivs);
										Properties dir_item = new Properties();
										dir_item.put("url", (new File_U(localPath)).toURI().toURL().toExternalForm());
										dir_item.put("type", "dir");
										Vector v = new Vector();
										v.addElement(dir_item);
										Properties p = new Properties();
										p.put("dir", "/");
										p.put("name", unique_name);
										p.put("data", v);
										VFSItems.addElement(p);
										msg("Configuring VFS SSO.");
										info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSOUsers/");
									}
									info.put("overwrite_vfs", get("overwrite_vfs"));
								}else{
									// Without a home folder the login succeeds only if roles
									// supplied linked VFS entries.
									if(linked_vfs.size()==0){
										found_user = false; // didn't find a local homedir onto which to map the user OR assigned a list of linked VFS items from the roles.
									}
								}
							}
						}
							
					} // for each field
				}
			}
		}catch(Exception e){
			// Any failure during lookup or mapping fails the login instead of propagating.
			msg(e);
			found_user = false;
		}
		// Overwrites the value set by the branches above with the setting itself.
		info.put("authenticationOnly", get("authenticationOnly"));
		msg("found_user:" + found_user);
		msg("authenticationOnlyExists:" + info.getProperty("authenticationOnlyExists", ""));
		if(found_user){
			info.put("action", "success");
			// Email is excluded when template user values are applied.
			Vector templateUser_skip_keys = new Vector();
			templateUser_skip_keys.addElement("email");
			info.put("templateUser_skip_keys", templateUser_skip_keys);
		}
	}
	/**
	 * Returns null for any key absent from the settings.
	 */
	public String get(String key){
		return (this.settings.getProperty(key));
	}
	/**
	 * Logs only when debug is "true", prefixing each message with the plugin name.
	 */
	public void msg(String s){
		if(this.settings.getProperty("debug").equals("true")){
			crushftp.handlers.Common.debug(0, "CaltaNor:" + s);
		}
	}
	/**
	 * Same debug gate for exceptions, passed to the server logger without a prefix.
	 */
	public void msg(Exception e){
		if(this.settings.getProperty("debug").equals("true")){
			crushftp.handlers.Common.debug(0, e);
		}
	}
}
