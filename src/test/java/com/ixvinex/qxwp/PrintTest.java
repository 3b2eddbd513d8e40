package com.ixvinex.qxwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private final PipedInputStream printed = new PipedInputStream(1 << 16);
    private BluetoothAdapter adapter;
    private AppActivity app;

    @Before
    public void pairPrinter() throws Exception {
        // Each test is a new launch, where no Bluetooth request was made in the last second.
        java.lang.reflect.Field lastTime = PrintUtils.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        lastTime.set(null, 0L);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Printer-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .setOutputStream(new PipedOutputStream(printed));
    }

    private void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private Intent nextStarted(String action) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    private void awaitDiscovery() throws InterruptedException {
        for (int i = 0; i < 200 && !adapter.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        assertTrue(adapter.isDiscovering());
    }

    private String connectAndPrint(String call, String params) throws Exception {
        start();
        PrintUtils.connectPrinter("{\"callId\":\"p\",\"deviceAddress\":\"" + PRINTER + "\"}");
        Engine.awaitScripts(1);
        assertTrue(Engine.lastAnswer().getBoolean("success"));
        PrintUtils.class.getMethod(call, String.class).invoke(null, params);
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        return new String(bytes, Charset.forName("GBK"));
    }

    private static String receipt(String deviceType) throws Exception {
        JSONObject data = new JSONObject().put("printDeviceType", deviceType).put("title", "销售单")
                .put("table", new JSONArray().put(new JSONObject().put("goodsName", "苹果")
                        .put("goodsCount", "2").put("sellingPrice", "5.5").put("totalPrice", "11")))
                .put("table1", new JSONArray().put(new JSONObject().put("content", "谢谢惠顾")))
                .put("commenttitle", "备注").put("comment", "轻放")
                .put("customerSign", "客户签字").put("senderSign", "送货人签字");
        for (String key : new String[]{"name", "customerDebtFee", "starttime", "code", "price", "payPrice",
                "payStyle", "paytime", "creator", "cashier", "ticketer", "time", "creditPrice", "table1title"}) {
            data.put(key, key + "-value");
        }
        return new JSONObject().put("data", data).toString();
    }

    @Test
    public void getBlueToothWithoutBluetoothAnswersFalseAndTheScanStopsQuietly() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        PrintUtils.getBlueTooth("{\"callId\":\"b\"}");
        assertEquals("b", Engine.lastAnswer().getString("callId"));
        assertFalse(Engine.lastAnswer().getBoolean("success"));
        PrintUtils.stopBluetoothScan("{}");
    }

    @Test
    public void getBlueToothAsksForPermissionsThenForBluetoothThenSendsPairedPrinters() throws Exception {
        start();
        PrintUtils.getBlueTooth("{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
        Intent enable = nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertTrue(Engine.scripts().isEmpty());
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(PRINTER, Engine.lastAnswer().getString("deviceAddress"));
        assertEquals("Printer-58", Engine.lastAnswer().getString("deviceName"));
        awaitDiscovery();
    }

    @Test
    public void getBlueToothStopsWithAToastWhenPermissionIsRefused() {
        start();
        PrintUtils.getBlueTooth("{}");
        app.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0, 0});
        assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void pairedThenDiscoveredPrintersReachTheScriptUntilTheScanStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(true);
        start();
        PrintUtils.getBlueTooth("{}");
        assertEquals(PRINTER, Engine.lastAnswer().getString("deviceAddress"));
        awaitDiscovery();
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Printer-80");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Printer-80", Engine.lastAnswer().getString("deviceName"));
        assertTrue(Engine.scripts().get(1).startsWith("window.updateBlueToothDevices("));

        PrintUtils.stopBluetoothScan("{}");
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectPrinterToABadAddressAnswersFalse() throws Exception {
        start();
        PrintUtils.connectPrinter("{\"callId\":\"p\",\"deviceAddress\":\"no-printer\"}");
        Engine.awaitScripts(1);
        assertEquals("p", Engine.lastAnswer().getString("callId"));
        assertFalse(Engine.lastAnswer().getBoolean("success"));
    }

    @Test
    public void printTablePrintsThe58mmReceiptWithColumnsPaddedByWidth() throws Exception {
        String text = connectAndPrint("printTable", receipt("58mm设备"));
        assertTrue(text.contains("销售单\n"));
        assertTrue(text.contains("================================\n"));
        // 苹果 takes four of the 11 columns, so seven spaces follow it.
        assertTrue(text.contains("货品       重量   单价   货款   \n苹果       2      5.5    11     \n"));
        assertTrue(text.contains("谢谢惠顾\n"));
        assertTrue(text.contains("price-value\n"));
        assertTrue(text.contains("payPrice-value\n"));
        assertTrue(text.contains("time-value\n********************************\n"));
    }

    @Test
    public void printTablePrintsTheWiderReceiptInItsColumns() throws Exception {
        String text = connectAndPrint("printTable", receipt("80mm设备"));
        assertTrue(text.contains("\u001d!\u0001货品       重量     单价   货款      \n苹果       2        5.5    11        \n"));
        assertTrue(text.contains("creditPrice-value\n"));
    }

    @Test
    public void printTable2PrintsTheDeliveryNoteWithSignatureLines() throws Exception {
        String text = connectAndPrint("printTable2", receipt("58mm设备"));
        assertTrue(text.contains("备注\n"));
        assertTrue(text.contains("轻放\n"));
        assertTrue(text.contains("客户签字\n"));
        assertTrue(text.contains("送货人签字\n"));
    }

    @Test
    public void printTextPrintsItsData() throws Exception {
        assertEquals("\u001b@你好 printer\n", connectAndPrint("printText", "{\"data\":\"你好 printer\\n\"}"));
    }
}
