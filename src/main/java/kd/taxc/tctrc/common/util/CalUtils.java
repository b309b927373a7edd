/*
 * Turns a calculation type into a month count through TimeDeviatedEnum and steps through aligned
 * periods with DateUtils.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

/**
 * Splits a date range into calculation periods.
 */
public class CalUtils {

    /**
     * The periods of the calculation type (month "1", quarter "2", half year "3", year "4") that
     * cover startDate..endDate, in order, each a map with "startdate" and "enddate", its first and
     * last day. For example the quarter type over 2024-02-15..2024-04-10 gives 2024-01-01..2024-03-31
     * and 2024-04-01..2024-06-30. An unknown type, a missing date or an end before the start gives
     * no period.
     */
    public static List<Map<String, Date>> getCalDate(String calType, Date startDate, Date endDate) {
        List<Map<String, Date>> periods = new ArrayList<>();
        int months = TimeDeviatedEnum.getMonths(calType);
        // A month count of 0 or a missing date ends here with an empty list.
        if (months == 0 || startDate == null || endDate == null) {
            return periods;
        }
        // Starts at the aligned first day of startDate's period and adds whole periods until a
        // start lies after endDate. Every start is the 1st, so addMonth never shifts the day. E.g.
        // the month type over 2024-01-31..2024-03-01 gives January, February and March.
        for (Date first = DateUtils.firstDateOfPeriod(startDate, months); !first.after(endDate); first = DateUtils.addMonth(first, months)) {
            Map<String, Date> period = new HashMap<>(4);
            period.put("startdate", first);
            period.put("enddate", DateUtils.lastDateOfPeriod(first, months));
            periods.add(period);
        }
        return periods;
    }
}
