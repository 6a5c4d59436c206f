/*
 * Shared base for the app's activities: on creation it lays the window out behind a transparent
 * status bar with dark status icons and opens the private "bt" preferences store, which
 * getSharedPre and setSharePre then read and write. checkSign validates a t/c/v triple taken from
 * the launching intent or, failing that, from those preferences, and saves it back when it passes.
 * checkFile resolves the intent's data URI to a readable local path. When the resolved path exists
 * only under Android/data, it copies the content into the app's external files directory instead.
 * Subclasses must call super.onCreate before using the preferences helpers, since the store is
 * only opened there.
 */
package com.evdalio.ebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evdalio.ebook.utils.FileUtils;
import com.evdalio.ebook.utils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseActivity extends AppCompatActivity {
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content view is set; subclasses call
        // setContentView only after super.onCreate returns, so the order holds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullScreen(this, false);
        View decorView = getWindow().getDecorView();
        // setSystemUiVisibility replaces the whole flag set written by fullScreen(false), so the
        // layout-fullscreen and layout-stable flags are dropped and only the light-status-bar flag
        // remains.
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);
        // Only assigned here, so getSharedPre, setSharePre and checkSign throw
        // NullPointerException if called before super.onCreate.
        mSharedPreferences = getSharedPreferences("bt", Context.MODE_PRIVATE);
    }

    /**
     * Below KitKat nothing changes; on KitKat only the translucent-status flag is added; from
     * Lollipop the status bar is made transparent with content laid out under it, and enable only
     * decides whether the light-status-bar flag (dark icons) is included.
     */
    private void fullScreen(Activity activity, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                if (enable) {
                    int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    decorView.setSystemUiVisibility(option);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    decorView.setSystemUiVisibility(option);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                }
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * Each call makes a new Handler bound to the calling thread's Looper, so it must run on a
     * thread that has one, such as the main thread; the runnable then runs there after delayTime
     * milliseconds.
     */
    public void delayMethod(Runnable runnable, long delayTime) {
        Handler handler = new Handler();
        handler.postDelayed(runnable, delayTime);
    }

    public String getSharedPre(String key) {
        // A missing key yields "", never null, so checkSign's null tests only matter for the
        // intent extras.
        return mSharedPreferences.getString(key, "");
    }

    public void setSharePre(String key, String value) {
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        // commit writes synchronously, so the values are stored before checkSign returns true.
        mEditor.commit();
    }

    protected void requestPermission() {
        // On Android 11 and up, without all-files access, opens the system settings screen for
        // this package; the result comes back with request code 9999.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, 9999);
            }
        }
    }

    /**
     * Returns true only when t, c and v are all non-empty, the time elapsed since c (a millisecond
     * timestamp) is at most t milliseconds, and v equals MD5Util.encrypt of t and c joined by a
     * fixed separator. Example: c = 1000 and now = 6000 give t_c = 5000, which passes only if t is
     * 5000 or more. A non-numeric t or c is caught and yields false.
     */
    protected boolean checkSign() {
        try {
            String t, c, v;
            t = getIntent().getStringExtra("t");
            c = getIntent().getStringExtra("c");
            v = getIntent().getStringExtra("v");
            // Intent extras take priority, but if any one of the three is missing or empty all
            // three are read from preferences, never a mix of both sources.
            if (t == null || c == null || v == null || "".equals(t) || "".equals(c) || "".equals(v)) {
                t = getSharedPre("t");
                c = getSharedPre("c");
                v = getSharedPre("v");
            }
            if (t == null || c == null || v == null || "".equals(t) || "".equals(c) || "".equals(v)) {
                return false;
            } else {
                long t_c = System.currentTimeMillis() - Long.parseLong(c);
                if (t_c <= Long.parseLong(t)) {
                    if (v.equals(MD5Util.encrypt(t + "_AAAAACD_" + c))) {
                        // Storing the passing triple lets a later launch without extras validate
                        // from preferences until the window t runs out.
                        setSharePre("t", t);
                        setSharePre("c", c);
                        setSharePre("v", v);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a local path for the intent's data URI, or null when there is no URI or neither
     * resolution pass yields an existing file or a local copy.
     */
    protected String checkFile() {
        Uri dataUri = getIntent().getData();
        if (dataUri != null) {
            // First pass uses FileUtils.getRealPath; any exception here falls through silently to
            // the second pass.
            try {
                String path = FileUtils.getRealPath(this, getIntent().getData());
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        return path;
                    } else if (path.contains("Android/data")) {
                        // A path under Android/data that this app cannot see as a file is read
                        // through the content resolver and copied locally.
                        path = readUriFile(getApplicationContext(), dataUri, path);
                        if (path != null) {
                            return path;
                        }
                    }
                }
            } catch (Exception e1) {

            }

            // Second pass picks the resolver by URI host: "media" goes to getFilePathFromMediaUri,
            // every other host to getFilePathFromUri. A null host throws here and the method
            // returns null.
            try {
                String scheme = dataUri.getScheme();
                System.out.println(scheme);
                String host = dataUri.getHost();
                System.out.println(host);
                String port = dataUri.getPort() + "";
                System.out.println(port);
                String path = dataUri.getPath();
                System.out.println(path);
                String query = dataUri.getQuery();
                System.out.println(query);

                String realPath = null;
                if (host.equals("media")) {
                    realPath = FileUtils.getFilePathFromMediaUri(BaseActivity.this, dataUri);
                } else {
                    realPath = FileUtils.getFilePathFromUri(BaseActivity.this, dataUri);
                }
                if (realPath != null) {
                    File file = new File(realPath);
                    if (file.exists()) {
                        return realPath;
                    } else if (realPath.contains("Android/data")) {
                        path = readUriFile(getApplicationContext(), dataUri, realPath);
                        if (path != null) {
                            return path;
                        }
                    }
                }
            } catch (Exception e2) {
            }
        }
        return null;
    }

    /**
     * Copies the URI's content into the external files directory under the last path segment of
     * originPath, overwriting any file of that name, and returns the copy's absolute path. It
     * returns null when the content exceeds 4 MiB (4,194,304 bytes) or an IO error occurs.
     */
    public static String readUriFile(Context context, Uri fileUri, String originPath) {
        try {
            //通过Uri就可以拿到文件的输入流了
            InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
            byte[] byteArray = readBytes(inputStream, 1024*1024*4); // 将文件内容读入字节数组，大于4M时为null
            inputStream.close(); // 关闭输入流
            if(byteArray==null){
                return null;
            }

            File externalFilesDirectory = context.getExternalFilesDir(null); // 获取应用程序的外部文件存储目录
            File file = new File(externalFilesDirectory.getAbsolutePath() + File.separator + getFileName(originPath));


            FileOutputStream fos = new FileOutputStream(file);
            fos.write(byteArray); // 将字节数组中的数据写入到文件
            fos.close(); // 关闭FileOutputStream
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stream to its end, as available() may count only part of it; null once it holds
     * more than maxLength bytes.
     */
    public static byte[] readBytes(InputStream inputStream, int maxLength) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
            // Checked after each write, so up to maxLength plus one buffer of bytes may be held
            // before returning null; content of exactly maxLength bytes is still returned.
            if (outputStream.size() > maxLength) {
                return null;
            }
        }
        return outputStream.toByteArray();
    }

    public static String getFileName(String path){
        // lastIndexOf returns -1 when there is no slash, so the whole string comes back;
        // "dir/book.txt" gives "book.txt".
        return path.substring(path.lastIndexOf("/")+1);
    }
}
