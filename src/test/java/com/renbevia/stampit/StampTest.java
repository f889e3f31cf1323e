/*
 * Robolectric tests of the Stamp screen. They register a profile through Steps, type text, press
 * the toolbar's submit item and read the DialogFragment the screen shows. They check the stamp
 * block format, the dialog's Share, Copy and Dismiss buttons, paste and clear on the input, and
 * the error dialogs for a missing profile, blank input and a token the backend rejects.
 */
package com.renbevia.stampit;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /**
     * A block is the marker line, the trimmed text and a short id between [#] and [/#], and
     * matches() must cover the whole content. Group 1 captures the id so two stamps can be
     * compared. For example, "[STAMPIT!]\nhello world\n[#]k3x9[/#]" gives group 1 "k3x9".
     */
    static final Pattern BLOCK = Pattern.compile("\\[STAMPIT!\\]\nhello world\n\\[#\\](\\w+)\\[/#\\]");

    @Before
    public void setUp() throws Exception {
        Steps.setUp();
    }

    /**
     * Types the text, clicks the submit item and idles the main looper, so the task's result and
     * the dialog have arrived before it returns.
     */
    static Stamp submit(Stamp stamp, String text) {
        stamp.inputField.setText(text);
        shadowOf(stamp).clickMenuItem(R.id.menu_submit);
        Steps.idle();
        return stamp;
    }

    static void click(Stamp stamp, int button) {
        // The buttons are looked up in the dialog fragment's view, so a dialog must have been
        // shown by an earlier submit.
        stamp.dialog.getView().findViewById(button).performClick();
        Steps.idle();
    }

    static boolean shows(Stamp stamp, int button) {
        return stamp.dialog.getView().findViewById(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void stampShowsStampBlock() {
        Steps.register("ada@example.org");
        Stamp stamp = Robolectric.setupActivity(Stamp.class);
        Menu menu = ((Toolbar) stamp.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_paste));
        assertNotNull(menu.findItem(R.id.menu_submit));
        assertNotNull(menu.findItem(R.id.menu_clear));

        // The leading spaces, the trailing space and the newline are dropped, so the block holds
        // exactly "hello world", as BLOCK requires.
        submit(stamp, "  hello world \n");
        assertEquals("Success", Steps.title(stamp.dialog));
        Matcher block = BLOCK.matcher(Steps.content(stamp.dialog));
        assertTrue(block.matches());
        assertTrue(shows(stamp, R.id.btn_share) && shows(stamp, R.id.btn_copy));

        // The same text stamped on a fresh screen gets a different short id, because the backend
        // numbers each stored message from an incrementing counter.
        Matcher other = BLOCK.matcher(Steps.stamp("hello world"));
        assertTrue(other.matches());
        assertNotEquals(block.group(1), other.group(1));
    }

    @Test
    public void dialogSharesCopiesAndDismisses() {
        Steps.register("ada@example.org");
        Stamp stamp = submit(Robolectric.setupActivity(Stamp.class), "hello world");
        String block = Steps.content(stamp.dialog);
        // Share starts a chooser that wraps the ACTION_SEND intent. Its text must equal the block
        // shown, and the dialog closes afterwards, so title returns null.
        click(stamp, R.id.btn_share);
        Intent chooser = shadowOf(stamp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(block, send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(Steps.title(stamp.dialog));

        // Each submit reopens the dialog with a new block, so the copy check compares against this
        // block, not the first one.
        submit(stamp, "hello world");
        block = Steps.content(stamp.dialog);
        click(stamp, R.id.btn_copy);
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals(block, stamp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(Steps.title(stamp.dialog));

        submit(stamp, "hello world");
        click(stamp, R.id.btn_dismiss);
        assertNull(Steps.title(stamp.dialog));
    }

    @Test
    public void pasteAppendsAndClearEmpties() {
        Stamp stamp = Robolectric.setupActivity(Stamp.class);
        // Index 2 of getCompoundDrawables is the right-hand drawable; an empty field has no clear
        // icon there.
        assertNull(stamp.inputField.getCompoundDrawables()[2]);
        Steps.pasteAndClear(stamp, stamp.inputField, "hello ", "hello world");

        // A touch away from the clear icon keeps the text
        stamp.inputField.setText("hello");
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, so this up
        // event lands at x=1, y=1, near the field's top-left corner.
        stamp.inputField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("hello", stamp.inputField.getText().toString());
    }

    @Test
    public void stampErrors() {
        // No profile is stored in this test yet, so the stamp fails with the signature error.
        Stamp unregistered = submit(Robolectric.setupActivity(Stamp.class), "hello world");
        assertEquals("Error", Steps.title(unregistered.dialog));
        assertEquals("Cannot find Profile Signature", Steps.content(unregistered.dialog));

        Steps.register("ada@example.org");
        // The input is whitespace only, so it is empty after trimming; the error dialog hides
        // Share and Copy.
        Stamp stamp = submit(Robolectric.setupActivity(Stamp.class), " \n ");
        assertEquals("Input cannot be empty.", Steps.content(stamp.dialog));
        assertTrue(!shows(stamp, R.id.btn_share) && !shows(stamp, R.id.btn_copy));
        click(stamp, R.id.btn_dismiss);

        // The success after an error shows Share and Copy again
        submit(stamp, "hello world");
        assertEquals("Success", Steps.title(stamp.dialog));
        assertTrue(shows(stamp, R.id.btn_share) && shows(stamp, R.id.btn_copy));

        // commit() writes synchronously, so the next Stamp screen reads a token the backend never
        // issued. Its POST to /api/message then answers 401, which shows as a Network failure
        // error.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "revoked").commit();
        Stamp refused = submit(Robolectric.setupActivity(Stamp.class), "hello world");
        assertEquals("Error", Steps.title(refused.dialog));
        assertTrue(Steps.content(refused.dialog).startsWith("Network failure"));
    }
}
