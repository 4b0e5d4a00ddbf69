/*
 * Bit units from smallest to largest; StringUtils relies on this order.
 */
package com.obrozo.ziyoufang.utils.other;

public enum UNIT_bit {
    b, Kb, Mb, Gb
}
