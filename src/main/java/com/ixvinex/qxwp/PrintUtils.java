/*
 * Bridges a Cocos JavaScript game layer to Bluetooth receipt printing on Android. Requests arrive
 * as parameter strings decoded by SDKHandleClass.getAttachParamDic, and replies go back through
 * SDKHandleClass.clientCall or as script evaluated on the game thread. All state is static and
 * shared, so init must run first to store the activity and the Bluetooth adapter. A device search
 * runs getBlueTooth, then the permission check, then setBluetooth, which either asks the user to
 * turn Bluetooth on (the answer comes back in onActivityResult) or lists paired devices and starts
 * discovery, pushing each found device to the script side. connectPrinter opens a connection and
 * creates the printer that printTable, printTable2 and printText write to, so it must run before
 * any of them.
 */
package com.ixvinex.qxwp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r.ConnectListener;
import r.ConnectionFactory;
import r.HandPrinter;
import r.Printer;
import r.PrinterConnection;
import w.TableTemplate;

public class PrintUtils {
    public static final String INTENT_MAC = "MAC";
    public static final String TAG = "PrintUtils";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final String GPS_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;// GPS状态改变action
    /**
     * Request code for the enable-Bluetooth screen started in setBluetooth, matched again in
     * onActivityResult.
     */
    private static final  int REQUEST_ENABLE_BT = 200;
    /**
     * Parameters of the pending getBlueTooth call; they are answered and cleared only on the
     * no-adapter path.
     */
    private static Map<String, Object> paramDic;
    /**
     * Parameters of the pending connectPrinter call, kept until connectListener replies once with
     * the success flag and then set back to null.
     */
    private static Map<String, Object> connectParamDic;
    private static Activity activity;
    private static BluetoothLeScanner bluetoothLeScanner;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Open printer connection; connectPrinter closes it before replacing it, so only one is held
     * here at a time.
     */
    private static PrinterConnection curConnect;
    /**
     * Writer over curConnect used by every print method; it stays null until connectPrinter has
     * run.
     */
    private static Printer printer;
    private static HandPrinter handPrinter;

