/*
 * Gates entry to the app behind a consent dialog. onCreate first reads optional manifest meta-data
 * that can switch between embedded HTML and a remote page and can replace the remote URL, then
 * checks a stored acceptance flag. When the flag is set, it launches AppActivity and finishes at
 * once. Otherwise ShowPrivacyDialog puts a WebView inside a non-cancelable AlertDialog whose two
 * buttons come back to onClick. Agreeing writes the flag and enters the app, while refusing only
 * finishes, so the dialog returns on every launch until the user agrees.
 */
package com.ixvinex.qxwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Acts as its own dialog click listener, so both dialog buttons arrive at onClick with the button
 * constant as the second argument.
 */
public class PrivacyActivity extends Activity implements DialogInterface.OnClickListener {

    private static final String TAG = "PrivacyActivity";

    // SharedPreferences 相关常量
    private static final String PREFS_NAME = "PlayerPrefs";
    /**
     * Key inside the PlayerPrefs file; its absence reads as not accepted.
     */
    private static final String PREF_PRIVACY_ACCEPTED = "MY_PrivacyAccepted";

    // URL metadata
    boolean useLocalHtml = true;
    String privacyUrl = "https://app.example/docs/privacy-agreement.html";
    String userItemUrl = "https://app.example/docs/user-agreement.html";

    // 本地 HTML 内容
    final String htmlStr = "<p>您在使用服务前，请认真阅读并充分理解相关的<a href=\"https://app.example/docs/privacy-agreement.html\">《隐私政策》</a>和<a href=\"https://app.example/docs/user-agreement.html\">《用户条款》</a>。</p>" +
            "<p>为了给您提供优质的服务，我们将向您申请以下的授权：</p>" +
            "<p><strong>1. 位置权限</strong><br>用于蓝牙打印机使用</p>" +
            "<p><strong>2. 蓝牙权限</strong><br>用于蓝牙打印机使用</p>" +
            "<p><strong>3. 系统权限</strong><br>用于蓝牙打印机使用</p>" +
            "<p><strong>4. 存储权限</strong><br>为了存储图片和缓存数据</p>" +
            "<p><strong>5. 电话权限</strong><br>方便查找客户电话</p>" +
            "<p><strong>6. 位置权限</strong><br>方便查找客户电话</p>" +
            "<p><strong>7. AndroidID</strong><br>为了识别异常状态日志</p>" +
            "<p>了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权力的相关条款及争议解决方式，司法管辖等内容。我们将严格遵守相关法律法规和隐私政策以保护您的个人隐私。</p>" +
            "<p>为确保您的正常使用，我们会向您申请以下必要权限，您可选择同意或者拒绝，拒绝可能会导致无法使用蓝牙打印和分享等功能。其中必要权限包括：</p>" +
            "<p><strong>设备权限 (必要)：</strong>读取唯一设备标识 (AndroidID、mac)，生成帐号、保存和恢复数据，识别异常状态以及保障网络及运营安全。</p>" +
            "<p><strong>存储权限 (必要)：</strong>访问您的存储空间，以便使您可以下载并保存内容、图片存储及上传、个人设置信息缓存读写、系统及日志文件创建。</p>" +
            "<p>当您点击同意相关条款，并开始使用服务，即表示您已经理解并同意该法律条款，该条款将构成对您具有法律约束力的文件。</p>";

    // 跳转到主 Activity
    private void EnterAppActivity() {
        Intent intent = new Intent();
        // The target is resolved by a class name string, so a rename or package move of
        // AppActivity has to be mirrored in this text.
        intent.setClassName(this, "com.ixvinex.qxwp.AppActivity");
        startActivity(intent);
        // Finishing removes the consent screen from the back stack, so Back from the app does not
        // return to it.
        finish();
    }

