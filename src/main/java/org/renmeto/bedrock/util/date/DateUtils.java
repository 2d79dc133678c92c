package org.renmeto.bedrock.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 *
 */
public class DateUtils {

    /**
     * 标准日期时间格式
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {

    }

    /**
     * 将 yyyy-MM-dd HH:mm:ss 格式的字符串转为日期
     *
     * @param dateStr 日期字符串
     * @return 日期
     * @throws ParseException 无法解析时抛出
     */
    public static Date strDateFormat(String dateStr) throws ParseException {
        return new SimpleDateFormat(DATE_TIME_PATTERN).parse(dateStr);
    }
}
