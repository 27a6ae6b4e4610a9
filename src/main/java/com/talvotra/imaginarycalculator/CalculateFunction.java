/*
 * Computes sqrt, natural and base-10 logarithms, powers, degree-to-radian conversion, sin, cos and
 * tan on BigDecimal values to widths set by CalcInfo.accuracy and addAccuracy, and returns
 * CalcDecimal results with a recorded valid scale. setAccuracy must run first, and again after
 * those widths change: it extends the shared factorial table and recomputes π, its multiples and
 * e, which the functions read. The functions call one another: powPlus uses sqrtPlus and log, log
 * divides by powPlus of e, and sin and cos hand angles to each other. Each iterative loop polls
 * the registered CancelableProcess, so a cancel surfaces as CancelException.
 */
package com.talvotra.imaginarycalculator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class CalculateFunction {

	/**
	 * Polled once per loop iteration throughout this class; while it is null, no cancellation
	 * check is made.
	 */
	private static CancelableProcess cancelableProcess;

	private final static CalcDecimal ZERO = new CalcDecimal(BigDecimal.ZERO);
	private final static CalcDecimal ONE = new CalcDecimal(BigDecimal.ONE);
	private final static CalcDecimal TWO = new CalcDecimal("2");
	private final static CalcDecimal FOUR = new CalcDecimal("4");
	private final static CalcDecimal TEN = new CalcDecimal(BigDecimal.TEN);
	private final static CalcDecimal B180 = new CalcDecimal("180");

	/**
	 * Index i holds i!. createKaijoList only appends, so the table keeps its largest size even
	 * after accuracy drops.
	 */
	private static List<BigDecimal> kaijoList = new ArrayList<>(); // 階乗リスト保持用
	/**
	 * π, π/2, π/4, 2π and e, assigned by setAccuracy and null until its first call.
	 */
	public static CalcDecimal PI, HPI, QPI, WPI, E;
	/**
	 * 0.8 is just above π/4 ≈ 0.785, so a shifted angle soon falls within the series range: sin
	 * 2.5 becomes cos 0.929, then −sin(−0.642), which is sin 0.642 by the series.
	 */
	public static CalcDecimal QPIL = new CalcDecimal("0.8"); // これを超える角度は、sin と cos を入れ替えて計算する
	
	public static void setCancelableProcess(CancelableProcess process) {
		cancelableProcess = process;
	}
	
	/**
	 * 最新の許容誤差に合わせて、定数を更新する
	 * @throws CancelException 
	 */
	public static void setAccuracy() throws CancelException {

		// 計算に使用する、階乗のリストを更新
		createKaijoList();

		// 円周率
		PI = createPi();
		// 1/2, 1/4, 2倍のパイ
		HPI = new CalcDecimal(PI.divide(TWO, CalcInfo.accuracy + CalcInfo.addAccuracy * 4, RoundingMode.HALF_EVEN));
		HPI.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 4);
		QPI = new CalcDecimal(PI.divide(FOUR, CalcInfo.accuracy + CalcInfo.addAccuracy * 4, RoundingMode.HALF_EVEN));
		QPI.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 4);
		// Halving and quartering are rounded to W = accuracy + addAccuracy·4, which is π's own
		// valid scale; doubling needs no rounding.
		WPI = new CalcDecimal(PI.multiply(TWO));
		WPI.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 4);

		// 自然対数の底
		E = createE();
	}

	/**
	 * 階乗の、数値リストを作成
	 * @throws CancelException 
	 */
	private static void createKaijoList() throws CancelException {

		// (0)! = 1 (必ず設定)
		if (kaijoList.isEmpty()) {
			// Seeding 0! keeps get(listSize − 1) below from reading index −1 on the first call.
			kaijoList.add(ONE);
		}

		int listSize = kaijoList.size();
		// With N = accuracy + addAccuracy·4 + 4, the table ends at N!. For example, accuracy 10
		// and addAccuracy 2 give 0! through 22!. Earlier entries are reused rather than
		// recomputed.
		BigDecimal a = kaijoList.get(listSize - 1); // リストの最後の値

		// 既存のリストの続きから、精度に必要な分の階乗を追加する
		for (int i = listSize; i <= CalcInfo.accuracy + CalcInfo.addAccuracy * 4 + 4; i++) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			a = a.multiply(new BigDecimal(i));
			// 累計値の更新
			kaijoList.add(a);
		}
	}

	/**
	 * パイの作成 (Salamin-Brentアルゴリズムを使用)<br>
	 * yn = (a[m-1] + b[m-1]) / 2 (a[0] = 1)<br>
	 * b[m] = √(a[m-1] * b[m-1]) (b[0] = 1/√2)<br>
	 * t[m] = t[m-1] - p[m-1](a[m-1] - yn) ^^ 2 (t[0] = 1/4)<br>
	 * p[m] = 2 * p[m-1] (p[0] = 1), a[m] = yn<br>
	 * PI = (a[n] + b[n]) ^^ 2 / 4t[n]
	 * @return PI
	 * @throws CancelException 
	 */
	private static CalcDecimal createPi() throws CancelException {

		BigDecimal a = ONE;
		// The working scale is P = accuracy + addAccuracy·5, one addAccuracy wider than the scale
		// π is finally kept at.
		BigDecimal b = ONE.divide(sqrt(TWO), CalcInfo.accuracy + CalcInfo.addAccuracy * 5, RoundingMode.HALF_EVEN);
		BigDecimal t = ONE.divide(FOUR, CalcInfo.accuracy + CalcInfo.addAccuracy * 5, RoundingMode.HALF_EVEN);
		BigDecimal p = ONE;

		// 収束するまでループ
		BigDecimal yn = BigDecimal.ZERO;
		// Each pass roughly doubles the correct digits, so d doubles from 0.5 until it exceeds P;
		// P = 20 gives d = 0.5, 1, 2, 4, 8, 16, which is six passes.
		for (float d = 0.5f; d <= CalcInfo.accuracy + CalcInfo.addAccuracy * 5; d *= 2) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			// a, b の算術平均
			yn = (a.add(b)).divide(TWO, CalcInfo.accuracy + CalcInfo.addAccuracy * 5, RoundingMode.HALF_EVEN);

			// b and t must use the old a, so a is replaced last; replacing it first would make a −
			// yn zero and leave t unchanged.
			b = sqrt(a.multiply(b));
			t = t.subtract((p.multiply((a.subtract(yn)))).multiply(a.subtract(yn)));
			a = yn;
			p = p.multiply(TWO);
		}

		// πとしての値の算出
		BigDecimal pi = (((a.add(b)).pow(2)).divide(FOUR.multiply(t), CalcInfo.accuracy + CalcInfo.addAccuracy * 4 + 1, RoundingMode.HALF_EVEN));

		// One digit past W = accuracy + addAccuracy·4 is kept while W is recorded as the valid
		// scale; log, sin and cos finish the same way.
		CalcDecimal ans = new CalcDecimal(pi);
		ans.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 4);
		return ans;
	}

	/**
	 * 自然対数の底　eを求める<br>
	 * 1/0! + 1/1! + 1/2! + 1/3! + ... を精度に応じた回数たす
	 * @return e
	 * @throws CancelException 
	 */
	private static CalcDecimal createE() throws CancelException {

		// ans starts at 1/0!, so the loop adds 1/1! through 1/N!, reading kaijoList indices 1 to
		// N, which createKaijoList must already have filled.
		BigDecimal ans = ONE, tmpKaijoI;

		for (int i = 0; i < CalcInfo.accuracy + CalcInfo.addAccuracy * 4 + 4; i++) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			tmpKaijoI = kaijoList.get(i + 1);
			ans = ans.add(ONE.divide(tmpKaijoI, CalcInfo.accuracy + CalcInfo.addAccuracy * 4, RoundingMode.HALF_EVEN));
		}

		CalcDecimal tmpAns = new CalcDecimal(ans.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + 1, RoundingMode.HALF_EVEN));
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 3);
		return tmpAns;
	}

	/**
	 * 平方根を求める<br>
	 * ニュートン法 x[n+1] = x[n] - (x[n] ^^ 2 - a) / 2x[n] を使用する
	 * @param target 対象の値
	 * @return 平方根
	 * @throws CancelException 
	 */
	public static CalcDecimal sqrt(BigDecimal target) throws CancelException {

		return sqrtPlus(target, 0);
	}

	/**
	 * 平方根を求める(精度を指定可)
	 * @param target 対象の値
	 * @param plusAccuracy 精度指定(標準の精度+plusAccuracy で計算する)
	 * @return 平方根
	 * @throws CancelException 
	 */
	public static CalcDecimal sqrtPlus(BigDecimal target, int plusAccuracy) throws CancelException {

		BigDecimal ans, tmpXn, correction;

		// 0 の場合は0を返す (以降の割り算でエラーになるため)
		if (target.compareTo(ZERO) == 0) {
			return ZERO;
		}

		// 初期値を、Math.sqrt()を使用して算出
		// A value beyond the double range is first divided by 10^(2 shift), and the root is
		// multiplied by 10^shift, so Math.sqrt() never sees an infinite value.
		int shift = Math.max(target.precision() - target.scale() - 300, 0) / 2;
		// For example, a target with 400 integer digits gives shift 50, so Math.sqrt sees it
		// divided by 10^100 and the root is scaled back by 10^50. A negative target yields NaN,
		// which the BigDecimal constructor rejects.
		ans = new BigDecimal(String.valueOf(Math.sqrt(target.scaleByPowerOfTen(-shift * 2).doubleValue()))).scaleByPowerOfTen(shift);

		// 初期値が0の場合のみ、0を返す (Math.sqrt()の処理で、0になることもある)
		if (ans.compareTo(ZERO) == 0) {
			// For instance, 1E-400 is below the double range, so its doubleValue is 0 and 0 is
			// returned.
			return ZERO;
		}

		// 初期値の2乗と対象の値との比
		tmpXn = target.divide(ans.multiply(ans), CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN);

		// 1に等しくない場合は、比の平方根をニュートン法で求めて初期値の補正に使う
		correction = ONE;
		// The ratio is within double error of 1, so its square root is the factor that corrects
		// ans.
		if (tmpXn.compareTo(ONE) != 0) {

			// Newton's step roughly doubles the correct digits, and the double start holds about
			// 16, so i counts expected digits from 16; a working scale of 40 runs two steps, at i
			// = 16 and 32.
			for (int i = 16; i <= CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy; i *= 2) {

				if (cancelableProcess != null) {
					cancelableProcess.checkCancel();
				}

				correction = correction.subtract((correction.multiply(correction).subtract(tmpXn)).divide(correction.multiply(TWO), CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN));
			}

		} else {
			// 初期値の小数桁数が有効桁数未満の場合は、初期値をそのまま返す (ex 1.00 は、1)
			if (ans.stripTrailingZeros().scale() < CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy) {
				// For example, √2.25 starts as exactly 1.5, the ratio is 1, and 1.5 is returned
				// without a call to setValidScale.
				return new CalcDecimal(ans);
			}
		}

		// correction is still 1 here when the ratio was exactly 1 but ans has too many decimals to
		// return as is; ans is then only rounded.
		ans = ans.multiply(correction);
		CalcDecimal tmpAns = new CalcDecimal(ans.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy + 1, RoundingMode.HALF_EVEN));
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy);

		return tmpAns;
	}

	/**
	 * 自然対数の log(底e)を計算<br>
	 * Math.log() で求めた近似値 y に対して x = target / e^y とし、<br>
	 * log(x) = 2(z + z ^^ 3 / 3 + z ^^ 5 / 5 + ...) (z = (x - 1) / (x + 1)) を y に足して求める<br>
	 * 
	 * @param target 対象の値
	 * @return log
	 * @throws CancelException 
	 * @throws LargeValueException 
	 */
	public static CalcDecimal log(final BigDecimal target) throws CancelException, LargeValueException {

		// target must be positive; Math.log of zero or a negative gives a value the BigDecimal
		// string constructor rejects. A value beyond the double range is divided by 10^shift
		// first, and shift × log(10) is added back.
		int shift = Math.max(target.precision() - target.scale() - 300, 0);
		// A 401-digit target such as 10^400 gives shift 101, so Math.log sees 10^299 and 101·ln 10
		// is added; ans is only a double-precision estimate.
		BigDecimal ans = new BigDecimal(String.valueOf(Math.log(target.scaleByPowerOfTen(-shift).doubleValue()) + shift * Math.log(10)));

		// 近似値との比 x = target / e^ans を求める
		BigDecimal x = target.divide(powPlus(E, ans, CalcInfo.addAccuracy), CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN);

		// ループ
		BigDecimal ansPerTimes = ZERO;
		// x lies within double error of 1. powPlus takes the log of its base only when the base
		// differs from E, so this call on E never recurses back here.
		if (x.compareTo(ONE) != 0) {

			// 精度に応じたループ回数
			int loop = (CalcInfo.accuracy + CalcInfo.addAccuracy * 3 - 17) / 31 + 1;
			int calcTimes; // 項の次数

			for (int i = 0; i < loop; i++) {

				if (cancelableProcess != null) {
					cancelableProcess.checkCancel();
				}

				calcTimes = i * 2 + 1;

				ansPerTimes = ansPerTimes.add(((x.subtract(ONE)).divide((x.add(ONE)), CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN)).pow(calcTimes).divide(new BigDecimal(calcTimes), CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN));
			}

			ansPerTimes = ansPerTimes.multiply(TWO);
		}

		ans = ansPerTimes.add(ans);

		CalcDecimal tmpAns = new CalcDecimal(ans.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + 1, RoundingMode.HALF_EVEN));
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return tmpAns;
	}

	/**
	 * 10を底とした場合のlogを求める<br>
	 * log10(x) = log(x) / log(10)
	 * 
	 * @param target 対象の値
	 * @return log
	 * @throws CancelException 
	 * @throws LargeValueException 
	 */
	public static CalcDecimal log10(BigDecimal target) throws CancelException, LargeValueException {

		CalcDecimal base = log(TEN); // 10の自然対数

		// 割り算の結果の精度を決める
		int baseBeforeLen = base.toBigInteger().toString().length();
		// Counts the integer digits of ln 10, which is 1 for 2.30…; an integer part of 0 still
		// prints as "0", so the count is set to 0 in that case.
		if (base.toBigInteger().compareTo(BigInteger.ZERO) == 0) {
			baseBeforeLen = 0;
		}
		// With accuracy 10 and addAccuracy 2, ln 10 has scale 15, so a target of scale 0 is
		// divided at 0 + 15 + 1 = 16 decimals.
		int mulScale = target.scale() + base.scale() + baseBeforeLen;

		// target の自然対数 / 10の自然対数
		CalcDecimal ans = new CalcDecimal(log(target).divide(base, mulScale, RoundingMode.HALF_EVEN));

		ans.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return ans;
	}

	/**
	 * 累乗を行う<br>
	 * 指数の整数部分はそのまま累乗し、小数部分は平方根を繰り返して2進数の桁ごとに掛け合わせる<br>
	 * それでも残った指数 n は e^(n * log(target)) = Σ (n * log(target)) ^^ k / k! で計算する
	 * 
	 * @param cdTarget 底
	 * @param originN 指数
	 * @return 累乗の結果
	 * @throws CancelException 
	 * @throws LargeValueException 
	 */
	public static CalcDecimal pow(final CalcDecimal cdTarget, final BigDecimal originN) throws CancelException, LargeValueException {
		return powPlus(cdTarget, originN, 0);
	}

	/**
	 * 累乗を行う(精度を指定可)
	 */
	private static CalcDecimal powPlus(final CalcDecimal cdTarget, final BigDecimal originN, final int plusAccuracy) throws CancelException, LargeValueException {

		BigDecimal ans = ONE;
		BigDecimal counterIndex = ONE;

		// 結果が大きくなり過ぎる場合は計算しない
		BigDecimal exponentTimesDigits = originN.multiply(new BigDecimal(String.valueOf(cdTarget.precision())));
		// precision counts every significant digit, fractional ones included; base 12345 with
		// exponent 2001 gives 10005, which throws before any computation.
		if (exponentTimesDigits.compareTo(new BigDecimal("-10000")) < 0 || exponentTimesDigits.compareTo(new BigDecimal("10000")) > 0) {
			throw new LargeValueException(cdTarget, originN);
		}

		if (originN.compareTo(ZERO) == 0) {
			return ONE;
		}

		BigDecimal n = originN;
		CalcDecimal target = cdTarget;
		BigDecimal tmpN;

		// 指数の整数部分を計算
		tmpN = n.divide(counterIndex, 0, RoundingMode.DOWN);
		// DOWN truncates toward zero: 2.75 splits into 2 and 0.75, and −2.75 into −2 and −0.75, so
		// the remainder keeps the exponent's sign.
		if (tmpN.compareTo(ZERO) != 0) {
			if (tmpN.compareTo(ZERO) > 0) {
				// The guard above keeps |tmpN| at most 10000, so intValue is exact.
				ans = cdTarget.pow(tmpN.intValue());
			} else {
				ans = ONE.divide(cdTarget.pow(tmpN.negate().intValue()), CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN);
			}
			// 整数部分の減算
			n = n.subtract(tmpN.multiply(counterIndex));
			// 収束した場合は、ansを返す
			if (n.compareTo(ZERO) == 0) {
				CalcDecimal tmpAns = new CalcDecimal(ans);
				// For a base with a valid scale, that scale drops by one less than the digit count
				// of 5^|tmpN|. For example, tmpN = 3 gives 125 and a drop of 2. The int cast caps
				// the power at Integer.MAX_VALUE, so the drop never exceeds 9.
				if (cdTarget.getValidScale() != null) {
					// 指数の大きさに応じて、有効桁数を減らす
					String tmpAbsoluteN = String.valueOf((int) Math.pow(5, Math.abs(tmpN.intValue())));
					tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy - (tmpAbsoluteN.length() - 1));
				}
				return tmpAns;
			}
		}

		// 指数の小数部分は、平方根をとりながら 1/2, 1/4, 1/8, ... の桁ごとに計算
		for (int t = 0; t < 33; t++) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			// Each pass halves the place value and takes one more square root, so target holds
			// base^counterIndex; powers of one half terminate in decimal, so the unscaled divide
			// is exact. For 2.75, the remainder 0.75 takes base^(1/2), leaving 0.25, which takes
			// base^(1/4) and returns.
			counterIndex = counterIndex.divide(TWO);
			target = sqrtPlus(target, plusAccuracy);
			tmpN = n.divide(counterIndex, 0, RoundingMode.DOWN);

			// The remainder stays smaller in size than twice the place value, so tmpN is 0, 1 or
			// −1.
			if (tmpN.compareTo(ZERO) != 0) {

				if (tmpN.compareTo(ZERO) > 0) {
					ans = ans.multiply(target.pow(tmpN.intValue()));
				} else {
					ans = ans.multiply(ONE.divide(target.pow(tmpN.negate().intValue()), CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN));
				}

				// 計算済みの部分の減算
				n = n.subtract(tmpN.multiply(counterIndex));
				// 収束した場合は、ansを返す
				if (n.compareTo(ZERO) == 0) {
					CalcDecimal tmpAns = new CalcDecimal(ans);
					tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy);
					return tmpAns;
				}

			}

		}

		// 残りの指数は e^(n * log(cdTarget)) の級数で計算する
		BigDecimal logTarget = ONE;
		// Any remainder left after 33 halvings is below 2^−33 in size and is finished as exp(n·ln
		// base); for base E, ln is taken as 1 without calling log.
		if (cdTarget.compareTo(E) != 0) {
			logTarget = log(cdTarget);
		}

		BigDecimal expSum = ZERO;
		if (n.compareTo(ZERO) != 0) {

			// 精度に応じたループ回数
			int loop = (CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy) / 10 + 10;
			BigDecimal term;

			for (int counter = 0; counter < loop; counter++) {

				if (cancelableProcess != null) {
					cancelableProcess.checkCancel();
				}

				tmpN = kaijoList.get(counter);
				term = (logTarget.pow(counter)).multiply(n.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN).pow(counter));
				term = term.divide(tmpN, CalcInfo.accuracy + CalcInfo.addAccuracy * 3 + plusAccuracy, RoundingMode.HALF_EVEN);
				expSum = expSum.add(term);
			}
		} else {
			expSum = ONE;
		}

		ans = ans.multiply(expSum);

		CalcDecimal tmpAns = new CalcDecimal(ans.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy + 1, RoundingMode.HALF_EVEN));
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + plusAccuracy);

		return tmpAns;
	}

	/**
	 * 角度をラジアンに変換する
	 */
	public static CalcDecimal changeRadian(final BigDecimal degree) {

		BigDecimal radian = degree.multiply(PI);

		int baseLen = B180.toBigInteger().toString().length();
		if (B180.toBigInteger().compareTo(BigInteger.ZERO) == 0) {
			baseLen = 0;
		}
		// 180 has 3 integer digits and scale 0, so a degree of scale 0 with π at scale 19 gives a
		// quotient at 22 decimals.
		int mulScale = radian.scale() + B180.scale() + baseLen;
		CalcDecimal ans = new CalcDecimal(radian.divide(B180, mulScale, RoundingMode.HALF_EVEN));
		ans.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return ans;
	}

	/**
	 * 三角関数のsin
	 * 
	 * @param theta 角度 (ラジアン)
	 * 
	 * @return sin
	 * @throws CancelException 
	 */
	public static CalcDecimal sin(final BigDecimal theta) throws CancelException {

		BigDecimal sin, tmpSin, tmpKaijo;

		if (theta.compareTo(ZERO) < 0) {
			return sin(theta.negate()).negate();
		}

		// 2π以上の場合は、2πで割った余りを使用する
		tmpSin = theta.remainder(WPI);

		if (tmpSin.compareTo(PI) >= 0) {
			return sin(tmpSin.subtract(PI)).negate();
		}

		// 境界を超える場合は、sin θ = cos(θ - π/2) として計算する
		if (tmpSin.compareTo(QPIL) > 0) {
			return cos(tmpSin.subtract(HPI));
		}

		// 正弦を算出
		sin = ZERO;
		// Here S = accuracy + addAccuracy·3. S = 16 gives 10 terms up to θ^19/19!, so kaijoList
		// must reach index 2·loop − 1.
		int loop = (CalcInfo.accuracy + CalcInfo.addAccuracy * 3) / 3 + 5;
		for (int i = 0; i < loop; i++) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			// sin θ = θ - θ ^^ 3 / 3! + θ ^^ 5 / 5! - θ ^^ 7 / 7! ...
			tmpKaijo = kaijoList.get(i * 2 + 1);
			if (i%2 == 0) {
				sin = sin.add(tmpSin.pow(i * 2 + 1).divide(tmpKaijo, CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN));
			} else {
				sin = sin.subtract(tmpSin.pow(i * 2 + 1).divide(tmpKaijo, CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN));
			}
		}

		sin = sin.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + 1, RoundingMode.HALF_EVEN);
		CalcDecimal tmpAns = new CalcDecimal(sin);
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return tmpAns;
	}

	/**
	 * 三角関数のcos
	 * 
	 * @param theta 角度 (ラジアン)
	 * 
	 * @return cos
	 * @throws CancelException 
	 */
	public static CalcDecimal cos(final BigDecimal theta) throws CancelException {

		BigDecimal cos, tmpCos, tmpKaijo;

		if (theta.compareTo(ZERO) < 0) {
			return cos(theta.negate());
		}

		// 2π以上の場合は、2πで割った余りを使用する
		tmpCos = theta.remainder(WPI);

		if (tmpCos.compareTo(PI) >= 0) {
			return cos(tmpCos.subtract(PI)).negate();
		}

		// 境界を超える場合は、cos θ = -sin(θ - π/2) として計算する
		if (tmpCos.compareTo(QPIL) > 0) {
			return sin(tmpCos.subtract(HPI)).negate();
		}

		// 余弦を算出
		cos = ZERO;
		// Uses the same term count as sin, with even factorials up to index 2·loop − 2.
		int loop = (CalcInfo.accuracy + CalcInfo.addAccuracy * 3) / 3 + 5;
		for (int i = 0; i < loop; i++) {

			if (cancelableProcess != null) {
				cancelableProcess.checkCancel();
			}

			// cos θ = 1 - θ ^^ 2 / 2! + θ ^^ 4 / 4! - θ ^^ 6 / 6! ...
			tmpKaijo = kaijoList.get(i * 2);

			if (i%2 == 0) {
				cos = cos.add(tmpCos.pow(i * 2).divide(tmpKaijo, CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN));
			} else {
				cos = cos.subtract(tmpCos.pow(i * 2).divide(tmpKaijo, CalcInfo.accuracy + CalcInfo.addAccuracy * 3, RoundingMode.HALF_EVEN));
			}
		}

		cos = cos.setScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2 + 1, RoundingMode.HALF_EVEN);
		CalcDecimal tmpAns = new CalcDecimal(cos);
		tmpAns.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return tmpAns;
	}

	/**
	 * 三角関数のtan
	 * 
	 * @param theta 角度 (ラジアン)
	 * 
	 * @return tan
	 * @throws CancelException 
	 */
	public static CalcDecimal tan(final BigDecimal theta) throws CancelException {

		BigDecimal s = sin(theta);
		BigDecimal c = cos(theta);

		// baseLen is forced to 0 when cos has integer part 0, so for |cos| < 1 the quotient keeps
		// the two scales summed, e.g. 15 + 15 = 30 decimals with accuracy 10 and addAccuracy 2.
		int baseLen = c.toBigInteger().toString().length();
		if (c.toBigInteger().compareTo(BigInteger.ZERO) == 0) {
			baseLen = 0;
		}
		int mulScale = s.scale() + c.scale() + baseLen;
		CalcDecimal t = new CalcDecimal(s.divide(c, mulScale, RoundingMode.HALF_EVEN));
		t.setValidScale(CalcInfo.accuracy + CalcInfo.addAccuracy * 2);

		return t;
	}
}
