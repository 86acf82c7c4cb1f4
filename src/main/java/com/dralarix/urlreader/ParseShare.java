/*
 * Splits a "//server/share/rest" string into server, share and a backslash-joined remaining path:
 * "//srv/docs/a/b" gives "srv", "docs" and "a\b". Empty input or input under three characters
 * leaves all three empty, so the server and share getters then throw.
 */
package com.dralarix.urlreader;

import android.text.TextUtils;

class ParseShare {
	private String	m_unc;
	private String	m_server = "";
	private String	m_share = "";
	private String	m_path = "";

	ParseShare(String unc) {
		m_unc = unc;
		if(TextUtils.isEmpty(m_unc)) {
			return;
		}
		if(m_unc.length() < 3) {
			return;
		}
		String[] dirs = m_unc.substring(2).split("/");
		if(dirs == null) {
			return;
		}
		int i = 0;
		for(String dir : dirs) {
			switch(i++) {
				case 0:
					m_server = dir;
					break;
				case 1:
					m_share = dir;
					break;
				case 2:
					m_path = dir;
					break;
				default:
					m_path = m_path + "\\" + dir;
			}
		}
	}

	String getServer() throws Exception {
		if(TextUtils.isEmpty(m_server)) {
			throw new Exception("Server name not set");
		}
		return m_server;
	}

	String getShare() throws Exception {
		if(TextUtils.isEmpty(m_share)) {
			throw new Exception("Missing share name");
		}
		return m_share;
	}

	String getPath() {
		return m_path;
	}
}
