// Small replacement for an unserved channel-writing library. It writes the app's channel into its
// own APK: into the APK Signing Block for a v2-signed APK, as the ZIP comment for a v1 one.
package com.tencent.yybutil.apkchannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ApkChannelUtil {
    /** ID of the channel's ID-value pair in the APK Signing Block. */
    public static final int CHANNEL_BLOCK_ID = 0x71777777;

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    public static boolean isSignatureV2Apk(String apkPath) throws IOException {
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            long eocd = findEocd(apk);
            return signingBlockStart(apk, centralDirectoryOffset(apk, eocd)) >= 0;
        }
    }

    public static void updateChannel(String apkPath, String channel) throws IOException {
        byte[] value = channel.getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "rw")) {
            long eocd = findEocd(apk);
            long cdOffset = centralDirectoryOffset(apk, eocd);
            long blockStart = signingBlockStart(apk, cdOffset);
            if (blockStart < 0) {
                writeComment(apk, eocd, value);
            } else {
                writeBlockPair(apk, blockStart, cdOffset, eocd, value);
            }
        }
    }

    private static void writeComment(RandomAccessFile apk, long eocd, byte[] comment) throws IOException {
        if (comment.length > 0xFFFF) {
            throw new IOException("channel too long for a ZIP comment");
        }
        apk.seek(eocd + 20);
        apk.write(comment.length & 0xFF);
        apk.write((comment.length >> 8) & 0xFF);
        apk.write(comment);
        apk.setLength(eocd + EOCD_MIN_SIZE + comment.length);
    }

    private static void writeBlockPair(RandomAccessFile apk, long blockStart, long cdOffset, long eocd,
            byte[] value) throws IOException {
        // The pairs lie between the leading size field and the trailing size field and magic.
        byte[] pairs = read(apk, blockStart + 8, (int) (cdOffset - 24 - blockStart - 8));
        ByteBuffer in = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        while (in.remaining() >= 12) {
            long length = in.getLong();
            if (length < 4 || length > in.remaining()) {
                throw new IOException("malformed APK Signing Block");
            }
            int start = in.position();
            int id = in.getInt();
            if (id != CHANNEL_BLOCK_ID) {
                kept.write(leLong(length), 0, 8);
                kept.write(pairs, start, (int) length);
            }
            in.position(start + (int) length);
        }
        kept.write(leLong(4 + value.length), 0, 8);
        kept.write(leInt(CHANNEL_BLOCK_ID), 0, 4);
        kept.write(value, 0, value.length);

        long blockSize = kept.size() + 8 + SIG_BLOCK_MAGIC.length;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(leLong(blockSize), 0, 8);
        kept.writeTo(block);
        block.write(leLong(blockSize), 0, 8);
        block.write(SIG_BLOCK_MAGIC, 0, SIG_BLOCK_MAGIC.length);

        byte[] tail = read(apk, cdOffset, (int) (apk.length() - cdOffset));
        long newCdOffset = blockStart + block.size();
        int eocdInTail = (int) (eocd - cdOffset);
        System.arraycopy(leInt((int) newCdOffset), 0, tail, eocdInTail + 16, 4);

        apk.seek(blockStart);
        apk.write(block.toByteArray());
        apk.write(tail);
        apk.setLength(newCdOffset + tail.length);
    }

    /** Start of the APK Signing Block that ends right before the central directory, or -1. */
    private static long signingBlockStart(RandomAccessFile apk, long cdOffset) throws IOException {
        if (cdOffset < 32) {
            return -1;
        }
        byte[] footer = read(apk, cdOffset - 24, 24);
        if (!Arrays.equals(Arrays.copyOfRange(footer, 8, 24), SIG_BLOCK_MAGIC)) {
            return -1;
        }
        long blockSize = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        long start = cdOffset - blockSize - 8;
        if (blockSize < 24 || start < 0) {
            return -1;
        }
        byte[] head = read(apk, start, 8);
        return ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getLong() == blockSize ? start : -1;
    }

    private static long centralDirectoryOffset(RandomAccessFile apk, long eocd) throws IOException {
        byte[] record = read(apk, eocd, EOCD_MIN_SIZE);
        return ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(16) & 0xFFFFFFFFL;
    }

    /** Finds the end of central directory record, whose comment runs to the end of the file. */
    private static long findEocd(RandomAccessFile apk) throws IOException {
        long length = apk.length();
        if (length < EOCD_MIN_SIZE) {
            throw new IOException("not a ZIP file");
        }
        int window = (int) Math.min(length, EOCD_MIN_SIZE + 0xFFFF);
        byte[] tail = read(apk, length - window, window);
        ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = window - EOCD_MIN_SIZE; i >= 0; i--) {
            if (buffer.getInt(i) == EOCD_SIGNATURE
                    && (buffer.getShort(i + 20) & 0xFFFF) == window - EOCD_MIN_SIZE - i) {
                return length - window + i;
            }
        }
        throw new IOException("not a ZIP file");
    }

    private static byte[] read(RandomAccessFile apk, long offset, int count) throws IOException {
        byte[] bytes = new byte[count];
        apk.seek(offset);
        apk.readFully(bytes);
        return bytes;
    }

    private static byte[] leLong(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    private static byte[] leInt(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
