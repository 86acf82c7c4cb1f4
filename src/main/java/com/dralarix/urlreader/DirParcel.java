package com.dralarix.urlreader;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * High level data structure to keep track of a folder structure.
 */
public class DirParcel implements Parcelable
{
    private final static String TAG = "DirParcel";
    // Mutex control for read/write
    private final static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final static Lock r = rwl.readLock();
    private final static Lock w = rwl.writeLock();
    private String mPath;
    private ArrayList<DirParcel> mDirs;
    private boolean mIsDirectory;
    private long mLastModified;
    private String mIconURL;
    private boolean mIsSelected;
    // Identifies whether the directory represented by this Obj has been read yet
    private boolean mPopulated;
    private long mFileSize;

    //region overriden methods
    DirParcel(String path)
    {
        try
        {
            // New nodes start as non-directories, unpopulated, with no children and an empty icon
            // URL.
            w.lock();
            this.mPath = path;
            this.mDirs = new ArrayList<>();
            this.mIsDirectory = false;
            this.mLastModified = 0;
            this.mIconURL = "";
            this.mIsSelected = false;
            this.mPopulated = false;
            this.mFileSize = 0;
        }
        finally
        {
            w.unlock();
        }
    }

    /*
     * Creator used to create Parcelable Object.
     */
    public static final Parcelable.Creator<DirParcel> CREATOR
            = new Parcelable.Creator<DirParcel>()
    {
        public DirParcel createFromParcel(Parcel in)
        {
            return new DirParcel(in);
        }

        public DirParcel[] newArray(int size)
        {
            return new DirParcel[size];
        }
    };

    @Override
    //function that serializes this object using the provided Parcel object
    public void writeToParcel(Parcel out, int flags)
    {
        try
        {
            r.lock();
            // The field order here must match the reads in DirParcel(Parcel) exactly. Children are
            // written through their own writeToParcel, which takes the read lock again on this
            // thread.
            out.writeString(this.mPath);
            out.writeTypedList(this.mDirs);
            out.writeByte((byte) (this.mIsDirectory ? 1 : 0));
            out.writeLong(this.mLastModified);
            out.writeString(this.mIconURL);
            out.writeByte((byte) (this.mIsSelected ? 1 : 0));
            out.writeByte((byte) (this.mPopulated ? 1 : 0));
            out.writeLong(this.mFileSize);
        }
        finally
        {
            r.unlock();
        }
    }

