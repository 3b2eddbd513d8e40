/*
 * Checks the consent screen. Agreeing stores a flag in preferences, starts AppActivity and closes
 * the screen, and a later launch skips the dialog. Declining closes the screen without storing
 * anything, and InitGame reports whether the user agreed.
 */
package com.ixvinex.qxwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private PrivacyActivity privacy;

    /**
     * Launches the consent screen, taps the given dialog button and idles the main looper so that
     * whatever the tap posted has run before the caller checks.
     */
    private AlertDialog launchAndTap(int button) {
        privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void agreeingSavesTheFlagOpensTheAppAndLaterLaunchesGoStraightThrough() {
        AlertDialog dialog = launchAndTap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("温馨提示", shadowOf(dialog).getTitle());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertTrue(privacy.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
                .getBoolean("MY_PrivacyAccepted", false));
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(privacy.isFinishing());

        // A second launch in the same test sees the stored flag: the latest dialog is still the
        // first one, so no new dialog was shown, and AppActivity starts at once.
        PrivacyActivity again = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(AppActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void decliningFinishesWithoutSavingTheFlag() {
        launchAndTap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(privacy.isFinishing());
        // Uses contains rather than checking for false, because declining must not write the key
        // at all.
        assertFalse(privacy.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
                .contains("MY_PrivacyAccepted"));
    }

    @Test
    public void initGameAnswersWhetherTheUserAgreed() throws Exception {
        // AppActivity is built here without consent first, so InitGame answers false; the answer
        // is read from the last script the engine received.
        Robolectric.buildActivity(AppActivity.class).setup();
        SDKHandleClass.InitGame("{\"callId\":\"before\"}");
        assertFalse(Engine.lastAnswer().getBoolean("isAgree"));

        launchAndTap(AlertDialog.BUTTON_POSITIVE);
        // After agreeing, AppActivity is built from the intent the consent screen started, and the
        // answer echoes the callId the call passed in.
        Robolectric.buildActivity(AppActivity.class, shadowOf(privacy).getNextStartedActivity()).setup();
        SDKHandleClass.InitGame("{\"callId\":\"after\"}");
        assertEquals("after", Engine.lastAnswer().getString("callId"));
        assertTrue(Engine.lastAnswer().getBoolean("isAgree"));
    }
}
