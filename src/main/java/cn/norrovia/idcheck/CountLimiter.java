/*
 * Keeps per-key counters with a maximum and a reset mode, persisted as strings through PrefsHelper
 * and mirrored in static in-memory maps. setLimit records the maximum, the mode and, for interval
 * mode, a length in milliseconds; addCount raises the stored count; isOverLimit checks whether
 * adding more would pass the maximum. getCurrentCount, used by both addCount and isOverLimit,
 * first asks isInCurrentPeriod, which compares the last reset time with now by calendar day, week,
 * month, year or elapsed milliseconds; when the period is over the count drops to 0 and the reset
 * time becomes now.
 */
package cn.norrovia.idcheck;

import android.content.Context;

import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.PrefsHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 限制器
 */
public class CountLimiter {
    private static final String logTag = "ULCountTool";
    
    /**
     * Mode values are stored per key and choose how isInCurrentPeriod tests the period; a key
     * never given a limit reads as MODE_NONE because missing prefs parse as 0.
     */
    protected static final int MODE_NONE = 0; // 没有设置上限
    protected static final int MODE_DAY = 1;
    protected static final int MODE_WEEK = 2;
    protected static final int MODE_MONTH = 3;
    protected static final int MODE_YEAR = 4;
    protected static final int MODE_INTERVAL = 5; // 时间间隔计数
    protected static final int MODE_ONCE = 6; // 单次上限
    
    /**
     * Created lazily on first call; the counter state itself lives in the static maps below, not
     * in the instance.
     */
    private static CountLimiter instance;
    
    protected static CountLimiter getInstance() {
        if (instance == null) {
            instance = new CountLimiter();
        }
        
        return instance;
    }
    
    /**
     * Each constant names a preference group; the object key is the entry inside it, and every
     * value is saved as a decimal string.
     */
    protected static final String COUNT_MAP_KEY = "countMap";
    protected static final String COUNT_MAX_MAP_KEY = "countMaxMap";
    protected static final String COUNT_TIME_MAP_KEY = "countTimeMap";
    protected static final String COUNT_INTERVAL_MODE_MAP_KEY = "countIntervalModeMap";
    protected static final String COUNT_INTERVAL_MAP_KEY = "countIntervalMap";
    
    /**
     * The caches are filled on first read and written through on every store; nothing in this
     * class clears them, so once a key is cached its stored preference is not read again.
     */
    protected static Map<String, Integer> countCache = new HashMap<>();
    protected static Map<String, Integer> maxCountCache = new HashMap<>();
    protected static Map<String, Long> timeCache = new HashMap<>(); // 上次累计时间
    protected static Map<String, Integer> intervalModeCache = new HashMap<>(); // 限制模式
    protected static Map<String, Integer> intervalCache = new HashMap<>(); // 最小间隔时间

    /**
     * A cache hit returns at once; otherwise the stored string is parsed and cached. A missing
     * entry parses as 0, and a non-numeric stored string makes parseInt throw
     * NumberFormatException.
     */
    private int loadInt(Context context, Map<String, Integer> cacheMap, String storeKey, String objKey) {
        if (cacheMap.containsKey(objKey)) {
            return cacheMap.get(objKey);
        } else {
            String valStr = readPref(context, storeKey, objKey);
            int value = Integer.parseInt(valStr);
            cacheMap.put(objKey, value);
            return value;
        }
    }

    // 统一累计上限入口
    private int getCurrentCount(Context context, String objKey) {
        // Reading the count can also reset it: outside the current period the count becomes 0 and
        // the reset time becomes now, both stored. Under MODE_NONE the period check is always
        // false, so every call resets.
        int cnt = loadInt(context, countCache, COUNT_MAP_KEY, objKey);
        
        // 不在当前周期
        if (!isInCurrentPeriod(context, objKey)) {
            // 重置累计信息
            cnt = 0;
            storeInt(context, countCache, COUNT_MAP_KEY, objKey, cnt);
            storeLong(context, timeCache, COUNT_TIME_MAP_KEY, objKey, System.currentTimeMillis());
        }
        
        return cnt;
    }
    
