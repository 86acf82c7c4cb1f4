/*
 * Wraps one path on an SMB share, reached through a DiskShare, and gives it file-style operations:
 * existence checks, delete, rename, size, times, streams and directory listing. Static helpers
 * copy files and whole directory trees between the share and the local file system, and they tell
 * the two apart by whether a path starts with "//". A directory copy first collects (source,
 * destination) pairs with each parent before its children. It then creates each destination
 * directory and copies that directory's plain files one by one through copyFile. listDirectories
 * builds child SmbFile objects already filled with attributes, time and size from the listing, so
 * their later isDirectory calls need no round trip.
 */
package com.dralarix.urlreader;

import android.text.TextUtils;
import android.util.Pair;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SmbFile
{
    /**
     * Cached size, set from a listing's allocation size or refreshed by getSize; getEOF falls back
     * to it when its own query fails.
     */
    long mFileSize;

    private long mLastModified;
    private DiskShare mDiskShare;
    private String mPath;
    /**
     * The path form passed to every DiskShare call, taken from ParseShare for mPath; mPath keeps
     * the full path that callers gave.
     */
    private String mLocalPath;
    private boolean mIsDirectory;
    /**
     * Raw attribute bits from a directory listing; 0 means not known yet, which makes isDirectory
     * ask the share instead.
     */
    private long mFileAttributes;

    /**
     * Throws on a null or empty name. One trailing slash is trimmed, so "//h/s/dir/" and
     * "//h/s/dir" give the same mPath and the same getName result.
     */
    SmbFile(DiskShare share, String file) throws Exception
    {
        mDiskShare = share;

        if (TextUtils.isEmpty(file)) {
            throw new Exception("Empty filename");
        }

        mPath = file;
        if (mPath.endsWith("/")) {
            mPath = mPath.substring(0, mPath.length() - 1);
        }

        mLocalPath = new ParseShare(mPath).getPath();
        mIsDirectory = false;
        mFileAttributes = 0;
    }

    /**
     * Tries the path as a file first and then as a folder; an exception from either query counts
     * as not existing and is not passed on.
     */
    public boolean exists()
    {
        boolean result = false;
        try {
            result = mDiskShare.fileExists(mLocalPath);
        } catch (Exception e) {
            result = false;
        }

        if (result) return result;

        try {
            result = mDiskShare.folderExists(mLocalPath);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * A file is removed by opening it with delete-on-close and then closing the handle; a
     * directory goes through deleteDir. The isDirectory check comes first and its share query can
     * throw.
     */
    public void delete() throws Exception
    {
        if (!isDirectory()) {
            File f = mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_ALL),
                null,  SMB2ShareAccess.ALL , SMB2CreateDisposition.FILE_OPEN_IF,
                    null);

            if (f == null) throw new Exception("File not found.");

            // Only marks the handle; the removal is tied to the close on the next line.
            f.deleteOnClose();
            f.close();
        }
        else deleteDir();
    }

    /**
     * Empties the tree first, then removes the directory itself with rmdir's recursive flag set.
     */
    private void deleteDir() throws Exception
    {
        try {
            deleteFiles();
            mDiskShare.rmdir(mLocalPath, true);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Walks depth first: plain files are deleted, and each subdirectory is entered through a fresh
     * SmbFile for its path. A directory that lists as null ends the walk at that level.
     */
    private void deleteFiles() throws Exception
    {
        try {
            SmbFile[] files = listDirectories();
            if (files == null) return;

            for (SmbFile file : files) {
                if (file.isDirectory()) {
                    SmbFile sf = new SmbFile(mDiskShare, file.mPath);
                    sf.deleteFiles();
                }
                else file.delete();
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * FILE_CREATE makes the open fail when the name already exists. Any failure is logged with
     * level 1 and replaced by one generic exception naming the requested path, so the original
     * message appears only in the log.
     */
    public static void createFile(DiskShare share, String file) throws Exception
    {
        ParseShare fullFile = new ParseShare(file);

        try {
            File f = share.openFile(fullFile.getPath(), EnumSet.of(AccessMask.GENERIC_ALL),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE,
					null);

            if (f == null) throw new Exception("Failed to create file " + fullFile.getPath());
            f.close();
        }
        catch (Exception e) {
            GlobalApp.log("SmbFile", 1, e.getMessage());
            throw new Exception("Failed to create file " + file);
        }
    }

    /**
     * Failures are only logged with level 2 and never thrown, so callers such as copyDirectory
     * carry on after them.
     */
    public static void mkdir(DiskShare share, String path)
    {
        ParseShare fullPath = new ParseShare(path);
        try {
            share.mkdir(fullPath.getPath());
        } catch (Exception ex) {
            GlobalApp.log("SmbFile", 2, ex.getMessage());
        }
    }

    /**
     * The source is read from the share when it starts with "//" and from the local file system
     * otherwise, and the destination is chosen the same way. A source directory is handed to
     * copyDirectory and nothing more happens here. The destination must not exist yet, because
     * FILE_CREATE on the share and createNewFile locally both refuse an existing name.
     */
    public static void copyFile(DiskShare share, String oldFile, String newFile) throws Exception
    {
        if (TextUtils.isEmpty(oldFile) || TextUtils.isEmpty(newFile)) {
            throw new Exception("Old and new file names must be given.");
        }

        InputStream iStream = null;
        OutputStream oStream = null;

        File oldfile = null;
        File newfile = null;

        try {
			if (oldFile.startsWith("//")) {
			    if (isDirectory(share, oldFile)) {
			        copyDirectory(share, oldFile, newFile);
			        return;
                }
			    oldfile = share.openFile(new ParseShare(oldFile).getPath(),
				    EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
					    SMB2CreateDisposition.FILE_OPEN_IF, null);

			    if (oldfile == null) throw new IOException("Failed to open file." + oldFile);
			    iStream = oldfile.getInputStream();
		    }
		    else {
                java.io.File f = new java.io.File(oldFile);

                if (!f.exists()) throw new IOException("Failed to open file." + oldFile);
                if (f.isDirectory()) {
                    copyDirectory(share, oldFile, newFile);
                    return;
                }
                iStream = new FileInputStream(f);
		    }

			if (newFile.startsWith("//")) {
				newfile = share.openFile(new ParseShare(newFile).getPath(),
					EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL,
					SMB2CreateDisposition.FILE_CREATE, null);
				if (newfile == null) throw new Exception("Failed to create file " + newFile);
				oStream = newfile.getOutputStream();
			}
			else {
			    java.io.File f = new java.io.File(newFile);
			    if (!f.createNewFile()) throw new Exception("Failed to create file " + newFile);
				oStream = new FileOutputStream(f);
            }

		    // Copies in chunks of up to 100000 bytes; each write uses the count just read, so a
		    // short last chunk of 250 bytes writes exactly 250.
		    byte[] buffer = new byte[100000];
			int length;

			while ((length = iStream.read(buffer)) != -1) {
				oStream.write(buffer, 0, length);
			}

			// Streams are closed before their SMB handles, and the output is flushed before it is
			// closed so buffered bytes reach the destination.
			iStream.close();

			oStream.flush();
			oStream.close();

			if (oldfile != null) oldfile.close();
			if (newfile != null) newfile.close();

		} catch (Exception ex) {
            // What was opened is closed after a failure too; the failure goes on.
            try { if (iStream != null) iStream.close(); } catch (Exception ignored) {}
            try { if (oStream != null) oStream.close(); } catch (Exception ignored) {}
            try { if (oldfile != null) oldfile.close(); } catch (Exception ignored) {}
            try { if (newfile != null) newfile.close(); } catch (Exception ignored) {}
            throw ex;
        }
    }

	/**
	 * The stepwise form of copyFile. It returns null when the source is a directory, because that
	 * directory has already been copied in full. overwrite replaces an existing destination, local
	 * or on the share.
	 */
	public static IOStreams copyFileStart(DiskShare share, String oldFile, String newFile,
		boolean overwrite) throws Exception
	{
		if (TextUtils.isEmpty(oldFile) || TextUtils.isEmpty(newFile)) {
			throw new Exception("Old and new file names must be given.");
		}

		// Declared outside the try so the catch can close whatever source was already opened.
		IOStreams ioStreams = null;
		try {
			ioStreams = new IOStreams();

			if (oldFile.startsWith("//")) {
				if (isDirectory(share, oldFile)) {
					copyDirectory(share, oldFile, newFile);
					return null;
				}

				ioStreams.oldFile = share.openFile(new ParseShare(oldFile).getPath(),
					EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
					SMB2CreateDisposition.FILE_OPEN_IF, null);
				if (ioStreams.oldFile == null) {
					throw new IOException("Failed to open file." + oldFile);
				}
				ioStreams.inputStream = ioStreams.oldFile.getInputStream();
			}
			else {
				java.io.File f = new java.io.File(oldFile);
				if (!f.exists()) throw new IOException("Failed to open file." + oldFile);
				if (f.isDirectory()) {
					copyDirectory(share, oldFile, newFile);
					return null;
				}

				ioStreams.inputStream = new FileInputStream(f);
			}

			// With overwrite, FILE_OVERWRITE_IF replaces or creates the share file; without it,
			// FILE_CREATE fails on an existing name.
			if (newFile.startsWith("//")) {
				ioStreams.newFile = share.openFile(new ParseShare(newFile).getPath(),
					EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL,
					overwrite ? SMB2CreateDisposition.FILE_OVERWRITE_IF : SMB2CreateDisposition.FILE_CREATE, null);
				if (ioStreams.newFile == null) {
					throw new Exception("Failed to create file " + newFile);
				}
				ioStreams.outputStream = ioStreams.newFile.getOutputStream();
			}
			else {
				java.io.File f = new java.io.File(newFile);
				// Locally, overwrite deletes the old file first so createNewFile can succeed; the
				// delete's result is not checked, so a missing file is fine.
				if (overwrite) f.delete();
				if (!f.createNewFile()) throw new Exception("Failed to create file " + newFile);
				ioStreams.outputStream = new FileOutputStream(f);
			}

		} catch (Exception ex) {
			// The source already opened is closed when the destination can't be; the failure goes
			// on.
			try { if (ioStreams != null && ioStreams.inputStream != null) ioStreams.inputStream.close(); } catch (Exception ignored) {}
			try { if (ioStreams != null && ioStreams.oldFile != null) ioStreams.oldFile.close(); } catch (Exception ignored) {}
			throw ex;
		}
		// The returned streams stay open: the caller repeats copyFileNext until it returns -1,
		// then calls copyFileEnd.
		return ioStreams;
	}

	/**
	 * Reads up to one buffer into ioStreams.buffer and writes exactly the bytes read. Returns that
	 * count, or -1 at end of input, when nothing is written; the count is also kept in
	 * ioStreams.read.
	 */
	public static int copyFileNext(IOStreams ioStreams) throws Exception
	{
		try {
			ioStreams.read = ioStreams.inputStream.read(ioStreams.buffer);
			if (-1 != ioStreams.read) {
				ioStreams.outputStream.write(ioStreams.buffer, 0, ioStreams.read);
			}
		} catch (Exception ex) {
			throw ex;
		}
		return ioStreams.read;
	}
	/**
	 * Closes in the same order as copyFile: input, then flushed output, then the two handles,
	 * which are null for local paths and skipped. If one close throws, the later ones are not
	 * reached.
	 */
	public static void copyFileEnd(IOStreams ioStreams) throws Exception
	{
		try {
			ioStreams.inputStream.close();

			ioStreams.outputStream.flush();
			ioStreams.outputStream.close();

			if (null != ioStreams.oldFile) ioStreams.oldFile.close();
			if (null != ioStreams.newFile) ioStreams.newFile.close();

		} catch (Exception ex) {
			throw ex;
		}
	}

    /**
     * Returns the root pair followed by one pair per subdirectory at any depth, without creating
     * or copying anything. For dir1 "//h/s/a" holding b, which holds c, the list is (a, dir2),
     * (a/b, dir2/b), (a/b/c, dir2/b/c).
     */
    public static ArrayList<Pair<String, String>> createDirPairArray(DiskShare share, String dir1,
        String dir2) throws Exception
    {
        ArrayList<Pair<String, String>> pairArray = new ArrayList<>();
        pairArray.add(new Pair<>(dir1, dir2));

        try {
            copyDirToArray(share, dir1, dir2, pairArray);
            return pairArray;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Copying a directory onto itself appends "_copy" until no such directory exists, so "//h/s/a"
     * becomes "//h/s/a_copy", or "//h/s/a_copy_copy" if that is taken. The pair list is handled in
     * order, which creates each parent before its children.
     */
    private static void copyDirectory(DiskShare share, String oldDir, String newDir) throws Exception
    {
        if (TextUtils.equals(oldDir, newDir)) {
            while (isDirectory(share, newDir)) {
                newDir += "_copy";
            }
        }

        ArrayList<Pair<String, String>> pairArray = new ArrayList<>();
        pairArray.add(new Pair<>(oldDir, newDir));

        try {
            copyDirToArray(share, oldDir, newDir, pairArray);

            for (Pair<String, String> pair : pairArray) {
                if (pair.second.toString().startsWith("//")) {
                    SmbFile.mkdir(share, pair.second.toString());
                }
                else {
                    java.io.File f = new java.io.File(pair.second.toString());
                    // A local destination directory that already exists makes mkdir return false
                    // and stops the copy; a share destination goes through SmbFile.mkdir, which
                    // only logs.
                    if (!f.mkdir()) throw new Exception("Failed to create directory.");
                }

                if (pair.first.toString().startsWith("//")) {
                    SmbFile smbFile = new SmbFile(share, pair.first.toString());
                    SmbFile[] dirs = smbFile.listDirectories();
                    if (dirs == null) continue;

                    for (SmbFile file : dirs) {
                        // Subdirectories are skipped because they have their own pair in the list
                        // and are filled when that pair comes up.
                        if (file.isDirectory()) continue;

                        SmbFile.copyFile(share, file.mPath, pair.second.toString() + "/" + file.getName());
                    }
                }
                else {
                    java.io.File f = new java.io.File(pair.first.toString());
                    if (!f.exists()) throw new Exception("Failed to copy file.");

                    java.io.File[] dirs = f.listFiles();
                    for (java.io.File file : dirs) {
                        if (file.isDirectory()) continue;

                        SmbFile.copyFile(share, file.getPath(), pair.second.toString() +
                            "/" + file.getName());
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Pre-order: each subdirectory's pair is added before recursing into it, which lets
     * copyDirectory create parents first. Each destination is newDir plus "/" plus the child's
     * name.
     */
    private static void copyDirToArray(DiskShare share, String oldDir, String newDir,
        ArrayList<Pair<String, String>> pairArray) throws Exception
    {
        try {
            if (oldDir.startsWith("//")) {
                SmbFile smbFile = new SmbFile(share, oldDir);
                SmbFile[] dirs = smbFile.listDirectories();
                // An empty directory lists as null
                if (dirs == null) return;
                for (SmbFile dir : dirs) {
                    if (dir.isDirectory()) {
                        pairArray.add(new Pair<>(dir.mPath, newDir + "/" + dir.getName()));
                        copyDirToArray(share, dir.mPath, newDir + "/" + dir.getName(), pairArray);
                    }
                }
            }
            else {
                java.io.File f = new java.io.File(oldDir);
                java.io.File[] dirs = f.listFiles();
                for (java.io.File dir : dirs) {
                    if (dir.isDirectory()) {
                        pairArray.add(new Pair<>(dir.getPath(), newDir + "/" + dir.getName()));
                        copyDirToArray(share, dir.getPath(), newDir + "/" + dir.getName(), pairArray);
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * mPath and mLocalPath change only after the rename on the share succeeds; one trailing slash
     * is then trimmed, as in the constructor. The handle is closed whether or not the rename
     * throws.
     */
    public void renameTo(String newFile) throws Exception
    {
        // FILE_OPEN: a path that isn't there fails instead of being created.
        File f = mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_ALL),
            null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);

        if (f == null) throw new Exception("File not found.");

        try {
            ParseShare fullFile = new ParseShare(newFile);
            f.rename(fullFile.getPath());
            mPath = newFile;
            mLocalPath = fullFile.getPath();

            if (mPath.endsWith("/")) {
                mPath = mPath.substring(0, mPath.length() - 1);
            }
        } catch (Exception e) {
            f.close();
            throw e;
        }

        f.close();
    }

    /**
     * Returns only the cached value, which is 0 until setLastModified or a listing fills it.
     */
    public long lastModified()
    {
        return mLastModified;
    }

    /**
     * Resets to 0 before the query, so a failed query leaves 0 rather than an older value. This
     * method stores the change time, while listings store the last write time, so the value
     * depends on which one filled it.
     */
    public void setLastModified()
    {
        synchronized (this) {
            mLastModified = 0;

            try {
                FileTime ft = mDiskShare.getFileInformation(mLocalPath).
                    getBasicInformation().getChangeTime();
                mLastModified = ft.toEpochMillis();
            } catch (Exception ignored) {
            }
        }
    }

    Long getLastModified()
    {
        return mLastModified;
    }

    void setLastModified(FileTime ft)
    {
        mLastModified = ft.toEpochMillis();
    }

    /**
     * Refreshes mFileSize from the allocation size, the space reserved on disk rather than the
     * content length; if the query fails, the last cached size is returned.
     */
    public long getSize()
    {
        try {
            mFileSize = mDiskShare.getFileInformation(mLocalPath).getStandardInformation().getAllocationSize();
        } catch (Exception ignored) {
        }

        return mFileSize;
    }

    /**
     * Returns the end-of-file position without touching the cache; on failure it returns the
     * cached allocation-based size instead.
     */
    public long getEOF()
    {
        try {
            return mDiskShare.getFileInformation(mLocalPath).getStandardInformation().getEndOfFile();
        } catch (Exception ignored) {
        }
        return mFileSize;
    }

    void setFileSize(long fileSize)
    {
        mFileSize = fileSize;
    }

    public String getPath()
    {
        return mPath;
    }

    public InputStream getInputStream() throws Exception
    {
        // FILE_OPEN: reading a path that isn't there fails instead of creating it.
        return mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_READ),
            null,  SMB2ShareAccess.ALL , SMB2CreateDisposition.FILE_OPEN,
            null).getInputStream();
    }

    /**
     * FILE_OPEN_IF creates the file if it is missing; the finally closes the handle even when
     * setLength throws.
     */
    public void setLength(long length) throws Exception
    {
        try {
            File f = mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_ALL),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN_IF, null);
            try {
                f.setLength(length);
            } finally {
                f.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The directory check, an open error and a null handle all end in the outer catch, which
     * returns null instead of throwing, so callers must check for null. FILE_OPEN_IF creates a
     * missing file.
     */
    public OutputStream getOutputStream() throws Exception, IOException
    {
        try {
            try {
                if (isDirectory()) {
                    throw new IOException("Can't get ostream on directory.");
                }

                File f = mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_ALL),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN_IF, null);

                if (f == null) throw new IOException("Failed to open file.");
                return f.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Queries the share on every call, with no caching. A null or empty path gives false without
     * any query; errors from the query are not caught here.
     */
    public static boolean isDirectory(DiskShare share, String fullPath) throws SMBApiException
    {
        if (TextUtils.isEmpty(fullPath)) return false;
        ParseShare path = new ParseShare(fullPath);
        return share.getFileInformation(path.getPath()).getStandardInformation().isDirectory();
    }

	/**
	 * Attributes from a listing are used when present, so children from listDirectories answer
	 * without a round trip; for example, 0x20 & 0x10 is 0, giving false. Otherwise the share is
	 * queried on each call, and the result goes into mIsDirectory but is not read back later.
	 */
	public boolean isDirectory() throws SMBApiException
	{
        if (mFileAttributes != 0) {
            // 0x10 is the directory attribute bit
            return (mFileAttributes & 0x10L) > 0;
        }

        mIsDirectory = false;
		mIsDirectory = mDiskShare.getFileInformation(mLocalPath).getStandardInformation().isDirectory();

		return mIsDirectory;
	}

	/**
	 * Returns the text after the last slash, so "//h/s/a/b.txt" gives "b.txt"; a path with no
	 * slash is returned whole.
	 */
	String getName()
	{
		String name = mPath;
		int index = mPath.lastIndexOf('/');
		if (index != -1) {
			name = mPath.substring(index + 1);
		}

		return name;
	}

    SmbFile[] listDirectories() throws Exception
    {
        return listDirectories(true);
    }

    /**
     * When includeFiles is true, both files and directories are kept. When it is false, only
     * directories are kept.
     */
    SmbFile[] listDirectories(boolean includeFiles) throws Exception
    {
        // Stays null unless at least one entry is kept, so a listing that keeps nothing yields
        // null rather than an empty array.
        SmbFile[] files = null;
        ArrayList<SmbFile> smbFiles = new ArrayList<>();

        List<FileIdBothDirectoryInformation> list = mDiskShare.list(mLocalPath);
        // The first two entries are "." and ".."
        for (int i = 2; i < list.size(); i++) {
            try {
                FileIdBothDirectoryInformation element = list.get(i);

                SmbFile smbFile = new SmbFile(mDiskShare, mPath + "/" + element.getFileName());
                smbFile.mFileAttributes = element.getFileAttributes();
                smbFile.mIsDirectory = (smbFile.mFileAttributes & 0x10L) > 0;

                if (smbFile.mIsDirectory || includeFiles) {
                    // Time and size come from the listing entry, which saves a query per child;
                    // the size is the allocation size, as in getSize.
                    smbFile.setLastModified(element.getLastWriteTime());
                    smbFile.setFileSize(element.getAllocationSize());
                    smbFiles.add(smbFile);
                }
            } catch (Exception e) {
                GlobalApp.log("SmbFile", 3, e.getMessage());
                // Rethrown after logging with level 3, so a single failing entry ends the whole
                // listing.
                throw e;
            }
        }

        if (smbFiles.size() > 0) {
            files = new SmbFile[smbFiles.size()];

            for (int i = 0; i < smbFiles.size(); i++) {
                files[i] = smbFiles.get(i);
            }
        }

        return files;
    }

    /**
     * Returns an open handle that the caller owns and must close. FILE_OPEN_IF creates a missing
     * file even though only read access is requested.
     */
    File getFile() throws IOException
    {
        File f = mDiskShare.openFile(mLocalPath, EnumSet.of(AccessMask.GENERIC_READ),
            null,  SMB2ShareAccess.ALL , SMB2CreateDisposition.FILE_OPEN_IF, null);

        if (f == null) throw new IOException("Failed to open file.");
        return f;
    }
}
