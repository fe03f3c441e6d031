/*
 * Pools records of up to 20 indexed values and turns them into URL-encoded query strings for
 * upload. obtain() takes a record from a linked free list of at most 100 entries or makes a new
 * one, and recycle() clears a record and returns it to the list, so a record must not be used
 * after recycling. format writes one record as name=value pairs, or several records as a shared
 * key list followed by numbered values and a count. Key indices map to wire names through KEY_MAP.
 */
package com.tencent.wns.access;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class Statistic {

    /**
     * Key indices into values; each must stay below KEY_COUNTS and have a name in KEY_MAP for
     * format to print it properly.
     */
    public static final int APN = 0;
    public static final int Timestamp = 1;
    public static final int AppId = 2;
    public static final int ReleaseVersion = 3;
    public static final int Build = 4;
    public static final int Qua = 5;
    public static final int DType = 6;
    public static final int ODetails = 7;
    public static final int Test = 8;
    public static final int ToUIN = 9;
    public static final int CommandId = 10;
    public static final int ResultCode_i = 11;
    public static final int TimeCost = 12;
    public static final int RequestSize = 13;
    public static final int ResponseSize = 14;
    public static final int ServerIP = 15;
    public static final int Port = 16;
    public static final int Detail = 17;
    public static final int Sequence = 18;
    public static final int RunMode = 19;
    /**
     * Size of every values array; setValue and getValue ignore keys outside 0 to KEY_COUNTS - 1.
     */
    static final int KEY_COUNTS = 20;

    static final String KEY_Device = "device";
    static final String KEY_DeviceInfo = "deviceinfo";
    static final String KEY_SDKVersion = "sdkversion";
    static final String KEY_Frequency = "frequency";

    /**
     * Maps each key index to the field name written on the wire; SparseArray.get returns null for
     * an index without an entry.
     */
    private static final SparseArray<String> KEY_MAP = new SparseArray<String>();

    public static String getKeyName(int key) {
        return KEY_MAP.get(key);
    }

    static {
        KEY_MAP.put(APN, "apn");
        KEY_MAP.put(Timestamp, "stime");
        KEY_MAP.put(AppId, "appid");
        KEY_MAP.put(ReleaseVersion, "releaseversion");
        KEY_MAP.put(Build, "build");
        KEY_MAP.put(Qua, "qua");
        KEY_MAP.put(RunMode, "runmode");
        KEY_MAP.put(DType, "dtype");
        KEY_MAP.put(ODetails, "odetails");
        KEY_MAP.put(Test, "test");
        KEY_MAP.put(ToUIN, "touin");
        KEY_MAP.put(CommandId, "commandid");
        KEY_MAP.put(ResultCode_i, "resultcode");
        KEY_MAP.put(TimeCost, "tmcost");
        KEY_MAP.put(RequestSize, "reqsize");
        KEY_MAP.put(ResponseSize, "rspsize");
        KEY_MAP.put(ServerIP, "serverip");
        KEY_MAP.put(Port, "port");
        KEY_MAP.put(Detail, "detail");
        KEY_MAP.put(Sequence, "seq");
    }

    private static final Object sPoolSync = new Object();
    /**
     * Head of the free list, linked through next; it is guarded by sPoolSync together with
     * sPoolSize.
     */
    private static Statistic sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 100;

    private Statistic next;
    private Object[] values;

    public static Statistic obtain() {
        synchronized (sPoolSync) {
            if (sPool != null) {
                // Pops the head of the free list; its values were cleared when it was recycled.
                Statistic m = sPool;
                sPool = sPool.next;
                m.next = null;

                sPoolSize--;
                return m;
            }
        }

        return new Statistic();
    }

    private Statistic() {
        values = new Object[KEY_COUNTS];
    }

    /**
     * Out-of-range keys are silently dropped.
     */
    public void setValue(int key, Object val) {
        if (key >= 0 && key < values.length) {
            values[key] = val;
        }
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Returns the value URL-encoded, or "" for an unset or out-of-range key.
     */
    public String getValue(int key) {
        if (key >= 0 && key < values.length) {
            return utf8encode(values[key]);
        }

        return "";
    }

    /**
     * Encodes toString() in UTF-8 URL form, e.g. "a b" becomes "a+b"; null becomes "".
     */
    public static String utf8encode(Object text) {
        try {
            if (text == null)
                return "";
            else
                return URLEncoder.encode(text.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text.toString();
        }
    }

    private void clearForRecycle() {
        synchronized (this) {
            for (byte i = 0; i < values.length; i++) {
                values[i] = null;
            }
        }
    }

    /**
     * Clears all values, then pushes the record onto the pool only while the pool holds fewer than
     * 100; extra records are left to the garbage collector.
     */
    public void recycle() {
        clearForRecycle();

        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    public static String format(Statistic stat) {
        return format(null, stat);
    }

    public static String format(List<Statistic> stats) {
        return format(null, stats);
    }

    /**
     * Appends set values in key-index order as name=value pairs joined by '&', adding a leading
     * '&' when sb already holds text; unset keys are omitted. Example: APN "wifi" and Timestamp
     * 100 give "apn=wifi&stime=100".
     */
    public static String format(StringBuilder sb, Statistic stat) {
        if (sb == null)
            sb = new StringBuilder();
        String entry;
        Object[] values = stat.getValues();
        int size = values.length;

        for (byte i = 0; i < size; i++) {
            if (values[i] != null) {
                if (sb.length() > 0)
                    sb.append('&');

                entry = getKeyName(i);

                sb.append(entry).append('=');

                entry = utf8encode(values[i]);
                sb.append(entry);
            }
        }

        return sb.toString();
    }

    /**
     * Returns null for an empty list or when no record has any value. For several records it lists
     * each key set in at least one record, then every record's value for it. Two records with apn
     * and stime give "key=apn,stime&1_1=wifi&2_1=wan&1_2=100&2_2=101&count=2", where the first
     * number is the record and the second is the key's position in the list. Unset values print as
     * empty.
     */
    public static String format(StringBuilder sb, List<Statistic> stats) {
        int count = stats.size();

        if (count < 1) {
            return null;
        }

        if (count == 1) {
            return format(sb, stats.get(0));
        }

        if (sb == null)
            sb = new StringBuilder();

        LinkedList<Integer> list = new LinkedList<Integer>();

        // collect the keys that are set in at least one report
        for (byte i = 0; i < KEY_COUNTS; i++) {
            for (int k = 0; k < count; k++) {
                Object[] values = stats.get(k).getValues();

                if (values[i] != null) {
                    list.add(Integer.valueOf(i));
                    break;
                }
            }
        }

        int keyCount = list.size();

        if (keyCount < 1) {
            return null;
        }

        Integer[] keys = new Integer[keyCount];
        list.toArray(keys);

        if (sb.length() > 0)
            sb.append('&');

        sb.append("key=");

        for (byte i = 0; i < keyCount - 1; i++) {
            sb.append(getKeyName(keys[i]));
            sb.append(',');
        }

        sb.append(getKeyName(keys[keyCount - 1]));

        for (byte i = 0; i < keyCount; i++) {
            int k = keys[i];

            for (int j = 0; j < count; j++) {
                // Values are grouped by key, then by record, and both are numbered from 1.
                sb.append('&').append(j + 1).append('_').append(i + 1).append('=');
                sb.append(stats.get(j).getValue(k));
            }
        }

        sb.append('&').append("count=").append(count);
        return sb.toString();
    }
}
