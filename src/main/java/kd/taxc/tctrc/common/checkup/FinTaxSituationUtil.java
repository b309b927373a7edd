/*
 * Labels three grid columns with year-shifted periods, and maps the three years that end at the
 * end date's year to their column numbers. Column 3 holds the latest period in both methods.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.taxc.tctrc.common.util.DateUtils;

/**
* @Description: 财税情况工具类
*/
public class FinTaxSituationUtil {

	/**
	 * 设置期间列头
	 * @param entryGrid
	 * @param key entrykey
	 * @param startDate 开始期间
	 * @param endDate 结束期间
	 */
	public static void  setPeriodColText(EntryGrid entryGrid,String key,Date startDate,Date endDate) {
		 for (int i = 1; i <= 3; i++) {
			 // The offset i-3 runs -2, -1, 0. A 2023-01 to 2023-12 range labels key1 as
			 // 2021-01~2021-12 and key3 as 2023-01~2023-12.
			 String period = DateUtils.format(DateUtils.addYear(startDate,i-3),"yyyy-MM")+"~"+DateUtils.format(DateUtils.addYear(endDate,i-3),"yyyy-MM");
			 entryGrid.setColumnProperty(key+i, "header", period);
		 }
	}
	/**
	 * @param endDate 结束期间
	 * @return 年份和列数的映射关系
	 */
	public static Map<Integer,Integer> getYearAndColRelation(Date endDate){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		int maxYear = calendar.get(Calendar.YEAR);
		Map<Integer,Integer> map = new HashMap<Integer,Integer>(16);
		// An end date in 2024 yields 2024→3, 2023→2 and 2022→1, matching the header columns.
		map.put(maxYear, 3);
		map.put(maxYear-1,2);
		map.put(maxYear-2,1);
		return map;
	}
}
