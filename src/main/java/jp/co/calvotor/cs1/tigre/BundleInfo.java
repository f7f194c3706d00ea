/*
 * Provides static helpers that read the Unity player's current activity to report the app's
 * package name, version name and a UUID, and that format times as strings. There are two kinds of
 * time formatting. Methods taking a numeric form string render the current time plus an offset, in
 * Asia/Tokyo, using a pattern from s_FormatList_DateTime. Methods taking epoch seconds use a
 * caller-given locale code and time zone id. The format tables are constant and are the only state
 * shared.
 */
package jp.co.calvotor.cs1.tigre;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BundleInfo
{
    private static String TAG = "Unity:BundleInfo";

    /**
     * This needs a live UnityPlayer.currentActivity; the ID itself comes from UUIDGen, given the
     * application context.
     */
    public static String getUUID()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context applicationContext = activity.getApplicationContext();

        return UUIDGen.getUUIDbyContext(applicationContext);
    }

    /**
     * form is a decimal index, e.g. "2" selects "yyyy/MM/dd HH:mm:ss". A non-numeric form throws
     * NumberFormatException, and an index outside 0..3 throws ArrayIndexOutOfBoundsException. Day
     * names follow the default locale.
     */
    private static String getSystemDateTimeInternal(String form, Date date, String[] formatList)
    {
        int form_value = Integer.parseInt(form);
        String format = formatList[form_value];
        SimpleDateFormat fmt_date = new SimpleDateFormat(format);
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        fmt_date.setTimeZone(tz);
        return fmt_date.format(date);
    }

    /**
     * sec is an offset from now, e.g. 3600 renders the time one hour ahead; zero skips the add.
     */
    public static String getSystemDateTime(String form, long sec)
    {
        Calendar calendar = Calendar.getInstance();
        if (sec != 0)
            calendar.add(Calendar.SECOND, (int) sec);

        return getSystemDateTimeInternal(form, calendar.getTime(), s_FormatList_DateTime);
    }

    private static final String[] s_FormatList_DateTime =
    { "yyyy年MM月dd日 EEEE HH時mm分ss秒 zzz", "yyyy年MM月dd日 HH:mm:ss zzz",
            "yyyy/MM/dd HH:mm:ss", "yy/MM/dd HH:mm", };

    /**
     * Indices 0 and 1 hold the same pattern, so styles 0 and 1 print identically.
     */
    private static final String[] s_FormatList_Date =
    { "yyyy年MM月dd日", "yyyy年MM月dd日", "yyyy/MM/dd", "yy/MM/dd", };

    public static String getSystemDate(long sec, String loc, String tz, int style)
    {
        Log.d(TAG, "getSystemDate:" + sec + ", " + loc + ", " + tz + ", " + style);
        // An unrecognised zone id makes TimeZone fall back to GMT.
        TimeZone timeZone =TimeZone.getTimeZone(tz);

        Locale locale = new Locale(loc);


        Calendar calendar = Calendar.getInstance(timeZone, locale);
        Date date = calendar.getTime();


        // The calendar only supplies a Date object; its time is replaced with absolute epoch
        // seconds converted to milliseconds, e.g. 86400 becomes 86400000, which is 1970-01-02 in
        // UTC.
        date.setTime(sec * 1000);

        String fmt = s_FormatList_Date[style];
        SimpleDateFormat formatter = new SimpleDateFormat(fmt, locale);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * This works like the offset version above, but the offset is in milliseconds.
     */
    public static String getSystemDateTime0(String form, long msec)
    {
        Calendar calendar = Calendar.getInstance();
        if (msec != 0)
            calendar.add(Calendar.MILLISECOND, (int) msec);

        return getSystemDateTimeInternal(form, calendar.getTime(), s_FormatList_DateTime);
    }

    /**
     * This returns null, after logging, when the package lookup fails.
     */
    public static String getVersionName()
    {
        String res = null;
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            res = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return res;
    }

    public static String getPackageName()
    {
        String res = null;
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            res = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return res;
    }


    /**
     * fmt is a raw SimpleDateFormat pattern; loc is not given to the formatter, so names follow
     * the default locale.
     */
    public static String getSystemDateTimeFmt(long sec, String fmt, String loc, String tz)
    {
        TimeZone timeZone =TimeZone.getTimeZone(tz);

        Locale locale = new Locale(loc);


        Calendar calendar = Calendar.getInstance(timeZone, locale);
        Date date = calendar.getTime();


        date.setTime(sec * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * style indexes s_FormatList_DateTime (0..3) and the caller's zone is used rather than Tokyo;
     * loc only reaches the calendar, not the formatter.
     */
    public static String getSystemDateTime(long sec, String loc, String tz, int style)
    {

        TimeZone timeZone =TimeZone.getTimeZone(tz);
        Locale locale = new Locale(loc);
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        Date date = calendar.getTime();
        date.setTime(sec * 1000);
        String format = s_FormatList_DateTime[style];
        SimpleDateFormat fmt_date = new SimpleDateFormat(format);
        fmt_date.setTimeZone(timeZone);
        String res = fmt_date.format(date);
        Log.i(TAG, "style:" + style + "=>" + res);

        return res;

    }

}
