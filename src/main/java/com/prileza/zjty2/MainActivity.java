/*
 * Hosts a web game portal inside an X5 WebView and decides, for each navigation, download and
 * resource request, whether the page handles it or the app does. onCreate reads a channel id and
 * key from the APK, builds a timestamped home URL and calls initWebview. initWebview registers a
 * download listener and a WebViewClient, then loads the home page. The client sends some URLs to
 * other apps, parses a custom scheme into sendRoleInfo or doPay, saves account and server values
 * taken from a parameter URL, and serves static files through DVDUrlCache. When a page on either
 * portal host finishes loading, the saved account, server and device values are written into its
 * localStorage by writeData.
 */
package com.prileza.zjty2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.prileza.zjty2.cache.DVDUrlCache;
import com.prileza.zjty2.cache.FileUtils;
import com.prileza.zjty2.cache.Utils;
import com.prileza.zjty2.download.Downloader;
import com.prileza.zjty2.util.SystemUtil;
import com.prileza.zjty2.x5web.X5WebView;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends Activity {
    /**
     * Request code that checkPermission sends; it is the only code onRequestPermissionsResult acts
     * on.
     */
    private static final int GETPERMISSION_SUCCESS = 1;
    /**
     * Message code for which MyHandler shows a toast asking the user to grant the permission in
     * settings.
     */
    private static final int GETPERMISSION_FAILER = 2;
    private static final int GETPERMISSION_SUCCESS_WRITE = 3;
    public Context context;
    /**
     * Game id given to DVDUrlCache, and used as the folder name under AAA/ that is deleted when
     * the page requests the del_cache path.
     */
    public int gid = 1;
    private DVDUrlCache dvdUrlCache;
    /**
     * Base page address; onCreate appends an rds timestamp to it to build makeHomeUrl.
     */
    private static final String mHomeUrl = "http://recharge.portal.example/api/zjtyIndex";
    public X5WebView mX5WebView;
    private String makeHomeUrl;
    /**
     * Default channel id and key. onCreate overwrites both when getChannel finds a channel entry,
     * before getAppUrlParams reads them.
     */
    private static String appadid = "YOUR_APP_AD_ID";
    private static String appadkey = "YOUR_APP_AD_KEY";

    /**
     * Created during field initialisation on the main thread, so its messages run on the main
     * looper.
     */
    private MyHandler myHandler = new MyHandler();
    private class MyHandler extends Handler{
        @Override
        @SuppressLint("WrongConstant")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only GETPERMISSION_FAILER produces output; any other message code is ignored.
            switch (msg.what){
                case GETPERMISSION_FAILER:
                    Toast.makeText(MainActivity.this, "应用没有获取权限，请到设置页面添加权限以后再从新打开",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private String TAG = "zjty2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //检查权限
        checkPermission();
        context = this;
        // This second layout replaces the one set above and supplies the x5_webview view looked up
        // below.
        setContentView(R.layout.activity_webview_test);
        // Keeps the screen awake while the game page is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        //获取分包中的渠道号
        String channel = getChannel(context);
        // A channel of "abc_key" gives id "abc" and key "key". For "a_b_c", only "a" and "b" are
        // used.
        if (!channel.equals("")) {
            String []strarr = channel.split("_");
            appadid = strarr[0];
            appadkey = strarr[1];
        }
        // The millisecond timestamp makes the URL differ on every launch, e.g.
        // ...?rds=1712345678901.
        makeHomeUrl = mHomeUrl + "?rds=" + System.currentTimeMillis();
        // Runs before the WebView is set up, so the window flag applies when the view first
        // renders.
        initHardwareAccelerate();
        mX5WebView = findViewById(R.id.x5_webview);
        initWebview();
    }

    //动态检测权限
    private void checkPermission() {
        // Only asks for permission when it is missing. The answer comes back in
        // onRequestPermissionsResult with code 1.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},GETPERMISSION_SUCCESS);
        }
    }

    private void initHardwareAccelerate(){
        try{
            // SDK holds the version as a string. If it fails to parse, the catch below silently
            // skips the flag.
            if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }catch (Exception e){

        }
    }

    private void initWebview(){
        // Created before the WebViewClient is set, because shouldInterceptRequest calls register
        // and load on it.
        dvdUrlCache = new DVDUrlCache(this, gid);
        // Runs on every layout pass of the window. It hides the first view whose text contains the
        // fixed browser label, so the label stays hidden even if it is added later.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    View qqView = outView.get(0);
                    qqView.setVisibility(View.GONE);
                }
            }
        });

        mX5WebView = findViewById(R.id.x5_webview);

        // JavaScript must be on, because writeData runs localStorage.setItem scripts in the page.
        mX5WebView.getSettings().setJavaScriptEnabled(true);
        mX5WebView.getSettings().setDomStorageEnabled(true); // 开启DOM缓存，关闭的话H5自身的一些操作是无效的
        mX5WebView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置网页的编码
        mX5WebView.getSettings().setAllowFileAccess(true); // 是否可访问本地文件
        mX5WebView.getSettings().setUseWideViewPort(true);
        // A download link is first offered to an external viewer, and then also downloaded by the
        // app through Downloader.
        mX5WebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e(TAG, "========下载========" + url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                try {
                    // If no app can handle the link, the exception is swallowed and the in-app
                    // download below still runs.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.getMessage();
                }

                // The background thread only posts back to the main looper, so the permission
                // check, toast and Downloader all run on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            String fileUrl = url;

                            @Override
                            public void run() {
                                // 文件下载
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // 尚未获取该权限，先申请
                                    ActivityCompat.requestPermissions((Activity) context, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                                }
                                else {
                                    // Reached only when storage permission is already granted.
                                    // Otherwise the request above uses code 0, which
                                    // onRequestPermissionsResult does not handle, and this
                                    // download is not retried.
                                    Downloader downLoader = new Downloader(context);
                                    Toast.makeText(context, "成功创建下载任务，正在下载", Toast.LENGTH_SHORT).show(); // 提示
                                    // 通过对url的分析，取得文件的name
                                    String[] strs = fileUrl.split("/");
                                    String fileName = strs[strs.length - 1];
                                    downLoader.downloadAPK(url, fileName);

                                }
                            }
                        });

                    }
                }.start();
            }
        });


        // Rules are checked from top to bottom and the first match decides. Returning true means
        // this code has handled the URL itself.
        mX5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "========view onlick========" + url);
                // Both of these hosts are loaded in place without the Referer header or app
                // parameters added further down.
                if (url.indexOf("i.ali213.net") != -1) {
                    view.loadUrl(url);
                    return true;
                }
                if (url.indexOf("file.portal.example") != -1) {
                    view.loadUrl(url);
                    return true;
                }
                // Payment paths on the recharge host go to an external app instead of this view.
                // The method returns true even when no app is found.
                if(url.indexOf("recharge.portal.example/alipay") != -1 || (url.indexOf("recharge.portal.example/wxpay") != -1)){
                    try {
                        Intent intent =
                                new Intent("android.intent.action.VIEW",
                                        android.net.Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();
                    }
                    return true;
                }

                // App-specific schemes and the group-join link cannot load in a WebView, so they
                // are handed to the system.
                if(url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://") || url.startsWith("https://jq.qq.com") || url.startsWith("mqqapi") ){
                    try {
                        Intent intent =
                                new Intent("android.intent.action.VIEW",
                                        android.net.Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();
                    }
                    return true;
                }else if (url.indexOf("dotoutiao://getUserInfo") != -1) {// 玩家登录，
                    String url1 = url.substring(24);
                    sendRoleInfo(url1);
                    view.stopLoading();
                    return true;
                }else if (url.indexOf("dotoutiao://command") != -1) {// 玩家充值，
                    String url1 = url.substring(20);
                    doPay(url1);
                    view.stopLoading();
                    return true;
                }else if (!url.startsWith("http")){
                    view.stopLoading();
                    return false;
                }else if (!url.startsWith("https://web.iapppay.com") && !url.startsWith("http://web.iapppay.com") && !url.startsWith("http://recharge.portal.example") && !url.startsWith("https://recharge.portal.example") && url.indexOf("game.portal.example") != -1 && !url.startsWith("http://game.portal.example") && !url.startsWith("https://game.portal.example")) {
                    view.stopLoading();
                    return false;
                }else {

                    // Every other http(s) URL is reloaded here with a Referer header pointing at
                    // the recharge host.
                    Map<String,String> ev = new HashMap<>();
                    ev.put("Referer", "http://recharge.portal.example");
                    // App parameters are added only to URLs carrying appwd. The appmode check
                    // keeps them from being added twice, because getAppUrlParams itself contains
                    // "&appmode=".
                    if (url.indexOf("?appwd=") != -1&&url.indexOf("&appmode=")==-1){
                        url = url + "&" + getAppUrlParams();
                    }
                    view.loadUrl(url, ev);
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);

            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 把本地保存的账号、区服和设备信息写入本站页面的localStorage
                String host = Uri.parse(url).getHost();
                // Only pages on the two portal hosts receive the stored values. Every other page
                // returns before any file is read.
                if (!"recharge.portal.example".equals(host) && !"game.portal.example".equals(host)) {
                    return;
                }
                Map<String,String> storeData = new HashMap<String,String>();
                // openFileOutput in shouldInterceptRequest writes into this private files
                // directory, so this path reads back what it saved.
                String accountPath = getFilesDir() + "/a_propertise.txt";
                Log.e("onPageFinished", "=======onPageFinished======" + accountPath);
                String account = DVDUrlCache.getFileContent(new File(accountPath));
                if (account != null && !account.equals("")) {
                    // The stored text is "name#pass". With fewer than two parts, no account keys
                    // are set.
                    String[] strarr = account.trim().split("#");
                    if (strarr.length>=2){
                        String str1 = strarr[0];
                        String str2 = strarr[1];
                        Log.e("onPageFinished", "=======name======" + str1);
                        Log.e("onPageFinished", "=======pass======");
                        storeData.put("ZWSD_GAME_NAMEID",str1);
                        storeData.put("ZWSD_GAME_SECRET",str2);
                    }
                }
                // Expects "id#ip#port#name". With fewer than four parts, all four server keys are
                // left out.
                String serverInfoPath = FileUtils.getSDCardPath() + "AAA/a_server.txt";
                String serverInfo = DVDUrlCache.getFileContent(new File(serverInfoPath));
                if (serverInfo != null && !serverInfo.equals("")) {
                    String[] strarr = serverInfo.trim().split("#");
                    if (strarr.length>=4){

                        String str1 = strarr[0];
                        String str2 = strarr[1];
                        String str3 = strarr[2];
                        String str4 = strarr[3];
                        storeData.put("ZWJH_serverSelectID",str1);
                        storeData.put("ZWJH_serverSelectIp",str2);
                        storeData.put("ZWJH_serverSelectProt",str3);
                        storeData.put("ZWJH_serverSelectName",str4);
                    }
                }
                // Only the first '#'-separated part is used as the IMEI value.
                String deviceInfoPath = FileUtils.getSDCardPath() + "AAA/a_device.txt";
                String deviceInfo = DVDUrlCache.getFileContent(new File(deviceInfoPath));
                if (deviceInfo != null && !deviceInfo.equals("")) {
                    String[] strarr = deviceInfo.trim().split("#");
                    if (strarr.length>=1){

                        String str1 = strarr[0];
                        storeData.put("ZWJH_IMEI",str1);
                    }
                }
                // getDevice returns "" on failure, and that empty value is still written.
                String device = getDevice();
                Log.e("game_device", "=======game_device======" + device);
                storeData.put("game_device", device);
                // Keys whose files were missing or too short are simply absent from the map, so
                // older localStorage values for them stay as they are.
                writeData(storeData);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    // The page asks for a cache clear by requesting this path. The game's folder
                    // is deleted, and the request itself still goes to the network.
                    if (url.indexOf("recharge.portal.example/user/del_cache") != -1) {
                        String cachePath = FileUtils.getSDCardPath() + "AAA/" + gid + "/";
                        DVDUrlCache.deleteDirectory(cachePath);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "=======load resource error=======" + url);
                }
                try {
                    // Parameters are read by position; their names are ignored. For example
                    // "...?n=u1&p=pw&s=3&i=ip&o=80&m=Name" gives name u1, pass pw, then server
                    // fields 3, ip, 80, Name.
                    if (url.indexOf("recharge.portal.example/user/param") != -1) {
                        Log.e(TAG,"========================store name password=======================");
                        String name = "";
                        String pass = "";
                        String[] urlarr = url.split("\\?");
                        // Returning null here and below lets the WebView fetch the request
                        // normally.
                        if (urlarr.length <= 1) return null;
                        String[] partarr = urlarr[1].split("&");
                        if (partarr.length <= 1) return null;
                        String[] nameStr = partarr[0].split("=");
                        // A value of "" or the text "null" counts as absent.
                        if (nameStr.length >= 2 && !nameStr[1].equals("") && !nameStr[1].equals("null")) {
                            name = nameStr[1];
                        }
                        String[] passStr = partarr[1].split("=");
                        if (passStr.length >= 2 && !passStr[1].equals("") && !passStr[1].equals("null")) {
                            pass = passStr[1];
                        }
                        Log.e(TAG,"========================store name password======================="+name);
                        // Both name and password are needed. MODE_PRIVATE replaces any earlier
                        // contents of the file.
                        if (!name.equals("") && !pass.equals("")){
                            try (FileOutputStream out = openFileOutput("a_propertise.txt", MODE_PRIVATE)) {
                                out.write((name+"#"+pass).getBytes("UTF-8"));
                            }
                        }
                        // Server details are read only when there are exactly six parameters. With
                        // any other count, only the account is saved.
                        if (partarr.length==6){
                            String serverPath = "";
                            String[] server_str0 = partarr[2].split("=");
                            if (server_str0.length >= 2 && !server_str0[1].equals("") && !server_str0[1].equals("null")) {
                                serverPath = server_str0[1];
                            }
                            String ip = "";
                            String[] server_str1 = partarr[3].split("=");
                            if (server_str1.length >= 2 && !server_str1[1].equals("") && !server_str1[1].equals("null")) {
                                ip = server_str1[1];
                            }
                            String portNum = "";
                            String[] server_str2 = partarr[4].split("=");
                            if (server_str2.length >= 2 && !server_str2[1].equals("") && !server_str2[1].equals("null")) {
                                portNum = server_str2[1];
                            }
                            String serverName = "";
                            String[] server_str3 = partarr[5].split("=");

                            if (server_str3.length >= 2 && !server_str3[1].equals("") && !server_str3[1].equals("null")) {
                                // Only the server name is URL-decoded. The id, ip and port are
                                // stored as they appear.
                                serverName = URLDecoder.decode(server_str3[1],"UTF-8");
                            }
                            if (!serverPath.equals("") && !ip.equals("") && !portNum.equals("") && !serverName.equals("")){
                                // All four server fields must be present; otherwise nothing is
                                // stored.
                                dvdUrlCache.store(serverPath+"#"+ip+"#"+portNum+"#"+serverName, "a_server.txt");
                            }
                        }

                        // The parameter request is only observed here, never answered from the
                        // app.
                        return null;
                    }
                    String fileName = Utils.getResourcesFileName(url);
                    // An empty file name means the URL is not a cacheable resource, so it goes to
                    // the network.
                    if (TextUtils.isEmpty(fileName)) {
                        return null;
                    }
                    // Requests to these hosts are never cached, even when they have a resource
                    // file name.
                    if (url.indexOf("wx.portal.example") != -1) {
                        return null;
                    }
                    if (url.indexOf("console.portal.example") != -1) {
                        return null;
                    }
                    if (url.indexOf("203.0.113.10") != -1) {
                        return null;
                    }
                    if (url.indexOf("recharge.portal.example") != -1) {
                        return null;
                    }
                    // The extension picks the MIME type. Unknown extensions leave "" and are
                    // fetched from the network.
                    String mimeType = "";
                    if (fileName.endsWith(".png")) {
                        mimeType = "image/png";
                    }
                    if (fileName.endsWith(".js")) {
                        mimeType = "text/javascript";
                    }
                    if (fileName.endsWith(".css")) {
                        mimeType = "text/css";
                    }
                    if (fileName.endsWith(".ico")) {
                        mimeType = "image/ico";
                    }
                    if (fileName.endsWith(".jpg")) {
                        mimeType = "image/jpg";
                    }
                    if (fileName.endsWith(".json")) {
                        mimeType = "application/json";
                    }
                    if (fileName.endsWith(".mp3")) {
                        mimeType = "audio/mpeg";
                    }
                    if (fileName.endsWith(".zips")) {
                        mimeType = "application/x-zip-compressed";
                    }
                    if (fileName.endsWith(".exml")) {
                        mimeType = "text/html";
                    }
                    if (mimeType.equals("")) {
                        Log.e(TAG, "===========no cache url==========" + url);
                        return null;
                    }
                    // Each resource is registered with a two-month lifetime before load is asked
                    // for the response.
                    dvdUrlCache.register(url, fileName, mimeType, "UTF-8", DVDUrlCache.TWO_MONTH);
                    // Both branches return the cache's response; only the log line differs.
                    if (Utils.isNetworkConnected(MainActivity.this)) {
                        return dvdUrlCache.load(url);
                    } else {
                        Log.e(TAG, "=======no network=======" + url);
                        return dvdUrlCache.load(url);
                    }
                } catch (Exception e) {
                    // Any failure in parsing, file writing or cache access ends with null, so the
                    // WebView fetches the request itself.
                    Log.i(TAG, "=======load resource error=======" + url);
                }

                return null;
            }
        });
        loadHomeUrl();
    }

    /**
     * Builds the app query string appended to appwd URLs, e.g.
     * "ptmode=android&appmode=M1&appid=abc&version=1.0.0&...&rds=<millis>".
     */
    private String getAppUrlParams() {
        PackageManager pm = this.getPackageManager();
        // Used when the package lookup fails.
        String versionName = "1.0.0";
        try {
            versionName = pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String phoneModel = SystemUtil.getSystemModel();
        String imei = SystemUtil.getIMEI(context);

        StringBuilder builder = new StringBuilder();
        // appadid fills both appid and PTadid, and appadkey fills both PTadkey and td_channelid.
        // The phone model appears twice.
        builder.append("ptmode=android").append("&appmode=").append(phoneModel)
                .append("&appid=").append(appadid).append("&version=")
                .append(versionName).append("&PTadid=").append(appadid)
                .append("&PTadkey=").append(appadkey).append("&phoneM=")
                .append(phoneModel).append("&IMEI=").append(imei)
                .append("&td_channelid=").append(appadkey)
                .append("&rds=").append(System.currentTimeMillis());
        return builder.toString();
    }

    /**
     * Writes each map entry into the page's localStorage. From KitKat it uses evaluateJavascript
     * with no callback; older systems use a javascript: URL.
     */
    public void writeData(Map<String,String> strList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for(Map.Entry<String, String> entry : strList.entrySet()){
                // Backslashes are escaped first so the backslashes added for quotes and newlines
                // are not doubled, e.g. a'b becomes a\'b. A null value becomes the text "null".
                String key = entry.getKey();
                // 转义后再放进JS字符串
                String value = String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                //注意：此处并不会执行回调
                mX5WebView.evaluateJavascript("window.localStorage.setItem('" + key + "','" + value + "');", null);
            }
        }
        else {
            // On systems before KitKat, each entry causes its own javascript: load.
            for(Map.Entry<String, String> entry : strList.entrySet()){
                String key = entry.getKey();
                // 转义后再放进JS字符串
                String value = String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                mX5WebView.loadUrl("javascript:localStorage.setItem('" + key + "','" + value + "');");
            }

        }
    }

    private void loadHomeUrl() {
        // Loads the timestamped URL built in onCreate.
        mX5WebView.loadUrl(makeHomeUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true: it moves back in history or opens a dialog, and never falls
        // through to the default close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mX5WebView != null && mX5WebView.canGoBack()) {
                WebBackForwardList mWebBackForwardList = mX5WebView
                        .copyBackForwardList();
                // If cur is 3, goBackOrForward(-2) jumps straight to entry 1, skipping the pages
                // in between. Entry 0 is reached only through the dialog below.
                int cur = mWebBackForwardList.getCurrentIndex();
                if (cur > 1) {
                    mX5WebView.goBackOrForward(1 - cur);
                }else {
                    AlertDialog.Builder builder =new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("是否返回游戏列表页面？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // From entry 1 this goes back to entry 0, the game list page.
                            mX5WebView.goBack();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
                return true;
            }else{

                // With no history left, the user is asked whether to leave the game.
                AlertDialog.Builder builder =new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否退出游戏");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        // Ends the whole process after finishing the activity, not just this
                        // screen.
                        System.exit(0);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        if (mX5WebView != null) {
            mX5WebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 解析页面传来的角色信息参数
     */

    public void sendRoleInfo(String url) {

        // Reads only the type parameter from the getUserInfo query.
        Log.e(TAG, "=======sendRoleInfo=======" + url);
        // "a=1&b" gives {a:"1", b:""}. "a=1=2" keeps only "1". A repeated key keeps its last
        // value.
        String[] partarr = url.split("&");
        Map<String, String> stringMap = new HashMap<String, String>();
        for (int i = 0; i < partarr.length; i++) {

            String[] temppar = partarr[i].split("=");
            stringMap.put(temppar[0], temppar.length > 1 ? temppar[1] : "");
        }
        String type = stringMap.get("type");

    }
    /**
     * 解析页面传来的充值参数
     */
    public void doPay(String url) {
        // Reads the recharge id and amount from the command query, using the same splitting as
        // sendRoleInfo.
        Log.e(TAG, "=======doPay=======" + url);
        String[] partarr = url.split("&");
        Map<String, String> stringMap = new HashMap<String, String>();
        for (int i = 0; i < partarr.length; i++) {

            String[] temppar = partarr[i].split("=");
            stringMap.put(temppar[0], temppar.length > 1 ? temppar[1] : "");
        }

        final String rechargeId = stringMap.get("rechargeId");
        // Integer.parseInt throws NumberFormatException when amount is missing or not a plain
        // integer, and the exception propagates into shouldOverrideUrlLoading.
        int payamount = Integer.parseInt(stringMap.get("amount"));
    }

    //从apk分包的META-INF/channel文件名中获取渠道号
    private String getChannel(Context context) {
        // Opens the installed APK as a zip file and searches its entries for one named
        // META-INF/channel_...
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        String ret = null;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first matching entry wins, in the zip's entry order.
                if (entryName.startsWith("META-INF/channel")) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip is closed whether or not the search succeeded.
            if (null != zipfile) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != ret) {
            // "META-INF/channel_abc_key" returns "abc_key": the first underscore-separated part
            // and its underscore are cut off.
            String[] split = ret.split("_");
            if (null != split && split.length >= 2) {
                String channel = ret.substring(split[0].length() + 1);
                Log.e("渠道号",channel);
                return channel;
            }
        }
        // An empty string means no channel, so the default id and key stay in place.
        return "";
    }

    /**
     * 获取device id
     * */
    public String getDevice(){
        // Derives a 16-character hex id from the device's ANDROID_ID, serial, brand and model.
        String device = "";
        try {
            // A null ANDROID_ID is concatenated as the text "null", so a string is hashed either
            // way.
            String strID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL + Build.BRAND + Build.MODEL;
            MessageDigest m = null;
            try {
                m = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Any failure here, including a null digest, is caught below and yields "".
            byte[] p = m.digest(strID.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < p.length; i++) {
                // Masking with 0xFF makes the byte unsigned, and single digits are padded, so 0x0A
                // becomes "0a" and the full digest is 32 hex characters.
                String h = Integer.toHexString(0xFF & p[i]);
                if (h.length() < 2)
                    hexString.append(0);
                hexString.append(h);
            }
            // Keeps hex characters 8 to 23: the middle 16 of the 32.
            device = hexString.toString().substring(8, 24);
        }catch (Exception e){
            Log.e("获取设备号异常","=======game_device======" + device);
            device = "";
        }
        return device;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 1 from checkPermission is handled. A denial shows a toast and nothing is
        // retried.
        switch (requestCode){
            case GETPERMISSION_SUCCESS:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                }else {
                    Toast.makeText(this, "Please give me storage permission!",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
