/*
 * Exercises local file operations through menus and dialogs. It covers new folders and text files,
 * rename with an empty name and with the Enter key, Info, Delete, copy and cut with paste clashes
 * (rename, replace, cancel, onto itself), and open as text with Save. Each result is checked both
 * on screen and on disk through dir and read.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalFileOpsTest extends LocalCase {

    /**
     * Picks a menu item whose dialog asks for a name in editText, types it and confirms.
     */
    private void named(String menu, String name) {
        d.menu(menu);
        d.type("editText", name);
        d.tap("OK");
    }

    @Test
    public void newRenameInfoDelete() throws Exception {
        open("ops", "Old/", "a.txt=abc");
        // Old already exists, so the creation fails with a toast.
        named("New folder", "Old");
        sees("TOAST Folder creation failed.");
        named("New folder", "New");
        named("New text file", "b.txt");
        d.longPress("a.txt");
        d.menu("Rename");
        // An empty name renames nothing and leaves the Rename File dialog open.
        d.type("editText", "");
        d.tap("OK");
        sees("Rename File");
        d.type("editText", "c.txt");
        d.tap("OK");
        d.longPress("c.txt");
        d.menu("Info");
        // Size 3 bytes is the length of "abc", which was written to a.txt before it was renamed.
        sees("Name: c.txt", "/storage/emulated/0/loc_ops/c.txt", "Type: File", "Size: 3 bytes");
        d.tap("OK");
        d.longPress("Old");
        d.menu("Delete");
        d.tap("OK");
        sees("New", "b.txt", "c.txt");
        notSees("Old");
        assertTrue(new File(dir, "New").isDirectory() && new File(dir, "b.txt").isFile() && !new File(dir, "Old").exists());
        assertEquals("abc", read("c.txt"));
    }

    /** Enter in the rename dialog renames once: its release opens no second dialog for the next file. */
    @Test
    public void renameWithEnterKey() throws Exception {
        open("enter", "a.txt=abc", "c.txt=c");
        d.longPress("a.txt");
        // Both files are selected, so renaming goes one file at a time.
        d.longPress("c.txt");
        d.menu("Rename");
        d.type("editText", "b.txt");
        Dialog rename = ShadowDialog.getLatestDialog();
        // Down and up are sent apart, as a real key press is; exactly one "DIALOG" text must
        // remain afterwards.
        rename.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        rename.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        d.waitIdle();
        assertEquals(seen().toString(), 1, Collections.frequency(seen(), "DIALOG"));
        assertEquals("abc", read("b.txt"));
    }

    @Test
    public void copyReplaceRenameThenCut() throws Exception {
        // dst already has an f.txt and a Dir, so both copied items meet an existing name.
        open("paste", "src/f.txt=new", "src/Dir/In/e.txt=deep", "dst/f.txt=old", "dst/Dir/");
        d.tap("src");
        d.longPress("f.txt");
        d.longPress("Dir");
        d.menu("Copy");
        d.back();
        d.tap("dst");
        d.menu("Paste");
        d.waitIdle();
        // The folder clash is asked first; renaming it to Dir2 copies the whole tree there, then
        // the file clash follows.
        sees("Folder already exists");
        d.tap("rename");
        d.type("editText", "Dir2");
        d.tap("OK");
        d.waitIdle();
        sees("File already exists", "Replace file: /storage/emulated/0/loc_paste/dst/f.txt");
        d.tap("replace");
        d.waitIdle();
        // A dialog holding the copied-text view was shown at some point, yet Copying is no longer
        // on screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(g -> g.findViewById(R.id.text_view_copied) != null));
        notSees("Copying");
        assertEquals("new", read("dst/f.txt"));
        assertEquals("deep", read("dst/Dir2/In/e.txt"));
        d.back();
        d.tap("src");
        d.longPress("f.txt");
        d.menu("Cut");
        d.back();
        d.tap("dst");
        d.tap("Dir2");
        d.menu("Paste");
        d.waitIdle();
        sees("f.txt", "In");
        assertFalse(new File(dir, "src/f.txt").exists());
        assertEquals("new", read("dst/Dir2/f.txt"));
    }

    @Test
    public void pasteOntoItselfRefusedAndCancelKeepsTarget() throws Exception {
        open("self", "f.txt=one", "Sub/f.txt=two");
        d.longPress("f.txt");
        d.menu("Copy");
        // Pasting into the same folder clashes with the file itself, and replace is refused with
        // an error.
        d.menu("Paste");
        d.waitIdle();
        d.tap("replace");
        d.waitIdle();
        sees("A file cannot be pasted to itself.");
        d.tap("OK");
        d.longPress("f.txt");
        d.menu("Copy");
        d.tap("Sub");
        d.menu("Paste");
        d.waitIdle();
        // Cancel at the clash leaves Sub/f.txt as it was and reports a paste error.
        d.tap("Cancel");
        d.waitIdle();
        sees("TOAST Error pasting file.");
        assertEquals("two", read("Sub/f.txt"));
    }

    @Test
    public void openAsTextEditAndSave() throws Exception {
        open("text", "Fold/", "t.txt=line one\nline two\n");
        // With only a folder selected, Open as text stays on LocalActivity.
        d.longPress("Fold");
        d.menu("Open as text");
        sees("SCREEN LocalActivity");
        // With a folder selected first, the next selected file is the one opened.
        d.longPress("Fold");
        d.longPress("t.txt");
        d.menu("Open as text");
        sees("SCREEN EditActivity", "t.txt", "[editText: line one\nline two\n]");
        d.type("editText", "edited");
        d.menu("Save");
        d.back();
        sees("SCREEN LocalActivity");
        assertEquals("edited", read("t.txt"));
    }
}
