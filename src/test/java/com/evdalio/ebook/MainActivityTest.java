/*
 * Drives MainActivity under Robolectric. It covers launching with the title bar and the all-files
 * access request, and licence checks against missing, forged and expired tokens. It also covers
 * the band's connection states, picking a txt through the document picker, and size and type
 * limits on chosen files. The rest covers txt files handed over by other apps and the custom title
 * bar's attributes. Private steps that run after a passed licence check, initConnect and dealFile,
 * are reached by reflection, so no valid token is needed.
 */
package com.evdalio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.ebook.view.CustomTitleBar;
import com.xiaomi.xms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainActivityTest extends AppTestBase {
    /** Another app's provider: reports its book's path under its Android/data. */
    public static class OtherAppFiles extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns a cursor with a _data column, but only paths under /books/ get a
            // row; any other Uri gets an empty cursor and so a null path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (uri.getPath().startsWith("/books/")) {
                cursor.addRow(new Object[]{"/storage/emulated/0/Android/data/com.other.reader/files/tale.txt"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Fourteen characters that take 40 UTF-8 bytes (13 three-byte characters plus one space): 40 /
     * 1024 shows as 0.04K.
     */
    private static final String BOOK = "第一章 天地玄黄，宇宙洪荒。";

    private MainActivity open(Intent intent) {
        // setup runs the activity through create, start and resume, so onCreate's intent handling
        // is done when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The step after a passed licence check: MainActivity.initConnect. */
    private static void connect(MainActivity activity) throws Exception {
        // The method is private, hence reflection; idle then lets the band's replies reach the
        // views.
        Method initConnect = MainActivity.class.getDeclaredMethod("initConnect");
        initConnect.setAccessible(true);
        initConnect.invoke(activity);
        idle();
    }

    /** The step after a passed licence check in onCreate: dealFile with the handed-over path. */
    private static void dealFile(MainActivity activity, String path) throws Exception {
        Method dealFile = MainActivity.class.getDeclaredMethod("dealFile", String.class, Uri.class);
        dealFile.setAccessible(true);
        // The Uri argument is null, so only the handed-over path is used.
        dealFile.invoke(activity, path, null);
    }

    private static void picked(MainActivity activity, Uri uri) {
        // Feeds the result straight to onActivityResult with the picker's request code, without
        // starting a picker.
        activity.onActivityResult(MainActivity.FILE_SELECT_REQUESTCODE_FROM_ACTIVITY, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private File sized(String name, long length) throws Exception {
        // setLength makes a file of exactly the given length without writing content, so size
        // limits are cheap to test.
        File file = new File(app.getFilesDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    @Test
    public void startsFromTheLauncherWithTitleBarAndAllFilesAccessRequest() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // MODE_DEFAULT leaves the all-files permission ungranted, so the activity asks for it on
        // launch.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT); // not yet granted
        MainActivity activity = open(launch);
        assertEquals("电子书推送", text(activity, R.id.tv_title));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        // The request points at this package's own settings page.
        assertEquals("package:com.evdalio.ebook", request.getDataString());
        activity.findViewById(R.id.iv_back).performClick();
        // The title bar's back icon finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceCheckRefusesMissingForgedAndExpiredTokens() {
        long now = System.currentTimeMillis();
        // The refused cases are: no extras at all; a forged signature with a one-day lifetime; a
        // one-second lifetime that ended a minute ago; and a creation time that is not a number.
        Intent[] refused = {
                new Intent(),
                new Intent().putExtra("t", "86400000").putExtra("c", "" + now).putExtra("v", "0cc175b9c0f1b6a831c399e269772661"),
                new Intent().putExtra("t", "1000").putExtra("c", "" + (now - 60000)).putExtra("v", "0cc175b9c0f1b6a831c399e269772661"),
                new Intent().putExtra("t", "86400000").putExtra("c", "yesterday").putExtra("v", "0cc175b9c0f1b6a831c399e269772661"),
        };
        for (Intent intent : refused) {
            MainActivity activity = open(intent);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.notlogin).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
            // A refused token is not kept, so nothing is stored under t.
            assertFalse(activity.checkSign());
            assertEquals("", activity.getSharedPre("t"));
        }
        // a forged token kept in the saved preferences is refused too
        MainActivity activity = open(new Intent());
        // The same forged values saved straight into preferences are refused too, so the check
        // covers stored tokens, not just intent extras.
        activity.setSharePre("t", "86400000");
        activity.setSharePre("c", "" + now);
        activity.setSharePre("v", "0cc175b9c0f1b6a831c399e269772661");
        assertFalse(activity.checkSign());
    }

    @Test
    public void connectingShowsTheBandOrWhyNot() throws Exception {
        MainActivity activity = open(new Intent());
        connect(activity);
        // Three states follow in turn: connected, wear app missing, and no connected node. Each
        // sets its own icon and status text, and each failure also shows a toast with its error
        // number.
        assertEquals(R.drawable.success, icon(activity, R.id.imageView));
        assertEquals("设备连接成功", text(activity, R.id.textView1));
        assertEquals("设备【SmartBand8】已连接", text(activity, R.id.textView2));

        // Changing the simulated band before reconnecting changes what the next initConnect finds.
        Wearable.band.wearAppInstalled = false;
        connect(activity);
        assertEquals(R.drawable.info, icon(activity, R.id.imageView));
        assertEquals("请先手动安装快应用【环间电子书】后重启手环", text(activity, R.id.textView2));
        assertEquals("ERROR 4:请先手动安装快应用【环间电子书】", ShadowToast.getTextOfLatestToast());

        Wearable.band.connectedNodes.clear();
        connect(activity);
        assertEquals(R.drawable.error, icon(activity, R.id.imageView));
        assertEquals("获取已连接设备失败", text(activity, R.id.textView2));
        assertEquals("ERROR 1:获取已连接设备失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingATxtFileShowsItAndHandsItToThePush() throws Exception {
        MainActivity activity = open(new Intent());
        // Before any connection, pushing without a file and picking while the band is not ready
        // are both refused with toasts.
        activity.findViewById(R.id.selectPush).performClick();
        assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.selectBtn).performClick();
        assertEquals("手环或快应用未准备就绪", ShadowToast.getTextOfLatestToast());

        connect(activity);
        activity.findViewById(R.id.selectBtn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The document id primary:Books/book.txt resolves through FileUtils to this file under the
        // external storage directory.
        File book = write(new File(Environment.getExternalStorageDirectory(), "Books/book.txt"), BOOK);
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Books/book.txt");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(R.drawable.ebook, icon(activity, R.id.imageView4));
        assertEquals("book.txt", text(activity, R.id.textView3));
        // 40 bytes / 1024 = 0.039, shown as 0.04K.
        assertEquals("0.04K", text(activity, R.id.textView4));

        activity.findViewById(R.id.selectPush).performClick();
        Intent push = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), push.getComponent().getClassName());
        assertEquals(book.getPath(), push.getStringExtra("filePath"));
        // The push gets both the resolved path and the size text shown on screen.
        assertEquals("0.04K", push.getStringExtra("fileInfo"));
    }

    @Test
    public void chosenFilesAreRefusedOverFourMegabytesOrNotTxtAndSizedInKOrM() throws Exception {
        MainActivity activity = open(new Intent());
        // 4,194,305 bytes, one over 4 MB, is refused and the name field stays empty.
        picked(activity, Uri.fromFile(sized("big.txt", 4 * 1024 * 1024 + 1)));
        assertEquals("文件不得大于4M", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.textView3));
        // The extension is checked too, so a small .pdf is still refused.
        picked(activity, Uri.fromFile(sized("book.pdf", 10)));
        assertEquals("请选择txt文件", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.textView3));

        // 409,600 bytes still shows in K as 400.00K; one byte more switches to M, as 409,601 /
        // 1,048,576 ≈ 0.39M.
        picked(activity, Uri.fromFile(sized("small.txt", 400 * 1024)));
        assertEquals("400.00K", text(activity, R.id.textView4));
        picked(activity, Uri.fromFile(sized("large.txt", 400 * 1024 + 1)));
        assertEquals("0.39M", text(activity, R.id.textView4));
        // Exactly 4,194,304 bytes is accepted, so the 4 MB limit includes its bound.
        picked(activity, Uri.fromFile(sized("full.txt", 4 * 1024 * 1024)));
        assertEquals("full.txt", text(activity, R.id.textView3));
        assertEquals("4.00M", text(activity, R.id.textView4));
    }

    @Test
    public void aTxtHandedOverByAnotherAppIsTaken() throws Exception {
        File shared = write(new File(app.getFilesDir(), "shared.txt"), BOOK);
        // checkFile gives back the path of a file Uri as it is.
        assertEquals(shared.getPath(), open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))).checkFile());
        File onCard = write(new File(Environment.getExternalStorageDirectory(), "novel.txt"), BOOK);
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:novel.txt");
        assertEquals(onCard.getPath(), open(new Intent(Intent.ACTION_VIEW, document)).checkFile());

        // a file under another app's Android/data is copied in through its provider
        Uri content = Uri.parse("content://com.other.reader.files/books/7");
        // The provider reports a path under another app's Android/data. checkFile copies the
        // registered stream into this app's external files dir under the reported file name.
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.other.reader.files");
        // The stream arrives in two chunks like a pipe, so the copy only matches when it reads to
        // the end and not just what is available at once.
        shadowOf(app.getContentResolver()).registerInputStream(content, piped(BOOK));
        MainActivity activity = open(new Intent(Intent.ACTION_VIEW, content));
        String copied = activity.checkFile();
        assertEquals(new File(app.getExternalFilesDir(null), "tale.txt").getPath(), copied);
        assertEquals(BOOK, new String(Files.readAllBytes(new File(copied).toPath()), StandardCharsets.UTF_8));
        dealFile(activity, copied);
        assertEquals("tale.txt", text(activity, R.id.textView3));
        assertEquals("0.04K", text(activity, R.id.textView4));

        // A Uri the provider has no row for makes checkFile return null.
        assertNull(open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.other.reader.files/none"))).checkFile());
    }

    @Test
    public void titleBarReadsTitleAndIconsFromItsAttributes() {
        // The attribute set is passed to the view's constructor just as an inflated layout would
        // pass its XML attributes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "书架")
                .addAttribute(R.attr.leftIcon, "@drawable/error")
                .addAttribute(R.attr.rightIcon, "@drawable/info")
                .addAttribute(R.attr.rightText, "更多")
                .build();
        CustomTitleBar bar = new CustomTitleBar(app, attrs);
        assertEquals("书架", ((TextView) bar.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("更多", ((TextView) bar.findViewById(R.id.tv_more)).getText().toString());
        assertEquals(R.drawable.error, shadowOf(((ImageView) bar.findViewById(R.id.iv_back)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.info, shadowOf(((ImageView) bar.findViewById(R.id.iv_more)).getDrawable()).getCreatedFromResId());
    }
}
