package com.talvotra.imaginarycalculator;

import java.math.BigDecimal;

/**
 * Thrown from powPlus when the result would be too large to calculate (the exponent times the digit
 * count of the base lies outside ±10000).
 */
public class LargeValueException extends Exception {
    public LargeValueException(BigDecimal base, BigDecimal exponent) {
        super(base.toPlainString() + "^" + exponent.toPlainString());
    }
}
