package com.talvotra.imaginarycalculator;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalcDecimal extends BigDecimal {
	private Integer validScale = null;

	/**
	 * constructor
	 * @param val 値
	 */
	public CalcDecimal(String val) {
		super(val);
	}
	
	/**
	 * constructor
	 * @param val 値
	 */
	public CalcDecimal(BigDecimal val) {
		super(val.toPlainString());
	}
	
	/**
	 * 有効小数桁数設定
	 * @param n 有効小数桁数セット
	 */
	public void setValidScale(Integer n) {
		validScale = n;
	}
	
	/**
	 * 有効小数桁数取得
	 * @return 有効小数桁数
	 */
	public Integer getValidScale() {
		return validScale;
	}
	
	/**
	 * 有効桁数設定
	 * @param n 有効桁数セット
	 * @return 有効桁数修正後の値
	 */
	public CalcDecimal setPrecision(int n) {
		int nn = n - this.precision();
		// Shift the scale by the precision difference, e.g. 123.456 (precision 6, scale 3) with n
		// = 4 gives n2 = 1 and 123.5.
		int n2 = this.scale() + nn;
		CalcDecimal wk = this.setScale(n2, RoundingMode.HALF_EVEN);
		// A carry into a new leading digit (9.996 with n = 3 gives 10.00) adds a digit, which the
		// trailing zero holds, so one place less is kept: 10.0. A result always has one digit.
		if (wk.precision() > Math.max(n, 1)) {
			wk = wk.setScale(--n2, RoundingMode.HALF_EVEN);
		}
		wk.setValidScale(n2);
		return wk;
	}
	
	@Override
	public CalcDecimal negate() {
		// Wrapping the BigDecimal result drops validScale, so it is copied over here.
		CalcDecimal wk = new CalcDecimal(super.negate());
		wk.setValidScale(validScale);
		return wk;
	}
	
	@Override
	public CalcDecimal setScale(int newScale, RoundingMode roundingMode) {
		CalcDecimal wk = new CalcDecimal(super.setScale(newScale, roundingMode));
		wk.setValidScale(newScale);
		return wk;
	}
	
}
