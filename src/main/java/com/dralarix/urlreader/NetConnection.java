/*
 * Manages SMB connections and sessions through the smbj library, sharing one Connection per
 * computer name among NetConnection objects. The static mConnections list holds live entries with
 * a use count. getConnection reuses a connected entry, adding one to its count, or creates a new
 * ConnectionName, which resolves the host and connects. Callers then call connect to open an
 * authenticated session and openShare to reach a disk share, and release with closeShare or close.
 * The last release closes the Connection and drops it from the list.
 */
package com.dralarix.urlreader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.util.concurrent.CopyOnWriteArrayList;

class NetConnection
{
    static final String TAG = "NetConnection";

    ConnectionName mConnectionName;
    String mShare;
    Session mSession;
    DiskShare mDiskShare;

    <T extends ClassName> T getByName(String name, CopyOnWriteArrayList<T> connections)
    {
        for (T next : connections)
        {
            if (next.mName.toLowerCase().equals(name.toLowerCase()))
            {
                ++next.mCount;
                return next;
            }
        }

        return null;
    }

    /**
     * With no name given, takes the computer from the "share" preference, of the form
     * //computer/share; a missing or malformed value returns with mConnectionName null.
     */
    NetConnection(String computerName, String computerIp)
    {
        mConnectionName = null;

        if (TextUtils.isEmpty(computerName))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
            String share = prefs.getString("share", "");

            if (TextUtils.isEmpty(share)) { return; }
            if (!share.startsWith("//")) { return; }
            if (share.length() < 3) { return; }

            String[] parts = share.substring(2).split("/");

            computerName = parts[0];
        }

