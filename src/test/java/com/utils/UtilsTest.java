/*
 * Exercises DeviceAndSystem, AppRater, FileHelper and HttpGet inside a running DeadVenture
 * activity under Robolectric. The tests cover alarm-driven local notifications, device and locale
 * details, opening links, wake locks and vibration, persistent files, downloads and the rate
 * prompt. Each test starts from cleared singletons and cleared rater preferences, then reads
 * results from Robolectric shadows. HttpGet's finish callback is shadowed to record id and data
 * pairs. The helpers opened, shown and click run pending main-looper work, then inspect the last
 * started activity or the dialogs.
 */
package com.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.ViewGroup;
import com.fenlania.deadventure.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilsTest.ShadowHttpGet.class)
public class UtilsTest {
    /**
     * Replaces HttpGet's finish callback with one that records each id and data pair. The list is
     * copy-on-write, so downloads finishing on other threads can add entries safely.
     */
    @Implements(HttpGet.class) public static class ShadowHttpGet {
        static final List<Object[]> calls = new CopyOnWriteArrayList<>();
        @Implementation protected void onFileDownloadFinished(int id, byte[] data) { calls.add(new Object[]{id, data}); }
    }

    ActivityController<DeadVenture> c;
    DeadVenture a;
    DeviceAndSystem d;
    AppRater r;

