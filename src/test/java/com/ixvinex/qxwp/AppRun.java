/*
 * Runs the app end to end under Robolectric and prints a transcript of what happens. run accepts
 * the consent dialog and builds AppActivity from the intent that screen starts. It then turns each
 * line of the calls file into either a static call made by reflection or a link opened through
 * onNewIntent. After every call, settle plays the user and the devices for a fixed number of
 * rounds: it answers permission requests, the Bluetooth and scan screens, and announces one
 * discovered printer. report then prints only what is new since the last report, using the
 * counters and sets that settle, report and size share.
 */
package com.ixvinex.qxwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The start: launches the app in Robolectric, accepts the consent dialog, then makes the script
 * calls of the file named by -Dcalls, one "Class.method {json}" a line (or "Class.method [args]"
 * for methods that take other arguments), as the engine's reflection calls them. It plays the
 * user's and the devices' part: it grants permissions, switches Bluetooth on, has a paired and a
 * discovered printer, hands back the scan result of -Dscan, and prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Printer bytes are decoded as GBK, the same charset the print tests read them in.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Log tags that report skips, so the transcript keeps to the other logs.
     */
    private static final Set<String> FRAMEWORK_TAGS = new HashSet<>(Arrays.asList(
            "LifecycleMonitor", "SystemFonts", "OverlayConfig", "WindowOnBackDispatcher", "DecodeHintManager"));
    /**
     * Each media store image URI registered in setUpDevices, with the buffer that receives
     * whatever the app writes to it; an empty buffer means nothing was saved there.
     */
    private final Map<Uri, ByteArrayOutputStream> mediaStore = new HashMap<>();
    /**
     * The printer's side of the socket pipe holds up to 1 << 20 = 1048576 unread bytes between
     * reads in report; a writer to a full pipe waits until report drains it.
     */
    private final PipedInputStream printerReceived = new PipedInputStream(1 << 20);
    /**
     * Holds both Pictures file names and media store URI strings, so each new image is listed only
     * once.
     */
    private final Set<String> imagesShown = new HashSet<>();
    private AppActivity app;
    private BluetoothAdapter adapter;
    private BluetoothDevice discovered;
    /**
     * How many log items and toasts earlier reports have already covered.
     */
    private int logsShown;
    private int toastsShown;
    /**
     * The permission request settle answered last, compared by identity so the same request is not
     * answered again in a later round.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        // setup runs the full create, start and resume sequence, so the consent dialog is already
        // showing when it is read.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("== dialog \"" + shadowOf(dialog).getTitle() + "\" ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        System.out.println("(the user taps " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ")");
        // Tapping the positive button plays the user agreeing; idling the main looper then runs
        // anything the click posted before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the consent screen started is reused to build AppActivity, so the app
        // launches the way consent launches it.
        Intent next = shadowOf(privacy).getNextStartedActivityForResult().intent;
        System.out.println("== started " + next.getComponent().getClassName()
                + (privacy.isFinishing() ? ", the consent screen closes" : ", the consent screen stays below it"));
        // The devices and the media store are set up before AppActivity is built and its onCreate
        // runs.
        setUpDevices();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, next).setup();
        app = controller.get();
        // Prints whatever the launch itself logged or produced before any call is made.
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Lines with this prefix are treated as opened links: controller.newIntent delivers
            // each one to AppActivity's onNewIntent.
            if (line.startsWith("coinbeach:")) {
                System.out.println("> (the user opens the link " + line + ")");
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
                settle();
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                call(line.trim());
            }
        }
    }

    /** A paired printer, one to be discovered, the printer's end of the socket, the media store. */
    private void setUpDevices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The first device is reported as bonded straight away; the second is not bonded, so the
        // app only learns of it from the single ACTION_FOUND broadcast that settle sends once
        // discovery runs.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Printer-58");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        discovered = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(discovered).setName("Printer-80");
        // The UUID makes no difference here; the socket's output is piped into printerReceived so
        // that report can show what was printed.
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream(printerReceived));
        // Ids 1 to 99 are registered, so writes the app makes to any of those image URIs land in a
        // buffer that report and size can read.
        for (int id = 1; id < 100; id++) {
            Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            mediaStore.put(uri, stored);
            shadowOf(context.getContentResolver()).registerOutputStream(uri, stored);
        }
        // report lists this directory, and File.list returns null for a directory that does not
        // exist, so the directory is created up front.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /**
     * Splits a line at its first space into "Class.method" and the rest. A rest starting with [ is
     * a JSON array of arguments; anything else, including the empty string, is passed as one
     * string. So "PrintUtils.getBlueTooth {}" calls getBlueTooth("{}"), and "ShareClass.ShareImage
     * ["Pic","/a.png"]" calls ShareImage("Pic", "/a.png"). A line with no argument still passes
     * one empty string, so a method that takes no parameters is never matched.
     */
    private void call(String line) throws Exception {
        System.out.println("> " + line);
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        Object[] args = rest.startsWith("[") ? toArray(new JSONArray(rest)) : new Object[]{rest};
        int dot = name.lastIndexOf('.');
        Class<?> cls = Class.forName("com.ixvinex.qxwp." + name.substring(0, dot));
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
                for (int i = 0; i < args.length; i++) {
                    // Arguments arrive as strings, and int parameters are parsed here, so [3] and
                    // ["3"] both pass 3.
                    if (m.getParameterTypes()[i] == int.class) {
                        args[i] = Integer.parseInt(args[i].toString());
                    }
                }
                try {
                    // The null receiver means only static methods can be called; the first public
                    // method whose name and parameter count match is the one used.
                    Object value = m.invoke(null, args);
                    if (m.getReturnType() != void.class) {
                        System.out.println("  returns " + value);
                    }
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // An exception thrown inside the call is printed as its cause instead of
                    // ending the run.
                    System.out.println("  throws " + e.getCause());
                }
                // settle runs after every call, including one that threw, so anything the call set
                // going is still played out and reported.
                settle();
                return;
            }
        }
        System.out.println("  no such method");
    }

    /**
     * A JSON null stays null and every other element becomes its string form; for example,
     * [1,null,"a"] gives "1", null and "a".
     */
    private static Object[] toArray(JSONArray array) throws Exception {
        Object[] args = new Object[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.isNull(i) ? null : array.get(i).toString();
        }
        return args;
    }

    /** Plays the user and the devices until the app has had its answers, printing what happened. */
    private void settle() throws Exception {
        ShadowActivity shadow = shadowOf(app);
        // Twenty rounds with a 25 ms sleep each give work on other threads at least half a second
        // to post back, however little the call did.
        for (int round = 0; round < 20; round++) {
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // Only a request not yet answered is granted; the all-zero result array reports every
            // permission as granted, because PERMISSION_GRANTED is 0.
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("  (the user allows " + String.join(", ", asked.requestedPermissions) + ")");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            ShadowActivity.IntentForResult started;
            // Drains every screen started since the last check, including screens started while
            // earlier ones in the same loop were being answered.
            while ((started = shadow.getNextStartedActivityForResult()) != null) {
                answer(started.intent, started.requestCode);
            }
            // discovered is cleared after its one broadcast, so the second printer is announced
            // once per run even if discovery keeps running or starts again.
            if (adapter.isDiscovering() && discovered != null) {
                System.out.println("  (discovery finds " + discovered.getName() + ")");
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, discovered));
                discovered = null;
            }
            // Idling runs whatever the broadcast and the returned results posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        report();
    }

    private void answer(Intent intent, int requestCode) throws Exception {
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            System.out.println("  (asked to switch Bluetooth on; the user allows it)");
            // The shadow adapter is switched on before RESULT_OK is returned, so Bluetooth is
            // already on when the app receives the result.
            shadowOf(adapter).setEnabled(true);
            shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (intent.getComponent() != null
                && intent.getComponent().getClassName().equals(CustomScanActivity.class.getName())) {
            // The scan screen is really built so that its status text and the requested formats
            // can be printed. The scanned text comes from -Dscan, with a fixed default, and is
            // returned as a QR_CODE result.
            CustomScanActivity scan = Robolectric.buildActivity(CustomScanActivity.class, intent).setup().get();
            System.out.println("  scan screen open, formats " + intent.getStringExtra(Intents.Scan.FORMATS)
                    + ", says \"" + ((TextView) scan.findViewById(R.id.zxing_status_view)).getText() + "\"");
            String text = System.getProperty("scan", "hello from the camera");
            System.out.println("  (the camera reads a QR code: " + text + ")");
            shadowOf(app).receiveResult(intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                    .putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser is only printed: the inner share intent's type, its text and any stream
            // with the image's size. Nothing is returned to the app.
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("  share chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE)
                    + "\": " + shared.getType() + ", text " + quoted(shared.getStringExtra(Intent.EXTRA_TEXT))
                    + (stream == null ? "" : ", image " + stream + " " + size(stream)));
        } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            System.out.println("  started " + intent + (requestCode >= 0 ? " for result " + requestCode : ""));
        }
    }

    /**
     * File URIs are read from disk and all other URIs from the buffers in mediaStore. Only the
     * header is decoded, giving width by height without loading pixels; for example, a 40 by 20
     * PNG yields "40x20".
     */
    private String size(Uri uri) throws Exception {
        byte[] bytes = "file".equals(uri.getScheme()) ? Files.readAllBytes(Paths.get(uri.getPath()))
                : mediaStore.get(uri).toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth + "x" + options.outHeight;
    }

    private static String quoted(String s) {
        // Newlines are shown as \n so that a multi-line share text stays on one transcript line; a
        // missing text shows as none.
        return s == null ? "none" : "\"" + s.replace("\n", "\\n") + "\"";
    }

    /** Scripts handed to the engine, the app's log, toasts, new images and what the printer got. */
    private void report() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only items after logsShown are new. Bridge messages are the scripts the app handed to
        // the engine and print as script; all other items print with their tag, message and any
        // throwable.
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (FRAMEWORK_TAGS.contains(item.tag)) {
                continue;
            }
            System.out.println(item.tag.equals("CocosJavascriptJavaBridge") ? "  script " + item.msg
                    : "  log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
        logsShown = logs.size();
        // This compares counts only, so if several toasts appeared since the last report, only the
        // latest one's text is printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (String file : dir.list()) {
            if (imagesShown.add(file)) {
                System.out.println("  Pictures now holds " + new File(dir, file) + " "
                        + size(Uri.fromFile(new File(dir, file))));
            }
        }
        for (Map.Entry<Uri, ByteArrayOutputStream> entry : mediaStore.entrySet()) {
            // A non-empty buffer means the app wrote an image to that URI; adding the URI string
            // to imagesShown keeps it from being printed twice.
            if (entry.getValue().size() > 0 && imagesShown.add(entry.getKey().toString())) {
                System.out.println("  media store adds " + entry.getKey() + " " + size(entry.getKey()));
            }
        }
        // available() counts what the printer received since the last read; reading all of it
        // leaves the pipe empty for the next report.
        if (printerReceived.available() > 0) {
            byte[] bytes = new byte[printerReceived.available()];
            printerReceived.read(bytes);
            System.out.println("  printer received " + bytes.length + " bytes:\n" + escPos(bytes));
        }
    }

    /** The bytes as text, with each ESC/POS command shown in angle brackets. */
    private static String escPos(byte[] bytes) {
        // Splits the bytes at each ESC (0x1B) or GS (0x1D): the text before the command is decoded
        // as GBK, and the command is shown as <ESC x> or <GS x n>. A command byte of @ takes no
        // argument; every other command takes one, printed as a signed decimal. For the bytes ESC
        // @ A GS ! 1 the result is <ESC @>A<GS ! 1>: i jumps past the @, then past both the ! and
        // the 1.
        StringBuilder text = new StringBuilder("    ");
        int start = 0;
        for (int i = 0; i <= bytes.length; i++) {
            if (i == bytes.length || bytes[i] == 0x1B || bytes[i] == 0x1D) {
                text.append(new String(bytes, start, i - start, GBK));
                if (i < bytes.length) {
                    boolean hasArgument = bytes[i + 1] != '@';
                    text.append('<').append(bytes[i] == 0x1B ? "ESC " : "GS ").append((char) bytes[i + 1])
                            .append(hasArgument ? " " + bytes[i + 2] : "").append('>');
                    i += hasArgument ? 2 : 1;
                }
                start = i + 1;
            }
        }
        // Indents every printed line by four spaces, matching the first line.
        return text.toString().replace("\n", "\n    ");
    }
}
