/*
 * Pairs each task outcome with a fixed integer code and a user-facing Chinese message, both read
 * through getters.
 */
package com.evdalio.ebook.xiaomi;

/**
 * Task result codes: failures use 0 to 7, while 9999 and 9998 mark success and progress.
 */
public enum TASK_CODE {
    SUCCESS(9999, "成功"),
    PROCESS_PUSH(9998, "进度推送"),
    SEND(7, "发送数据失败"),
    LISTENER(6, "添加消息监听失败"),
    LANUCH(5, "打开穿戴设备端应⽤失败"),
    NOTINSTALL(4, "手环端应用未安装"),
    SEARCH(3, "手环端应用查询失败"),
    PERMISSION(2, "请求授权失败"),
    CONNECT(1, "获取已连接设备失败"),
    BUSY(0, "操作进行中，请稍候");

    /**
     * Every constant has a distinct code, so a getCode value identifies exactly one constant.
     */
    private final int code;
    private final String msg;

    TASK_CODE(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
