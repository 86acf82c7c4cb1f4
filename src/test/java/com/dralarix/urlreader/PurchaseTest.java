/*
 * Tests purchases, the rate prompt and the service menu with a BillingStore whose paid answer is
 * set per test and reset after each. startOnComputerList accepts the first dialog and backs onto
 * the computer list; SettingsHelpTest reuses it. Purchases are read from the PREF_NAME
 * preferences, and outside links from the device's last outside intent.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import phone.Device;
import store.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaid() {
        // Resets to unpaid, so a paid answer never carries into the next test.
        BillingStore.answerPaidForTest(false);
    }

    static Device startOnComputerList() {
        Device d = Device.start();
        d.tap("OK");
        d.back();
        return d;
    }

    private static SharedPreferences keys() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_NAME, 0);
    }

    private static String lastOutside(Device d) {
        Intent i = d.outsideIntents().get(d.outsideIntents().size() - 1);
        return i.getAction() + " " + i.getData();
    }

    /** The choices are shown; the store answers unpaid and nothing unlocks. */
    @Test
    public void purchaseAnsweredUnpaid() {
        Device d = startOnComputerList();
        d.menu("Purchase");
        assertTrue(d.texts().containsAll(List.of("  Week", "  Month", "  Unlimited")));
        d.tap("Month");
        assertTrue(d.texts().contains("TOAST Not purchased: Purchase cancelled"));
        // None of the week, month or unlimited keys may have been stored.
        assertTrue(keys().getAll().keySet().stream().noneMatch(k -> k.matches("week.*|month.*|unlimited")));
    }

    @Test
    public void confirmedPurchaseSetsKey() {
        BillingStore.answerPaidForTest(true);
        Device d = startOnComputerList();
        d.menu("Purchase");
        d.tap("Week");
        // A week purchase stores the flag and a start time above zero.
        assertTrue(keys().getBoolean("week", false) && keys().getLong("weekStart", 0) > 0);
    }

    /** 7 launches over 3 days bring the rate dialog; Rate opens the store page and ends the prompts. */
    @Test
    public void ratePrompt() {
        // First launch goes back 4 days (345,600,000 ms), past the 3 days, so only the launch
        // count decides when the dialog shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        Device d = Device.start();
        d.tap("OK");
        // Start was launch 1; each pass checks for no prompt and restarts, so after six passes
        // launch 7 is running.
        for (int i = 2; i <= 7; i++) {
            assertFalse(d.texts().contains("  Rate URL Reader"));
            d.restart();
        }
        d.back();
        assertTrue(d.texts().contains("  Rate URL Reader"));
        d.tap("Rate");
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.dralarix.urlreader", lastOutside(d));
        // After Rate, a further launch shows no prompt.
        d.restart();
        assertFalse(d.texts().contains("  Rate URL Reader"));
    }

    @Test
    public void getService() {
        Device d = startOnComputerList();
        d.menu("Get service");
        assertEquals(Intent.ACTION_VIEW + " https://urlexplorer.example/service/", lastOutside(d));
    }
}
