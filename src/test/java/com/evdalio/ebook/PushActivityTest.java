/*
 * Tests PushActivity, which shows the chosen book and pushes it through MainActivity's shared
 * NodeHelper. Each test first connects that static helper, because the activity finds it there.
 * The intent carries the path and size text the main screen would send. The tests cover a full
 * push, refusing back and cancelling mid-push, and reading the book through the chosen Uri when
 * the path cannot be opened.
 */
package com.evdalio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.xiaomi.xms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class PushActivityTest extends AppTestBase {
    /** 24,000 characters: three packs. */
    private static final String BOOK = "天地玄黄宇宙洪荒".repeat(3000);

    private PushActivity push(File book) {
        // The size text matches the UTF-8 size: 72,000 bytes / 1024 = 70.31K.
        Intent intent = new Intent(app, PushActivity.class)
                .putExtra("filePath", book.getPath())
                .putExtra("fileInfo", "70.31K");
        return Robolectric.buildActivity(PushActivity.class, intent).setup().get();
    }

    @Test
    public void pushesTheBookToTheBand() throws Exception {
        connectedHelper();
        PushActivity activity = push(write(new File(app.getFilesDir(), "tale.txt"), BOOK));
        assertEquals("tale.txt", text(activity, R.id.fileName));
        assertEquals("70.31K", text(activity, R.id.fileSize));
        // The preview shows only the first 300 characters.
        assertEquals(BOOK.substring(0, 300), text(activity, R.id.filePreview));
        assertEquals(R.drawable.pushing, icon(activity, R.id.imgStatus));

        // The push starts by itself once the activity is set up; a second of looper time lets it
        // run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BOOK, Wearable.band.book);
        assertEquals("tale.txt", Wearable.band.bookName);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("正在推送 100%", text(activity, R.id.textProcess));
        assertEquals("推送完成", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.pushsuccess, icon(activity, R.id.imgStatus));
        assertEquals("完成", text(activity, R.id.selectBtn));
    }

    @Test
    public void whilePushingBackIsRefusedAndCancelStops() throws Exception {
        connectedHelper();
        PushActivity activity = push(write(new File(app.getFilesDir(), "tale.txt"), BOOK));
        // true means the back key was consumed, so the activity stays open while pushing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("推送中，请勿退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        assertEquals("取消", text(activity, R.id.selectBtn));
        activity.findViewById(R.id.selectBtn).performClick();
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Cancelling frees the helper at once; idling then lets an error message reach the band as
        // the last one it received.
        assertFalse(MainActivity.nodeHelper.isBusy());
        idle();
        List<String> received = Wearable.band.received;
        assertEquals("error", JSON.parseObject(received.get(received.size() - 1)).getString("c"));
    }

    @Test
    public void aBookIsReadFromTheChosenUriElseReportedUnreadable() throws Exception {
        connectedHelper();
        File missing = new File(app.getFilesDir(), "gone.txt");
        // With no chosen Uri, an unreadable path ends in a toast.
        push(missing);
        assertEquals("文件读取失败", ShadowToast.getTextOfLatestToast());

        // With a chosen Uri set, the activity reads the book from its stream and keeps a copy as
        // tmp.txt in its external files dir.
        MainActivity.selectUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Agone.txt");
        shadowOf(app.getContentResolver()).registerInputStream(MainActivity.selectUri, piped("短篇"));
        PushActivity activity = push(missing);
        assertEquals("短篇", text(activity, R.id.filePreview));
        assertTrue(new File(app.getExternalFilesDir(null), "tmp.txt").exists());
    }
}