    /**
     * Same as loadInt for long values; an unset reset time loads as 0, which lies outside any day,
     * week, month or year period of the present.
     */
    private long loadLong(Context context, Map<String, Long> cacheMap, String storeKey, String objKey) {
        if (cacheMap.containsKey(objKey)) {
            return cacheMap.get(objKey);
        } else {
            String valStr = readPref(context, storeKey, objKey);
            long value = Long.parseLong(valStr);
            cacheMap.put(objKey, value);
            return value;
        }
    }
    
    /**
     * Null keys and absent entries both yield "0", so the loaders always get a parseable default.
     */
    private String readPref(Context context, String storeKey, String objKey) {
        if (null == storeKey || null == objKey) {
            return "0";
        }
        if (!PrefsHelper.getInstance().contains(context, storeKey, objKey)) {
            return "0";
        }
        
        return PrefsHelper.getInstance().getString(context, storeKey, objKey, "0");
    }
    
    /**
     * Cache and preference are set together so later loads agree with what was stored.
     */
    private void storeInt(Context context, Map<String, Integer> cacheMap, String storeKey, String objKey, int value) {
        cacheMap.put(objKey, value);
        writePref(context, storeKey, objKey, String.valueOf(value));
    }
    
    private void storeLong(Context context, Map<String, Long> cacheMap, String storeKey, String objKey, long value) {
        cacheMap.put(objKey, value);
        writePref(context, storeKey, objKey, String.valueOf(value));
    }
    
    private void writePref(Context context, String storeKey, String objKey, String value) {
        if (null == storeKey || null == objKey) {
            return;
        }
        PrefsHelper.getInstance().putString(context, storeKey, objKey, value);
    }
    
    /**
     * 判断累计后是否超过上限
     * @param context
     * @param objKey
     * @param addCnt
     * @return
     */
    protected boolean isOverLimit(Context context, String objKey, int addCnt) {
        // The count is fetched, and reset if stale, before the period check, so that check sees a
        // fresh reset time in calendar modes. Example: maxCount 3, stored count 2, addCnt 2 gives
        // 4 > 3, so true; addCnt 1 gives 3, so false. MODE_NONE and unknown modes return false.
        int maxCount = loadInt(context, maxCountCache, COUNT_MAX_MAP_KEY, objKey);
        int mode = loadInt(context, intervalModeCache, COUNT_INTERVAL_MODE_MAP_KEY, objKey);
        int cnt = getCurrentCount(context, objKey);
         
        int afterCnt = cnt + addCnt;
        
        if (!isInCurrentPeriod(context, objKey)) {
            return false;
        }
        
        switch (mode) {
            case MODE_DAY:
            case MODE_WEEK:
            case MODE_MONTH:
            case MODE_YEAR:
            case MODE_INTERVAL:
            case MODE_ONCE:
                // 累计后超过上限
                if (afterCnt > maxCount) {
                    return true;
                }
                break;
            default:
                break;
        }
        
        return false;
    }
    
    /**
     * 获取存档里的本地存储
     * @param context
     * @param objKey
     * @param storeKey
     * @return
     */
    protected Number getStoredNumber(Context context, String objKey, String storeKey) {
        // Returns a boxed Integer, or a Long for the time key, without the period reset that
        // getCurrentCount applies; an unknown store key gives 0, and a null one throws
        // NullPointerException from the string switch.
        Number num = 0;
        switch (storeKey) {
            case COUNT_TIME_MAP_KEY:
                num = loadLong(context, timeCache, COUNT_TIME_MAP_KEY, objKey);
                break;
            case COUNT_MAX_MAP_KEY:
                num = loadInt(context, maxCountCache, COUNT_MAX_MAP_KEY, objKey);
                break;
            case COUNT_MAP_KEY:
                num = loadInt(context, countCache, COUNT_MAP_KEY, objKey);
                break;
            case COUNT_INTERVAL_MODE_MAP_KEY:
                num = loadInt(context, intervalModeCache, COUNT_INTERVAL_MODE_MAP_KEY, objKey);
                break;
            case COUNT_INTERVAL_MAP_KEY:
                num = loadInt(context, intervalCache, COUNT_INTERVAL_MAP_KEY, objKey);
                break;
            default:
                break;
        }
        
        return num;
    }
    
