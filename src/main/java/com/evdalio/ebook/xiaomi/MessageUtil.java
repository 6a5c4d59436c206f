package com.evdalio.ebook.xiaomi;

/**
 * This is not the com.evdalio.ebook.utils.MessageUtil that NodeHelper calls for toasts.
 */
public class MessageUtil {
    public void buildStartMsg(PushPojo pojo){
    }
}
