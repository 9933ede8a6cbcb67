/*
 * Fetches a JSON release manifest on one background thread, checks it, and hands it to the UI
 * thread. There it compares the manifest's versionCode with the installed one and may offer a
 * dialog that opens the download URL in a browser. The running flag stops overlapping checks.
 * close sets closed, interrupts the worker and dismisses the current dialog, and the UI callback
 * checks closed again so a late result is dropped. Manual checks report every outcome, while
 * background checks only ever show the offer of a newer version.
 */
package com.melravo.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    private final Activity activity;
    /**
     * A single thread runs checks one after another, and shutdownNow in close interrupts a fetch
     * still in flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds only the most recently shown dialog, so close dismisses that one alone.
     */
    private AlertDialog dialog;
    /**
     * Set in check and cleared only inside the UI-thread callback, so a second check before that
     * callback runs returns at once.
     */
    private boolean running = false;
    private boolean closed = false;
    AppUpdates(Activity a){activity=a;}
    /**
     * Returns the installed versionName, or a placeholder text if the package lookup throws.
     */
    String version(){try{return activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;}catch(Exception e){return Lang.t("未知");}}
    void close(){closed=true;worker.shutdownNow();if(dialog!=null)dialog.dismiss();}

    void check(final boolean manual){
        if(closed||running)return;running=true;if(manual)Toast.makeText(activity,Lang.t("正在检查更新…"),Toast.LENGTH_SHORT).show();
        worker.execute(()->{
            // The URL carries the current time and caching is off, so each check fetches fresh.
            // Redirects are not followed, so a 3xx reply ends in the non-200 error.
            JSONObject remote=null;String error=null;
            // The release manifest is capped at 32 KiB and must describe this app with an allowed download URL
            try{HttpURLConnection c=(HttpURLConnection)new URL("https://erp.driver-updates.example/downloads/android-release.json?t="+System.currentTimeMillis()).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setRequestProperty("Cache-Control","no-cache");try{int code=c.getResponseCode();if(code==HttpURLConnection.HTTP_NOT_FOUND)throw new IOException(Lang.t("服务器尚未配置更新信息，请联系管理员安装更新包。"));if(code!=HttpURLConnection.HTTP_OK)throw new IOException(Lang.t("更新服务暂时不可用，请稍后重试。"));ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream input=c.getInputStream()){byte[]buffer=new byte[2048];int read;while((read=input.read(buffer))!=-1){if(out.size()+read>32768)throw new IOException(Lang.t("更新信息格式异常"));out.write(buffer,0,read);}}
                // remote is assigned before validation, so a rejected manifest leaves both remote
                // and error set, and the callback tests the error first. A missing key throws
                // JSONException, which is not an IOException and so gets the generic network
                // message.
                remote=new JSONObject(out.toString("UTF-8"));if(!activity.getPackageName().equals(remote.getString("applicationId"))||!UpdatePolicy.allowedUrl(remote.getString("url"))||remote.getLong("versionCode")<1||remote.getString("versionName").length()>40||remote.getInt("minSdk")<26)throw new IOException(Lang.t("更新信息无效，请联系管理员。"));
            }finally{c.disconnect();}
            }catch(Exception e){error=e instanceof IOException?e.getMessage():Lang.t("无法检查更新，请检查网络后重试。");}
            // Effectively final copies so the UI lambda can capture them.
            JSONObject r=remote;String m=error;
            activity.runOnUiThread(()->{
                running=false;
                // Background checks stay silent unless the activity is visible and focused
                if(closed||activity.isFinishing()||activity.isDestroyed()||(!manual&&!activity.hasWindowFocus()))
                    return;
                // Failures are shown only for manual checks; background checks drop them silently.
                if(m!=null){
                    if(manual)show(Lang.t("检查更新"),m);
                    return;
                }
                try{
                    // The int versionCode is widened to long for comparison with the manifest
                    // value.
                    long current=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode;
                    long latest=r.getLong("versionCode");int minSdk=r.getInt("minSdk");
                    // Example: installed 12 and manifest 12 gives "up to date" on a manual check
                    // and nothing on a background one.
                    if(latest<=current){if(manual)show(Lang.t("检查更新"),Lang.t("当前已是最新版本 ")+version());return;}
                    // Reached only when latest exceeds current. If UpdatePolicy.newer rejects the
                    // versions together with the device SDK and minSdk, no download is offered.
                    if(!UpdatePolicy.newer(current,latest,Build.VERSION.SDK_INT,minSdk)){if(manual)show(Lang.t("发现新版本"),Lang.t("此版本需要更高的安卓系统，当前版本仍可使用。"));return;}
                    // Notes fall back to a default text when absent, and fixed install
                    // instructions are always appended.
                    dialog=new AlertDialog.Builder(activity).setTitle(Lang.t("发现新版本 ")+r.getString("versionName")).setMessage(r.optString("notes",Lang.t("功能改进与问题修复"))+Lang.t("\n\n点击后使用浏览器下载 APK，下载完成后打开并确认安装。直接覆盖安装，无需卸载旧版。"))
                        .setNegativeButton(Lang.t("稍后"),null).setPositiveButton(Lang.t("下载更新"),(d,w)->{
                            // Re-reads the url that passed allowedUrl on the worker thread. If no
                            // activity can handle the intent, a message naming the download page
                            // is shown instead.
                            try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(r.optString("url"))).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){show(Lang.t("下载更新"),Lang.t("未找到浏览器，请在浏览器访问 erp.driver-updates.example/download.html 下载。"));}
                        }).show();
                }catch(Exception e){if(manual)show(Lang.t("检查更新"),Lang.t("更新信息无效，请稍后重试。"));}
            });
        });
    }
    /**
     * Replaces the dialog field, so only the latest dialog is tracked for close.
     */
    private void show(String title,String message){dialog=new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(Lang.t("确定"),null).show();}
}
