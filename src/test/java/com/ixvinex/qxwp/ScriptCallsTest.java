package com.ixvinex.qxwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScriptCallsTest {
    private ActivityController<AppActivity> controller;
    private AppActivity app;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
    }

    @Test
    public void valueCallsAnswerAtOnce() {
        assertEquals("{\"value\":\"com.ixvinex.qxwp\"}", SDKHandleClass.GetBudleID("{}"));
        assertEquals("{\"value\":\"1.5.6\"}", SDKHandleClass.GetVersion("{}"));
        assertEquals("{\"value\":\"AdjustTrackEventOK\"}", SDKHandleClass.AdjustTrackEvent("{}"));
        assertEquals("{\"value\":true}", SDKHandleClass.loginWithGoogleEnabled("{}"));
        assertEquals("{\"value\":true}", PrintUtils.GetPrintEnabled("{}"));
    }

    @Test
    public void getDeviceIdAnswersWithTheAndroidId() throws Exception {
        // Android answers System's android_id from Secure; Robolectric's settings do not forward it,
        // so the id goes where the code reads it.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SDKHandleClass.androidId = null;
        SDKHandleClass.init(app, app);
        SDKHandleClass.GetDeviceId("{\"callId\":\"d\"}");
        assertEquals("d", Engine.lastAnswer().getString("callId"));
        assertEquals("a1b2c3", Engine.lastAnswer().getString("deviceId"));
    }

    @Test
    public void openCommentOpensTheWebPageWhereNoStoreAppIsAndAnswers() throws Exception {
        shadowOf(app.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.ixvinex.qxwp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        SDKHandleClass.OpenComment("{\"callId\":\"c\"}");
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("c", Engine.lastAnswer().getString("callId"));
    }

    @Test
    public void logEventAnswersWithItsOwnParams() throws Exception {
        SDKHandleClass.logEvent("{\"callId\":\"l\",\"eventName\":\"pay\",\"parameters\":{\"amount\":\"12\"}}");
        JSONObject answer = Engine.lastAnswer();
        assertEquals("pay", answer.getString("eventName"));
        assertEquals("12", answer.getJSONObject("parameters").getString("amount"));

        SDKHandleClass.logEvent("{\"callId\":\"n\",\"eventName\":\"open\"}");
        assertEquals("n", Engine.lastAnswer().getString("callId"));
    }

    @Test
    public void aDeepLinkIsAnsweredAndStoredForGetQuery() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coinbeach://query=room42")));
        assertEquals("SDKHandleClassgetQuery", Engine.lastAnswer().getString("callId"));
        assertEquals("coinbeach://query=room42", Engine.lastAnswer().getString("queryUrl"));

        SDKHandleClass.getQuery("{\"callId\":\"q\"}");
        assertEquals("q", Engine.lastAnswer().getString("callId"));
        assertEquals("coinbeach://query=room42", Engine.lastAnswer().getString("queryUrl"));
    }

    @Test
    public void getQueryReadsTheLaunchLink() throws Exception {
        Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("coinbeach://query=launch"))).setup();
        SDKHandleClass.getQuery("{\"callId\":\"q\"}");
        assertEquals("coinbeach://query=launch", Engine.lastAnswer().getString("queryUrl"));
    }

    @Test
    public void getQueryReadsALinkInTheClipboardAndClearsIt() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newHtmlText("", "room",
                "<a href=\"coinbeach://query=clip7\">room</a>"));
        SDKHandleClass.getQuery("{\"callId\":\"q\"}");
        assertEquals("coinbeach://query=clip7", Engine.lastAnswer().getString("queryUrl"));
        assertNotEquals("room", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void testCallsAddAndGreet() {
        assertEquals(5, com.ixvinex.qxwp.Test.sum(2, 3));
        assertEquals(5, com.ixvinex.qxwp.Test.sum(3));
        com.ixvinex.qxwp.Test.hello("Bob");
        assertEquals("hello: Bob", ShadowLog.getLogsForTag("Test").get(0).msg);
    }
}
