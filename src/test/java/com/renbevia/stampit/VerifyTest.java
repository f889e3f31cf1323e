/*
 * Robolectric tests of the Verify screen. Each test registers a profile, makes stamp blocks
 * through Steps.stamp, and submits them, altered copies or malformed text to Verify, then reads
 * the result dialog's title and content. submit closes any dialog still showing first, so one
 * Verify activity can serve a whole sequence of inputs.
 */
package com.renbevia.stampit;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    Verify verify;

    @Before
    public void setUp() throws Exception {
        Steps.setUp();
    }

    void submit(String input) {
        // A dialog still showing is dismissed through its own button first, so the next title read
        // belongs to the new result.
        if (Steps.title(verify.dialog) != null) {
            verify.dialog.getView().findViewById(R.id.btn_dismiss).performClick();
            Steps.idle();
        }
        verify.editText.setText(input);
        shadowOf(verify).clickMenuItem(R.id.menu_submit);
        Steps.idle();
    }

    @Test
    public void verifiesStamps() {
        Steps.register("ada@example.org");
        String[] texts = {"hello world", "a second text"};
        // Both blocks are made before Verify opens; each carries its own short id and must verify
        // against its own text.
        String[] blocks = {Steps.stamp(texts[0]), Steps.stamp(texts[1])};
        verify = Robolectric.setupActivity(Verify.class);
        for (int i = 0; i < texts.length; i++) {
            submit(blocks[i]);
            assertEquals("Verified!", Steps.title(verify.dialog));
            String content = Steps.content(verify.dialog);
            // The content is passed as the failure message so a failing run prints the dialog
            // text; the text, author name and email all come back with the stored message.
            assertTrue(content, content.contains(texts[i]) && content.contains("Ada Lovelace") && content.contains("ada@example.org"));
        }
    }

    @Test
    public void changedTextIsUnverified() {
        Steps.register("ada@example.org");
        String block = Steps.stamp("hello world");
        verify = Robolectric.setupActivity(Verify.class);
        // Changing one letter keeps the markers and short id intact, but the text no longer
        // matches what was stamped.
        submit(block.replace("hello", "hullo"));
        assertEquals("Unverified", Steps.title(verify.dialog));
        assertEquals("Text was already modified!", Steps.content(verify.dialog));
    }

    @Test
    public void verifyErrors() {
        Steps.register("ada@example.org");
        String block = Steps.stamp("hello world");
        verify = Robolectric.setupActivity(Verify.class);
        submit("");
        assertEquals("Input cannot be empty.", Steps.content(verify.dialog));
        submit("hello world");
        assertEquals("Invalid input", Steps.content(verify.dialog));

        // Markers out of order are invalid, even after a stamp that verified
        submit(block);
        assertEquals("Verified!", Steps.title(verify.dialog));
        // +3 skips the three characters of "[#]", so "[#]k3x9[/#]" yields "k3x9".
        String shortId = block.substring(block.indexOf("[#]") + 3, block.indexOf("[/#]"));
        submit("[#]" + shortId + "[/#]\nhello world\n[STAMPIT!]");
        assertEquals("Error", Steps.title(verify.dialog));
        assertEquals("Invalid input", Steps.content(verify.dialog));

        // The block is well formed, but the backend's message lookup finds nothing for "unknown";
        // that failure shows as a toast, not in the dialog.
        submit("[STAMPIT!]\nhello world\n[#]unknown[/#]");
        assertEquals("Network error !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteReplacesAndClearEmpties() {
        verify = Robolectric.setupActivity(Verify.class);
        // Verify's paste replaces the field, so "typed" is expected to become "world".
        Steps.pasteAndClear(verify, verify.editText, "typed", "world");
    }
}
