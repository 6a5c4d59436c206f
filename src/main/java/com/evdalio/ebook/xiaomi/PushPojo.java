/*
 * Holds one transfer's text, callbacks and target, and splits the text into chunks of packSize
 * (10240) characters; reset must run after sendStr is set.
 */
package com.evdalio.ebook.xiaomi;

import com.evdalio.ebook.view.TaskListener;

public class PushPojo {
    public TaskListener taskSuccessCb;
    public TaskListener taskErrorCb;
    public String aimPath;
    public long allLength;
    public int packSize = 1024 * 10;
    public String fileName;
    public int packCount;
    public String pagePath;
    public String sendStr;


    public void reset(){
        this.packCount = (int) Math.ceil(sendStr.length() / (double)packSize);
    }
    public String getSubStr(int i){
        // Chunk i covers [i*10240, (i+1)*10240) clipped to the text length: 25,000 characters give
        // packCount ceil(2.44)=3, with a last chunk of 20480..25000.
        int sIndex = i*packSize;
        int eIndex = i*packSize + packSize;
        if (eIndex > sendStr.length()){
            eIndex = sendStr.length();
        }
        return sendStr.substring(sIndex, eIndex);

    }
    public static void main(String[] args){
        System.out.println((int)Math.ceil(2.5));
        //00000002
        System.out.println((""+(100000000+2)).substring(1));
    }
}
