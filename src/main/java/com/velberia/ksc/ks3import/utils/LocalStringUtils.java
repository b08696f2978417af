/*
 * String helpers for the importer: cleanup of '/' separators in paths, lenient number parsing, a
 * percentage formatter and a duration formatter. The parsers return null for null, empty or
 * unparsable input and log parse errors instead of throwing. The separator trimmers throw
 * IllegalArgumentException for blank or all-slash input.
 */
package com.velberia.ksc.ks3import.utils;

import com.ksyun.ks3.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStringUtils {
    static Logger logger = LoggerFactory.getLogger(LocalStringUtils.class) ;
    static final char SEPERATOR = '/' ;
    /**
     * Maps each space, colon, slash and backslash to an underscore, e.g. a/b c:d becomes a_b_c_d.
     */
    public static String replaceSpecialStr(String src) {
        return src.replace(" ", "_").replace(":","_")
                        .replace("/","_").replace("\\", "_") ;
    }

    public static Integer parseInt(String intStr) {
        Integer intRet = null ;
        try {
            if(intStr != null && !intStr.isEmpty()) {
                intRet = Integer.parseInt(intStr) ;
            }
        }catch (NumberFormatException e) {
            // Out-of-range input such as 3000000000 also lands here and yields null.
            logger.error(e.getMessage(), e);
        }
        return  intRet ;
    }

    public static Long parseLong(String longStr) {
        Long longRet = null ;
        try {
            if(longStr != null && !longStr.isEmpty()) {
                longRet = Long.parseLong(longStr) ;
            }
        }catch (NumberFormatException e) {
            logger.error(e.getMessage(), e);
        }
        return  longRet ;
    }

    /**
     * Collapses each run of '/' into one but keeps a leading or trailing one, e.g. //a///b/
     * becomes /a/b/; a null argument throws NullPointerException.
     */
    public static String removeRepeatSeperator(String srcStr) {
        StringBuilder res = new StringBuilder();
        boolean lastCharIsSeperator = false ;
        for(char c : srcStr.toCharArray()) {
            if(c == LocalStringUtils.SEPERATOR) {
                if(!lastCharIsSeperator) {
                    res.append(c);
                }
                lastCharIsSeperator = true ;
            }else {
                res.append(c);
                lastCharIsSeperator = false ;
            }
        }

        return res.toString();
    }

    //移除/ , 比如///photo////1.jpg ==> photo////1.jpg
    public static String removeHeadAndTailSeperator(String srcStr) {
        // Scans inward from both ends and keeps inner runs, e.g. ///photo////1.jpg// gives a start
        // index of 3 and an end at the final g, returning photo////1.jpg.
        if(StringUtils.isBlank(srcStr))
            throw new IllegalArgumentException("src str is blank");

        String res = null;
        int startIdx = -1 , endIdx = -1 ;
        char[] chars = srcStr.toCharArray() ;
        int length = chars.length ;
        for(int i = 0 ; i < length ; i++) {
            if(chars[i] != LocalStringUtils.SEPERATOR) {
                startIdx = i ;
                break ;
            }
        }
        if(startIdx == -1)
            throw new IllegalArgumentException("srcStr=" + srcStr + " only have /") ;

        for(int i = length - 1 ; i >= 0 ; i--) {
            if(chars[i] != SEPERATOR) {
                endIdx = i ;
                break ;
            }
        }
        if(endIdx == -1)
            throw new IllegalArgumentException("srcStr=" + srcStr + " only have /") ;

        res = srcStr.substring(startIdx, endIdx+1);
        return res ;
    }

    //移除/ , 比如///photo////1.jpg ==> photo////1.jpg
    public static String removeHeadSeperator(String srcStr) {
        // Uses the same front scan as above but keeps everything to the end, so trailing slashes
        // survive: //a/ becomes a/.
        if(StringUtils.isBlank(srcStr)) throw new IllegalArgumentException("src str is blank");
        int startIdx = -1 , endIdx = -1 ;
        char[] chars = srcStr.toCharArray() ;
        int length = chars.length ;
        for(int i = 0 ; i < length ; i++) {
            if(chars[i] != LocalStringUtils.SEPERATOR) {
                startIdx = i ;
                break ;
            }
        }

        if(startIdx == -1) throw new IllegalArgumentException("srcStr=" + srcStr + " only have /") ;

        return srcStr.substring(startIdx, length);
    }

    /**
     * Formats x/total with two decimals, e.g. 1 and 3 give 33.33%. A zero total produces an
     * infinite or NaN ratio rather than an exception, and a null argument throws on unboxing.
     */
    public static String getPercent(Long x,Long total){
        double xDouble = ((double)x.longValue()) * 1.0 ;
        double tmpResult =xDouble/total;
        DecimalFormat decimalFormat=new DecimalFormat("0.00%");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        return decimalFormat.format(tmpResult);//format 返回的是字符串
    }

    public static String getSystemEncode() {
        return System.getProperty("file.encoding");
    }

    /**
     * date类 时间差
     * @param endDate 结束时间
     * @param startDate 开始时间
     * @return
     */
    public static String  getDatePoor(Date endDate, Date startDate) {

        // Splits the millisecond gap into whole days, remaining hours and remaining minutes,
        // dropping seconds; e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute. A start after the
        // end gives negative parts.
        long diff = endDate.getTime() - startDate.getTime();
        long day = diff / nd;
        long hour = diff % nd / nh;
        long min = diff % nd % nh / nm;

        return day+"天"+hour+"小时"+min+"分钟";
    }

    /**
     * These are compile-time constants, so they hold their values before any call even though they
     * are declared after getDatePoor.
     */
    private static final long nd = 1000 * 24 * 60 * 60;// 一天的毫秒数
    private static final long nh = 1000 * 60 * 60;// 一小时的毫秒数
    private static final long nm = 1000 * 60;// 一分钟的毫秒数
}
