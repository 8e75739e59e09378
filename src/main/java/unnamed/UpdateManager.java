/*
 * Checks whether a newer build is published and, if so, downloads and installs it. checkUpdate
 * fetches the version file and parseUpdateInfo turns the XML into the shared updateInfo map, then
 * compares its "version" with the installed versionCode. A newer version opens a dialog whose
 * confirm button starts DownloadThread. That thread writes the APK to external storage and posts
 * progress and completion to handler, which moves the bar and calls installApk. updateInfo and
 * savePath are filled by earlier steps and read by later ones, so the order check, parse,
 * download, install matters; silent only hides the failure and no-update toasts.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.R;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class UpdateManager {
    public static final String TAG = "com.elderix.UpdateManager";
    public static final String PACKAGE_NAME = "com.elderix";
    /**
     * Message codes for handler: MSG_PROGRESS redraws the bar from progress, and MSG_FINISHED
     * starts installation.
     */
    private static final int MSG_PROGRESS = 1;

    private static final int MSG_FINISHED = 2;
    /**
     * Filled by parseUpdateInfo. Its "version", "details", "name" and "url" keys drive the
     * comparison, the dialog text, the file name and the download address.
     */
    HashMap<String, String> updateInfo;
    private int progress;
    private Dialog progressDialog;
    private ProgressBar progressBar;
    private Context context;
    private String savePath;
    /**
     * Set by the cancel button and read by DownloadThread after each chunk; volatile makes that
     * write visible to the download thread.
     */
    private volatile boolean cancelled = false;
    /**
     * A Handler built without a looper argument binds to the thread creating this manager.
     * Messages posted by DownloadThread are handled there, so bar updates and installApk run on
     * that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 正在下载
                case MSG_PROGRESS:
                    // 设置进度条位置
                    progressBar.setProgress(progress);
                    break;
                case MSG_FINISHED:
                    // 安装文件
                    installApk();
                    break;
                default:
                    break;
            }
        }

        ;
    };
    boolean silent = false;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Each call starts a new request, and the outcome arrives later through the response handler
     * callbacks.
     */
    public void checkUpdate() {
        String urlStr = AppConfig.VERSION_FILE_PATH;
        requestUpdateInfo(urlStr);
    }
    /**
     * 静默检查
     */
    public void checkUpdateSilence() {
        // The flag is never cleared, so later checkUpdate calls on this instance are silent too.
        silent = true;
        checkUpdate();
    }

    void requestUpdateInfo(String url) {
        EldeRixApplication.requestWeb(url, null, new BinaryHttpResponseHandler() {


            // When web call ok.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                LogHolder.getLogger().d(PACKAGE_NAME, TAG + ", response is  " + (body != null ? new String(body) : null));
                // A null body is ignored without any toast.
                if (body != null) {
                    parseUpdateInfo(body);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
                LogHolder.getLogger().dLog(PACKAGE_NAME, TAG + ",版本检查错误  onFailure(int, Header[],byte[], Throwable ) was received");
                toastCheckFailed();

            }
        });

    }

    void parseUpdateInfo(byte[] data) {
        boolean isUpdate = false;
        //获取当前软件版本
        int versionCode = getVersionCode(context);

        //比较：如果当前的版本号低于服务器的版本号，则认为要更新


        InputStream inStream = new ByteArrayInputStream(data);
        //解析XML文件
        VersionXmlParser service = new VersionXmlParser();
        // A parse exception reports failure and stops. If parsing instead yields null, updateInfo
        // stays as it was, and a null map is treated as no update.
        if (inStream != null) {
            try {
                updateInfo = service.parseXml(inStream);
            } catch (Exception e) {
                e.printStackTrace();
                toastCheckFailed();
                return;
            }
        }

        if (null != updateInfo) {
            int serviceCode;
            try {
                // A missing or non-numeric "version" raises NumberFormatException, which is
                // reported as a failed check.
                serviceCode = Integer.valueOf(updateInfo.get("version"));
            } catch (NumberFormatException e) {
                AppUtils.logStackTrace(e, TAG);
                toastCheckFailed();
                return;
            }
            // Only a strictly greater server code counts: with 12 installed, 13 opens the dialog,
            // while 12 shows the no-update toast unless silent.
            if (serviceCode > versionCode) {
                isUpdate = true;
            } else {
                isUpdate = false;
            }
        }

        if (isUpdate) {
            showUpdateDialog();
        } else if (!silent) {
            Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * 获取软件版本号
     */
    public int getVersionCode(Context context) {
        // Falls back to 0 when the package can't be found, so any positive server version then
        // counts as newer.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode =
                    context.getPackageManager().getPackageInfo("com.elderix.mb.android", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return versionCode;
    }

    /**
     * 获取软件版本名称
     */
    public static String getVersionName(Context context) {
        // Returns an empty string when the package can't be found.
        String versionName = "";
        try {
            //获取软件版本名称，对应AndroidManifest.xml下android:versionName
            versionName = context.getPackageManager()
                    .getPackageInfo("com.elderix.mb.android", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return versionName;
    }

    /**
     * 显示软件更新对话框
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_update_title);
        // The dialog message is the fixed prefix followed by the server's "details" value.
        String upgradeDetails = updateInfo.get("details");
        builder.setMessage(context.getString(R.string.soft_update_info) + upgradeDetails);
        //更新
        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //显示下载对话框
                showDownloadDialog();
            }
        });
        //稍后更新
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        //构建软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_updating);
        //给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.softupgrade_progress, null);
        // progressBar must be assigned before startDownload, because handler's progress messages
        // write to it.
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        //取消更新
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //设置取消状态
                cancelled = true;
            }
        });
        progressDialog = builder.create();
        // The dialog can't be dismissed with back or an outside tap, so the cancel button, which
        // also sets cancelled, is the only way to close it before the thread does.
        progressDialog.setCancelable(false);
        progressDialog.show();
        //下载文件
        startDownload();
    }

    /**
     * 开启新线程下载文件
     */
    private void startDownload() {

        new DownloadThread().start();
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        File apkfile;
        try {
            // resolveApkFile needs savePath, which DownloadThread sets, so installation only works
            // after a download has begun. A refused name is logged and nothing is installed.
            apkfile = resolveApkFile();
        } catch (IOException e) {
            AppUtils.logStackTrace(e, TAG);
            return;
        }
        // If the file was never written, nothing happens.
        if (!apkfile.exists()) {
            return;
        }
        //通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Hands the file to the system installer through an ACTION_VIEW intent with the APK MIME
        // type.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(i);

    }

    private void toastCheckFailed() {
        if (!silent) {
            Toast.makeText(context, "版本检查出错了", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取下载目录中的APK文件，文件名不能指向下载目录以外
     */
    private File resolveApkFile() throws IOException {
        // Resolves "name" inside savePath and compares canonical paths. A name like "../x.apk"
        // resolves outside the directory and is refused with IOException, while "app.apk" passes.
        File dir = new File(savePath);
        String name = updateInfo.get("name");
        File apk = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!apk.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return apk;
    }


    /**
     * 下载文件线程
     */
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            // These are declared outside the try so finally can close them whether the copy
            // finished, was cancelled or failed.
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            // Nothing is downloaded unless external storage is mounted, but the progress dialog is
            // still dismissed after the try.
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // savePath is set first because resolveApkFile here and installApk later both
                    // read it.
                    savePath = sdpath + "download";
                    // The target file is resolved before connecting, so a refused name stops the
                    // download before any network request.
                    File apkFile = resolveApkFile();
                    URL url = new URL(updateInfo.get("url"));
                    // 创建连接
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    is = conn.getInputStream();

                    // mkdir creates only the final "download" directory under the storage root.
                    File file = new File(savePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    fos = new FileOutputStream(apkFile);
                    // count sums the bytes read, and progress is count over getContentLength as a
                    // percentage: 512,000 of 1,024,000 bytes gives 50.
                    int count = 0;
                    // 缓存
                    byte[] buf = new byte[1024];
                    // 写入到文件中
                    do {
                        // Reads up to 1024 bytes per pass and posts a progress message on every
                        // pass.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        handler.sendEmptyMessage(MSG_PROGRESS);
                        // End of stream (read returns -1) sends MSG_FINISHED, which triggers
                        // installApk. Leaving the loop through cancelled sends no such message, so
                        // a cancelled download is not installed.
                        if (numread <= 0) {
                            // 下载完成
                            handler.sendEmptyMessage(MSG_FINISHED);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelled);//点击取消就停止下载.

                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                AppUtils.logStackTrace(e, TAG);
            } catch (IOException e) {
                AppUtils.logStackTrace(e, TAG);
            } finally {
                // The quiet closes and the disconnect run on every path, including after an
                // exception.
                FileUtil.closeQuietly(fos);
                FileUtil.closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // 取消下载对话框显示
            progressDialog.dismiss();
        }
    }

}
