package com.zaldelio.spyglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;

/** ActivityHelpInfo as the HUD's Info sheet opens it (a plain intent). */
@RunWith(RobolectricTestRunner.class)
public class HelpInfoTest {
    /**
     * The application context whose package manager and default preferences the tests alter and
     * read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityHelpInfo h;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // each test.
        h = Robolectric.buildActivity(ActivityHelpInfo.class, new Intent(app, ActivityHelpInfo.class)).setup().get();
    }

    /**
     * Registers a fake activity whose filter answers VIEW for https and market data, so link
     * intents resolve from then on.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Takes the next activity started for a result, checks that it is the action sheet, and
     * returns RESULT_OK with the given row index as the pressed button.
     */
    private void answerSheet(int btn) {
        IntentForResult sheet = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(ActivityActionSheet.class.getName(), sheet.intent.getComponent().getClassName());
        shadowOf(h).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("ACTION_PRESSED_BTN", btn));
    }

    @Test
    public void showsVersionAndYearAndOpensLinksOrSaysNothingCanOpenThem() {
        assertTrue(((TextView) h.findViewById(R.id.lbl_credits_app)).getText().toString().contains("3.9.9"));
        assertTrue(((TextView) h.findViewById(R.id.copyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // With no activity for the link, the screen opens an alert form for a result instead of a
        // VIEW intent.
        h.btnDocumentationPressed(null); // no browser installed
        IntentForResult alert = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(ActivityInputForm.class.getName(), alert.intent.getComponent().getClassName());

        installBrowser();
        h.btnVideosPressed(null);
        Intent view = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://"));

        h.btnReviewPressed(null);
        // Row 1 of the review sheet leads to an intent with the market scheme.
        answerSheet(1); // review
        assertEquals("market", shadowOf(h).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void resetRestoresDefaultsOnlyAfterTheSheet() {
        // A non-default value is saved first, so the reset has something to restore.
        SGSettings.beep = false;
        SGSettings.save(h);
        h.btnResetPressed(null);
        // Pressing reset alone changes nothing until the sheet is answered.
        assertFalse(SGSettings.beep);
        answerSheet(0);
        assertTrue(SGSettings.beep);
        // The restored default is also written to the default SharedPreferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("beep", false));
    }
}