    private boolean GetPrivacyAccept() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a first launch or cleared app data shows the dialog.
        return sharedPreferences.getBoolean(PREF_PRIVACY_ACCEPTED, false);
    }

    private void SetPrivacyAccept(boolean isAccepted) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_PRIVACY_ACCEPTED, isAccepted);
        // apply() updates the in-memory preferences immediately, so a later GetPrivacyAccept in
        // the same process sees true even before the disk write completes.
        editor.apply(); // 使用 apply() 异步保存
    }

    private void ShowPrivacyDialog() {
        WebView webView = new WebView(this);

        if (useLocalHtml) {
            // 使用本地 HTML 内容
            webView.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
        } else {
            // 使用远程 URL
            if (privacyUrl != null && !privacyUrl.isEmpty()) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Older-API error callback; it replaces the failed page with a short
                        // offline notice so the dialog never shows an empty view.
                        Log.e(TAG, "WebView error: " + errorCode + " - " + description);
                        // 显示错误页面
                        String errorHtml = "<html><body><h2>无法加载隐私政策</h2><p>请检查您的网络连接或稍后重试。</p></body></html>";
                        view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // 处理 WebResourceError
                        if (request.isForMainFrame()) {
                            Log.e(TAG, "WebView error: " + error.getDescription());
                            String errorHtml = "<html><body><h2>无法加载隐私政策</h2><p>请检查您的网络连接或稍后重试。</p></body></html>";
                            view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Loading the URL here and returning true keeps every followed link inside
                        // this WebView; the String overload below does the same on older APIs.
                        view.loadUrl(request.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                        view.loadUrl(uri);
                        return true;
                    }
                });

                webView.loadUrl(privacyUrl);
            } else {
                // Reached only in remote mode with a null or empty URL, which onCreate's checks
                // keep from coming from meta-data.
                Log.e(TAG, "Remote privacy URL is invalid, and not using local HTML.");
                // 显示错误或默认内容
                String errorHtml = "<html><body><h2>隐私政策信息缺失</h2><p>无法加载隐私政策内容。</p></body></html>";
                webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
            }
        }

        // AlertDialog.Builder
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(PrivacyActivity.this);
        // Not cancelable, so Back or a tap outside cannot dismiss it, and the user has to pick one
        // of the two buttons.
        adBuilder.setCancelable(false);
        adBuilder.setView(webView);
        adBuilder.setTitle("温馨提示");
        adBuilder.setNegativeButton("不同意", this);
        adBuilder.setPositiveButton("同意", this);
        // 显示对话框
        AlertDialog alertDialog = adBuilder.create();
        alertDialog.show();

        // getButton only returns a button after show(), which is why the grey styling comes last.
        Button btn_neg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn_neg.setTextColor(Color.GRAY);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                // Acceptance is stored before leaving so that the next onCreate skips the dialog.
                SetPrivacyAccept(true);
                EnterAppActivity();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Nothing is stored on refusal, so the next launch asks again.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and requestFeature run before super.onCreate, while no content exists yet,
        // because requestFeature throws once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // 安全地获取并读取 Manifest metadata
        try {
            // GET_META_DATA is required for metaData to be filled; any lookup failure is caught
            // below and leaves the field defaults in place.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (activityInfo != null && activityInfo.metaData != null) {
                // 检查是否包含 useLocalHtml
                if (activityInfo.metaData.containsKey("useLocalHtml")) {
                    // Guarded by containsKey because getBoolean returns false for a missing key,
                    // which would silently switch to remote mode.
                    useLocalHtml = activityInfo.metaData.getBoolean("useLocalHtml");
                } else {
                    Log.w(TAG, "Metadata 'useLocalHtml' not found, using default: " + useLocalHtml);
                }

                // 检查是否包含 privacyUrl
                if (activityInfo.metaData.containsKey("privacyUrl")) {
                    String url = activityInfo.metaData.getString("privacyUrl");
                    // Null or empty values keep the built-in URL, so a blank meta-data entry
                    // cannot leave the remote branch without an address.
                    if (url != null && !url.isEmpty()) {
                        privacyUrl = url;
                    } else {
                        Log.w(TAG, "Metadata 'privacyUrl' is null or empty, using default: " + privacyUrl);
                    }
                } else {
                    Log.w(TAG, "Metadata 'privacyUrl' not found, using default: " + privacyUrl);
                }
            } else {
                Log.w(TAG, "AndroidManifest.xml metadata not found for PrivacyActivity. Using default privacy settings.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not load metadata for PrivacyActivity, using defaults.", e);
        }

        // Runs only after the meta-data has been applied, since ShowPrivacyDialog reads
        // useLocalHtml and privacyUrl.
        if (GetPrivacyAccept()) {
            EnterAppActivity();
        } else {
            ShowPrivacyDialog();
        }
    }


}
