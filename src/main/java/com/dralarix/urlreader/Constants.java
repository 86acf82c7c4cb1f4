/*
 * Gathers package-private string constants used as action names and as keys. Apart from PREF_NAME,
 * each one is a compile-time constant, so callers compile in the literal value.
 */
package com.dralarix.urlreader;

public final class Constants {

    /**
     * All three exit actions hold the same string, so a filter or check on any one of them also
     * matches the other two.
     */
    static final String EXIT_LOCAL_ACTION = "com.example.urlreader.EXITAPP";
    static final String EXIT_NETCOMP_ACTION = "com.example.urlreader.EXITAPP";
    static final String EXIT_NETWORK_ACTION = "com.example.urlreader.EXITAPP";
    static final String DIR_ACTION_VALIDATE = "com.example.urlreader.DIRVALIDATE";
    static final String DIR_ACTION_POPCHILD = "com.example.urlreader.DIRPOPCHILD";
    static final String DIR_ACTION_POPLEVEL = "com.example.urlreader.DIRPOPLEVEL";
    static final String DIR_ACTION_POPSHARE = "com.example.urlreader.DIRPOPSHARE";

    static final String SMB_ACTION_PASTE = "com.example.urlreader.SMBPASTE";
    static final String SMB_ACTION_SHARE = "com.example.urlreader.SMBSHARE";
    static final String SMB_ACTION_COMPLETE = "com.example.urlreader.SMBCOMPLETE";
    static final String SMB_ACTION_FAILED = "com.example.urlreader.SMBFAILED";
    static final String SMB_ACTION_FILEOP = "com.example.urlreader.SMBFILEOP";
    static final String SMB_ACTION_PASTE_START = "com.example.urlreader.SMBPASTESTART";

    /**
     * These refresh, network and scan names are bare strings with no dotted prefix, unlike the
     * actions around them.
     */
    static final String DIRECTORY_ACTION_REFRESH = "DIRECTORY_ACTION_REFRESH";

    static final String ACTION_REFRESH = "ACTION_REFRESH";
    static final String ACTION_NETWORK = "ACTION_NETWORK";
    static final String ACTION_SCAN = "ACTION_SCAN";

    static final String ICON_UPDATE = "com.example.urlreader.ICONUPDATE";

    /**
     * Not final and not initialized here, so it stays null until something assigns it at run time,
     * and callers read the field rather than an inlined value.
     */
    static String PREF_NAME;

    static final String SYNC_ACTION = "com.example.urlreader.SYNC";
    static final String REFRESH_SYNC_ACTION = "com.example.urlreader.REFRESHSYNC";

    static final String PREF_SYNC = "com.example.urlreader.PREF_SYNC";
    static final String PREF_UPDATE = "com.example.urlreader.PREF_UPDATE";
    static final String OPENDIR_ACTION = "com.example.urlreader.OPENDIR";
    static final String OPENDIR_TREE_ACTION = "com.example.urlreader.OPENDIRTREE";
    static final String PREF_OPEN_LOCAL = "com.example.urlreader.PREF_OPEN_LOCAL";
    static final String PREF_OPEN_NET = "com.example.urlreader.PREF_OPEN_NET";

    /**
     * The key strings are all distinct from one another; changing a value would break any lookup
     * that relies on the old string.
     */
    static final String KEY_USER = "user";
    static final String KEY_PASS = "pass";
    static final String KEY_OPEN_SUBFOLDER = "opensubfolder";
    static final String KEY_SHARE = "share";

    static final String KEY_LOCAL = "local";
    static final String KEY_LOCAL2 = "local2";

    static final String KEY_START_PREF = "startup_preference";
    static final String KEY_ALERT = "ialert";
    static final String KEY_SUBFOLDER = "subfolder";

    static final String KEY_SORT = "sort_key";
    static final String KEY_SHOW_NAVIGATION = "show_navigation";
}