    @Before public void start() {
        // Clears both static singletons so nothing created for an earlier test's activity carries
        // over into this one.
        ReflectionHelpers.setStaticField(DeviceAndSystem.class, "instance", null);
        ReflectionHelpers.setStaticField(AppRater.class, "_instance", null);
        ShadowHttpGet.calls.clear();
        c = Robolectric.buildActivity(DeadVenture.class).setup();
        a = c.get();
        // Wipes the rater's saved launch counts and choices. The prompt tests below depend on
        // counting from zero.
        a.getSharedPreferences("apprater", 0).edit().clear().commit();
        // Throws away activities started during setup, so opened() reports only what the test
        // itself causes.
        shadowOf(a).clearNextStartedActivities();
        d = DeviceAndSystem.getInstance();
        r = AppRater.getInstance();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns the data URI of the next started activity, or null when nothing was started.
     */
    String opened() { idle(); Intent i = shadowOf(a).getNextStartedActivity(); return i == null ? null : i.getDataString(); }

    @Test public void localNotification() { // addLocalNotification: alarm, fire, post; cancel
        // The current time is read before scheduling; the trigger check below allows 1 s of slack
        // around it.
        long now = Calendar.getInstance().getTimeInMillis();
        d.addLocalNotification("n1", 60, "T", "M");
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        ScheduledAlarm al = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, al.getType());
        assertEquals(0, al.getWindowLengthMs());
        // A 60 s delay should put the trigger 60000 ms after now, within 1000 ms.
        assertEquals(60000, al.getTriggerAtMs() - now, 1000);
        d.addLocalNotification("n2", 5, "U", "V");
        // Cancelling n2 must remove only n2's alarm, leaving exactly the alarm scheduled for n1.
        d.cancelLocalNotifications("n2");
        assertEquals(Arrays.asList(al), am.getScheduledAlarms());
        // Firing n1's alarm and idling lets the notification be posted. It is then read back under
        // id 0.
        am.fireAlarm(al);
        idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(DeadVenture.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void deviceInfo() { // GetDeviceID fallbacks, type, OS, country, clipboard
        // With neither a serial nor an IMEI the id is "invalid id". Serial "AB1" gives "ser" plus
        // the lowercased serial, "serab1". An IMEI of "0" is passed over even with the phone
        // permission granted. "35A" gives "imei35a".
        assertEquals("invalid id", d.GetDeviceID());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "AB1");
        assertEquals("serab1", d.GetDeviceID());
        shadowOf(a.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("0");
        shadowOf((Application) a.getApplicationContext()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("serab1", d.GetDeviceID());
        shadowOf(a.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("35A");
        assertEquals("imei35a", d.GetDeviceID());
        ShadowBuild.setDevice("dev");
        ShadowBuild.setModel("Mod");
        ShadowBuild.setVersionRelease("9.1");
        // The device type is the device and the model joined by a space: "dev" and "Mod" give "dev
        // Mod".
        assertEquals("dev Mod", d.GetDeviceType());
        assertEquals("android", d.GetOSName());
        assertEquals("9.1", d.GetOSVersion());
        Locale l = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", d.getCountryCode());
        // Restores the default locale so later tests do not run under the French locale.
        Locale.setDefault(l);
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // An empty clipboard reads as null, not as an empty string.
        assertNull(d.getClipBoardText());
        cm.setPrimaryClip(ClipData.newPlainText("l", "hi"));
        assertEquals("hi", d.getClipBoardText());
    }

    @Test public void openUrl() { // OpenURL: browser with a network, toast without
        assertTrue(d.OpenURL("http://x.org/a"));
        assertEquals("http://x.org/a", opened());
        // With no active network OpenURL returns false and starts nothing, and a toast beginning
        // "Unfortunately" is shown instead.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(d.OpenURL("http://x.org/b"));
        assertNull(opened());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unfortunately"));
    }

    @Test public void powerAndVibrator() { // SetAutoPowerSave wake lock with onStart/onStop; vibrator
        // Turning auto power save off acquires a wake lock. Stopping the activity releases it and
        // starting the activity takes it again.
        d.SetAutoPowerSave(false);
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        assertTrue(w.isHeld());
        c.pause().stop();
        assertFalse(w.isHeld());
        c.start();
        assertTrue(w.isHeld());
        d.SetAutoPowerSave(true);
        // After power save is turned back on, the lock is still held at 14 s and released by 15 s,
        // so the release waits somewhere between 14 and 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(w.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(w.isHeld());
        // Once power save is on again, restarting the activity must not re-acquire the lock.
        c.stop().start();
        assertFalse(w.isHeld());
        ShadowVibrator v = shadowOf(a.getSystemService(Vibrator.class));
        v.setHasVibrator(false);
        assertFalse(d.HasVibrator());
        v.setHasVibrator(true);
        assertTrue(d.HasVibrator());
        d.Vibrate();
        assertTrue(v.isVibrating());
        // Vibrate runs the vibrator for 250 ms.
        assertEquals(250, v.getMilliseconds());
    }

    @Test public void files() throws Exception { // persistent data write/read/overwrite/erase, cache, assets
        FileHelper f = FileHelper.getInstance();
        // Data that was never written reads as an empty array rather than null. A second write
        // replaces the first rather than appending to it: writing {1,2,3} and then {4,5} reads
        // back {4,5}.
        assertEquals(0, f.readPersistentData("s").length);
        assertTrue(f.writePersistentData("s", new byte[]{1, 2, 3}));
        assertTrue(f.writePersistentData("s", new byte[]{4, 5}));
        assertArrayEquals(new byte[]{4, 5}, f.readPersistentData("s"));
        f.erasePersistentData("s");
        assertEquals(0, f.readPersistentData("s").length);
        // The cache directory is returned as a canonical path string.
        assertEquals(a.getCacheDir().getCanonicalPath(), f.getCacheDir());
        assertSame(a.getAssets(), f.getAssets());
    }

    // an HTTP server on this machine whose chunked body breaks off part-way
    static String cutOffServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; up to 5 connections can
        // wait to be accepted.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Serves each connection in turn until accept throws. The daemon flag set below stops
            // this loop from keeping the JVM alive.
            while (true) try (Socket k = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(k.getInputStream()));
                // Reads and discards the request headers up to the blank line that ends them.
                while (!in.readLine().isEmpty()) { }
                OutputStream out = k.getOutputStream();
                // Chunk sizes are hex: the first chunk announces 0x400 = 1024 bytes and delivers
                // them all. The second also announces 1024 but sends only 100, and the terminating
                // zero chunk never comes. Closing the socket at the end of the try leaves the body
                // cut off.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                out.write(new byte[1024]);
                out.write("\r\n400\r\n".getBytes());
                out.write(new byte[100]);
                out.flush();
            } catch (IOException e) { return; }
        });
        t.setDaemon(true);
        t.start();
        return "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/b";
    }

