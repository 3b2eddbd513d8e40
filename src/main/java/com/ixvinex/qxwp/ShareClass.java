/*
 * Opens the system share chooser for text with an optional PNG image. ShareObject parses the
 * script's JSON and appends any URL to the title. It copies an image from the assets (for a "res/"
 * path) or from a file into a cached shareimg.png, scaled by getCompressImageData, and attaches it
 * as a file Uri. Init must be called first, because both share methods use the static activity for
 * the chooser title and startActivityForResult.
 */
package com.ixvinex.qxwp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ShareClass {
    /**
     * Request code passed to startActivityForResult; onActivityResult receives it back.
     */
    static final int ShareRequestId = 12221;

    // 分享图片
    public static void ShareImage(String title, String imgPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (imgPath != null) {
            Uri uri = Uri.fromFile(new File(imgPath));
            shareIntent.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent.setType("text/plain");
        }
        // setFlags replaces all earlier flags, then addFlags adds the read grant on top.
        shareIntent.putExtra(Intent.EXTRA_TEXT, title).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(shareIntent, activity.getTitle());
        activity.startActivityForResult(intent, ShareRequestId);
    }

    // 定义分享的函数
    public static void ShareObject(String p_attachParam) {
        Map<String, Object> paramDic = SDKHandleClass.getAttachParamDic(p_attachParam);
        // Keeps the parsed map in a static field.
        p_paramDic = paramDic;
        String title = (String) paramDic.get("title");
        String imgPath = (String)paramDic.get("imagePath");
        String url = (String)paramDic.get("url");
        if (url!= null) {
            title = title + "\n" + url;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (imgPath != null) {
            // The fixed file name means each share overwrites the image cached by the previous
            // one.
            String cachepath = activity.getExternalCacheDir() + "/shareimg.png";
            try {
                InputStream input = null;
                if (imgPath != null && imgPath.startsWith("res/")) {
                    input = activity.getAssets().open(imgPath);
                } else {
                    input = new FileInputStream(new File(imgPath));
                }
                byte[] bytes = new byte[input.available()];
                input.read(bytes);
                input.close();
                // The bytes are re-encoded as PNG before being written to the cache file.
                bytes = getCompressImageData(bytes);
                FileOutputStream out = new FileOutputStream(cachepath);
                out.write(bytes, 0, bytes.length);
                out.flush();
                out.close();
            } catch (IOException e) {
                // Sharing now would offer a missing file or the image of an earlier share.
                e.printStackTrace();
                return;
            }

            Uri uri = Uri.fromFile(new File(cachepath));
            shareIntent.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, title).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(shareIntent, activity.getTitle());
        activity.startActivityForResult(intent, ShareRequestId);
    }

    /**
     * Scales by the height when it exceeds 1136, otherwise by the width when that exceeds 1136,
     * keeping the aspect ratio: 1000 wide and 2272 high gives scale 0.5, so 500x1136.
     */
    static byte[] getCompressImageData(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        byte[] result = null;
        float maxSide = 1136.0f;
        float scale =  1;
        Matrix matrix = new Matrix();
        if (bitmap.getHeight() > maxSide) {
            scale = maxSide / bitmap.getHeight();
        }
        else if (bitmap.getWidth() > maxSide) {
            scale = maxSide / bitmap.getWidth();
        }
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value 90.
            scaled.compress(Bitmap.CompressFormat.PNG, 90, output);
            result = output.toByteArray();
            output.close();
        } catch (Exception e) {

        }
        return result;
    }


    /**
     * Must run before any share call, because both share methods use this activity.
     */
    public static void Init(Activity a) {
        activity = a;
    }
    static Activity activity;
    static Map<String, Object> p_paramDic;

    static Map<String, Object> s_paramDic;
    /**
     * Receives the chooser result for ShareRequestId; the body takes no action.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }


}
