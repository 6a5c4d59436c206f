/*
 * Drives a phone-to-watch text transfer through the wearable SDK and reports results through
 * TaskListener callbacks posted to the main thread. init finds the first connected node, checks or
 * requests permissions and confirms that the watch app is installed. sendFile then uses the nodeId
 * stored by init, launches the watch page and streams the text in chunks, sending one per
 * acknowledgement. A single state flag is shared by both flows: it is set busy when either starts,
 * makes overlapping calls get BUSY, and is cleared by the success and error helpers, at the end of
 * a transfer or by cancelUploadFile.
 */
package com.evdalio.ebook.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdalio.ebook.view.TaskListener;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NodeHelper {
    NodeApi nodeApi;
    AuthApi authApi;
    MessageApi messageApi;
    NotifyApi notifyApi;
    /**
     * Id of the first connected node, set by init and used by every later SDK call; it stays null
     * until an init has found a node.
     */
    String nodeId;
    Context cx;
    public static final int ERROR_BUSY = 0;
    //初始化和发送文件
    public static final int STATE_NORMAL = 0;
    public static final int STATE_ING = 1;

    /**
     * Shared by init and sendFile: while it is STATE_ING, both report BUSY instead of starting.
     * The keep-alive thread also polls it.
     */
    int state = STATE_NORMAL;

    TaskListener successCb;
    TaskListener errorCb;
    PushPojo pushPojo = null;
    public String nodeName = "";
    /**
     * Last progress percentage reported, so a value repeated by rounding is not reported twice.
     */
    int lastPercent = 0;

    public boolean isBusy() {
        return state == STATE_ING;
    }

    /**
     * Only fetches the SDK API objects; no node is chosen until init runs.
     */
    public NodeHelper(Context cx) {
        this.cx = cx;
        nodeApi = Wearable.getNodeApi(this.cx);
        authApi = Wearable.getAuthApi(cx);
        messageApi = Wearable.getMessageApi(cx);
        notifyApi = Wearable.getNotifyApi(cx);

    }

    public void init(TaskListener successCb, TaskListener errorCb) {
        // The callbacks are replaced before the busy check, so a BUSY refusal, and any later
        // result of an init already running, goes to these newest listeners.
        this.successCb = successCb;
        this.errorCb = errorCb;
        if (isBusy()) {
            onError(TASK_CODE.BUSY, null);
            return;
        }
        state = STATE_ING;
        nodeApi.getConnectedNodes()
                .addOnSuccessListener(new OnSuccessListener<List<Node>>() {
                    @Override
                    public void onSuccess(List<Node> nodes) {
                        if (nodes == null || nodes.size() == 0) {
                            onError(TASK_CODE.CONNECT, null);
                            return;
                        } else {
                            // When several nodes are connected only the first is used; its name is
                            // kept without spaces in the public nodeName.
                            nodeId = nodes.get(0).id;
                            nodeName = nodes.get(0).name;
                            nodeName=nodeName.replaceAll(" ","");

                            checkPermission();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onError(TASK_CODE.CONNECT, null);
                    }
                });
    }

    public void sendFile(String sendStr, String pagePath, String fileName, String aimPath, TaskListener taskSuccessCb, TaskListener taskErrorCb) {
        if (isBusy()) {
            // The refusal goes to this call's own error callback; the running pushPojo stays.
            PushPojo busyPojo = new PushPojo();
            busyPojo.taskErrorCb = taskErrorCb;
            onError(busyPojo, TASK_CODE.BUSY, null);
            return;
        }
        state = STATE_ING;
        pushPojo = new PushPojo();
        pushPojo.taskSuccessCb = taskSuccessCb;
        pushPojo.taskErrorCb = taskErrorCb;
        pushPojo.allLength = sendStr.length();

        pushPojo.pagePath = pagePath;
        pushPojo.fileName = fileName;
        pushPojo.aimPath = aimPath;
        pushPojo.sendStr = sendStr;
        // Must come after sendStr is set, because packCount is derived from it.
        pushPojo.reset();
        // Uses the nodeId from an earlier successful init; a launch failure ends the transfer with
        // LANUCH through this transfer's error callback.
        nodeApi.launchWearApp(nodeId, pushPojo.pagePath)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        // A second start message, sent at 3 seconds unless a ready reply cancels
                        // it first; with the one posted at 1 second, the watch page gets two
                        // chances to receive start.
                        final Runnable secondCb = new Runnable() {
                            @Override
                            public void run() {
                                MsgPojo msgPojo = new MsgPojo();
                                msgPojo.c = "start";
                                msgPojo.d = pushPojo.aimPath;
                                msgPojo.f = pushPojo.fileName;
                                msgPojo.n = pushPojo.packCount;
                                sendMsg(msgPojo);
                            }
                        };
                        final Handler secondHandler = new Handler(cx.getMainLooper());
                        secondHandler.postDelayed(secondCb, 3000);
                        // Replies are JSON MsgPojo objects: ready begins the data flow, and d with
                        // index n acknowledges chunk n and asks for the next.
                        OnMessageReceivedListener msgLis = new OnMessageReceivedListener() {
                            @Override
                            public void onMessageReceived(String dId, byte[] messageEventByte) {
                                try {
                                    String message = new String(messageEventByte, "utf-8");
                                    Log.i("收到消息--------》", message);
                                    MsgPojo msgPojo = JSONObject.parseObject(message, MsgPojo.class);
                                    if ("ready".equals(msgPojo.c)) {
                                        // Cancels the pending second start, so a watch that is
                                        // already ready is not told to start again.
                                        secondHandler.removeCallbacks(secondCb);
                                        MsgPojo msgPojo1 = new MsgPojo();
                                        msgPojo1.c = "d";
                                        // With empty text packCount is 0, yet chunk 0 (an empty
                                        // string) is still sent, and its acknowledgement goes
                                        // straight to end.
                                        msgPojo1.d = pushPojo.getSubStr(0);
                                        msgPojo1.n = 0;
                                        sendMsg(msgPojo1);
                                        // Progress restarts at 0 for this transfer, and 0 is
                                        // reported at once, before any acknowledgement.
                                        lastPercent = 0;
                                        onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, 0);

                                        // Keep-alive thread: every 2 seconds while busy it
                                        // relaunches the watch page on the node that replied. Once
                                        // success, an error or cancelUploadFile clears the state,
                                        // it exits at its next loop check, after at most one more
                                        // launch.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                while (isBusy()) {
                                                    try {
                                                        Thread.sleep(2000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    nodeApi.launchWearApp(dId, pushPojo.pagePath);
                                                }
                                            }
                                        }).start();
                                    } else if ("d".equals(msgPojo.c)) {
                                        // Trace with packCount 3: ack 0 sends chunk 1 and reports
                                        // ceil(33.3)=34, ack 1 sends chunk 2 and reports 67, and
                                        // ack 2 gives index 3, which is not below 3, so end is
                                        // sent.
                                        int index = msgPojo.n + 1;
                                        if (index < pushPojo.packCount) {
                                            MsgPojo msgPojo1 = new MsgPojo();
                                            msgPojo1.c = "d";
                                            msgPojo1.n = index;
                                            msgPojo1.d = pushPojo.getSubStr(index);
                                            sendMsg(msgPojo1);
                                            int nowPercent = (int) Math.ceil(index * 100.0 / pushPojo.packCount);
                                            // Only changed percentages are reported; with many
                                            // chunks several acknowledgements round up to the same
                                            // value.
                                            if (nowPercent != lastPercent) {
                                                onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, nowPercent);
                                                lastPercent = nowPercent;
                                            }

                                        } else {
                                            MsgPojo msgPojo1 = new MsgPojo();
                                            msgPojo1.c = "end";
                                            sendMsg(msgPojo1);
                                            // The final 100 and SUCCESS go to this transfer's
                                            // callbacks; this onSucc variant leaves the state
                                            // alone, so the next lines clear it explicitly.
                                            onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, 100);
                                            onSucc(pushPojo, TASK_CODE.SUCCESS, null);
                                            state = STATE_NORMAL;
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // A new listener is registered for nodeId on every sendFile, and a failed
                        // registration ends the transfer with LISTENER.
                        messageApi.addListener(nodeId, msgLis)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        onError(pushPojo, TASK_CODE.LISTENER, null);
                                    }
                                });

                        // First start message, one second after launch, carrying the target path,
                        // file name and chunk count so the watch knows how many chunks to expect.
                        new Handler(cx.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MsgPojo msgPojo = new MsgPojo();
                                msgPojo.c = "start";
                                msgPojo.d = pushPojo.aimPath;
                                msgPojo.f = pushPojo.fileName;
                                msgPojo.n = pushPojo.packCount;
                                sendMsg(msgPojo);
                            }
                        }, 1000);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onError(pushPojo, TASK_CODE.LANUCH, null);
                    }
                });
    }

    // 检查授权权限
    private void checkPermission() {
        // Both permissions are required; if either is missing or the check itself fails, they are
        // requested.
        Permission[] permissions = {Permission.DEVICE_MANAGER, Permission.NOTIFY};
        authApi.checkPermissions(nodeId, permissions)
                .addOnSuccessListener(new OnSuccessListener<boolean[]>() {
                    @Override
                    public void onSuccess(boolean[] result) {

                        //结果result 按照permissions的顺序。 例如索引0对应permissions的第一个。结果true代表授权OK，否则异常。
                        if (!result[0] || !result[1]) {
                            requestPermission();
                            return;
                        } else {
                            checkAppInstalled();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        requestPermission();
                    }
                });
    }

    // 请求授权权限
    private void requestPermission() {
        Permission[] permissions = {Permission.DEVICE_MANAGER, Permission.NOTIFY};
        authApi.requestPermission(nodeId, permissions)
                .addOnSuccessListener(new OnSuccessListener<Permission[]>() {
                    @Override
                    public void onSuccess(Permission[] result) {
                        // Goes on to the install check whatever the returned array holds, so a
                        // partial grant is not told apart here.
                        checkAppInstalled();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A refused or failed request ends init with PERMISSION.
                        onError(TASK_CODE.PERMISSION, null);
                    }
                });
    }

    // 检查APP是否安装
    private void checkAppInstalled(){
        // init reports SUCCESS here, which frees the helper.
        nodeApi.isWearAppInstalled(nodeId)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean appInstalled) {
                        // Every outcome frees the helper: NOTINSTALL when the watch app is absent,
                        // and SEARCH below when the query itself fails.
                        if (appInstalled) {
                            onSucc(TASK_CODE.SUCCESS, null);
                        } else {
                            // 手表端应用未安装
                            onError(TASK_CODE.NOTINSTALL, null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onError(TASK_CODE.SEARCH, null);
                    }
                });
    }

    // 建立消息监听器
    private void bindMsgListener() {
        OnMessageReceivedListener msgLis = new OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(String dId, byte[] messageEventByte) {
                com.evdalio.ebook.utils.MessageUtil.showToast(cx, "收到\u2f3f表端应\u2f64发来的消息");
            }
        };

        messageApi.addListener(nodeId, msgLis)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        com.evdalio.ebook.utils.MessageUtil.showToast(cx, "添加消息监听成功");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        com.evdalio.ebook.utils.MessageUtil.showToast(cx, "消息监听失败");
                    }
                });

        try {
            String message = "abc";
            byte[] messageByte = message.getBytes("utf-8");
            sendMsg(messageByte);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendNotify();
    }

    // 发送数据
    private void sendMsg(byte[] messageByte) {
        // A failure shows a toast and, during a transfer, ends it with SEND; nothing is retried.
        messageApi.sendMessage(nodeId, messageByte)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        com.evdalio.ebook.utils.MessageUtil.showToast(cx, " 发送数据失败");
                        if (isBusy()) {
                            onError(pushPojo, TASK_CODE.SEND, null);
                        }
                    }
                });

    }

    // 发送通知
    private void sendNotify() {
        notifyApi.sendNotify(nodeId, "title", "message222")
                .addOnSuccessListener(new OnSuccessListener<Status>() {
                    @Override
                    public void onSuccess(Status status) {
                        if (status.isSuccess()) {
                            com.evdalio.ebook.utils.MessageUtil.showToast(cx, " 发送通知成功");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        com.evdalio.ebook.utils.MessageUtil.showToast(cx, " 发送通知失败");
                    }
                });
    }

    public void removeMsgListener() {
        // The only place in this class that removes listeners, including the one each sendFile
        // adds for the current nodeId.
        messageApi.removeListener(nodeId);
    }


    private void onSucc(final TASK_CODE taskCode, final Object result) {
        // Posting to the main looper runs listeners on the UI thread whichever thread the SDK
        // calls back on. The state is cleared at once, before the posted callback runs, so the
        // listener already sees the helper free.
        new Handler(cx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successCb.onTaskResult(taskCode, result);
            }
        });
        state = STATE_NORMAL;
    }

    /**
     * Frees the helper, except for BUSY, which refuses a call while another operation runs on.
     */
    private void onError(final TASK_CODE taskCode, final Object result) {
        // Also posted to the main thread; the state change below happens before the callback runs.
        new Handler(cx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                errorCb.onTaskResult(taskCode, result);
            }
        });
        if (!TASK_CODE.BUSY.equals(taskCode)) {
            state = STATE_NORMAL;
        }
    }

    private void onSucc(final PushPojo pojo, final TASK_CODE taskCode, final Object result) {
        new Handler(cx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Used for progress and for a transfer's final success; it never touches state, so
                // the caller decides when the transfer ends.
                pojo.taskSuccessCb.onTaskResult(taskCode, result);
            }
        });
    }

    /**
     * Unlike the progress variant, this frees the helper, except for BUSY as above.
     */
    private void onError(final PushPojo pojo, final TASK_CODE taskCode, final Object result) {
        new Handler(cx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pojo.taskErrorCb.onTaskResult(taskCode, result);
            }
        });
        if (!TASK_CODE.BUSY.equals(taskCode)) {
            state = STATE_NORMAL;
        }
    }

    private void sendMsg(MsgPojo msgPojo) {
        try {
            String msg;
            if ("d".equals(msgPojo.c)) {
                // Data chunks are sent without JSON: a d, then the index padded to eight digits by
                // dropping the leading 1 of 100000000+n, then the raw text. So n=2 gives d00000002
                // followed by the chunk, and indexes up to 99,999,999 keep that width.
                msg = "d" + ("" + (100000000 + msgPojo.n)).substring(1) + msgPojo.d;
                Log.i("发送消息：", msg);
                sendMsg(msg.getBytes("utf-8"));
            } else {
                Log.i("发送消息：", JSON.toJSONString(msgPojo));
                // Other messages go as JSON. fastjson leaves out null fields by default, so an end
                // or error message carries only c and n.
                sendMsg(JSON.toJSONString(msgPojo).getBytes("utf-8"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void cancelUploadFile() {
        MsgPojo msgPojo1 = new MsgPojo();
        // Tells the watch to abort with an error message and frees the helper at once without
        // waiting for a reply; the listener and pushPojo are left as they are.
        msgPojo1.c = "error";
        sendMsg(msgPojo1);
        state = STATE_NORMAL;
    }
}
