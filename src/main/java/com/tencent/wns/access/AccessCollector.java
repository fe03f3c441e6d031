/*
 * Collects request statistics on a handler thread and uploads them in batches over HTTP. create()
 * returns a pre-filled record, and collect() posts it to the thread. There handleMessage samples
 * it by the frequency setting and buffers it until the count limit or the periodic flush timer
 * calls doFlush. doReport merges the buffer with the previous round's failed records, encodes them
 * with Statistic.format and hands them to doSend, which falls back to a backup address and
 * remembers whether a proxy is needed. A connectivity receiver keeps the APN name stamped on new
 * records. setContext must run before getInstance, because the constructor registers the receiver
 * with that context.
 */
package com.tencent.wns.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.qgame.apn.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AccessCollector extends BroadcastReceiver implements Handler.Callback {

    // Default servers

    private static final String ACCESS_HOST = "wspeed.qq.com";

    /**
     * Config keys, default values and command names for the collector; in this file only the
     * defaults and Version are read, as initial field values and as the encoded SDK version.
     */
    public interface Access {
        //配置参数key
        String TimeThreshold = "access.time.interval";
        String DataThreshold = "access.data.count";
        String SampleRate = "access.samplerate";
        String BackupIP = "access.server.backup";
        //参数的缺省值
        long DefTimeThreshold = 10 * 60 * 1000;
        /**
         * Default batch size: when the buffer's add result reaches this value, the sample that
         * caused it triggers an immediate flush.
         */
        int DefDataThreshold = 50;
        /**
         * Default sampling frequency: with 10, only every tenth collected record is buffered.
         */
        int DefSampleRate = 10;
        String DefBackupIP = null;
        //与测速后台交互的命令字
        String OpenSession = "wns.internal.opensession";
        String HandShake = "wns.internal.handshake";
        String DnsResolve = "wns.internal.dnsresolve";
        String Connect = "wns.internal.connect";
        String Heartbeat = "wns.internal.heartbeat";
        String B2Login = "wns.internal.login.b2";
        String WtLogin = "wns.internal.login.wt";
        String NetMatchInfo = "wns.internal.netmatchinfo";
        //版本号
        String Version = "2.0 ACO";

        //过客HQ
        public static final String GuestPostfix = ".qq";

    }

    /**
     * Both are URL-encoded once in the static block at the end of the class and written into every
     * upload header.
     */
    private static final String SDK_VERSION;
    private static final String DEVICE;
    /**
     * MSG_FLUSH drives periodic and forced flushes; MSG_REPORT, one above it, carries a single
     * Statistic to sample and buffer.
     */
    private static final int MSG_FLUSH = 0x0400;
    private static final int MSG_REPORT = MSG_FLUSH + 1;

    /**
     * Application context from setContext, read by the constructor, onReceive and
     * updateDeviceInfo, so it must be set before any of them run.
     */
    private static Context sContext;
    private Client client;
    private String mDeviceInfo;
    private HandlerThreadEx thread;
    /**
     * Counts every record that reaches MSG_REPORT, sampled or not; a record is kept when this
     * count is a multiple of the frequency.
     */
    private int requestCount;
    /**
     * Delay in milliseconds between periodic flushes, ten minutes by default; these settings are
     * volatile so values set from any thread are seen by the handler thread.
     */
    private volatile long interval = Access.DefTimeThreshold;
    private volatile int countLimit = Access.DefDataThreshold;
    private volatile int sampleRate = Access.DefSampleRate;
    private String serverUrl = "http://" + ACCESS_HOST + "/w.cgi";
    private String backupServerIPPort = Access.DefBackupIP;
    /**
     * Re-entry guard for doFlush, which is called both by the timer and by a full buffer.
     */
    private volatile boolean flushing = false;
    private volatile boolean force = false;
    private final Random sampleRandom = new Random();
    /**
     * Starts at NeverTry and switches to Direct or ViaProxy after the first successful send; see
     * doAutoWapSend.
     */
    private Http.HttpProxyMode proxyMode = Http.HttpProxyMode.NeverTry;
    private TwinBuffer<Statistic> reportBuffer;
    /**
     * Records from the previous upload that failed; they are retried once with the next batch and
     * then recycled whatever the outcome.
     */
    private List<Statistic> lastFailedReports;
    private volatile int mRunMode = 0;
    /**
     * Network label stamped on each new record: "wifi", the active network's extra info, or "wan"
     * when that is null.
     */
    private String mApnName = "wifi";

    public static void setContext(Context context) {
        AccessCollector.sContext = context;
    }

    /**
     * Double-checked lazy creation; instance is volatile, declared near the end of the class, so
     * other threads see a fully built collector.
     */
    public static AccessCollector getInstance() {
        if (instance == null) {
            synchronized (AccessCollector.class) {
                if (instance == null) {
                    instance = new AccessCollector();
                }
            }
        }

        return instance;
    }

    /**
     * Starts the handler thread with this class as its callback, schedules the first periodic
     * flush and registers for connectivity broadcasts; sContext must already be set.
     */
    public AccessCollector() {
        this.thread = new HandlerThreadEx("Wns.Access.Collector", false, 0, this);
        this.reportBuffer = new TwinBuffer<Statistic>();
        this.lastFailedReports = new ArrayList<Statistic>();

        prepareNextFlush();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        sContext.registerReceiver(this, filter);
    }

    // 监听网络变化
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Only connectivity broadcasts are handled; when there is no active network the previous
        // mApnName is kept.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                this.mApnName = "wifi";
            }

            NetworkInfo networkInfo = null;
            try {
                networkInfo = cm.getActiveNetworkInfo();
            } catch (RuntimeException e) {
            }

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    this.mApnName = "wifi";
                } else {
                    // For non-Wi-Fi networks the extra info becomes the label; a null value falls
                    // back to "wan" below.
                    this.mApnName = networkInfo.getExtraInfo();
                }

                if (this.mApnName == null) {
                    this.mApnName = "wan";
                }
            }
        }
    }

    /**
     * Handles both message kinds on the collector thread and always reports the message as
     * handled.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FLUSH: {
                doFlush();
                // Rescheduling after each flush keeps the periodic timer running; flush() removes
                // the pending message first, so only one stays queued.
                prepareNextFlush();
                break;
            }
            case MSG_REPORT: {
                Statistic stat = (Statistic) msg.obj;
                boolean needReport = false;
                requestCount++;

                int freq = getFrequency();
                // Sampling example: with frequency 10, only requests 10, 20, 30 and so on are
                // buffered; a frequency of 1 or less keeps every record.
                needReport = freq <= 1 || requestCount % freq == 0;

                // A buffered sample flushes at once when the buffer's returned value reaches the
                // count limit, 50 by default, without waiting for the timer.
                if (needReport && reportBuffer.add(stat) >= getCountLimit()) {
                    doFlush();
                }

                break;
            }
        }

        return true;
    }

    private void prepareNextFlush() {
        // The interval is read on each reschedule, so a new value takes effect from the next
        // flush.
        thread.getHandler().sendEmptyMessageDelayed(MSG_FLUSH, getInterval());
    }

    private void doFlush() {
        if (flushing) {
            return;
        }

        flushing = true;
        // The current sampling frequency is sent with the batch, e.g. frequency=10, so the server
        // sees the rate the records were kept at.
        int freq = getFrequency();
        doReport(freq);
        flushing = false;
    }

    private boolean doReport(int freq) {
        // Drains the buffer; stats holds only this round's records, kept apart from the merged
        // list because only they are saved for retry.
        ArrayList<Statistic> stats = reportBuffer.exportAll();
        List<Statistic> mergeList = new ArrayList<Statistic>(stats);

        if (lastFailedReports != null) {
            mergeList.addAll(lastFailedReports);
        }

        // ignore if there are no reports
        if (mergeList.size() < 1) {
            // An empty batch counts as success and sends nothing.
            return true;
        }

        // use POST method if there are multiple reports
        String method = mergeList.size() > 1 ? "POST" : "GET";

        StringBuilder sb = new StringBuilder();
        String encodeDeviceInfo = Statistic.utf8encode(mDeviceInfo);

        // Header fields are device, deviceinfo, sdkversion and frequency; Statistic.format then
        // appends the records after an '&'.
        sb.append(Statistic.KEY_Device).append('=').append(DEVICE);
        sb.append('&').append(Statistic.KEY_DeviceInfo).append('=').append(encodeDeviceInfo);
        sb.append('&').append(Statistic.KEY_SDKVersion).append('=').append(
                SDK_VERSION);
        sb.append('&').append(Statistic.KEY_Frequency).append('=').append(freq);

        String content = Statistic.format(sb, mergeList);
        boolean success = doSend(method, content);

        // Last round's failed records get one retry only: they are recycled here whether or not
        // this send worked.
        for (Statistic item : lastFailedReports) {
            item.recycle();
        }

        lastFailedReports.clear();

        // On success this round's records return to the pool, and on failure they wait for the
        // next flush. Example: a failed flush of 3 records sends them again next time merged with
        // the new ones, then drops them.
        if (success) {
            for (Statistic item : stats) {
                item.recycle();
            }
        } else {
            lastFailedReports.addAll(stats);
        }

        return success;
    }

    private boolean doSend(String method, String content) {
        // Tries the main URL first; only on failure, and only if a backup is set, does it send to
        // the backup with the Host header set to the main host name.
        boolean result = doAutoWapSend(getServerUrl(), null, method, content);

        if (!result) {
            String backUrl = getBackupServerUrl();

            if (backUrl != null) {
                result = doAutoWapSend(backUrl, ACCESS_HOST, method, content);
            }
        }

        return result;
    }

    /**
     * Returns true when Http.isSuccess accepts the response body. In NeverTry mode it tries a
     * direct request, then one via the default proxy, and the first route that succeeds fixes
     * proxyMode, so later sends skip the other one. If both fail, the mode stays NeverTry and both
     * routes are tried again next time.
     */
    private boolean doAutoWapSend(String url, String hostHeader, String method, String content) {
        boolean result = false;

        switch (proxyMode) {
            case NeverTry: {
                String respBody = Http.doRequest(url, method, content, true, null, 60000, 60000,
                        hostHeader);

                if ((result = Http.isSuccess(respBody))) {
                    proxyMode = Http.HttpProxyMode.Direct;
                } else {
                    respBody = Http.doRequest(url, method, content, true, Http.HttpProxy.Default,
                            60000, 60000, hostHeader);

                    if ((result = Http.isSuccess(respBody))) {
                        proxyMode = Http.HttpProxyMode.ViaProxy;
                    }
                }

                break;
            }
            case Direct: {
                String respBody = Http.doRequest(url, method, content, true, null, 60000, 60000,
                        hostHeader);

                result = Http.isSuccess(respBody);
                break;
            }
            case ViaProxy: {
                String respBody = Http.doRequest(url, method, content, true, Http.HttpProxy.Default,
                        60000, 60000, hostHeader);

                result = Http.isSuccess(respBody);
                break;
            }
        }

        return result;
    }

    // basic

    public Statistic create() {
        // Takes a pooled record and pre-fills the APN, the time in whole seconds, dtype "0", an
        // empty odetails and the run mode, plus the client's app id, version, build and QUA when a
        // client is set.
        Statistic stat = Statistic.obtain();
        stat.setValue(Statistic.APN, this.mApnName);
        stat.setValue(Statistic.Timestamp, System.currentTimeMillis() / 1000);
        stat.setValue(Statistic.DType, "0"); // 请求传"0"
        stat.setValue(Statistic.ODetails, "");
        stat.setValue(Statistic.RunMode, mRunMode);

        if (client != null) {
            stat.setValue(Statistic.AppId, client.getAppId());
            stat.setValue(Statistic.ReleaseVersion, client.getVersion());
            stat.setValue(Statistic.Build, client.getBuild());
            stat.setValue(Statistic.Qua, client.getQUA());
        }

        return stat;
    }

    /**
     * Null records are ignored; the rest are posted to the collector thread, so sampling and
     * buffering happen there, not on the caller's thread.
     */
    public void collect(Statistic stat) {
        if (stat != null) {
            Message msg = new Message();
            msg.what = MSG_REPORT;
            msg.obj = stat;
            thread.getHandler().sendMessage(msg);
        }
    }

    /**
     * Removes the pending timer message and queues an immediate flush, which reschedules the timer
     * after it runs.
     */
    public void flush() {
        thread.getHandler().removeMessages(MSG_FLUSH);
        thread.getHandler().sendEmptyMessage(MSG_FLUSH);
    }

    public void setBackupServerIPPort(String backupIPPort) {
        backupServerIPPort = backupIPPort;
    }

    public void forceDeliver() {
        force = true;
    }

    // settings

    public long getInterval() {
        return interval;
    }

    public void setInterval(long val) {
        interval = val;
    }

    public int getCountLimit() {
        return countLimit;
    }

    public void setCountLimit(int val) {
        countLimit = val;
    }

    public int getFrequency() {
        return sampleRate;
    }

    /**
     * Values of 1 or less make handleMessage keep every record.
     */
    public void setFrequency(int val) {
        sampleRate = val;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Returns null when no backup is set, which makes doSend skip the second attempt.
     */
    public String getBackupServerUrl() {
        if (backupServerIPPort == null) {
            return null;
        }

        return "http://" + backupServerIPPort + "/w.cgi";
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    /**
     * App identity stamped on records by create(); it can be written to and read from a Parcel,
     * and its equality and hash use only appId.
     */
    public static final class Client implements Parcelable {

        private int appId;
        private int release;
        private String version;
        private String build;
        private String QUA;
        private int syncAppId;

        public Client() {
            this.appId = 0;
            this.release = 0;
            this.version = "N/A";
            this.build = "N/A";
            this.QUA = "N/A";
            this.syncAppId = 0;
        }

        public Client(int appId, int release, String version, String build, String qua,
                int syncAppId) {
            this.appId = appId;
            this.release = release;
            this.version = version;
            this.build = build;
            this.QUA = qua;
            this.syncAppId = syncAppId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; syncAppId is not in the
         * parcel, so it stays 0 after createFromParcel.
         */
        public void readFromParcel(Parcel in) {
            this.setAppId(in.readInt());
            this.setRelease(in.readInt());
            this.setVersion(in.readString());
            this.setBuild(in.readString());
            this.setQUA(in.readString());
        }

        public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {

            @Override
            public Client createFromParcel(Parcel in) {
                Client c = new Client();
                c.readFromParcel(in);

                return c;
            }

            @Override
            public Client[] newArray(int size) {
                return new Client[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(getAppId());
            dest.writeInt(getRelease());
            dest.writeString(getVersion());
            dest.writeString(getBuild());
            dest.writeString(getQUA());
        }

        @Override
        public String toString() {
            // All six fields joined with ';', each followed by one, e.g. "1;2;N/A;N/A;N/A;0;" for
            // a default client with appId 1 and release 2.
            return "" + appId + ";" + release + ";" + version + ";" + build + ";" + QUA + ";"
                    + syncAppId + ";";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            // Clients with the same app id are equal whatever their other fields; hashCode agrees
            // by returning appId.
            return this.appId == ((Client) o).appId;
        }

        @Override
        public int hashCode() {
            return this.appId;
        }

        public int getAppId() {
            return appId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public int getRelease() {
            return release;
        }

        public void setRelease(int release) {
            this.release = release;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getBuild() {
            return build;
        }

        public void setBuild(String build) {
            this.build = build;
        }

        public String getQUA() {
            return QUA;
        }

        public void setQUA(String qUA) {
            QUA = qUA;
        }

        public int getSyncAppId() {
            return syncAppId;
        }

        public void setSyncAppId(int syncAppId) {
            this.syncAppId = syncAppId;
        }

    }

    /**
     * Singleton holder; volatile so the double-checked lock in getInstance publishes a fully built
     * collector.
     */
    private static volatile AccessCollector instance;


    public void setRunMode(int val) {
        this.mRunMode = val;
    }

    /**
     * Builds the device-info query string for upload headers and caches it in mDeviceInfo; until
     * this runs, mDeviceInfo is null and the header carries an empty deviceinfo, because
     * utf8encode returns "" for null.
     */
    public String updateDeviceInfo() {
        WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        TelephonyManager tm = null;

        if (Global.hasPermssions(android.Manifest.permission.READ_PHONE_STATE)) {
            tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        StringBuilder sb = new StringBuilder();


        sb.append("imei=00");
        sb.append("&model=").append(Build.MODEL);
        sb.append("&os=").append(Build.VERSION.RELEASE);
        sb.append("&apilevel=").append(Build.VERSION.SDK_INT);
        // Reports only "wifi" or "wan", not the APN name itself.
        sb.append("&network=").append(mApnName.equals("wifi") ? "wifi" : "wan");
        sb.append("&sdcard=").append(
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()
                ) ? 1 : 0);
        sb.append("&sddouble=").append(0);
        sb.append("&display=").append(metrics.widthPixels).append('*').append(
                metrics.heightPixels);
        sb.append("&manu=").append(Build.MANUFACTURER).append('&');

        mDeviceInfo = sb.toString();
        return mDeviceInfo;
    }

    static {
        // Both values are URL-encoded once here; before encoding, DEVICE reads as MODEL(RELEASE).
        SDK_VERSION = Statistic.utf8encode(Access.Version);
        DEVICE = Statistic.utf8encode(Build.MODEL + '(' + Build.VERSION.RELEASE + ')');
    }
}
