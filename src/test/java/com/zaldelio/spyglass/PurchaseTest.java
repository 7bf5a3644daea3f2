/*
 * Runs the pro purchase flow under Robolectric with PaidStandIn as the billing store, emptied of
 * products and sales before and after each test. One test puts the pro SKU on sale, launches the
 * app and follows the buy button through ActivityPurchase, checking that a cancelled result leaves
 * the app lite. The other has launch report pro as owned and checks that the pro settings are
 * applied, stored and shown on the settings screen.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.android.billingclient.api.PaidStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Buying pro: the app sets billing up at launch (ActivityMain); ActivitySettings.buyProClick opens ActivityPurchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Product id that the buy button passes to ActivityPurchase under its SKU extra.
     */
    private static final String PRO = "com.zaldelio.spyglass.iap.pro";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Running it both before and after each test keeps store state from passing between tests.
     */
    @Before
    @After
    public void emptyStore() {
        PaidStandIn.clear();
        PaidStandIn.clearSales();
    }

    private ActivitySettings openSettings() {
        SGAppState.shared.hideSettingsYellowArrow = true; // its endless blink would keep the looper busy
        // setup takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(ActivitySettings.class, new Intent(app, ActivitySettings.class)).setup().get();
    }

    @Test
    public void buyingWithTheUnpaidStoreEndsNotPurchasedAndStaysLite() {
        PaidStandIn.sell(PRO, "$2.99"); // on sale, but the stand-in lets no one pay
        AppStart.launch();
        ActivitySettings s = openSettings();
        Button buy = s.findViewById(R.id.button_buy_pro);
        // The buy button shows the price the store has the SKU on sale for.
        assertEquals("$2.99", buy.getText().toString());

        buy.performClick();
        IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ActivityPurchase.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(PRO, started.intent.getStringExtra(ActivityPurchase.SKU));
        ActivityPurchase purchase = Robolectric.buildActivity(ActivityPurchase.class, started.intent).setup().get();
        // Idling lets the purchase screen's posted billing work finish; it then closes with
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());

        // Handing the cancelled result back must leave the upgraded flag off, both in memory and
        // in preferences, and the no-pro row still shown.
        shadowOf(s).receiveResult(started.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        assertFalse(SGSettings.upgraded);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("upgraded", false));
        assertEquals(View.VISIBLE, s.findViewById(R.id.row_no_pro_2).getVisibility());
    }

    @Test
    public void proReportedByBillingAtLaunchAppliesProSettings() {
        AppStart.launch(true); // test side only: the stand-in reports the pro SKU as owned
        assertTrue(SGSettings.upgraded);
        assertTrue(SGSettings.rangefinder);
        assertEquals(100, SGSettings.effectsOpacity);
        assertEquals(SGSettings.XHUDColorCyan, SGSettings.hud);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("upgraded", false));

        ActivitySettings s = openSettings();
        assertEquals(View.GONE, s.findViewById(R.id.row_no_pro_2).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.row_pro_1).getVisibility());
        Switch rangefinder = s.findViewById(R.id.switch_rangefinder);
        rangefinder.performClick();
        // One tap on the switch turns the rangefinder off, both on the switch and in the setting.
        assertFalse(rangefinder.isChecked() || SGSettings.rangefinder);
        s.findViewById(R.id.row_btn_download).performClick();
        assertEquals(ActivityOfflineMapDownloader.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
