/*
 * Tests NodeHelper's connection walk and file push against the simulated band. One listener
 * records each task code and message in order, so tests can assert the whole callback sequence.
 * init checks for a connected band, then permissions, then the installed wear app, and stops at
 * the first failure with its TASK_CODE. sendFile opens the page, then sends a start message, the
 * packs and an end message, reporting progress on the way. Single looper tasks are run to drop the
 * band between steps.
 */
package com.evdalio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdalio.ebook.view.TaskListener;
import com.evdalio.ebook.xiaomi.NodeHelper;
import com.evdalio.ebook.xiaomi.TASK_CODE;
import com.xiaomi.xms.wearable.SimulatedBand;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.auth.Permission;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NodeHelperTest extends AppTestBase {
    private final List<TASK_CODE> codes = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /**
     * The same listener serves as progress and result callback, so progress values and the final
     * code land in the same lists.
     */
    private final TaskListener record = (code, msg) -> {
        codes.add(code);
        results.add(msg);
    };

    private TASK_CODE init(NodeHelper helper) {
        codes.clear();
        helper.init(record, record);
        idle();
        // Only the first code reported is returned, which is the walk's outcome.
        return codes.get(0);
    }

    @Test
    public void initWalksFromBandToPermissionsToQuickApp() {
        NodeHelper helper = new NodeHelper(app);
        assertEquals(TASK_CODE.SUCCESS, init(helper));
        assertEquals("SmartBand8", helper.nodeName);
        assertEquals(EnumSet.allOf(Permission.class), Wearable.band.grantedPermissions);
        assertFalse(helper.isBusy());

        Wearable.band = new SimulatedBand();
        // A user who refuses the permission request stops the walk at PERMISSION.
        Wearable.band.userAllowsRequest = false;
        assertEquals(TASK_CODE.PERMISSION, init(helper));

        Wearable.band.userAllowsRequest = true;
        Wearable.band.wearAppInstalled = false;
        assertEquals(TASK_CODE.NOTINSTALL, init(helper));

        // the band drops away after its permissions are checked
        Wearable.band.wearAppInstalled = true;
        codes.clear();
        helper.init(record, record);
        // Two tasks take the walk past the permission check; clearing the nodes then makes the
        // next step fail, and SEARCH is the only code.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Wearable.band.connectedNodes.clear();
        idle();
        assertEquals(List.of(TASK_CODE.SEARCH), codes);

        // With no connected node from the start, init fails at its first step with CONNECT.
        assertEquals(TASK_CODE.CONNECT, init(helper));

        Wearable.band = new SimulatedBand();
        codes.clear();
        // The first init is still pending when the second starts, so the second is refused with
        // BUSY and the first one's results are discarded.
        helper.init((code, msg) -> { }, (code, msg) -> { });
        helper.init(record, record);
        idle();
        assertEquals(TASK_CODE.BUSY, codes.get(0));
    }

    @Test
    public void sendFileFramesPacksReportsProgressAndEnds() {
        NodeHelper helper = connectedHelper();
        StringBuilder book = new StringBuilder();
        // At least 25,000 characters of numbers, so packs of 10,240 split them into three: 0 to
        // 10,239, 10,240 to 20,479, and the rest.
        for (int i = 0; book.length() < 25000; i++) {
            book.append(i).append(' ');
        }
        String text = book.toString();
        codes.clear();
        helper.sendFile(text, "/pages/push", "b.txt", "internal://mass/", record, record);
        // a second push meanwhile is refused to its own caller and leaves the first one running
        List<TASK_CODE> refused = new ArrayList<>();
        // The refusal goes only to the second caller's result listener, so the shared lists hold
        // only the first push.
        helper.sendFile("x", "/pages/push", "c.txt", "internal://mass/", record, (code, msg) -> refused.add(code));
        assertTrue(helper.isBusy());
        // A second of simulated looper time lets all posted and delayed sends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of(TASK_CODE.BUSY), refused);
        // Progress is the share of packs sent, rounded up: 0, 1/3 → 34, 2/3 → 67, 3/3 → 100; the
        // fifth callback carries SUCCESS.
        assertEquals(List.of(0, 34, 67, 100), results.subList(0, 4));
        assertEquals(TASK_CODE.SUCCESS, codes.get(4));
        assertFalse(helper.isBusy());
        List<String> received = Wearable.band.received;
        JSONObject start = JSON.parseObject(received.get(0));
        assertEquals("start", start.getString("c"));
        assertEquals("b.txt", start.getString("f"));
        assertEquals(3, start.getIntValue("n"));
        assertEquals("internal://mass/", start.getString("d"));
        // Each pack is d, an eight-digit zero-padded index and its slice of text; pack 2 carries
        // everything from character 20,480.
        assertEquals("d00000000" + text.substring(0, 10240), received.get(1));
        assertEquals("d00000002" + text.substring(20480), received.get(3));
        assertEquals("end", JSON.parseObject(received.get(4)).getString("c"));
        // The band joins the packs back into the whole text.
        assertEquals(text, Wearable.band.book);
        assertEquals("/pages/push", Wearable.band.openPage);

        // Without the wear app, opening the page fails with LANUCH alone, and the helper is freed
        // for the next push.
        Wearable.band.wearAppInstalled = false;
        codes.clear();
        helper.sendFile(text, "/pages/push", "b.txt", "internal://mass/", record, record);
        idle();
        assertEquals(List.of(TASK_CODE.LANUCH), codes);
        assertFalse(helper.isBusy());

        // the band drops away after the page opens, before the first "start" goes out
        Wearable.band.wearAppInstalled = true;
        codes.clear();
        helper.sendFile(text, "/pages/push", "b.txt", "internal://mass/", record, record);
        // Two tasks get past opening the page; the band then drops before start is sent, so SEND
        // is the only code and the helper is freed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Wearable.band.connectedNodes.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(TASK_CODE.SEND), codes);
        assertFalse(helper.isBusy());
    }
}