        getConnection(computerName, computerIp);
    }

    NetConnection() { mConnectionName = null; }

    /**
     * Expects //computer/share: "//NAS/media" splits into NAS and media, and any path parts after
     * the share are ignored. Credentials come from the connection entry; on a new entry they are
     * null, which makes openSession read preferences.
     */
    SMB_RESULT connect(String share)
    {
        if (TextUtils.isEmpty(share))
        {
            return SMB_RESULT.NOT_FOUND;
        }

        if (!share.startsWith("//"))
        {
            return SMB_RESULT.NOT_FOUND;
        }

        String[] computerShare = share.substring(2).split("/");

        if ((computerShare == null) || (computerShare.length < 2)) { return SMB_RESULT.NOT_FOUND; }

        getConnection(computerShare[0], null);

        mShare = computerShare[1];

        return connect(mConnectionName.mUser, mConnectionName.mPass);
    }

    /**
     * Shared by all instances; CopyOnWriteArrayList lets lookups iterate while other threads add
     * or remove entries.
     */
    static CopyOnWriteArrayList<ConnectionName> mConnections = new CopyOnWriteArrayList<>();
    static CopyOnWriteArrayList<ShareName> mShares = new CopyOnWriteArrayList<>();

    /**
     * A cached entry whose Connection has dropped is removed and replaced by a fresh one, which
     * starts with count 1 like any new entry.
     */
    void getConnection(String computerName, String computerIp)
    {
        mConnectionName = getByName(computerName, mConnections);

        if (mConnectionName == null)
        {
            mConnectionName = new ConnectionName(computerName, computerIp);
        }
        else
        {
            if (!mConnectionName.mClass.isConnected())
            {
                mConnections.remove(mConnectionName);
                mConnectionName = new ConnectionName(computerName, computerIp);
            }
        }
    }

    /**
     * If either argument is null, both come from the global "user" and "pass" preferences. The
     * values are stored on the entry as given, then each empty one falls back to the per-computer
     * ComputerUser: or ComputerPass: preference.
     */
    void openSession(String user, String pass) throws Exception
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());

        if ((user == null) || (pass == null))
        {
            user = prefs.getString("user", "");
            pass = prefs.getString("pass", "");
        }

        mConnectionName.mUser = user;
        mConnectionName.mPass = pass;

        if (TextUtils.isEmpty(user)) { user = prefs.getString("ComputerUser:" + mConnectionName.mName, ""); }
        if (TextUtils.isEmpty(pass)) { pass = prefs.getString("ComputerPass:" + mConnectionName.mName, ""); }

        AuthenticationContext auth = new AuthenticationContext(user, pass.toCharArray(), "?");
        mSession = mConnectionName.mClass.authenticate(auth);
    }

    void close()
    {
        try
        {
            if (mSession != null) { mSession.close(); }
            mSession = null;
        }
        catch (Exception e) { }

        // Releases one use; only the last user closes the Connection and removes it from the
        // shared list.
        if (--mConnectionName.mCount == 0)
        {
            try
            {
                mConnectionName.mClass.close(true);
            }
            catch (Exception e) { }

            mConnections.remove(mConnectionName);
        }
    }

    SMB_RESULT connect() { return connect(mConnectionName.mUser, mConnectionName.mPass); }

    SMB_RESULT connect(String user, String pass)
    {
        // Returns ERROR_SHARE when no client exists or authentication throws, NOT_FOUND when the
        // host never connected, and ERROR_PERMISSIONS when authentication returns no session.
        if (GlobalApp.smbClient == null) { return SMB_RESULT.ERROR_SHARE; }
        if (mConnectionName.mClass == null) { return SMB_RESULT.NOT_FOUND; }

        try
        {
            openSession(user, pass);

            if (mSession == null) { return SMB_RESULT.ERROR_PERMISSIONS; }
        }
        catch (Exception e)
        {
            GlobalApp.log(TAG, 3, e.getMessage());
            return SMB_RESULT.ERROR_SHARE;
        }

        return SMB_RESULT.SUCCESS;
    }

    DiskShare openShare() { return openShare(mShare); }

    DiskShare openShare(String share)
    {
        try
        {
            // Any failure, including a share that is not a disk share, returns null and leaves the
            // previous mDiskShare in place.
            mDiskShare = (DiskShare)mSession.connectShare(share);
            return mDiskShare;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Closes the share, then releases this object's session and its use of the connection.
     */
    void closeShare(DiskShare diskShare)
    {
        try { diskShare.close(); }
        catch (Exception e) { }

        close();
    }

    abstract class ClassName<T>
    {
        String mName;
        T mClass;
        /**
         * Number of NetConnection objects using this entry; it starts at 1 for the creator.
         */
        int mCount;

        ClassName(String name)
        {
            mName = name;
            mClass = null;
            mCount = 1;
        }
    }

    class ConnectionName extends ClassName<Connection>
    {
        String mIp;
        String mUser;
        String mPass;

        /**
         * Without an IP, looks the name up by NetBIOS up to five times, one second apart, stopping
         * once the first result differs from the name. It then connects to the first address that
         * works and remembers it under ComputerIp:name. If none works, the remembered IP is tried;
         * failing that, the entry stays unconnected and is not added to the shared list.
         */
        ConnectionName(String name, String ipToUse)
        {
            super(name);

            mIp = ipToUse;

            if (GlobalApp.smbClient == null) { return; }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());

            try
            {
                if (TextUtils.isEmpty(mIp))
                {
                    String[] ips = null;

                    // Retry the NetBIOS lookup until the name resolves to something other than itself
                    for (int count = 0; count < 5; ++count)
                    {
                        ips = NetBIOS.getIps(mName);

                        if (!ips[0].equals(mName))
                        {
                            break;
                        }

                        try { Thread.sleep(1000); } catch(Exception error) { }
                    }

                    for (String ipName : ips)
                    {
                        try
                        {
                            mClass = GlobalApp.smbClient.connect(ipName);

                            if (mClass != null)
                            {
                                prefs.edit().putString("ComputerIp:" + mName, ipName).apply();
                                mIp = ipName;

                                break;
                            }
                        }
                        catch(Exception error)
                        {
                            GlobalApp.log(TAG, 2, error.getMessage());
                        }
                    }

                    if (mClass == null)
                    {
                        String ipName = prefs.getString("ComputerIp:" + mName, null);

                        if (!TextUtils.isEmpty(ipName)) { mClass = GlobalApp.smbClient.connect(ipName); }

                        if (mClass == null)
                        {
                            return;
                        }

                        mIp = ipName;
                    }
                }
                else
                {
                    mClass = GlobalApp.smbClient.connect(mIp);
                }

                // Only connected entries are shared, and a ConnectionRunnable thread is started
                // for each.
                mConnections.add(this);

                ConnectionRunnable cr = new ConnectionRunnable(this);
                new Thread(cr).start();
            }
            catch(Exception error)
            {
                GlobalApp.log(TAG, 3, error.getMessage());
            }
        }
    }

    class ShareName extends ClassName
    {
        DiskShare mShare;

        ShareName(String name)
        {
            super(name);
        }
    }
}
