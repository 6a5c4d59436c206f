/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a string's UTF-8 bytes or
 * of a whole file's bytes read into memory. encrypt returns an empty string on any exception,
 * getFileMD5 on an I/O or missing-algorithm error, and each prints the stack trace first.
 */
package com.evdalio.ebook.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String encrypt(String text) {
        String result = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(text.getBytes("UTF8"));
            byte[] digest = instance.digest();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing with 0xFFFFFF00 always gives an eight-digit hex string, so substring(6)
                // keeps exactly two digits: byte 0x0A becomes ffffff0a and then 0a, and byte -1
                // becomes ffffffff and then ff.
                result += Integer.toHexString((digest[i] & 0xFF) | 0xFFFFFF00).substring(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static String getFileMD5(String filePath) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
            File file = new File(filePath);
            DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
            byte[] fileBytes = new byte[((int) file.length())];
            dataInputStream.read(fileBytes);
            dataInputStream.close();
            for (byte b : MessageDigest.getInstance("MD5").digest(fileBytes)) {
                int value = b;
                // Maps the signed byte into 0..255 before splitting it into two hex digits, so -1
                // becomes 255, which gives high 15, low 15 and the digits ff.
                if (value < 0) {
                    value += 256;
                }
                int high = value / 16;
                int low = value % 16;
                stringBuffer.append(hexDigits[high] + hexDigits[low]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }
}
