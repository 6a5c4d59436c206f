/*
 * Plain JUnit tests of the text, digest and pack helpers, with files written into a temporary
 * folder that is removed after each test. They check charset detection with gbk as the fallback
 * and line endings on reading. They also check UTF-16LE output with a byte-order mark, MD5 hex
 * that keeps leading zeros, and the pack count and padded index that PushPojo.main prints.
 */
package com.evdalio.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evdalio.ebook.utils.MD5Util;
import com.evdalio.ebook.utils.TxtUtil;
import com.evdalio.ebook.xiaomi.PushPojo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class UtilsTest {
    /**
     * Chinese text, so its GBK and UTF-8 bytes differ and detection has something to tell apart.
     */
    private static final String BOOK = "第一章　他走进了那间小屋，屋里很暗，只有一盏油灯在桌上亮着。老人坐在门边，抬头看了他一眼，没有说话。";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String text, String charset) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file.getPath();
    }

    @Test
    public void booksAreReadInTheirDetectedCharsetWithGbkWhenUnsure() throws Exception {
        String gbk = write(BOOK, "GBK");
        // GBK bytes are reported as GB18030, which decodes them back to the same text.
        assertEquals("GB18030", TxtUtil.getCharSet(gbk));
        assertEquals(BOOK, TxtUtil.getTextFromText(gbk));
        String utf8 = write(BOOK + "\r\n" + BOOK + "\n", "UTF-8");
        assertEquals("UTF-8", TxtUtil.getCharSet(utf8));
        // Both CRLF and LF endings come back as the platform separator, and the final newline is
        // dropped.
        assertEquals(BOOK + System.lineSeparator() + BOOK, TxtUtil.getTextFromText(utf8));
        // Plain ASCII gets the lowercase gbk fallback.
        assertEquals("gbk", TxtUtil.getCharSet(write("plain words", "US-ASCII")));
        // A missing file reads as empty text rather than throwing.
        assertEquals("", TxtUtil.getTextFromText(folder.getRoot() + "/missing.txt"));
    }

    @Test
    public void textIsWrittenAsUtf16LeWithByteOrderMarkOrAsUtf8() throws Exception {
        // Two bytes of byte-order mark first, then two little-endian bytes per character.
        byte[] expected = {(byte) 0xFF, (byte) 0xFE, 0x2D, 0x4E, 0x61, 0x00};
        assertArrayEquals(expected, TxtUtil.getTxtBytes("中a", "Unicode"));
        File file = new File(folder.getRoot(), "out.txt");
        TxtUtil.writeTxt(file.getPath(), "中a", "Unicode");
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        TxtUtil.writeTxtUtf8(file.getPath(), "中a");
        assertArrayEquals("中a".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        // The digest starts with a zero digit, and all 32 hex digits are kept; a file holding the
        // same byte gives the same digest.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.encrypt("a"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getFileMD5(write("a", "UTF-8")));
        // A missing file gives an empty digest rather than an exception.
        assertEquals("", MD5Util.getFileMD5(folder.getRoot() + "/missing"));
    }

    @Test
    public void pushPojoMainPrintsPackCountAndPaddedIndex() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what main prints, and the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            PushPojo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints the pack count 3 and the index 2 padded to eight digits, the same form as
        // the d00000002 prefix in pack messages.
        assertEquals("3" + System.lineSeparator() + "00000002" + System.lineSeparator(), printed.toString());
    }
}
