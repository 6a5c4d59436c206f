/*
 * Reads and writes text files. Reading first guesses the file's charset with UniversalDetector and
 * then decodes with it; writing produces UTF-16 little-endian (to a file or to a byte array) or
 * UTF-8. getTextFromText depends on getCharSet, which falls back to gbk when detection gives no
 * answer or one of two listed charsets.
 */
package com.evdalio.ebook.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.mozilla.universalchardet.UniversalDetector;

public class TxtUtil {
    public static String getTextFromText(String filePath) {
        StringBuilder sb = new StringBuilder("");
        try {
            String charSet = getCharSet(filePath);
            System.out.println("文件的编码格式为：" + charSet);
            FileInputStream fileInputStream = new FileInputStream(filePath);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, charSet);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            boolean firstLine = true;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Separators go only between lines, so the result has no trailing newline and each
                // original line ending becomes System.lineSeparator(); an empty file yields an
                // empty string.
                if (firstLine) {
                    firstLine = false;
                } else {
                    sb.append(System.lineSeparator());

                }
                sb.append(readLine);
            }
            bufferedReader.close();
        } catch (Exception e) {
            // If a failure comes mid-read, the lines gathered so far are returned rather than an
            // empty string.
            e.printStackTrace();
            System.err.println("读取文件:" + filePath + "失败!");
        }
        return sb.toString();
    }

    public static void writeTxt(String filePath, String content, String encoding) throws IOException {
        File file = new File(filePath);
        file.createNewFile();
        // UNICODELITTLE is Java's UTF-16 little-endian with a byte-order mark, so "A" is written
        // as FF FE 41 00; FileOutputStream truncates an existing file.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UNICODELITTLE");
        outputStreamWriter.write(content);
        outputStreamWriter.flush();
        outputStreamWriter.close();
    }

    public static byte[] getTxtBytes(String content, String encoding) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Uses the same encoding as writeTxt but in memory, so "ab" gives six bytes: the two-byte
        // mark plus two bytes per character.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, "UNICODELITTLE");
        outputStreamWriter.write(content);
        outputStreamWriter.flush();
        outputStreamWriter.close();
        return byteArrayOutputStream.toByteArray();
    }

    public static void writeTxtUtf8(String filePath, String content) throws IOException {
        File file = new File(filePath);
        // Marks the file for deletion when the virtual machine exits normally, so what is written
        // here does not outlive the process.
        file.deleteOnExit();
        file.createNewFile();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        outputStreamWriter.write(content);
        outputStreamWriter.flush();
        outputStreamWriter.close();
    }

    public static String getCharSet(String filePath) throws IOException {
        byte[] buffer = new byte[4096];
        UniversalDetector universalDetector = new UniversalDetector(null);
        FileInputStream fileInputStream = new FileInputStream(filePath);
        while (true) {
            int read = fileInputStream.read(buffer);
            // Stops at end of file or once the detector has decided, so the whole file is read
            // only while the detector stays undecided.
            if (read <= 0 || universalDetector.isDone()) {
                break;
            }
            universalDetector.handleData(buffer, 0, read);
        }
        universalDetector.dataEnd();
        String detectedCharset = universalDetector.getDetectedCharset();
        universalDetector.reset();
        fileInputStream.close();
        // An empty file or undecided detection gives null, and that is reported as gbk, the same
        // as IBM855 and WINDOWS-1252.
        return (detectedCharset == null || detectedCharset.equals("IBM855") || detectedCharset.equals("WINDOWS-1252")) ? "gbk" : detectedCharset;
    }
}
