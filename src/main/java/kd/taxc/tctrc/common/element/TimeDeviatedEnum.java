/*
 * Maps each calculation type code to its length in months; the date helpers turn a count of
 * periods into months and shift a yyyy-MM-dd text date by that many through DateUtils.
 */
package kd.taxc.tctrc.common.element;

import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Calculation types (the stored caltype and timedeviationtype codes) and how far one period of
 * each reaches.
 */
public enum TimeDeviatedEnum {
    TIME_DEVIATION_MONTH("1", 1),
    TIME_DEVIATION_SEASON("2", 3),
    TIME_DEVIATION_HALF_YEAR("3", 6),
    TIME_DEVIATION_YEAR("4", 12);

    private final String deviatedType;

    private final int months;

    TimeDeviatedEnum(String deviatedType, int months) {
        this.deviatedType = deviatedType;
        this.months = months;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    /**
     * Months in one period of the calculation type; 0 for an unknown or null type.
     */
    public static int getMonths(String calType) {
        // The values are scanned in order and matched with equals on the code, so a null type
        // matches nothing and gives 0.
        for (TimeDeviatedEnum value : values()) {
            if (value.deviatedType.equals(calType)) {
                return value.months;
            }
        }
        return 0;
    }

    /**
     * Moves the date ("yyyy-MM-dd") count periods of the calculation type, back for "-" and forward
     * otherwise, e.g. "2024-03-31", "+", 1, quarter gives "2024-06-30". An unknown type leaves the
     * date as it is.
     */
    public static String getDeviatedDate(String date, String direction, int count, String calType) {
        // For a quarter, a count of 2 gives 2 * 3 = 6 months; an unknown type gives 0 months, so
        // the date is only parsed and formatted again.
        return getDeviatedDateByMonth(date, count * getMonths(calType), direction);
    }

    /**
     * Moves the date ("yyyy-MM-dd") count months, back for "-" and forward otherwise. A month-end
     * day past the target month's end becomes that month's last day.
     */
    public static String getDeviatedDateByMonth(String date, int count, String direction) {
        // The sign is flipped only for "-", so a negative count with "-" moves forward: -(-1) = 1.
        int months = "-".equals(direction) ? -count : count;
        return DateUtils.format(DateUtils.addMonth(DateUtils.stringToDate(date), months));
    }
}
