/*
 * The constants carry no values of their own, so only their names and declaration order tell them
 * apart.
 */
package kd.taxc.tctrc.common.checkup;

/**
 * The rows of the income statement that the financial situation checkup reads; see
 * SybRowDataMatchEnum for how each is found.
 */
public enum SybEnum {
    QZZYYWSR,
    QZQTYWSR,
    QZZYYWCB,
    QZQTYWCB,
    QZXSFY,
    QZGLFY,
    QZYFFY,
    QZCWFY,
    TZSY,
    SQLRZH,
    SDSFY,
    JLR
}
