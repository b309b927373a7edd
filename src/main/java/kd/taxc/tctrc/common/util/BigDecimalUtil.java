package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BigDecimalUtil {
    private static final Log LOGGER = LogFactory.getLog(BigDecimalUtil.class);
    /**
     * BigDecimal四舍五入
     * @param dec 数据
     */
    public static BigDecimal setScale(Object dec) {
        return setScale(dec,2);
    }
    /**
     * BigDecimal四舍五入
     * @param dec 数据
     * @param scale 小数位数
     */
    public static BigDecimal setScale(Object dec, int scale) {
        BigDecimal bigDecimal = toBigDecimal(dec);
        if(bigDecimal==null)return BigDecimal.ZERO;
        // HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
        return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * BigDecimal相减
     * @param dec1 数据1
     * @param dec2 数据2
     */
    public static BigDecimal subtractObject(Object dec1, Object dec2) {
        // Returns null only when both inputs are null. A single null counts as zero, so (null, 5)
        // gives -5.
        if (dec1 != null || dec2 != null) {
            return toBigDecimal(dec1).subtract(toBigDecimal(dec2));
        }
        return null;
    }
    /**
     * BigDecimal相减 BigDecimal四舍五入
     * @param dec1 数据1
     * @param dec2 数据2
     * @param scale 小数位数
     */
    public static BigDecimal subtractObject(Object dec1, Object dec2,int scale) {
        if (dec1 != null || dec2 != null) {
            return toBigDecimal(dec1).subtract(toBigDecimal(dec2)).setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        return null;
    }
    /**
     * BigDecimal除法 四舍五入
     * @param dec1 数据1
     * @param dec2 数据2
     * @param scale 小数位数
     */
    public static BigDecimal divideObject(Object dec1, Object dec2, int scale) {
        return divideObject(dec1,dec2,scale,BigDecimal.ROUND_HALF_UP);
    }
    /**
     * BigDecimal除法
     * @param dec1 数据1
     * @param dec2 数据2
     * @param scale 小数位数
     * @param roundingMode 舍入策略
     */
    public static BigDecimal divideObject(Object dec1, Object dec2, int scale, int roundingMode) {
        // Returns null when both inputs are null or when the divisor is zero, null or unparsable.
        // A null dividend with a nonzero divisor gives zero. Example: (10, 3, 2) gives 3.33.
        if (dec1 == null && dec2 == null) {
            return null;
        }
        if(toBigDecimal(dec2).signum()==0){    // 判断除数为零
            return null;
        }
        return toBigDecimal(dec1).divide(toBigDecimal(dec2), scale, roundingMode);
    }
    /**
     * BigDecimal 乘法 BigDecimal四舍六入五成双
     * @param dec1 数据1
     * @param dec2 数据2
     * @param scale 小数位数
     */
    public static BigDecimal multiplyObject(Object dec1, Object dec2 ,int scale) {
        // Unlike add and subtract, a null in either operand returns null. HALF_EVEN rounds ties to
        // the even digit: 2.345 gives 2.34 and 2.355 gives 2.36.
        if (dec1 != null && dec2 != null) {
            BigDecimal obj= toBigDecimal(dec1).multiply(toBigDecimal(dec2));
            return  obj.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return  null;
}
    /**
     * BigDecimal 乘法
     * @param dec1 数据1
     * @param dec2 数据2
     * @param scale 小数位数
     */
    public static BigDecimal multiplyObject(Object dec1, Object dec2 ,int scale,int roundingMode) {
        if (dec1 != null && dec2 != null) {
            BigDecimal obj= toBigDecimal(dec1).multiply(toBigDecimal(dec2));
            return  obj.setScale(scale, roundingMode);
        }
        return  null;
    }
    /**
     * BigDecimal相加
     * @param dec1 数据1
     * @param dec2 数据2
     */
    public static BigDecimal addObject(Object dec1,Object dec2) {
        if (dec1 != null || dec2 != null) {
            return toBigDecimal(dec1).add(toBigDecimal(dec2));
        }
        return null;
    }
    /**
     * Object转BigDecimal
     * @param obj 数据
     */

    public static BigDecimal toBigDecimal(Object obj){
        // Never returns null. Null input, text that is not a plain decimal, and failed parses all
        // become zero, e.g. "1,000" or "abc" give 0.
        if(obj==null)return BigDecimal.ZERO;
        if(obj instanceof BigDecimal)return (BigDecimal)obj;
        if(obj instanceof Integer)return new BigDecimal(((Integer)obj).toString());
        if(obj instanceof Long)return new BigDecimal(((Long)obj).toString());
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its binary
        // expansion.
        if(obj instanceof Double)return BigDecimal.valueOf(((Double)obj).doubleValue());
        if(obj.toString()==null)return BigDecimal.ZERO;
        String str= obj.toString().trim();
        // Any string containing "e" takes this path. "1.5E3" parses to 1.5E+3, while text such as
        // "yes" fails and yields zero.
        if(str.toLowerCase().contains("e")){
            try {
                // 科学计数法字符串直接用字符串形式转换
                return new BigDecimal(str);
            }catch (NumberFormatException e) {
                LOGGER.error("=========kd.taxc.tctrc.common.util.BigDecimalUtil.toBigDecimal===error:{}", e.getMessage(), e);
                return BigDecimal.ZERO;
            }
        }
        // A leading digit is required: "12.5", "-3" and "12." match, while ".5" and "1,000" do
        // not.
        if(str.matches("^[+-]?\\d+[\\.\\d]?\\d*+$"))return new BigDecimal(str);
        return BigDecimal.ZERO;
    }

    /**
     * 工具类，千分位符号
     *
     * @return 返回的String类型的值
     */
    public static final String thousandth(Object num) {
        //根据当前语言获取千分位符号
        return DecimalFormat.getNumberInstance().format(BigDecimalUtil.toBigDecimal(num));
    }

    // 按指定模式格式化
    public static String format(Object num, String pattern){
        // num is passed to DecimalFormat without toBigDecimal, so it must be a Number; a String
        // throws IllegalArgumentException. Symbols follow the default locale.
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance());
        return format.format(num);
    }


}