    // Helper function to retrieve from provided Parcel
    private DirParcel(Parcel in)
    {
        try
        {
            w.lock();
            this.mPath = in.readString();
            this.mDirs = new ArrayList<>();
            // Each child is built through CREATOR, which takes the write lock again while this
            // thread already holds it.
            in.readTypedList(this.mDirs, DirParcel.CREATOR);
            this.mIsDirectory = in.readByte() != 0;
            this.mLastModified = in.readLong();
            this.mIconURL = in.readString();
            this.mIsSelected = in.readByte() != 0;
            this.mPopulated = in.readByte() != 0;
            this.mFileSize = in.readLong();
        }
        finally
        {
            w.unlock();
        }
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
    //endregion

    //region Getters/Setters
    public String getPath()
    {
        try
        {
            r.lock();
            return this.mPath;
        }
        finally
        {
            r.unlock();
        }
    }

    public void setPath(String path)
    {
        try
        {
            w.lock();
            this.mPath = path;
        }
        finally
        {
            w.unlock();
        }
    }

    public ArrayList<DirParcel> getDirs()
    {
        try
        {
            r.lock();
            // Returns the live list, not a copy. The lock covers only reading the reference, so
            // later changes made through it happen outside the lock.
            return this.mDirs;
        }
        finally
        {
            r.unlock();
        }
    }

    public void setDirs(DirParcel dirs)
    {
        try
        {
            w.lock();
            // The child objects are shared with dirs, not copied. If dirs is this object, the
            // clear empties the source first and the list ends up empty.
            this.mDirs.clear();
            for (int i = 0; i < dirs.getChildLength(); i++)
            {
                this.mDirs.add(dirs.getChild(i));
            }
        }
        finally
        {
            w.unlock();
        }
    }

    public boolean isDirectory()
    {
        try
        {
            r.lock();
            return this.mIsDirectory;
        }
        finally
        {
            r.unlock();
        }
    }

    public void isDirectory(boolean isDirectory)
    {
        try
        {
            w.lock();
            this.mIsDirectory = isDirectory;
        }
        finally
        {
            w.unlock();
        }
    }

    public long getLastModified()
    {
        try
        {
            r.lock();
            return this.mLastModified;
        }
        finally
        {
            r.unlock();
        }
    }

    public void setLastModified(long lastModified)
    {
        try
        {
            w.lock();
            this.mLastModified = lastModified;
        }
        finally
        {
            w.unlock();
        }
    }

    public long getFileSize()
    {
        try
        {
            r.lock();
            return this.mFileSize;
        }
        finally
        {
            r.unlock();
        }
    }

    public void setFileSize(long fileSize)
    {
        try
        {
            w.lock();
            this.mFileSize = fileSize;
        }
        finally
        {
            w.unlock();
        }
    }

    public String getIconUrl()
    {
        try
        {
            r.lock();
            return this.mIconURL;
        }
        finally
        {
            r.unlock();
        }
    }

    public void setIconUrl(String iconURL)
    {
        try
        {
            w.lock();
            this.mIconURL = iconURL;
        }
        finally
        {
            w.unlock();
        }
    }

    public boolean isSelected()
    {
        try
        {
            r.lock();
            return this.mIsSelected;
        }
        finally
        {
            r.unlock();
        }
    }

    public void isSelected(boolean isSelected)
    {
        try
        {
            w.lock();
            this.mIsSelected = isSelected;
        }
        finally
        {
            w.unlock();
        }
    }

    public boolean isPopulated()
    {
        try
        {
            r.lock();
            return this.mPopulated;
        }
        finally
        {
            r.unlock();
        }
    }

    public void isPopulated(boolean isPopulated)
    {
        try
        {
            w.lock();
            this.mPopulated = isPopulated;
        }
        finally
        {
            w.unlock();
        }
    }
    //endregion

    //region functional methods
    public int getChildLength()
    {
        try
        {
            r.lock();
            return this.mDirs.size();
        }
        finally
        {
            r.unlock();
        }
    }

    public DirParcel getChild(int i)
    {
        try
        {
            r.lock();
            // An index at or past the end gives null, but a negative index still throws from
            // ArrayList.get.
            if (i < this.mDirs.size())
                return this.mDirs.get(i);
            return null;
        }
        finally
        {
            r.unlock();
        }
    }

    public void removeChild(int i)
    {
        try
        {
            w.lock();
            // An index at or past the end is ignored, but a negative index still throws from
            // ArrayList.remove.
            if (i >= this.mDirs.size())
                return;
            this.mDirs.remove(i);
        }
        finally
        {
            w.unlock();
        }
    }

    public void removeChildren(ArrayList<DirParcel> children)
    {
        try
        {
            w.lock();
            mDirs.removeAll(children);
        }
        finally
        {
            w.unlock();
        }
    }

    public void clearChildren()
    {
        try
        {
            w.lock();
            mDirs.clear();
        }
        finally
        {
            w.unlock();
        }
    }

    /**
     * Search function to get DirParcel from the current object with the
     * given path.
     *
     * @param path path to search for
     * @return this object or the matching direct child
     * @throws Exception on location not found
     */
    public DirParcel getDirByPath(String path) throws Exception
    {
        // Only this node and its direct children are searched, not deeper levels.
        if (this.getPath().equals(path))
        {
            return this;
        } else
        {
            for (int i = 0; i < this.getChildLength(); i++)
            {
                if (this.getChild(i).getPath().equals(path))
                {
                    return this.getChild(i);
                }
            }
        }
        throw new Exception("Directory not found");
    }

    public void removeDirByPath(String path)
    {
        // Only the first direct child with that path is removed.
        for (int i = 0; i < this.getChildLength(); i++)
        {
            if (this.getChild(i).getPath().equals(path))
            {
                this.removeChild(i);
                break;
            }
        }
    }

    /**
     * Search function to get DirParcel from the current object with the
     * given name.
     *
     * @param name name to search for
     * @return the matching direct child
     * @throws Exception on location not found
     */
    public DirParcel getDirectoryByName(String name) throws Exception
    {
        // Returns the first direct child whose last path segment equals name.
        for (int i = 0; i < this.getChildLength(); i++)
        {
            if (this.getChild(i).getName().equals(name))
            {
                return this.getChild(i);
            }
        }
        throw new Exception("Directory not found");
    }

    /**
     * Returns a String which represents the name of the directory for this
     * DirParcel object.
     *
     * @return part of the DirParcel filepath after the last '/', or the whole
     * path if it has none
     */
    public String getName()
    {
        String ret = this.getPath();
        int i = ret.lastIndexOf('/');
        if (i == -1)
        {
            return ret;
        }
        try
        {
            // This cannot throw, because i + 1 is at most the length. "/a/b" gives "b", and a
            // trailing slash gives "", so "/a/" gives "".
            ret = ret.substring(i + 1);
        } catch (Throwable ignored)
        {
            // No exceptions should be thrown here - jumping ahead
            // and ignoring warnings
        }
        return ret;
    }

    /*
     * Add a new DirParcel object to the child array,
     * or if it already is found in the array, update it.
     * */
    public void add(DirParcel toAdd)
    {
        // The lookup also matches this node, so adding an object with this node's own path updates
        // this node instead of appending. On a match, the existing object keeps its selection,
        // populated flag and children, and toAdd itself is not stored.
        DirParcel temp = null;
        try
        {
            temp = getDirByPath(toAdd.getPath());
        } catch (Exception ignored)
        {
        }

        try
        {
            w.lock();
            if (temp != null)
            {
                temp.isDirectory(toAdd.isDirectory());
                temp.setLastModified(toAdd.getLastModified());
                temp.setIconUrl(toAdd.getIconUrl());
                temp.setFileSize(toAdd.getFileSize());
            } else
            {
                this.mDirs.add(toAdd);
            }
        }
        finally
        {
            w.unlock();
        }
    }

    /**
     * Add child to current DirParcel object from the information provided if it
     * does not already exist. If it already exists, update the object.
     *
     * @param path Path to the new DirParcel child
     * @param isDir to state if path represents a directory
     * @param lastModified to state the last time it was modified
     * @param fileSize to state the size of path if it is not a directory
     * @param iconUrl to state the icon to be used in path listing.
     * @return DirParcel object that was created or returned based on the
     * information passed.
     */
    DirParcel addChild(String path, boolean isDir, long lastModified,
                              long fileSize, String iconUrl)
    {
        // A lastModified or fileSize of 0, or a null iconUrl, leaves the value unchanged. A new
        // child keeps the defaults 0 and "", and an existing child keeps its old values. isDir is
        // always applied.
        DirParcel temp;
        try
        {
            temp = this.getDirByPath(path);
        } catch (Exception e)
        {
            // If not found, create and add to the child array
            temp = new DirParcel(path);
            temp.isDirectory(isDir);
            if (lastModified != 0)
            {
                temp.setLastModified(lastModified);
            }
            if (iconUrl != null)
            {
                temp.setIconUrl(iconUrl);
            }
            if (fileSize != 0)
            {
                temp.setFileSize(fileSize);
            }
            this.add(temp);
            return temp;
        }
        // If found, update values
        temp.isDirectory(isDir);
        if (lastModified != 0)
        {
            temp.setLastModified(lastModified);
        }
        if (iconUrl != null)
        {
            temp.setIconUrl(iconUrl);
        }
        if (fileSize != 0)
        {
            temp.setFileSize(fileSize);
        }
        return temp;
    }

    void sort()
    {
        // The preference holds a SortBy ordinal and defaults to NameAsc. A stored value outside
        // the enum range throws ArrayIndexOutOfBoundsException, and reordering the SortBy
        // constants changes what stored values mean.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(GlobalApp.getAppContext());
        // Read the current sort setting from preferences.
        GlobalApp.SortBy sortBy =
                GlobalApp.SortBy
                        .values()[sp
                        .getInt(
                                "sort_key",
                                GlobalApp.SortBy.NameAsc.ordinal())];

        try
        {
            w.lock();
            // In every mode a directory sorts before a file whatever the key, so the key only orders
            // entries of the same kind. mDirs is sorted in place under the write lock, since other
            // threads add to and read the same lists.
            switch (sortBy)
            {
                case NameAsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        try
                        {
                            result = lhs.getName().compareToIgnoreCase(rhs.getName());
                        } catch (Exception e)
                        {
                            GlobalApp.log(TAG, 1, e.getMessage());
                        }
                        // Directories always above the files
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
                case NameDsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        try
                        {
                            result = lhs.getName().compareToIgnoreCase(rhs.getName());
                        } catch (Exception e)
                        {
                            GlobalApp.log(TAG, 2, e.getMessage());
                        }
                        // Reverses the name comparison, reduced to -1, 0 or 1.
                        result = result > 0 ? -1 : result < 0 ? 1 : 0;
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
                case ModAsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        if (lhs.getLastModified() < rhs.getLastModified())
                            result = -1;
                        else if (lhs.getLastModified() > rhs.getLastModified())
                            result = 1;
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
                case ModDsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        if (lhs.getLastModified() < rhs.getLastModified())
                            result = 1;
                        else if (lhs.getLastModified() > rhs.getLastModified())
                            result = -1;
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
                case SizeAsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        if (lhs.getFileSize() < rhs.getFileSize())
                            result = -1;
                        else if (lhs.getFileSize() > rhs.getFileSize())
                            result = 1;
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
                case SizeDsc:
                    Collections.sort(mDirs, (lhs, rhs) ->
                    {
                        int result = 0;
                        if (lhs.getFileSize() < rhs.getFileSize())
                            result = 1;
                        else if (lhs.getFileSize() > rhs.getFileSize())
                            result = -1;
                        if (lhs.isDirectory() && !rhs.isDirectory())
                            result = -1;
                        else if (!lhs.isDirectory() && rhs.isDirectory())
                            result = 1;
                        return result;
                    });
                    break;
            }
        }
        finally
        {
            w.unlock();
        }
    }
    //endregion

    //region Static methods
    /**
     * Static method used to extract an element from a
     * filepath separated by /
     *
     * @param root originating element to search from
     * @param path complete filepath to be parsed
     * @return DirParcel object found
     * @throws Exception throws on empty path or path not found
     */
    static DirParcel getDirFromRoot(DirParcel root, String path)
            throws Exception
    {
        DirParcel location = null;
        if (TextUtils.isEmpty(path))
        {
            throw new Exception("Empty Path");
        }
        // Skip the first 2 characters of the path
        String[] result = path.substring(2).split("/");

        // The first token only selects root, whatever its text. Each later token is looked up by
        // name among the current node's direct children. For "ab/c/d" the remainder "/c/d" splits
        // to "", "c", "d": root, then child "c", then its child "d". A non-empty path shorter than
        // two characters throws from substring. A remainder made only of slashes splits to
        // nothing, so null is returned.
        for (String item : result)
        {
            if (location == null)
            {
                // We start at the provided head location
                location = root;
            } else
            {
                try
                {
                    location = location.getDirectoryByName(item);
                } catch (Exception e)
                {
                    throw e;
                }
            }
        }

        return location;
    }

    /**
     * Static method used to extract parent element from a
     * filepath separated by /
     *
     * @param root originating element to search from
     * @param path complete filepath to be parsed
     * @return parent DirParcel object found
     * @throws Exception throws on path not found
     */
    static DirParcel getParentDirFromRoot(DirParcel root, String path)
            throws Exception
    {
        DirParcel location;
        int i = path.lastIndexOf('/');
        // A slash at index 0 or 1 falls inside the two characters getDirFromRoot skips, so such
        // paths are rejected. For example, "ab/c/d" is cut to "ab/c".
        if (i == -1 || i < 2)
        {
            throw new Exception("Empty path");
        }
        try
        {
            location = getDirFromRoot(root, path.substring(0, i));
        } catch (Exception e)
        {
            throw e;
        }
        return location;
    }

    /**
     * Create a new DirParcel copying the element at path and only
     * its direct children, without their own children.
     *
     * @param root DirParcel to look into
     * @param path Path needed for this new object
     * @return DirParcel object with only one level of children; null if
     * path is empty or not found
     */
    static DirParcel getShallowCopy(DirParcel root, String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        DirParcel temp;
        try
        {
            temp = getDirFromRoot(root, path);
        } catch (Exception e)
        {
            return null;
        }
        // The copy is made of new objects, so changes to it do not reach the tree under root. The
        // children's populated flags stay false and their own children are not copied.
        DirParcel ret = new DirParcel(temp.getPath());
        ret.isDirectory(temp.isDirectory());
        ret.setLastModified(temp.getLastModified());
        ret.setIconUrl(temp.getIconUrl());
        ret.isSelected(temp.isSelected());
        ret.isPopulated(temp.isPopulated());
        ret.setFileSize(temp.getFileSize());

        for (int i = 0; i < temp.getChildLength(); i++)
        {
            DirParcel item = new DirParcel(temp.getChild(i).getPath());
            item.isDirectory(temp.getChild(i).isDirectory());
            item.setLastModified(temp.getChild(i).getLastModified());
            item.setIconUrl(temp.getChild(i).getIconUrl());
            item.isSelected(temp.getChild(i).isSelected());
            item.setFileSize(temp.getChild(i).getFileSize());
            // add merges a child whose path matches the copy's own path or an earlier child,
            // instead of appending it.
            ret.add(item);
        }
        return ret;
    }

    /**
     * Compare toVerify obj to verifyAgainst and update any inconsistencies
     * in it.
     *
     * @param head HEAD element to start parsing path from
     * @param toVerify DirParcel object to be verified
     */
    static void validatePath(DirParcel head, DirParcel toVerify)
    {
        try
        {
            // Any failure is only logged, including a path that is not found or a null result from
            // getDirFromRoot.
            DirParcel verifyAgainst = getDirFromRoot(head, toVerify.getPath());
            // Verify is not populated yet, just set the children
            // and populate verifyAgainst
            if (!verifyAgainst.isPopulated())
            {
                // On the first call, the children of toVerify are taken over as they are, as
                // shared objects rather than copies. The node is then marked populated, so later
                // calls merge instead.
                verifyAgainst.setDirs(toVerify);
                verifyAgainst.isPopulated(true);
                return;
            }
            // Add any new elements in verify, update the ones
            // that already exist
            for (int i = 0; i < toVerify.getChildLength(); i++)
            {
                // Matched entries keep their own selection, populated flag and children; only the
                // four listed attributes are refreshed.
                DirParcel temp = dirExists(toVerify.getChild(i), verifyAgainst);
                if(temp == null)
                {
                    verifyAgainst.add(toVerify.getChild(i));
                }
                else
                {
                    temp.setLastModified(toVerify.getChild(i).getLastModified());
                    temp.setFileSize(toVerify.getChild(i).getFileSize());
                    temp.setIconUrl(toVerify.getChild(i).getIconUrl());
                    temp.isDirectory(toVerify.getChild(i).isDirectory());
                }
            }
            // Delete any files we know aren't in the list anymore
            ArrayList<DirParcel> toDelete = new ArrayList<>();
            // Deletions are collected first and removed in one step, so no removal shifts the
            // indexes while this loop walks the list.
            for (int i = 0; i < verifyAgainst.getChildLength(); i++)
            {
                DirParcel temp = dirExists(verifyAgainst.getChild(i), toVerify);
                if(temp == null)
                {
                    toDelete.add(verifyAgainst.getChild(i));
                }
            }
            verifyAgainst.removeChildren(toDelete);
        }
        catch(Exception e)
        {
            // Just log
            GlobalApp.log(TAG, 1, e.getMessage());
        }
    }

    /**
     * Matches by path among the direct children of location only, and returns that child from
     * location or null.
     */
    static DirParcel dirExists(DirParcel toFind, DirParcel location)
    {
        if (location == null)
            return null;
        for (int i = 0; i < location.getChildLength(); i++)
        {
            if (location.getChild(i).getPath().equals(toFind.getPath()))
            {
                return location.getChild(i);
            }
        }
        return null;
    }
    //endregion
}
