package com.evdalio.ebook.xiaomi;

// 字段名即与手表端通信的 JSON 键名
public class MsgPojo {
    public String c;
    public String f;
    /**
     * In "start" messages n is the pack count; in "d" messages it is the pack index.
     */
    public int n;
    public String d;
}