    @Test public void download() throws Exception { // HttpGet.download: bytes, unreadable URL, cut-off body, null link
        File t = File.createTempFile("dlx", ".bin");
        byte[] data = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(1).nextBytes(data);
        Files.write(t.toPath(), data);
        HttpGet h = HttpGet.getInstance();
        // A null link must still produce a callback, with id 9 and null data, once the looper
        // runs.
        h.download(9, null);
        idle();
        assertEquals(1, ShadowHttpGet.calls.size());
        assertEquals(9, ShadowHttpGet.calls.get(0)[0]);
        assertNull(ShadowHttpGet.calls.get(0)[1]);
        // A readable file URI should deliver all 3000 bytes. A missing file and the cut-off server
        // should each deliver null.
        h.download(7, t.toURI().toString());
        h.download(8, t.toURI() + "-missing");
        h.download(10, cutOffServer());
        // Polls for up to about 10 s until the null-link result and all three download results
        // have arrived.
        for (int i = 0; i < 500 && ShadowHttpGet.calls.size() < 4; i++) { Thread.sleep(20); idle(); }
        // Results are keyed by id, so the checks do not depend on the order the callbacks arrived
        // in.
        Map<Object, Object> got = new HashMap<>();
        for (Object[] x : ShadowHttpGet.calls) got.put(x[0], x[1]);
        assertArrayEquals(data, (byte[]) got.get(7));
        // containsKey tells a callback that arrived with null data apart from a callback that
        // never arrived.
        assertTrue(got.containsKey(8));
        assertNull(got.get(8));
        assertTrue(got.containsKey(10));
        assertNull(got.get(10));
        t.delete();
    }

    /**
     * Counts every dialog shown so far, not just the open ones, after running pending main-looper
     * work.
     */
    int shown() { idle(); return ShadowDialog.getShownDialogs().size(); }

    /**
     * Clicks child b of the first child of the latest dialog's content view. As the tests below
     * use it, 1 rates, 2 is no thanks and 3 is remind later.
     */
    void click(int b) { ViewGroup v = ShadowDialog.getLatestDialog().findViewById(android.R.id.content); ((ViewGroup) v.getChildAt(0)).getChildAt(b).performClick(); }

    @Test public void ratePrompt() { // appLaunched: prompt after 3 launches and 3 days; rate opens link
        // Three launches with no time passed show nothing. After 3 days a fourth launch shows the
        // prompt.
        for (int i = 0; i < 3; i++) r.appLaunched("market://d");
        assertEquals(0, shown());
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        r.appLaunched("market://d");
        assertEquals(1, shown());
        assertEquals("Rate " + a.getString(R.string.app_name), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // A further launch while the prompt is up must not show a second dialog.
        r.appLaunched("market://d");
        assertEquals(1, shown());
        // Rating opens the link passed to appLaunched and closes the dialog.
        click(1);
        assertEquals("market://d", opened());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void ratePromptRules() { // eventRaise counts; remind later restarts; no thanks stops; rateNow
        // With 3 days passed, one launch plus one eventRaise shows nothing, but a second
        // eventRaise shows the prompt. Events therefore add to the same count as launches.
        r.appLaunched("market://d");
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        r.eventRaise();
        assertEquals(0, shown());
        r.eventRaise();
        assertEquals(1, shown());
        // Remind later starts over. After 3 more days, two launches show nothing and the third
        // shows a second dialog.
        click(3);
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        r.appLaunched("market://d");
        r.appLaunched("market://d");
        assertEquals(1, shown());
        r.appLaunched("market://d");
        assertEquals(2, shown());
        // No thanks stops the prompt: 3 days later, a launch and an event show nothing more and
        // open no link.
        click(2);
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        r.appLaunched("market://d");
        r.eventRaise();
        assertEquals(2, shown());
        assertNull(opened());
        // rateNow opens the link directly even after no thanks. With no active network it returns
        // false and opens nothing.
        assertTrue(r.rateNow());
        assertEquals("market://d", opened());
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(r.rateNow());
        assertNull(opened());
    }

    @Test public void notificationActivityOpens() { // NotificationActivity starts
        // The activity must not be finishing right after it is created, started and resumed.
        assertFalse(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
    }
}