    /**
     * Must run before any other method, because all the others read activity or bluetoothAdapter
     * from these statics.
     */
    public static void init(Activity act) {
        activity = act;
        // ConnectionFactory gets the activity here, before connectPrinter asks it to create
        // connections.
        ConnectionFactory.init(activity);
        BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on hardware without Bluetooth; getBlueTooth checks for that
        // and replies with success false.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Prints a sales receipt from the "data" object of params: header fields, a goods table, the
     * table1 text lines, totals, payment and ticket lines. Every top-level key is read with get
     * before printing starts, so a missing one throws JSONException out of the method and nothing
     * is printed.
     */
    public static void printTable(String params) throws JSONException {
        Map<String, Object> inputParam = SDKHandleClass.getAttachParamDic(params);
        JSONObject currentObject = (JSONObject) inputParam.get("data");
        String printDeviceType = (String) currentObject.get("printDeviceType");
        TableTemplate t;
        JSONArray jsonArray = (JSONArray)currentObject.get("table");
        String title =(String)currentObject.get("title") + "\n";
        String name = (String)currentObject.get("name");
        String customerDebtFee = (String)currentObject.get("customerDebtFee");
        String startTime = (String)currentObject.get("starttime");
        String code = (String)currentObject.get("code");
        String price = (String)currentObject.get("price");
        String payPrice = (String)currentObject.get("payPrice");
        String payStyle = (String)currentObject.get("payStyle");
        String payTime = (String)currentObject.get("paytime");
        String creator = (String)currentObject.get("creator");
        String cashier = (String)currentObject.get("cashier");
        String ticketer = (String)currentObject.get("ticketer");
        String time = (String)currentObject.get("time");
        String creditPrice = (String)currentObject.get("creditPrice");

        // Only the exact string "58mm设备" selects the narrow layout; any other value, including a
        // different spelling, falls through to the wider one.
        if (printDeviceType.equals("58mm设备")){
            // The four column widths add up to 32 here, against 37 in the other branch.
            t = new TableTemplate(new String[]{"货品", "重量", "单价", "货款"}, new Integer[]{11, 7, 7, 7});
            // get throws JSONException for a row that lacks one of the four keys, which ends the
            // loop at that row; rows added before it stay in the table and printing goes on.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String goodsName = (String)jsonObject.get("goodsName");
                    String goodsCount = (String)jsonObject.get("goodsCount");
                    String sellingPrice = (String)jsonObject.get("sellingPrice");
                    String totalPrice = (String)jsonObject.get("totalPrice");
                    t.addRow(goodsName,goodsCount,sellingPrice,totalPrice);
                }
            } catch (JSONException ignored) {
            }
            String table1title = (String)currentObject.get("table1title") + "\n";
            JSONArray table1 = (JSONArray)currentObject.get("table1");
            // sendStr joins each content value with a trailing newline: for contents "A" and "B"
            // it becomes "A\nB\n", and the print call below adds one more newline.
            String sendStr = "";
            // As with the goods rows, the first entry without content stops the loop and keeps the
            // text gathered up to that point.
            try {
                for (int i = 0; i < table1.length(); i++) {
                    JSONObject jsonObject = (JSONObject) table1.get(i);
                    String sendingStr = (String)jsonObject.get("content");
                    sendStr += sendingStr + "\n";
                }
            } catch (JSONException ignored) {
            }
            // Builds the receipt as one chain between begin and finish, on the printer that
            // connectPrinter created.
            printer.begin()
                    .setAlign(0)
                    .text(title, 1, 8, 17)
                    .newLines(2)
                    .print("================================\n")
                    .print(code + "\n")
                    .text(name + "\n", 0, 8,17)
                    .print(customerDebtFee + "\n")
                    .print(creator+ "\n")
                    .print(startTime + "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .setSize(0, 0)
                    .table(t)
                    .newLines(1)
                    .text(table1title + "\n", 1, 8, 0)
                    .print(sendStr + "\n")
                    .newLines(1)
                    .text(price + "\n", 0, 0, 17)
                    .text(payPrice + "\n", 0,0, 17)
                    .print("********************************\n")
                    .newLines(1)
                    .print(creditPrice + "\n")
                    .print(payStyle+ "\n")
                    .print(payTime+ "\n")
                    .print(cashier+ "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .print(ticketer + "\n")
                    .print(time + "\n")
                    .print("********************************\n")
                    .newLines(3)
                    .finish(1);
        } else{
            // Wider layout for every other device type: the same columns and the same row parsing
            // as the 58mm branch, with widths adding up to 37.
            t = new TableTemplate(new String[]{"货品", "重量", "单价", "货款"}, new Integer[]{11, 9, 7, 10});
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String goodsName = (String)jsonObject.get("goodsName");
                    String goodsCount = (String)jsonObject.get("goodsCount");
                    String sellingPrice = (String)jsonObject.get("sellingPrice");
                    String totalPrice = (String)jsonObject.get("totalPrice");
                    t.addRow(goodsName,goodsCount,sellingPrice,totalPrice);
                }
            } catch (JSONException ignored) {
            }
            String table1title = (String)currentObject.get("table1title") + "\n";
            JSONArray table1 = (JSONArray)currentObject.get("table1");
            String sendStr = "";
            try {
                for (int i = 0; i < table1.length(); i++) {
                    JSONObject jsonObject = (JSONObject) table1.get(i);
                    String sendingStr = (String)jsonObject.get("content");
                    sendStr += sendingStr + "\n";
                }
            } catch (JSONException ignored) {
            }
            // Unlike the 58mm chain, this one has no setAlign call, and it switches setSize(0, 1)
            // on again before the header fields, the table, the table1 text and the closing block.
            printer.begin()
                    .text(title, 1, 8, 17)
                    .newLines(2)
                    .print("********************************\n")
                    .setSize(0, 1)
                    .print(code + "\n")
                    .print(name + "\n")
                    .print(customerDebtFee + "\n")
                    .print(creator+ "\n")
                    .print(startTime + "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .setSize(0, 1)
                    .table(t)
                    .newLines(1)
                    .text(table1title + "\n", 1, 8, 17)
                    .setSize(0, 1)
                    .print(sendStr + "\n")
                    .newLines(1)
                    .text(price + "\n", 0, 0, 17)
                    .text(payPrice + "\n", 0,0, 17)
                    .setSize(0, 1)
                    .print("********************************\n")
                    .print(creditPrice + "\n")
                    .print(payStyle+ "\n")
                    .print(payTime+ "\n")
                    .print(cashier+ "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .print(ticketer + "\n")
                    .print(time + "\n")
                    .print("********************************\n")
                    .newLines(3)
                    .finish(1);
        }
    }

    /**
     * Prints a receipt variant that shares printTable's header, goods table and totals, followed
     * by a comment block and signature lines. It also reads commenttitle, comment, customerSign
     * and senderSign with get, so any of these missing throws JSONException before printing
     * starts.
     */
    public static void printTable2(String params) throws JSONException {
        Map<String, Object> inputParam = SDKHandleClass.getAttachParamDic(params);
        JSONObject currentObject = (JSONObject) inputParam.get("data");
        String printDeviceType = (String) currentObject.get("printDeviceType");
        TableTemplate t;
        JSONArray jsonArray = (JSONArray)currentObject.get("table");
        String title =(String)currentObject.get("title") + "\n";
        String name = (String)currentObject.get("name");
        String customerDebtFee = (String)currentObject.get("customerDebtFee");
        String startTime = (String)currentObject.get("starttime");
        String code = (String)currentObject.get("code");
        String price = (String)currentObject.get("price");
        String payPrice = (String)currentObject.get("payPrice");
        String payStyle = (String)currentObject.get("payStyle");
        String payTime = (String)currentObject.get("paytime");
        String creator = (String)currentObject.get("creator");
        String cashier = (String)currentObject.get("cashier");
        String ticketer = (String)currentObject.get("ticketer");
        String time = (String)currentObject.get("time");
        String creditPrice = (String)currentObject.get("creditPrice");
        String commentTitle = (String) currentObject.get("commenttitle");
        String comment = (String) currentObject.get("comment");
        String customerSign = (String) currentObject.get("customerSign");
        String senderSign = (String) currentObject.get("senderSign");

        // Same device-type test as printTable: only the exact "58mm设备" string picks the layout
        // whose widths add up to 32.
        if (printDeviceType.equals("58mm设备")){
            t = new TableTemplate(new String[]{"货品", "重量", "单价", "货款"}, new Integer[]{11, 7, 7, 7});
            // Row parsing matches printTable: a row missing a key ends the loop, and the rows
            // before it are kept.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String goodsName = (String)jsonObject.get("goodsName");
                    String goodsCount = (String)jsonObject.get("goodsCount");
                    String sellingPrice = (String)jsonObject.get("sellingPrice");
                    String totalPrice = (String)jsonObject.get("totalPrice");
                    t.addRow(goodsName,goodsCount,sellingPrice,totalPrice);
                }
            } catch (JSONException ignored) {
            }
            String table1title = (String)currentObject.get("table1title");
            JSONArray table1 = (JSONArray)currentObject.get("table1");
            String sendStr = "";
            try {
                for (int i = 0; i < table1.length(); i++) {
                    JSONObject jsonObject = (JSONObject) table1.get(i);
                    String sendingStr = (String)jsonObject.get("content");
                    sendStr += sendingStr + "\n";
                }
            } catch (JSONException ignored) {
            }
            // After the totals, the chain prints the comment title and text between separators,
            // then signature lines with blank space below each.
            printer.begin()
                    .setAlign(0)
                    .text(title, 1, 8, 17)
                    .newLines(2)
                    .print("================================\n")
                    .print(code + "\n")
                    .text(name + "\n", 0, 8,17)
                    .newLines(1)
                    .newLines(1)
                    .print(customerDebtFee + "\n")
                    .print(creator+ "\n")
                    .print(startTime + "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .setSize(0, 0)
                    .table(t)
                    .newLines(1)
                    .newLines(1)
                    .text(price + "\n", 0, 0, 17)
                    .text(payPrice + "\n", 0,0, 17)
                    .print("********************************\n")
                    .newLines(1)
                    .text(commentTitle + "\n", 0, 0, 17)
                    .newLines(1)
                    .print(comment + "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .text(customerSign + "\n", 0, 8,17)
                    .newLines(3)
                    .text(customerSign + "\n", 0, 8,17)
                    .newLines(3)
                    .text(senderSign + "\n", 0, 8,17)
                    .print("\n")
                    .print("\n")
                    .print("\n")
                    .print("\n")
                    .newLines(3)
                    .finish(3);
        } else{
            // Wider layout, with widths adding up to 37 as in printTable.
            t = new TableTemplate(new String[]{"货品", "重量", "单价", "货款"}, new Integer[]{11, 9, 7, 10});
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String goodsName = (String)jsonObject.get("goodsName");
                    String goodsCount = (String)jsonObject.get("goodsCount");
                    String sellingPrice = (String)jsonObject.get("sellingPrice");
                    String totalPrice = (String)jsonObject.get("totalPrice");
                    t.addRow(goodsName,goodsCount,sellingPrice,totalPrice);
                }
            } catch (JSONException ignored) {
            }
            String table1title = (String)currentObject.get("table1title");
            JSONArray table1 = (JSONArray)currentObject.get("table1");
            String sendStr = "";
            try {
                for (int i = 0; i < table1.length(); i++) {
                    JSONObject jsonObject = (JSONObject) table1.get(i);
                    String sendingStr = (String)jsonObject.get("content");
                    sendStr += sendingStr + "\n";
                }
            } catch (JSONException ignored) {
            }
            // Header fields print under setSize(0, 1); setSize(0, 0) is restored for the
            // separator, and setSize(0, 1) is set again for the table.
            printer.begin()
                    .text(title, 1, 8, 17)
                    .newLines(2)
                    .setSize(0, 1)
                    .print("================================\n")
                    .print(code + "\n")
                    .text(name + "\n", 0, 8,17)
                    .newLines(1)
                    .newLines(1)
                    .print(customerDebtFee + "\n")
                    .print(creator+ "\n")
                    .print(startTime + "\n")
                    .setSize(0, 0)
                    .print("********************************\n")
                    .newLines(1)
                    .setSize(0, 1)
                    .table(t)
                    .newLines(1)
                    .newLines(1)
                    .text(price + "\n", 0, 0, 17)
                    .text(payPrice + "\n", 0,0, 17)
                    .print("********************************\n")
                    .newLines(1)
                    .text(commentTitle + "\n", 0, 0, 17)
                    .newLines(1)
                    .print(comment + "\n")
                    .print("********************************\n")
                    .newLines(1)
                    .text(customerSign + "\n", 0, 8,17)
                    .newLines(3)
                    .text(customerSign + "\n", 0, 8,17)
                    .newLines(3)
                    .text(senderSign + "\n", 0, 8,17)
                    .print("\n")
                    .print("\n")
                    .print("\n")
                    .print("\n")
                    .newLines(3)
                    .finish(1);
        }
    }

    /**
     * Prints the "data" value as one unformatted job; it must be a String, or the cast throws
     * ClassCastException.
     */
    public static void printText(String params) {
        Map<String, Object> inputParam = SDKHandleClass.getAttachParamDic(params);
        printer.begin().print((String) inputParam.get("data")).finish(1);
    }

    /**
     * Entry point for a device search. With no adapter it replies success false at once and clears
     * paramDic; otherwise it registers receiver and goes through the permission check, and devices
     * are then reported one by one through sendDeviceToCocos.
     */
    public static void getBlueTooth(String data) {
        paramDic = SDKHandleClass.getAttachParamDic(data);
        if (bluetoothAdapter == null) {
            Log.e(TAG, "onCreate: 此设备不支持蓝牙");
            paramDic.put("success", false);
            SDKHandleClass.clientCall(paramDic);
            paramDic = null;
            return;
        } else {
            Log.e(TAG, "onCreate: 设备支持蓝牙");
        }
        // 蓝牙连接广播
        IntentFilter filter = new IntentFilter();
        // 搜索发现设备
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        filter.addAction(GPS_ACTION);

        // 注册广播
        activity.registerReceiver(receiver, filter);
        // 检查蓝牙权限
        requestBluetoothPermissions();
    }

    // 打开GPS
    private static void openGPS() {
        // Opens the system location settings screen; FLAG_ACTIVITY_NEW_TASK lets it start as a new
        // task.
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // 是否打开GPS
    private static boolean isGpsOpen() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isOpenNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Location counts as on when either the GPS provider or the network provider is enabled.
        return isOpenGps || isOpenNetwork;
    }

    /**
     * Must be forwarded from the host activity's callback. Only results for
     * PERMISSION_REQUEST_CODE are handled, and when everything is granted the flow continues in
     * setBluetooth.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A cancelled request gives an empty grantResults array, which counts as refused.
            boolean allPermissionsGranted = grantResults.length > 0;
            // A single refused permission makes the whole request count as refused; then only a
            // toast is shown and the search stops here.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                setBluetooth();
            } else {
                Toast.makeText(activity, "取消授权", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must be forwarded from the host activity. A declined or cancelled enable request does
     * nothing, so no scan starts and the script side gets no reply.
     */
    public static void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // The answer is no repeated request, so the throttle lets it pass however soon it comes.
                lastTime = 0;
                // 启动蓝牙
                startBluetoothScan();
            }
        }
    }


    /**
     * Registered in getBlueTooth and removed in stopBluetoothScan. Each ACTION_FOUND broadcast
     * carries one device, which is forwarded at once; exceptions are caught and logged so they do
     * not leave onReceive.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                try {
                    // 发现新设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取设备信息
                    sendDeviceToCocos(device); // 返回单个设备
                } catch (Exception e) {
                    Log.e("BluetoothReceiver", "Error receiving broadcast", e);
                }
            }
        }
    };

    /**
     * Goes straight to setBluetooth when every needed permission is already held; otherwise it
     * asks for them, and the flow resumes in onRequestPermissionsResult.
     */
    public static void requestBluetoothPermissions() {
        // From API 31, scanning and connecting need the runtime BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT permissions on top of location. The request is made if any one of the
        // four is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        }, PERMISSION_REQUEST_CODE);
            } else {
                setBluetooth();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0+
            // From API 23 up to 30, only the two location permissions are checked and requested.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        }, PERMISSION_REQUEST_CODE);
            } else {
                setBluetooth();
            }
        } else {
            // Below API 23, permissions are granted at install time, so the flow goes straight on.
            setBluetooth();
        }
    }

    // 请求开启蓝牙并搜索设备（1秒内只执行一次）
    public static void setBluetooth() {
        // Calls less than 1000 ms after the last accepted one are dropped. lastTime starts at 0,
        // and onActivityResult sets it back to 0, so those calls always pass.
        if (System.currentTimeMillis() - lastTime < 1000) {
            return;
        }
        lastTime = System.currentTimeMillis();
        // If the adapter is off, the user is asked to turn it on and the answer comes back through
        // onActivityResult; if it is on, the search starts at once.
        if (!bluetoothAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            searchDevices();
        }
    }

    /**
     * Time in milliseconds of the last call that setBluetooth accepted. With a call accepted at
     * 5000, a call at 5600 returns early (600 < 1000) and a call at 6000 passes.
     */
    private static long lastTime = 0;

    /**
     * Goes through setBluetooth, so the adapter state is checked again before the search starts.
     */
    public static void startBluetoothScan() {
        // 判断蓝牙是否打开
        setBluetooth();
    }

    /**
     * Reads deviceAddress from params, closes any earlier connection, opens a new one and wraps it
     * in a fresh Printer. The reply to params is sent later from connectListener; a second call
     * before that reply replaces connectParamDic, so only the newer request is answered.
     */
    public static void connectPrinter(String params) {
        connectParamDic = SDKHandleClass.getAttachParamDic(params);
        String deviceAddress = (String)connectParamDic.get("deviceAddress");
        if (curConnect != null) {
            curConnect.close();
        }

        curConnect = ConnectionFactory.create(2);
        curConnect.connect(deviceAddress,  connectListener);

        printer = new Printer(curConnect);
    }

    /**
     * Reports the outcome of connectPrinter: a what of 1 replies success true and shows a toast, 2
     * replies success false, and any other value is ignored. Clearing connectParamDic after the
     * reply means a later status for the same request is logged instead of answered twice.
     */
    private static final ConnectListener connectListener = new ConnectListener() {
        @Override
        public void onStatus(int what, String command, String message) {
            try {
                if (what == 1) {
                    if (connectParamDic != null) {
                        connectParamDic.put("success", true);
                        SDKHandleClass.clientCall(connectParamDic);
                        connectParamDic = null;
                    } else {
                        Log.e(TAG, "connectParamDic is null on CONNECT_SUCCESS");
                    }
                    // The toast is shown even when there was no pending request to answer.
                    Toast.makeText(activity, "连接成功", Toast.LENGTH_SHORT).show();
                } else if (what == 2) {
                    if (connectParamDic != null) {
                        connectParamDic.put("success", false);
                        SDKHandleClass.clientCall(connectParamDic);
                        connectParamDic = null;
                    } else {
                        Log.e(TAG, "connectParamDic is null on CONNECT_FAIL");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in onStatus: " + e.getMessage(), e);
            }
        }
    };

    /**
     * Paired devices are sent first, straight from the adapter's bonded list. Devices found by the
     * discovery below arrive later through receiver, so a paired device in range can be reported
     * twice.
     */
    private static void searchDevices() {
        // 获取所有已配对的设备
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // 迭代已配对设备并发送给 Cocos
        for (BluetoothDevice device : pairedDevices) {
            // The log falls back to "none" for an unnamed device, but sendDeviceToCocos drops such
            // devices without sending them.
            Log.d("BluetoothDevice", "New device found: " + (device.getName() != null ? device.getName() : "none") + " [" + device.getAddress() + "]");
            sendDeviceToCocos(device);
        }

        // Any discovery already running is cancelled, and a fresh one is started 300 ms later on
        // RxJava's timer instead of being restarted immediately.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        Observable.timer(300, TimeUnit.MILLISECONDS)
            .subscribe(val -> bluetoothAdapter.startDiscovery());
    }



    /**
     * Ends discovery if it is running and unregisters receiver. A second call finds the receiver
     * already gone and lands in the catch below.
     */
    public static void stopBluetoothScan(String data) {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // getBlueTooth never registered it
        }
    }

    /**
     * Answers with whatever SDKHandleClass.clientCallDirect returns for true, regardless of
     * paramsData and without checking Bluetooth or the printer.
     */
    public static String GetPrintEnabled(String paramsData) {
        return SDKHandleClass.clientCallDirect(true);
    }

    /**
     * Pushes one device to the script side by calling window.updateBlueToothDevices with the
     * parameter string passed as a quoted JavaScript string literal. Devices without a name are
     * skipped; a null device is only logged.
     */
    public static void sendDeviceToCocos(BluetoothDevice device) {
        if (device != null) {
            String deviceAddress = device.getAddress();
            String deviceName = device.getName();
            if (deviceName != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("deviceName", deviceName);
                params.put("deviceAddress", deviceAddress);
                Log.d("BluetoothDevice", "New device found: " + deviceName + " [" + deviceAddress + "]");
                // Backslashes are doubled before quotes are escaped, because in the other order
                // the backslash added before each quote would be doubled too. For example, text
                // a"b\c becomes a\"b\\c, so the literal ends where it should.
                String script = "window.updateBlueToothDevices(\"" + SDKHandleClass.getAttachParamString(params)
                        .replaceAll("\\\\", "\\\\\\\\")
                        .replaceAll("\"", "\\\\\"") + "\");";
                // evalString is posted to the game thread through runOnGameThread instead of
                // running on the thread that delivered the device.
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(script);
                    }
                });
            }
        } else {
            Log.e("BluetoothDevice", "Error: device is null");
        }
    }

}
