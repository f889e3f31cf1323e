/*
 * Shared test helpers. setUp prepares StandIns and runs AsyncTask work inline, idle drains the
 * main looper, and the other methods drive the real screens. checkEmail and submitProfile chain
 * into register, so a test that needs a profile calls register first and later screens read what
 * it stored. stamp, pasteAndClear, title and content serve both the Stamp and Verify tests. Each
 * driver idles after its click, so results posted by tasks have arrived when it returns.
 */
package com.renbevia.stampit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: the stand-ins wired in as the device has them, and the app's own screens
 * driven as a user would.
 */
final class Steps {

    static void setUp() throws Exception {
        StandIns.setUp(RuntimeEnvironment.getApplication());
        // The tasks' background work runs at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs everything queued on the main looper, including the onPostExecute calls of tasks
        // whose background work already ran inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intro checkEmail(String email) {
        Intro intro = Robolectric.setupActivity(Intro.class);
        // idle runs the posted page change before the email slide's view is looked up.
        intro.getPager().setCurrentItem(2);
        idle();
        IntroEmailForm form = (IntroEmailForm) intro.getSlides().get(2);
        form.emailInput.setText(email);
        // The click runs the email check and, with the inline executor, the request; idle then
        // delivers the token to page 3.
        form.getView().findViewById(R.id.submitEmail).performClick();
        idle();
        return intro;
    }

    static IntroFormSlide submitProfile(Intro intro, String firstName, String lastName, String occupation) {
        IntroFormSlide slide = (IntroFormSlide) intro.getSlides().get(3);
        slide.firstNameInput.setText(firstName);
        slide.lastNameInput.setText(lastName);
        slide.occupationInput.setText(occupation);
        slide.getView().findViewById(R.id.submitProfile).performClick();
        idle();
        return slide;
    }

    static void register(String email) {
        // The names are always the same, so the Verify tests can expect "Ada Lovelace" back in the
        // dialog.
        submitProfile(checkEmail(email), "Ada", "Lovelace", "Mathematician");
    }

    /** Stamps the text from the menu and returns the stamp block that the dialog shows. */
    static String stamp(String text) {
        // A new Stamp screen each call, so a profile must already be registered for the result to
        // be a block.
        Stamp stamp = Robolectric.setupActivity(Stamp.class);
        stamp.inputField.setText(text);
        shadowOf(stamp).clickMenuItem(R.id.menu_submit);
        idle();
        return content(stamp.dialog);
    }

    /**
     * Paste from the menu with an empty clipboard, then with "world" on it over the typed text, then
     * a link; Clear from the menu; a touch that ends on the clear icon, and one on the text. The
     * clear icon shows only while the field holds text.
     */
    static void pasteAndClear(Activity activity, EditText field, String typed, String pasted) {
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        // With nothing on the clipboard, Paste only toasts "Empty".
        assertEquals("Empty", ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "world"));
        field.setText(typed);
        // Stamp's paste appends ("hello " plus "world" gives "hello world"), while Verify's
        // replaces ("typed" becomes "world"), so the caller passes the expected result.
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        assertEquals(pasted, field.getText().toString());
        field.setText("");
        // A clip that holds only a URI still pastes as that URI's string.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.org/")));
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        assertEquals("https://example.org/", field.getText().toString());
        field.setText(pasted);
        assertNotNull(field.getCompoundDrawables()[2]);

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);

        field.setText(typed);
        // An up event one pixel in from the field's right edge falls on the clear icon and empties
        // the field.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        assertEquals("", field.getText().toString());

        // A tap on the text in a window 400 pixels from the screen's left edge keeps the text
        field.setText(typed);
        // After offsetLocation, getX reports 100 in window terms while getRawX still reports 500;
        // the text must stay, so the icon test has to use the window coordinate.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 1, 0);
        tap.offsetLocation(-400, 0);
        field.dispatchTouchEvent(tap);
        assertEquals(typed, field.getText().toString());
    }

    static CharSequence title(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        // Returns null when there is no dialog or it is no longer showing; that is how the tests
        // see that a button closed it.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle();
    }

    static String content(DialogFragment fragment) {
        // Reads the message text from R.id.dialog_content in the fragment's view.
        return ((TextView) fragment.getView().findViewById(R.id.dialog_content)).getText().toString();
    }
}