    public void reset() {

    }
    
    // 不同模式，这个方法的判定逻辑不同
    protected boolean isInCurrentPeriod(Context context, String objKey) {
        // Both times are split with the device's default Calendar. Example for MODE_DAY: last
        // reset on day-of-year 45 and now day 46 of the same year gives false; MODE_INTERVAL with
        // 60000 ms stored and 30000 ms elapsed gives true. MODE_ONCE is always in period, so its
        // count is never reset by time.
        long lastTime = loadLong(context, timeCache, COUNT_TIME_MAP_KEY, objKey);
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastTime);
        int lastTimeYear = cal.get(Calendar.YEAR);
        int lastTimeMonth = cal.get(Calendar.MONTH) + 1;
        int lastTimeWeek = cal.get(Calendar.WEEK_OF_YEAR);
        int lastTimeDay = cal.get(Calendar.DAY_OF_YEAR);
        
        cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        int nowYear = cal.get(Calendar.YEAR);
        int nowMonth = cal.get(Calendar.MONTH) + 1;
        int nowWeek = cal.get(Calendar.WEEK_OF_YEAR);
        int nowDay = cal.get(Calendar.DAY_OF_YEAR);
        
        int limitMode = loadInt(context, intervalModeCache, COUNT_INTERVAL_MODE_MAP_KEY, objKey);
        
        switch (limitMode) {
            case MODE_DAY:
                if (nowYear == lastTimeYear && nowDay == lastTimeDay) {
                    return true;
                }
                break;
            case MODE_WEEK:
                if (nowYear == lastTimeYear && nowWeek == lastTimeWeek) {
                    return true;
                }
                break;
            case MODE_MONTH:
                if (nowYear == lastTimeYear && nowMonth == lastTimeMonth) {
                    return true;
                }
                break;
            case MODE_YEAR:
                if (nowYear == lastTimeYear) {
                    return true;
                }
                break;
            case MODE_INTERVAL:
                int interval = loadInt(context, intervalCache, COUNT_INTERVAL_MAP_KEY, objKey); // 单位：毫秒
                if (now - lastTime < interval) {
                    return true;
                }
                break;
            case MODE_ONCE:
                return true;
            
            case MODE_NONE:
                break;
                
            default:
                break;
        }
        
        return false;
    }
    
    protected void addCount(Context context, String objKey, int count) {
        // The switch only logs; in every mode the count goes through getCurrentCount, so a stale
        // period is zeroed before count is added and stored.
        int limitMode = loadInt(context, intervalModeCache, COUNT_INTERVAL_MODE_MAP_KEY, objKey);
        switch (limitMode) {
            case MODE_NONE:
                Logger.info(logTag, "没有设置上限，不做存档");
                break;
            case MODE_ONCE:
                Logger.info(logTag, "单次上限，不做存档");
                break;
            
            default:
                break;
        }
        
        int oldCount = getCurrentCount(context, objKey);
        int newCount = oldCount + count;
        
        // 增加累计
        storeInt(context, countCache, COUNT_MAP_KEY, objKey, newCount);
    }
    
    // 设定的时候，把缓存也刷下
    protected void setLimit(Context context, String objKey, int maxCount, int intervalMode, int intervalMills) {
        // Max and mode are stored before the period check so it uses the new mode. The interval is
        // written after that check, so under MODE_INTERVAL the check uses the interval cached
        // before this call.
        storeInt(context, maxCountCache, COUNT_MAX_MAP_KEY, objKey, maxCount);
        storeInt(context, intervalModeCache, COUNT_INTERVAL_MODE_MAP_KEY, objKey, intervalMode);

        // 主动的把缓存刷下
        if (!isInCurrentPeriod(context, objKey)) {
            // 重置累计信息
            storeInt(context, countCache, COUNT_MAP_KEY, objKey, 0);
            storeLong(context, timeCache, COUNT_TIME_MAP_KEY, objKey, System.currentTimeMillis());
        }
        
        if (MODE_INTERVAL == intervalMode) {
            storeInt(context, intervalCache, COUNT_INTERVAL_MAP_KEY, objKey, intervalMills); // 单位是毫秒
        }
    }
}
