// Stand-in for the file-transfer server's LDAP group plug-in that CaltaNor.Start extends:
// real LDAP through the JDK's JNDI, with only the members that CaltaNor.Start calls.
package CrushLDAPGroup;

import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Start{
	Properties settings = new Properties();
	
	public void setSettings(Properties settings) throws Exception{
		this.settings = settings;
	}
	public boolean isEnterprise(){
		return ServerStatus.enterprise;
	}
	InitialDirContext connect(String dn, String password) throws Exception{
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings.getProperty("ldapURL"));
		env.put(Context.SECURITY_AUTHENTICATION, settings.getProperty("auth_method"));
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.REFERRAL, settings.getProperty("follow_referral"));
		return new InitialDirContext(env);
	}
	public Properties lookupUser(String username) throws Exception{
		Properties ldapUser = new Properties();
		InitialDirContext ctx = connect(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
		try{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = ctx.search(settings.getProperty("searchBase"), "(" + settings.getProperty("searchFilter") + "={0})", new Object[]{username}, controls);
			if(results.hasMore()){
				SearchResult result = (SearchResult)results.next();
				for(NamingEnumeration e=result.getAttributes().getAll();e.hasMore();){
					Attribute attribute = (Attribute)e.next();
					Vector values = new Vector();
					for(int x=0;x<attribute.size();x++){
						Object o = attribute.get(x);
						values.addElement(o instanceof byte[] ? new String((byte[])o, "UTF8") : "" + o);
					}
					ldapUser.put(attribute.getID(), values);
				}
				ldapUser.put("fullUsernamePath", result.getNameInNamespace());
			}
		}finally{
			ctx.close();
		}
		return ldapUser;
	}
	public boolean checkLogin(String dn, String username, String password, Properties user, boolean b){
		try{
			connect(dn, ServerStatus.thisObj.common_code.decode_pass(password, "DES")).close();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	public String roleCheck(String member, String ldap_roles, boolean b) throws Exception{
		String roles = "";
		String memberOf = settings.getProperty("memberOf");
		InitialDirContext ctx = connect(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
		try{
			BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
			String line = "";
			while((line=br.readLine())!=null){
				if(line.indexOf(":")<0){
					continue;
				}
				Attribute members = ctx.getAttributes(line.substring(0, line.indexOf(":")).trim(), new String[]{memberOf}).get(memberOf);
				for(int x=0;members!=null && x<members.size();x++){
					if(("" + members.get(x)).equalsIgnoreCase(member)){
						roles += line + "\n";
						break;
					}
				}
			}
		}finally{
			ctx.close();
		}
		return roles;
	}
	public String getMultiRoles(Properties ldapUser, String roles) throws Exception{
		if(!settings.getProperty("user_multi_role_lookup", "false").equals("true")){
			return roles;
		}
		BufferedReader br = new BufferedReader(new StringReader(roles));
		String line = "";
		while((line=br.readLine())!=null){
			if(line.indexOf(":")>=0){
				BufferedReader parents = new BufferedReader(new StringReader(roleCheck(line.substring(0, line.indexOf(":")).trim(), settings.getProperty("ldap_roles"), true)));
				String parent = "";
				while((parent=parents.readLine())!=null){
					if(roles.indexOf(parent + "\n")<0){
						roles += parent + "\n";
					}
				}
			}
		}
		return roles;
	}
	public String replace_user_vars(String text, String username, String password, boolean b, Properties user){
		text = com.crushftp.client.Common.replace_str(text, "%username%", username);
		for(Enumeration e=user.keys();e.hasMoreElements();){
			String key = e.nextElement().toString();
			text = com.crushftp.client.Common.replace_str(text, "%" + key + "%", "" + user.get(key));
		}
		return text;
	}
}
