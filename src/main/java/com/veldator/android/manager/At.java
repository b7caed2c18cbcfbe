/*
 * Turns timestamps from Compatible items into TextView texts: show and showStatic write a relative
 * age with a unit suffix and the ago text, while showDate writes a today, yesterday or full
 * calendar date. A Runnable on App.main sets the reference time now from the system clock plus an
 * offset, clears both text caches, redraws each registered view and then schedules itself again.
 * Ages under a minute are cached in cacheFast and older ones in cacheSlow. Whether cacheFast held
 * entries decides whether the next run comes after the fast or the slow delay. startup loads the
 * localized texts and starts this loop; shutdown stops it.
 */
package com.veldator.android.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Config;
import com.veldator.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class At extends App.Manager {
    private static final long MINUTE = TimeUnit.MINUTES.toSeconds(1);
    private static final long HOUR = TimeUnit.HOURS.toSeconds(1);
    private static final long DAY_SECONDS = TimeUnit.DAYS.toSeconds(1);
    /**
     * This one is in milliseconds, unlike its second-based neighbours, because showInternalDate
     * compares it with a millisecond difference: 86400 * 2 * 1000 = 172,800,000.
     */
    private static final long TWO_DAYS_MILLIS = DAY_SECONDS * 2 * 1000;
    private static final long WEEK_SECONDS = DAY_SECONDS * 7;

    private static final SimpleDateFormat DF_BASIC = new SimpleDateFormat(", HH:mm");
    private static final SimpleDateFormat DF_FULL = new SimpleDateFormat("EEEE, MMM dd, HH:mm");

    private static final Calendar calToday = Calendar.getInstance();
    private static final Calendar calOther = Calendar.getInstance();

    /**
     * now changes only on a tick or in setOrigin, so between ticks every age is measured against
     * the same frozen value; diff is the offset added to the system clock.
     */
    private long diff, now;
    private final Runnable actionUpdateNow = new Runnable() {
        @Override
        public void run() {
            now = diff + System.currentTimeMillis();
            // This is read before clearing: if any under-a-minute text was on screen, the next run
            // comes after the fast interval, otherwise after the slow one.
            boolean wasEmpty = cacheFast.isEmpty();
            cacheFast.clear();
            // Minutes and hours move on too, at the latest by the next slow tick.
            cacheSlow.clear();
            redrawViews();
            if (wasEmpty) {
                App.main.postDelayed(actionUpdateNow, Config.AT_INTERVAL_SLOW_MILLIS);
            } else {
                App.main.postDelayed(actionUpdateNow, Config.AT_INTERVAL_FAST_MILLIS);
            }
        }
    };

    private final WeakHashMap<Compatible, String> cacheFast = new WeakHashMap<>();
    private final WeakHashMap<Compatible, String> cacheSlow = new WeakHashMap<>();

    /**
     * Each TextView keeps only the last Compatible shown in it, so a reused view replaces its
     * entry; the weak keys drop views once they are collected.
     */
    private final WeakHashMap<TextView, Compatible> views = new WeakHashMap<>();

    private String ago, secondSuffix, minuteSuffix, hourSuffix, daySuffix, weekSuffix;
    private String today, yesterday;

    @Override
    protected void startup(Context holder) {
        diff = 0L;
        loadTextes(holder);
        actionUpdateNow.run();
    }

    @Override
    protected void configUpdated(Context holder) {
        loadTextes(holder);
        // The cached texts still hold the old strings, so they are dropped. Clearing also forgets
        // every registered view, and such a view is not redrawn until show is called for it again.
        clearCache();
    }

    @Override
    protected void shutdown(Context holder) {
        App.main.removeCallbacks(actionUpdateNow);
        clearCache();
    }

    private void loadTextes(Context holder) {
        ago = holder.getString(R.string.at_ago);
        secondSuffix = holder.getString(R.string.at_s);
        minuteSuffix = holder.getString(R.string.at_m);
        hourSuffix = holder.getString(R.string.at_h);
        daySuffix = holder.getString(R.string.at_d);
        weekSuffix = holder.getString(R.string.at_w);
        today = holder.getString(R.string.match_messages_date_separator_today);
        yesterday = holder.getString(R.string.match_messages_date_separator_yesterday);
    }

    private void clearCache() {
        cacheFast.clear();
        cacheSlow.clear();
        views.clear();
    }

    /**
     * Sets now to origin and keeps the gap to the local clock as diff, so later ticks follow
     * origin's timeline. For example, if origin is 5000 ms ahead of the system clock, each tick
     * sets now to the system time plus 5000.
     */
    void setOrigin(long origin) {
        now = System.currentTimeMillis();
        diff = origin - now;
        now += diff;
    }

    long now() {
        return now;
    }

    public void showDate(Compatible compatible, TextView textView) {
        showInternalDate(compatible, textView);
    }

    private void showInternalDate(Compatible compatible, TextView textView) {
        long date = compatible.getAt();
        String result;

        // Only dates less than two days before now can be today or yesterday. A date after now
        // gives a negative difference and also takes this branch.
        if (now - date < TWO_DAYS_MILLIS) {
            calToday.setTimeInMillis(now);
            calOther.setTimeInMillis(date);

            if (calToday.get(Calendar.DAY_OF_YEAR) == calOther.get(Calendar.DAY_OF_YEAR)) {
                result = today + DF_BASIC.format(date);
            } else {
                // only the calendar day right before today counts as "yesterday"
                calToday.add(Calendar.DAY_OF_YEAR, -1);
                if (calToday.get(Calendar.YEAR) == calOther.get(Calendar.YEAR)
                        && calToday.get(Calendar.DAY_OF_YEAR) == calOther.get(Calendar.DAY_OF_YEAR)) {
                    result = yesterday + DF_BASIC.format(date);
                } else {
                    result = DF_FULL.format(date);
                }
            }
        } else {
            result = DF_FULL.format(date);
        }

        textView.setText(result);
    }

    /**
     * Unlike showDate, this registers the view for redraws on each tick. When cacheFast holds any
     * entry, the pending tick is removed and posted again after the fast interval, so a fresh
     * seconds value starts updating quickly.
     */
    public void show(Compatible compatible, TextView textView) {
        showStatic(compatible, textView);
        views.put(textView, compatible);

        if (!cacheFast.isEmpty()) {
            App.main.removeCallbacks(actionUpdateNow);
            App.main.postDelayed(actionUpdateNow, Config.AT_INTERVAL_FAST_MILLIS);
        }
    }

    public void showStatic(Compatible compatible, TextView textView) {
        String result = cacheFast.get(compatible);

        if (result == null) {
            result = cacheSlow.get(compatible);
        }

        if (result == null) {
            Formatted formatted = format(compatible.getAt());

            result = formatted.text + " " + ago;

            if (formatted.isFast) {
                cacheFast.put(compatible, result);
            } else {
                cacheSlow.put(compatible, result);
            }
        }

        textView.setText(result);
    }

    public interface Compatible {
        /**
         * Must not return null, since callers unbox it to a long and a null throws
         * NullPointerException.
         */
        Long getAt();
    }

    /**
     * The local diff shadows the offset field and holds only the age. The absolute value means a
     * future date reads like a past one. For a date 90 s before now, delta is 90, which is not
     * below MINUTE, so the text is 90 / 60 = 1 plus the minute suffix, with isFast false. 45 s
     * gives 45 plus the second suffix, with isFast true.
     */
    public Formatted format(long date) {
        long diff = now - date;
        long delta = Math.abs(diff) / 1000L;

        if (delta < MINUTE) {
            return new Formatted(delta + secondSuffix, true);
        } else if (delta < HOUR) {
            return new Formatted((delta / MINUTE) + minuteSuffix, false);
        } else if (delta < DAY_SECONDS) {
            return new Formatted((delta / HOUR) + hourSuffix, false);
        } else if (delta < WEEK_SECONDS) {
            return new Formatted((delta / DAY_SECONDS) + daySuffix, false);
        } else {
            return new Formatted((delta / WEEK_SECONDS) + weekSuffix, false);
        }
    }

    public static class Formatted {
        public final String text;
        final boolean isFast;

        Formatted(String text, boolean isFast) {
            this.text = text;
            this.isFast = isFast;
        }
    }

    private void redrawViews() {
        for (Map.Entry<TextView, Compatible> item : views.entrySet()) {
            showStatic(item.getValue(), item.getKey());
        }
    }
}
