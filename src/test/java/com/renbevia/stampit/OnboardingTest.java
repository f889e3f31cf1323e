/*
 * Robolectric tests for onboarding. Every test first runs Steps.setUp, which prepares StandIns for
 * the application and makes AsyncTask background work run at once. The tests then drive Home,
 * Intro and its two form slides. They cover Home's routing with and without a stored profile, the
 * slide order, the email check handing its token to the profile slide, and what registration
 * stores or reports when it fails. State is read straight from the slides' package-visible fields,
 * from toasts and from the default SharedPreferences.
 */
package com.renbevia.stampit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.renbevia.stampit.common.SignatureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        Steps.setUp();
    }

    SharedPreferences prefs() {
        // Registration is checked through the test application's default shared preferences, where
        // a new Home also looks for a profile.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void homeOpensIntroWithoutProfileAndLeadsToStampAndVerify() {
        // runOnUiThread called from onCreate on the main thread runs at once, so the Intro start
        // is already recorded when setupActivity returns.
        Home home = Robolectric.setupActivity(Home.class);
        assertEquals(Intro.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent started by the click just before it.
        home.findViewById(R.id.btn_stamp).performClick();
        assertEquals(Stamp.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_verify).performClick();
        assertEquals(Verify.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Without a platform key store the intro opens too
        Security.removeProvider("AndroidKeyStore");
        home = Robolectric.setupActivity(Home.class);
        assertEquals(Intro.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introShowsFivePagesAndDoneFinishes() {
        Intro intro = Robolectric.setupActivity(Intro.class);
        List<Fragment> slides = intro.getSlides();
        assertEquals(5, slides.size());
        // IntroSlides keeps its layout id in the fragment arguments under "layoutResId", which is
        // how the three plain pages are told apart.
        assertEquals(R.layout.intro_welcome, slides.get(0).getArguments().getInt("layoutResId"));
        assertEquals(R.layout.intro_stamp, slides.get(1).getArguments().getInt("layoutResId"));
        assertTrue(slides.get(2) instanceof IntroEmailForm);
        assertTrue(slides.get(3) instanceof IntroFormSlide);
        assertEquals(R.layout.intro_done, slides.get(4).getArguments().getInt("layoutResId"));

        // Two Next clicks from page 0 reach page 2, the email form; idle runs what the clicks
        // posted to the main looper before the page is read.
        intro.findViewById(R.id.next).performClick();
        intro.findViewById(R.id.next).performClick();
        Steps.idle();
        assertEquals(2, intro.getPager().getCurrentItem());

        // Moving the pager in code skips both forms; on the last page Done calls onDonePressed,
        // which finishes the activity.
        intro.getPager().setCurrentItem(4);
        Steps.idle();
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void emailCheckHandsEmailAndTokenToProfileSlide() {
        // checkEmail types the email on page 2 and submits it to the local backend, which issues a
        // fresh random token for each request.
        Intro intro = Steps.checkEmail("ada@example.org");
        IntroFormSlide slide = (IntroFormSlide) intro.getSlides().get(3);
        assertEquals(3, intro.getPager().getCurrentItem());
        assertEquals("ada@example.org", slide.email);
        // Only non-emptiness is checked because the token is a new UUID every time.
        assertFalse(slide.accessToken.isEmpty());
    }

    @Test
    public void malformedOrEmptyEmailIsRefused() {
        // Each iteration opens a new Intro, so nothing carries over. Both strings fail the "@"
        // rule, and the toast is the one isEmailValid shows; the pager stays on page 2 and the
        // profile slide's token keeps its empty value.
        for (String email : new String[]{"ada.example.org", ""}) {
            Intro intro = Steps.checkEmail(email);
            assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
            assertEquals(2, intro.getPager().getCurrentItem());
            assertEquals("", ((IntroFormSlide) intro.getSlides().get(3)).accessToken);
        }
    }

    @Test
    public void registrationStoresProfileAndHomeStays() {
        Intro intro = Steps.checkEmail("ada@example.org");
        // The slide registers with the email and the token that checkEmail placed on it.
        IntroFormSlide slide = Steps.submitProfile(intro, "Ada", "Lovelace", "Mathematician");

        assertEquals("All done!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, intro.getPager().getCurrentItem());
        assertTrue(slide.isPolicyRespected());
        SharedPreferences prefs = prefs();
        // _id, token and pkey hold generated values, so only their presence is checked.
        assertFalse(prefs.getString("_id", "").isEmpty());
        assertFalse(prefs.getString("token", "").isEmpty());
        assertFalse(prefs.getString("pkey", "").isEmpty());
        assertEquals("ada@example.org", prefs.getString("email", null));
        assertEquals("Ada", prefs.getString("fname", null));
        assertEquals("Lovelace", prefs.getString("lname", null));
        assertEquals("Mathematician", prefs.getString("occupation", null));
        // Each default is the opposite of the expected value, so a missing key fails the check:
        // premiumUser defaults to true here and ispub to false.
        assertFalse(prefs.getBoolean("premiumUser", true));
        assertTrue(prefs.getBoolean("ispub", false));
        assertTrue(SignatureManager.hasKeyPair());

        // With a profile stored, a new Home starts nothing, so no intent is queued.
        Home home = Robolectric.setupActivity(Home.class);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void registrationErrors() {
        Intro intro = Steps.checkEmail("ada@example.org");
        // Each row is first name, last name, occupation and the expected toast. Exactly one field
        // per row has two characters, so the toast names that field's 3-character minimum.
        String[][] shortInputs = {
                {"Ad", "Lovelace", "Mathematician", "First Name minimal 3 characters"},
                {"Ada", "Lo", "Mathematician", "Lastname minimal 3 characters"},
                {"Ada", "Lovelace", "Ma", "Occupation minimal 3 characters"}};
        for (String[] input : shortInputs) {
            Steps.submitProfile(intro, input[0], input[1], input[2]);
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }

        IntroFormSlide slide = (IntroFormSlide) intro.getSlides().get(3);
        // An empty token built at runtime, as one read from a field, is not the "" literal
        slide.setAccessToken(new String(""));
        Steps.submitProfile(intro, "Ada", "Lovelace", "Mathematician");
        assertEquals("Token is empty", ShadowToast.getTextOfLatestToast());

        // The backend issued a different token for this email, so the POST to /api/user/ answers
        // 401. The app reports this as a network error and stores no _id.
        slide.setAccessToken("not-issued");
        Steps.submitProfile(intro, "Ada", "Lovelace", "Mathematician");
        assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("_id", null));

        // Next on the still unregistered profile page is refused, and the pager stays on page 3.
        intro.findViewById(R.id.next).performClick();
        Steps.idle();
        assertEquals("Profile is not yet registered", ShadowToast.getTextOfLatestToast());
        assertEquals(3, intro.getPager().getCurrentItem());
    }
}
