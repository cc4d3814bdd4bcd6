/*
 * Reads aggregated statistics from the system UsageStatsManager to report how long one package
 * spent in the foreground over a fixed recent window.
 */
package app.util;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 应用使用情况统计帮助类
 */
public final class UsageStatsHelper {
    public static UsageStatsHelper instance;

    /**
     * 返回最近20天内的前台时间，单位：毫秒；无统计数据时返回0
     */
    public static long getForegroundTime(@NonNull Context context, @NonNull String targetPackageName) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long end = System.currentTimeMillis();
        // 1000*60*60*24*20 = 1,728,000,000 ms, which still fits in an int, so start is exactly 20
        // days before end.
        long start = end - 1000 * 60 * 60 * 24 * 20;

        if (usageStatsManager == null) {
            return 0;
        }

        // The aggregated map is keyed by package name; a package with no statistics in the window
        // has no entry and yields 0 below.
        UsageStats usageStats = usageStatsManager
                .queryAndAggregateUsageStats(start, end)
                .get(targetPackageName);

        if (usageStats != null) {
            return usageStats.getTotalTimeInForeground();
        }

        return 0;
    }
}
