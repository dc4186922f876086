/*
 * Parses and holds an address of the form protocol:login@domain/path, keeping each of the four
 * parts separately. fullID builds the combined string lazily and caches it, and each setter clears
 * that cache. A missing protocol defaults to "belmedex", and a missing domain is taken from the
 * VAccount in VDataStore when one is available. equals compares all four parts, while hashCode
 * hashes the string from fullID.
 */
package com.belmedex.client.model;

import com.belmedex.client.utils.Utils;

import java.util.Locale;

public class VID {
	
	/**
	 * Cache for fullID; null means it has not been built yet, and each setter resets it.
	 */
	private String mFullId;
	private String mLogin ="";
	private String mDomain = "";
	private String mProtocol = "";
	private String mPath = "";
	
	public VID (String id)
	{
        // When Utils.checkString rejects id, all parts keep their empty defaults.
        if(!Utils.checkString(id))
            return;

		// Only the text before the first "/" is lowercased; the path keeps its case.
		String param = id.toLowerCase(Locale.getDefault());
		// The text after the first "/" up to the next one becomes the path. E.g.
		// "belmedex:bob@host/x" gives protocol "belmedex", login "bob", domain "host", path "x".
		String[] parser = id.split("/");
		if(parser.length > 1) {
            mPath = parser[1];
            param = parser[0].toLowerCase(Locale.getDefault());
        }
		// Without "@", "phone:123" gives protocol "phone" and login "123", while "bob" gives only
		// login "bob".
		if(!param.contains("@")) {
            parser = param.split(":");
            if(parser.length > 1) {
                mProtocol = parser[0];
                mLogin = parser[1];
            }
            else
                mLogin = param;
        } else {
            // With "@", "sip:bob@host" gives protocol "sip", then "bob@host" is split into login
            // "bob" and domain "host".
            parser = param.split(":");
            if(parser.length > 1) {
                mProtocol = parser[0];
                param = parser[1];
            }

            parser = param.split("@");
            if(parser.length > 1) {
                mLogin = parser[0];
                mDomain = parser[1];
            }
            else
                mLogin = param;
        }
		// Defaults are applied only when a login was found; here the domain lookup runs for any
		// protocol.
		if(!mLogin.isEmpty()) {

            if(mProtocol.isEmpty())
                mProtocol = "belmedex";
            if(mDomain.isEmpty() && VDataStore.getInstance() != null) {
                VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                if(account != null && account.vid != null)
                    mDomain = account.vid.getDomain();
            }
        }
		
		
	}
	
	/**
	 * The protocol defaults to "belmedex" and the path is empty.
	 */
	public VID (String login, String domain) {
		this(login, domain, "", "") ;
	}
	
	/**
	 * protocol must not be null, because isEmpty is called on it.
	 */
	public VID (String login, String domain, String protocol, String path) {	
		mLogin = login;
		mDomain = domain;
		mProtocol = protocol;
		mPath = path;
		if(mProtocol.isEmpty())
			mProtocol = "belmedex";
		// The domain is filled from the account only for the "belmedex" protocol.
		if("belmedex".equals(mProtocol))
			if(!mLogin.isEmpty() && mDomain.isEmpty() ) {
				VAccount account = VDataStore.getInstance() != null ? VDataStore.getInstance().obtainObject(VAccount.class) : null;
				if(account != null && account.vid != null)
					mDomain = account.vid.getDomain();
			}

	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof VID) {
			VID o = (VID)obj;
			// Compares the four parts directly; the cached full string is not used.
			return Utils.isStringsEquals(mLogin, o.mLogin) &&
					Utils.isStringsEquals(mDomain, o.mDomain) &&
					Utils.isStringsEquals(mProtocol, o.mProtocol) &&
					Utils.isStringsEquals(mPath, o.mPath);
			
		} else 
			return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the string built from the same four parts that equals compares.
		return fullID().hashCode();
	}
	
	public static VID fromString(String id) {
		
		return new VID(id);
	}
	
	@Override
	public String toString() {
		return toString(false);	
	}

	public String toString(boolean full) {
		// The domain is dropped only when full is false and it equals "messenger.example"; e.g.
		// login "bob" with domain "host" gives "bob@host". The protocol and path are never
		// included.
		if(full || !mDomain.equals("messenger.example"))
			return String.format("%s@%s", mLogin,  mDomain);
		else
			return mLogin;
	}

	public String fullID() {
		// Built on first call and cached in mFullId, e.g. "belmedex:bob@host/x".
		if(mFullId == null) {
			StringBuilder sb = new StringBuilder();
			// An all-empty id yields "" rather than ":".
			if(!isNull()) {
				sb.append(mProtocol); sb.append(":"); 
				if(!mLogin.isEmpty()) sb.append(mLogin); 
				if(!mDomain.isEmpty()) sb.append(String.format("@%s", mDomain));
				if(!mPath.isEmpty()) sb.append(String.format("/%s", mPath));
			}
			mFullId = sb.toString();
		}
		return mFullId;
	}
	

	public boolean isNull() {
		// True only when none of the four parts passes Utils.checkString.
		return !Utils.checkString(mProtocol) &&
				!Utils.checkString(mLogin) &&
				!Utils.checkString(mDomain) &&
				!Utils.checkString(mPath);
				
	}
	
	public boolean isForum() {
		return mProtocol != null ? mProtocol.equals("vipolef") : false;
	}
	
	public boolean isPhone() {
		return mProtocol != null ? mProtocol.equals("phone") : false;
	}
	
	public String getLogin() {
		return mLogin;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getProtocol() {
		return mProtocol;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Each setter clears mFullId so the next fullID call rebuilds it, and hashCode changes with
	 * it.
	 */
	public void setLogin(String login) {
		mLogin = login;
		mFullId = null;
	}

	public void setDomain(String domain) {
		mDomain = domain;
		mFullId = null;
	}

	public void setProtocol(String protocol) {
		mProtocol = protocol;
		mFullId = null;
	}

	public void setPath(String path) {
		mPath = path;
		mFullId = null;
	}
	
	
}
