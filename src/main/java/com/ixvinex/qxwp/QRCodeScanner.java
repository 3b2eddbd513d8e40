/*
 * Static helpers take an attached-parameter string, which SDKHandleClass.getAttachParamDic turns
 * into a map. They move an image into the public Pictures folder, share a rotated copy of an
 * image, and start a ZXing QR scan with CustomScanActivity. All three use the static activity
 * field, which only the instance method init(Activity) sets, so that call has to come first.
 * handleActivityResult takes the scan result from the host's result callback and only logs it.
 */
package com.ixvinex.qxwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Map;

public class QRCodeScanner {

    private static final int REQUEST_CODE = 195543262;

    private int REQUEST_CODE_SCAN = 111;
    /**
     * Shared by every static helper; it is null until init(Activity) runs.
     */
    private static Activity activity;

    public static void init() {

    }

    public static void saveImageToGallery(String str) {

        Map<String, Object> params = SDKHandleClass.getAttachParamDic(str);
        // Only the filePath entry is read; if no file exists at that path, nothing happens.
        String path = (String)params.get("filePath");

        File f = new File(path);
        if (f.exists()) {
            try {
                Context context = activity.getApplicationContext();
                String fname = f.getName();
                // The destination keeps the source file name; for example, a filePath ending in
                // shot.png ends up as shot.png under the public Pictures directory.
                String picturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                        + File.separator + fname;

                File pictureFile = new File(picturePath);
                // This is a move, not a copy. On success the original filePath no longer exists. A
                // rename fails across mounts, so the file is then copied and the original deleted.
                if (!f.renameTo(pictureFile)) {
                    try (FileChannel in = new FileInputStream(f).getChannel();
                         FileChannel out = new FileOutputStream(pictureFile).getChannel()) {
                        in.transferTo(0, in.size(), out);
                    }
                    f.delete();
                }

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));

                //保存图片到媒体库
                MediaStore.Images.Media.insertImage(context.getContentResolver(), pictureFile.getAbsolutePath(), fname, null);

            } catch (Exception e) {
                // Any I/O or media failure is only printed, the caller gets no signal, and the
                // file may already have been moved by then.
                e.printStackTrace();
            }
        }

    }

    /**
     * @param str 附带参数，其中 filePath 为图片路径
     */
    public static void saveTextureToLocal2(String str) {

        Map<String ,Object> params = SDKHandleClass.getAttachParamDic(str);
        String imageFilePath = (String)params.get("filePath");
        Bitmap source = BitmapFactory.decodeFile(imageFilePath);

        Matrix matrix = new Matrix();//构造矩阵
        // A clockwise quarter turn swaps the dimensions, so a 400x300 source becomes a 300x400
        // bitmap; the final true turns on filtering during the transform.
        matrix.postRotate(90);//将此矩阵顺时针旋转90度
        Bitmap bitmap = Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);

        Intent intent = new Intent();
        //开启Intent的分享功能
        intent.setAction(Intent.ACTION_SEND);
        //将旋转后的图片插入媒体库并获取其 Uri
        Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "IMG"+ Calendar.getInstance().getTime(),null));
        //设置分享的内容类型为图片
        intent.setType("image/*");
        //附加图片
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        //弹出分享选择框
        activity.startActivity(Intent.createChooser(intent, "分享图片"));

    }

    public static void startScan(String str) {

        // Results come back through the activity's onActivityResult; handleActivityResult parses
        // them when given the same three arguments.
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setPrompt("Scan a QR code");
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.setCaptureActivity(CustomScanActivity.class);
        intentIntegrator.initiateScan();

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when requestCode is not the integrator's own, so
        // unrelated results fall through; null contents mean the user backed out of the scan.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null)
        {
            if(result.getContents() == null)
            {
                Log.d("QRCodeScanner", "Cancelled scan");
            }
            else
            {
                Log.d("QRCodeScanner", "Scanned" + result.getContents());

            }

        }
    }

    public void init(Activity activity) {
        // Stores the activity in the static field, so the latest call applies to every instance
        // and every static helper.
        Log.d("tga",this.getClass().getName());
        QRCodeScanner.activity = activity;
    }

}
