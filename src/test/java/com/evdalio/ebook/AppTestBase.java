/*
 * Base for the app's Robolectric tests. Before each test it adds shared storage, swaps in a new
 * simulated band and clears MainActivity's static helper and chosen Uri. Statics outlive each
 * activity, so this keeps one test's state out of the next. Helpers drain the main looper, write
 * UTF-8 files, fake a piped provider stream, read texts and icon ids off views, and build a
 * connected NodeHelper.
 */
package com.evdalio.ebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.ebook.xiaomi.NodeHelper;
import com.xiaomi.xms.wearable.SimulatedBand;
import com.xiaomi.xms.wearable.Wearable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A fresh simulated band, phone storage and app state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshState() {
        // Without this, Environment.getExternalStorageDirectory has no directory behind it under
        // Robolectric.
        ShadowEnvironment.addExternalDir("sdcard");
        Wearable.band = new SimulatedBand();
        // Static fields persist across tests in one process, so they are reset here.
        MainActivity.nodeHelper = null;
        MainActivity.selectUri = null;
        app = RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, where the band's simulated replies are
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File write(File file, String text) throws IOException {
        // Parent directories are created first so nested paths such as Books/book.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The text as a provider's pipe gives it: in two chunks, only the first available at once. */
    protected static InputStream piped(String text) {
        // Splits by characters, not bytes, so each chunk is whole UTF-8; a 14-character text puts
        // 7 characters in each chunk.
        int half = text.length() / 2;
        return new SequenceInputStream(new ByteArrayInputStream(text.substring(0, half).getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(text.substring(half).getBytes(StandardCharsets.UTF_8)));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int icon(Activity activity, int id) {
        // Gives the resource id the drawable was created from, for comparing against R.drawable
        // values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** MainActivity's helper, connected to the band as the main screen leaves it. */
    protected NodeHelper connectedHelper() {
        MainActivity.nodeHelper = new NodeHelper(app);
        // Both listeners discard their results; idle lets the connection finish before the helper
        // is handed back.
        MainActivity.nodeHelper.init((code, msg) -> { }, (code, msg) -> { });
        idle();
        return MainActivity.nodeHelper;
    }
}
