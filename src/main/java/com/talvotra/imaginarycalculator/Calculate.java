/*
 * Evaluates calculator expression strings to CalcDecimal values and formats BigDecimal results for
 * display. startCalc clears earlier intermediate "<n>" entries from the shared static
 * CalcInfo.calcInfoMap and stores π and e under "<0>" and "<1>". It then has calc reduce the
 * string: calcFunction collapses each bracketed group, with or without a function name before it,
 * into a new "<n>" key. calcFourArithmeticOperations then collapses ^, then ・, then * and /, then
 * + and -, storing each value in the map and splicing its key into the text.
 * changeSignificantDigits works on its own, rendering a value with the accuracy, significantDigits
 * and stripTrailingZerosFlg settings held in CalcInfo.
 */
package com.talvotra.imaginarycalculator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so all calculations share the state kept in CalcInfo and
 * CalculateFunction; an instance exists only to trigger the precision setup in the constructor.
 */
@SuppressWarnings("WeakerAccess")
public class Calculate {

    //関数名のリスト
    private static final List<String> functionNameList =
            Arrays.asList("sqrt", "sin", "cos", "tan", "sinh", "cosh", "tanh", "asin", "acos", "atan" , "log", "log10", "");

    /**
     * Any exception from CalculateFunction.setAccuracy is swallowed here, so a failed precision
     * setup is not reported to the caller.
     */
    public Calculate(){
        //精度の設定を行う。
        try {
            CalculateFunction.setAccuracy();
        } catch (Exception e) {
            //例外は無視する
        }
    }

    /**
     * The cancel hook is stored statically in CalculateFunction, so it applies to every later
     * calculation.
     */
    public static void setCancelableProcess(CancelableProcess cancelableProcess){
        //キャンセラブル処理の設定
        CalculateFunction.setCancelableProcess(cancelableProcess);
    }

    /**
     * 演算開始
     * @param calc 式
     * @return 結果
     * @throws CancelException 計算処理中にキャンセルされた場合に発生する例外（外部向け）
     * @throws LargeValueException 計算処理無効の場合に発生する例外（外部向け）
     */
    public static CalcDecimal startCalc(String calc) throws CancelException, LargeValueException {
        //空白の除去
        calc = calc.replaceAll(" ", "");
        //マップ情報の整理
        adjustCalcInfoMap();
        //円周率を格納
        CalcInfo.calcInfoMap.put("<0>", CalculateFunction.PI);
        // Every capital P is reserved for π: it becomes the key <0>, whose value was just stored.
        calc = calc.replaceAll("P", "<0>");
        //自然対数の底の値を格納
        CalcInfo.calcInfoMap.put("<1>", CalculateFunction.E);
        // Likewise every capital E becomes the key <1> for e; "<0>" contains no E, so this second
        // replacement cannot disturb the first.
        calc = calc.replaceAll("E", "<1>");
        //取り込み値が式に存在するのに値が見つからない場合は、エラーとする。
        for(int i = 0; i < 99; i++){
            // Import placeholders are written [1] to [99]; one that appears in the text without a
            // map entry makes the whole call return null before any arithmetic runs.
            String tori = "[" + (i+1) + "]";
            if(calc.contains(tori)){
                if(CalcInfo.calcInfoMap.get(tori) == null){
                    return null;
                }
            }
        }

        try {
            // calc leaves either one map key such as "<5>" or, when the text had no bracket or
            // operator, the original literal.
            calc = calc(calc);
            CalcDecimal result = CalcInfo.calcInfoMap.get(calc);
            // A miss means the text was a bare literal such as "1", which is parsed directly.
            if(result == null){
                //取り込み値の場合は、取り込み値が返却される。input:1 というのが例
                return new CalcDecimal(calc);
            }

            //結果の値を返却
            return result;
        } catch (CancelException e) {
            //外部にキャンセル例外として見せるためスロー
            throw e;
        } catch (LargeValueException e) {
            //外部に例外として見せるためスロー
            throw e;
        } catch(Exception e){
            //その他の例外は、全てnullにて外部で表記させる
            return null;
        }
    }

    //CalcInfo.calcInfoMap の adjust を行う。
    private static void adjustCalcInfoMap(){
        //不要な部分のマップ情報を削除する。
        Set<String> mapKeys = CalcInfo.calcInfoMap.keySet();
        // Keys are collected first and removed in a second loop, because removing through the map
        // while iterating its own key set is not allowed by the standard Map implementations.
        List<String> removeKeyList = new ArrayList<>();
        //削除情報を格納
        for(String key : mapKeys){
            // Only intermediate keys such as <0> or <12> match; square-bracket import keys stay in
            // the map across calculations.
            if(key.matches("<[0-9]*>")){
                removeKeyList.add(key);
            }
        }
        //削除を行う
        for(String key : removeKeyList){
            CalcInfo.calcInfoMap.remove(key);
        }
    }

    //設定されている Significant Digits の値にて、計算結果を計算しなおす。
    public static String changeSignificantDigits(BigDecimal result, boolean htmlFlg){
        // A null result renders as an empty string.
        if(result==null){
            return "";
        }
        //ゼロ値であるかの判断
        if(BigDecimal.ZERO.compareTo(result)==0){
            //trueの場合は小数点以下のゼロ省略となるので stripTrailingZerosFlg が true の場合は、0のみを返却する。
            if(CalcInfo.stripTrailingZerosFlg){
                // With trailing zeros stripped, zero always prints as "0", whatever the digit
                // settings.
                return "0";
            }else{
                // Without stripping, zero keeps its decimals: with significantDigits 3 it prints
                // "0.00"; with no significant-digit setting it gets accuracy decimal places.
                if(CalcInfo.significantDigits <= 0){
                    return result.setScale(CalcInfo.accuracy, RoundingMode.HALF_EVEN).toPlainString();
                }else{
                    return result.setScale(CalcInfo.significantDigits -1, RoundingMode.HALF_EVEN).toPlainString();
                }
            }
        }

        //-----------------------------------------------------------------------------------------------------------
        //有効桁数が設定されていない場合
        //-----------------------------------------------------------------------------------------------------------
        if(CalcInfo.significantDigits <= 0) {
            // Integer digit count, without a negative value's minus sign. A zero integer part
            // counts as 0 digits because "0" has length 1.
            int keta = result.toBigInteger().abs().toString().length();
            if (result.toBigInteger().compareTo(BigInteger.ZERO) == 0) {
                keta = 0;
            }

            //主に不動小数点の小数点位置を正しく表示するための修正
            boolean processFlg = false;
            // Plain notation is tried only while the integer part has at most accuracy+1 digits;
            // longer integers go straight to the scientific formatting below.
            if ((CalcInfo.accuracy + 1 >= keta)) {
                processFlg = true;
            }
            if (processFlg) {
                if (CalcInfo.stripTrailingZerosFlg) {
                    if(BigDecimal.ZERO.compareTo(result)==0){
                        return "0";
                    }
                    result = result.stripTrailingZeros();
                    // num is how many significant digits exceed accuracy+1. With accuracy 10,
                    // 0.333333333333333 (precision 15) gives num 4, so the scale drops from 15 to
                    // 11.
                    int num = result.precision() - CalcInfo.accuracy -1;
                    if(num > 0){
                        //計算精度+1桁を超える部分を丸める
                        result = result.setScale(result.scale()-num , RoundingMode.HALF_EVEN).stripTrailingZeros();
                    }
                    // In that example the scale is still 11 > 10, so it falls through to
                    // scientific formatting; 12.5 has scale 1 and returns "12.5".
                    if(result.scale() <= CalcInfo.accuracy){
                        return result.stripTrailingZeros().toPlainString();
                    }
                } else {
                    // The value is re-scaled to exactly accuracy+1 significant digits: with
                    // accuracy 3, 1.5 (precision 2, scale 1) gets num 2 and becomes 1.500, whose
                    // scale 3 passes the check below.
                    int num = result.precision();
                    num = CalcInfo.accuracy + 1 - num;
                    result = result.setScale(result.scale()+num, RoundingMode.HALF_EVEN);

                    //scale の計算
                    if(result.scale() <= CalcInfo.accuracy){
                        //scale が計算精度に満たない場合は、toPlain String でそのまま文字列を返却する。
                        return result.toPlainString();
                    }else{
                        //scale が計算精度を超えている場合は、最下位が０の場合があるので文字列を検索して０ならTurncateする。
                        String tmpStr = result.toPlainString();
                        // * は0回以上の意味となる。
                        if(tmpStr.substring(tmpStr.length() - (result.scale() - CalcInfo.accuracy)).matches("0*")) {
                            // With accuracy 3, 0.5 becomes 0.5000 (scale 4); its one surplus digit
                            // is "0", so it is cut to "0.500".
                            return result.setScale(CalcInfo.accuracy, RoundingMode.HALF_EVEN).toPlainString();
                        }
                    }
                }
            }
        }

        //-----------------------------------------------------------------------------------------------------------
        //上記の処理が行われない場合は 計算精度に基づいて計算を実行できる。
        //-----------------------------------------------------------------------------------------------------------
        //有効桁数の最終的な合計
        int sumSignificantDigits = CalcInfo.significantDigits;
        // -1 means no significant-digit setting, so accuracy+1 digits are used, matching the
        // plain-notation branch above.
        if(CalcInfo.significantDigits == -1){
            sumSignificantDigits = CalcInfo.accuracy + 1;
        }
        //有効桁数に合わせてScaleを変更する
        result = result.setScale(sumSignificantDigits - (result.precision() - result.scale()), RoundingMode.HALF_EVEN);
        //小数点の後の数値を創設
        StringBuilder settingSb = new StringBuilder();
        // result was just rounded to sumSignificantDigits significant digits, since precision
        // minus scale counts integer digits: 123.456 with 4 gets scale 1, giving 123.5. The
        // pattern built here has one integer digit and sum-1 fraction digits, e.g. "0.000E0" for
        // 4, or "0.###E0" when stripping.
        settingSb.append("0.");
        for(int i = 0; i < sumSignificantDigits-1; i++){
            if(CalcInfo.stripTrailingZerosFlg){
                //ストリップ機能を使用の場合は、# で桁数を設定する。
                settingSb.append("#");
            }else{
                //ストリップ機能を使用しない場合は、０で桁数を設定する。
                settingSb.append("0");
            }
        }
        // "E0" switches DecimalFormat to scientific notation; the Locale.US symbols fix '.' and
        // 'E' whatever the default locale, so splitting on "E" below works. 123.5 formats as
        // "1.235E2".
        settingSb.append("E0");
        //計算精度に基づいて結果を計算して、指定記号を使用する
        String resultStr = new DecimalFormat(settingSb.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(result);

        // The mantissa and exponent are split apart so that the exponent can be shown as a power
        // of ten.
        String mantissa;//仮数部
        String exponent;//指数部
        //上記のE以降の情報を取り出し指数部を正規化する。（エクスポネントの+表示をなくす）
        int indexItem = resultStr.indexOf("E");
        //Eが存在して場合のみ
        if(indexItem != -1){
            //Eで仮数部と指数部を取り出す。
            mantissa = resultStr.substring(0, indexItem);
            //Eの後から指数部を取り出す。
            exponent = resultStr.substring(indexItem+1);
            //指数の+を表示しない
            exponent = exponent.replaceAll("\\+", "");
            //指数が -5以上0未満の場合は指数表示にしない
            if(CalcInfo.significantDigits <= 0){
                // Only when no significant-digit setting exists do exponents -5 to -1 print
                // plainly, e.g. 1.2345E-5 returns as 0.000012345 from the rounded BigDecimal, not
                // from the formatted string.
                int exponentNum = Integer.parseInt(exponent);
                if(-5 <= exponentNum && exponentNum <0){
                    //0.00001　　　0.000012345  0.0000009999999999 などを通常表記で返却する。
                    if(CalcInfo.stripTrailingZerosFlg){
                        return result.stripTrailingZeros().toPlainString();
                    }else{
                        return result.toPlainString();
                    }
                }
            }
        }else{
            //必ずEがあるので通常はないのだが・・・・。
            mantissa = resultStr;
            // A null exponent makes the mantissa the whole answer.
            exponent = null;
        }

        //指数部がない場合や0の場合は仮数部のみを返却する。
        if(exponent == null){
            return mantissa;
        }
        // Exponent 0 means the mantissa is already the plain value, e.g. "1.235E0" returns
        // "1.235".
        if(exponent.equals("0")){
            return mantissa;
        }else{
            //Htmlの場合
            if(htmlFlg){
                //<small> による文字サイズ変更、<sup>による指数表示
                return mantissa + "×10<sup><small>" + exponent + "</small></sup>";
            }else{
                // Plain text form, e.g. "1.235×10^2"; the HTML branch above renders the exponent
                // as a superscript instead.
                return mantissa + "×10^" + exponent;
            }
        }
    }

    // ==========================================================================
    // 以下は計算処理の定形部
    // ==========================================================================
    private static String calc(String calc) throws CancelException, LargeValueException {


        //関数系の演算子の計算を行う(３角関数や対数など)。
        calc = calcFunction(calc);
        //指数の計算を行う ^
        calc = calcFourArithmeticOperations(calc, "\\^", true);
        //掛け算をする
        calc = calcFourArithmeticOperations(calc, "・", false);
        //掛け算・割り算をする
        calc = calcFourArithmeticOperations(calc, "*/", false);
        //足し算・引き算を行う
        calc = calcFourArithmeticOperations(calc, "+\\-", false);

        // Precedence comes from the pass order: brackets and functions first, ^ right to left,
        // then ・ before * and /, so a・b binds tighter than a*b, and + and - last, each left to
        // right.
        return calc;
    }

    //数式から機能系（三角関数など）を検索し機能系を実行する。
    @SuppressWarnings("ConstantConditions")
    private static String calcFunction(String calc) throws CancelException, LargeValueException {
        //１項演算の計算を行う。
        int startIndex = calc.indexOf("(");
        // Each pass takes the first remaining "(", so the outermost leftmost group is reduced
        // first and inner groups are handled by the recursive calc call.
        if(startIndex != -1){//-1の時は括弧がなくなった場合
            while(startIndex != -1){
                int endIndex = searchEndIndex(calc, startIndex, '(', ')');
                if(endIndex == -1){
                    // An unmatched bracket throws; startCalc turns this into a null result.
                    throw new RuntimeException("No closing parenthesis error : " + calc.substring(startIndex));
                }
                //括弧の前にある関数を切り出す。
                String funcName = calc.substring(lastIndexOf(calc, startIndex, "[+\\-\\^・\\*/()]"), startIndex);

                //関数リストにない場合は例外を投げる
                if(!functionNameList.contains(funcName)){
                    // The name is the text between the previous operator or bracket and "(":
                    // "2*sin(0)" gives "sin", a bare "(" gives "" for plain grouping, and "2(3)"
                    // gives "2", which throws.
                    throw new RuntimeException("Function unknown error : " + funcName);
                }

                //括弧内の情報を切り出し再帰的に計算する。
                String tmpCalc = calc(calc.substring(startIndex+1, endIndex));
                CalcDecimal tmpValue = CalcInfo.calcInfoMap.get(tmpCalc);
                if(tmpValue == null){
                    //取り込み式を想定
                    tmpValue = new CalcDecimal(tmpCalc);
                }
                //関数適用
                if(funcName.equals("sqrt")){        //平方根の計算
                    tmpValue = CalculateFunction.sqrt(tmpValue);
                }else if(funcName.equals("sin")){    //sinの計算
                    // Arguments are converted from degrees only when the unit setting is exactly
                    // "Degree"; any other setting passes them through as radians.
                    if(CalcInfo.trigonometricFunctionsUnit.equals("Degree")){
                        tmpValue = CalculateFunction.changeRadian(tmpValue);
                    }
                    tmpValue = CalculateFunction.sin(tmpValue);
                }else if(funcName.equals("cos")){   //cosの計算
                    if(CalcInfo.trigonometricFunctionsUnit.equals("Degree")){
                        tmpValue = CalculateFunction.changeRadian(tmpValue);
                    }
                    tmpValue = CalculateFunction.cos(tmpValue);
                }else if(funcName.equals("tan")){  //tanの計算
                    if(CalcInfo.trigonometricFunctionsUnit.equals("Degree")){
                        tmpValue = CalculateFunction.changeRadian(tmpValue);
                    }
                    tmpValue = CalculateFunction.tan(tmpValue);
                }else if(funcName.equals("log")){   //自然対数
                    tmpValue = CalculateFunction.log(tmpValue);
                }else if(funcName.equals("log10")){ //常用対数
                    tmpValue = CalculateFunction.log10(tmpValue);
                }else if(funcName.equals("")){      //演算が（括弧で囲まれた範囲しかない場合）

                }else{
                    //未実装の関数は値なしとする
                    tmpValue = null;
                }

                //計算が終わったら値をマップに格納しMap時情報を入れ替え
                String key = "<"+CalcInfo.calcInfoMap.size()+">";
                // The key number is the current map size; entries are only added during a
                // calculation and the map already holds <0> and <1>, so each new key is above
                // every earlier one and never overwrites.
                CalcInfo.calcInfoMap.put(key, tmpValue);

                //計算後の式を再構築
                String newCalc = calc.substring(0, (startIndex - funcName.length())) + key + calc.substring((endIndex + 1));

                // The function name and the whole bracketed group are replaced by the key, e.g.
                // "sqrt(4)+1" becomes "<2>+1" when the map held only <0> and <1>.
                calc = newCalc;
                // The search restarts from the text's beginning because the splice shifted every
                // later index.
                startIndex = calc.indexOf("(");
            }
        }

        return calc;
    }

    //四則演算の計算を行う。
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private static String calcFourArithmeticOperations(String calc, String operator, boolean reverse) throws CancelException, LargeValueException {
        int indexOfDefault = 0;
        int decrementValue = 1;
        // Only the ^ pass runs from the end, which makes 2^3^2 evaluate as 2^(3^2) = 512.
        if(reverse){//逆順の場合は式の末尾から計算する
            indexOfDefault = calc.length()-1;
            decrementValue = -1;
        }
        for(int i = indexOfDefault; reverse ? i>=0 : i <= calc.length()-1; i += decrementValue ) {
            if (String.valueOf(calc.charAt(i)).matches("[" + operator + "]")) {
                //前段の演算式情報の取込み
                int fIndextmp = i - 1;
                for (; fIndextmp >= 0; fIndextmp--) {
                    // Scanning back to the nearest operator finds where the left operand starts;
                    // keys like <7> and [1] contain no operator characters, so they stay whole.
                    if (String.valueOf(calc.charAt(fIndextmp)).matches("[+\\-^・\\*/]")) {
                        fIndextmp++;
                        break;
                    }
                }
                // With no operator to the left the loop ends at -1, so the operand starts at index
                // 0.
                if (fIndextmp < 0) {
                    fIndextmp = 0;
                }

                //後段の演算式情報の取り込み
                int lIndextmp = calc.length();
                // The right operand runs up to the next operator or to the end of the text.
                for (int j = i + 1; j < calc.length(); j++) {
                    if (String.valueOf(calc.charAt(j)).matches("[+\\-^・\\*/]")) {
                        lIndextmp = j;
                        break;
                    }
                }

                //計算実行
                String fLeftOp = calc.substring(fIndextmp, i);//1つ目
                CalcDecimal fTmpOpValue = CalcInfo.calcInfoMap.get(fLeftOp);
                if (fTmpOpValue == null) {
                    // An empty left operand counts as 0, so a leading "-3" is computed as 0-3.
                    if (fLeftOp.equals("")) {
                        fLeftOp = "0";
                    }

                    //取り込み式を想定
                    fTmpOpValue = new CalcDecimal(fLeftOp);
                }
                String fRightOp = calc.substring(i + 1, lIndextmp);//2つ目
                CalcDecimal lTmpOpValue = CalcInfo.calcInfoMap.get(fRightOp);
                if (lTmpOpValue == null) {
                    //取り込み式を想定
                    lTmpOpValue = new CalcDecimal(fRightOp);
                }
                String tmpOp = calc.substring(i, i + 1);
                Number series = null;
                // Powers keep no significant-digit bookkeeping; pow's result is stored as it is.
                if(tmpOp.equals("^")){
                    //指数は有効桁数を指定せず計算精度に任せる。
                    series = CalculateFunction.pow(fTmpOpValue, lTmpOpValue);
                }else if (tmpOp.equals("*") || tmpOp.equals("・")) {
                    Integer scale1 = fTmpOpValue.getValidScale();
                    Integer scale2 = lTmpOpValue.getValidScale();
                    // series first serves as a flag that some operand carries a valid scale, then
                    // is replaced by the result itself.
                    Integer newScale = null;//注（保持値）
                    if(scale1!=null && scale2 != null){
                        //両方に有効桁数がある場合は、２つのprecisionの最小値-1とする
                        newScale = Math.min(fTmpOpValue.precision(), lTmpOpValue.precision()) - 1;
                        series = newScale;
                    }else if(scale1 != null){
                        //第一引数しか有効でない場合
                        newScale = fTmpOpValue.precision();
                        series = newScale;
                    }else if(scale2 != null){
                        //第二引数しか有効でない場合
                        newScale = lTmpOpValue.precision();
                        series = newScale;
                    }else{
                        series = null;
                    }

                    CalcDecimal tmpRetSeries = new CalcDecimal(fTmpOpValue.multiply(lTmpOpValue));
                    if(series != null){
                        //掛け算はPrecisionを使用する
                        tmpRetSeries = tmpRetSeries.setPrecision(newScale);
                    }
                    series = tmpRetSeries;
                } else if (tmpOp.equals("/")) {
                    Integer scale1 = fTmpOpValue.getValidScale();
                    Integer scale2 = lTmpOpValue.getValidScale();
                    Integer newScale = null;
                    if(scale1 != null && scale2 != null){
                        //両方に有効桁数がある場合は、２つのprecisionの最小値-1とする
                        newScale = Math.min(fTmpOpValue.precision(), lTmpOpValue.precision())-1;
                        series = newScale;
                    }else if(scale1 != null){
                        //第一引数しかscaleがついていない場合は第一引数のprecisionを使用する。
                        newScale = fTmpOpValue.precision();
                        series = newScale;
                    }else if(scale2 != null){
                        //第二引数しかscaleがついてない場合は第二引数のprecisionを使用する
                        newScale = lTmpOpValue.precision();
                        series = newScale;
                    }else{
                        series = null;
                    }

                    //除数の整数部の桁数を求める。
                    int keta2 = lTmpOpValue.toBigInteger().toString().length();
                    // A zero integer part counts as 0 digits, since its string "0" would otherwise
                    // count as 1.
                    if(lTmpOpValue.toBigInteger().compareTo(BigInteger.ZERO) ==0){
                        keta2 = 0;
                    }
                    //１度計算を行う。
                    int decimalPlace = fTmpOpValue.scale() + lTmpOpValue.scale() + keta2 + CalcInfo.accuracy + CalcInfo.addAccuracy;
                    // The quotient gets the operands' scales plus the divisor's integer digits
                    // plus accuracy and addAccuracy as decimal places: 1/3 with accuracy 10 and
                    // addAccuracy 2 gets 0+0+1+10+2 = 13.
                    CalcDecimal tmpRetSeries = new CalcDecimal(fTmpOpValue.divide(lTmpOpValue, decimalPlace, RoundingMode.HALF_EVEN));

                    if(series != null){
                        //割り算の場合はPrecisionを使用する
                        tmpRetSeries = tmpRetSeries.setPrecision(newScale);
                    }
                    series = tmpRetSeries;
                } else if (tmpOp.equals("+")) {
                    Integer scale1 = fTmpOpValue.getValidScale();
                    Integer scale2 = lTmpOpValue.getValidScale();
                    Integer newScale = null;
                    if(scale1 != null && scale2 != null){
                        //２つ以上scaleがついている場合は小さい方の桁数にする。
                        newScale = Math.min(scale1,scale2);
                        series = newScale;
                    }else if(scale1 != null){
                        //第一引数しかscaleがない。
                        newScale = scale1;
                        series = newScale;
                    }else if(scale2 != null){
                        newScale = scale2;
                        series = newScale;
                    }else{
                        series = null;
                    }

                    CalcDecimal tmpRetSeries = new CalcDecimal(fTmpOpValue.add(lTmpOpValue));
                    if(series != null){
                        //足し算はScaleを採用するよう(BigDecimalの動作ではないが)
                        tmpRetSeries = tmpRetSeries.setScale(newScale, RoundingMode.DOWN);
                        // The scale is recorded on the result so a later + or - in the same
                        // expression applies the same rule.
                        tmpRetSeries.setValidScale(newScale);
                    }
                    series = tmpRetSeries;
                }else if (tmpOp.equals("-")) {
                    Integer scale1 = fTmpOpValue.getValidScale();
                    Integer scale2 = lTmpOpValue.getValidScale();
                    Integer newScale = null;
                    if(scale1 != null && scale2 != null){
                        //２つ以上scaleがついている場合は小さい方の桁数にする。
                        newScale = Math.min(scale1,scale2);
                        series = newScale;
                    }else if(scale1 != null){
                        //第一引数しかscaleがない。
                        newScale = scale1;
                        series = newScale;
                    }else if(scale2 != null){
                        newScale = scale2;
                        series = newScale;
                    }else{
                        series = null;
                    }

                    // Differences follow the same scale rule as sums: 4.5 (scale 1) - 1.23 (scale
                    // 2) = 3.27 is cut to 3.2.
                    CalcDecimal tmpRetSeries = new CalcDecimal(fTmpOpValue.subtract(lTmpOpValue));
                    if(series != null){
                        //引き算はScaleを採用するよう(BigDecimalの動作ではないが)
                        tmpRetSeries = tmpRetSeries.setScale(newScale, RoundingMode.DOWN);
                        tmpRetSeries.setValidScale(newScale);
                    }
                    series = tmpRetSeries;
                }

                //新しい値までの情報を格納し式を再構築
                // マップに値を追加
                String setKey = "<" + CalcInfo.calcInfoMap.size() + ">";
                ((Map) CalcInfo.calcInfoMap).put(setKey, series);
                // The operator and both operands become the new key, e.g. "1+2*3" becomes "1+<k>"
                // in the * pass.
                calc = calc.substring(0, fIndextmp) + setKey + calc.substring(lIndextmp);

                //値が追加されたので、式の先頭（逆順なら末尾）から計算のやり直し
                if(reverse){
                    // Resetting i, with the loop step applied after it, restarts the scan near the
                    // end (or start) of the rebuilt text, since the splice shifted every later
                    // index.
                    i = calc.length()-1;
                }else{
                    i = 0;
                }
            }
        }
        return calc;
    }


    /** 補助メソッド **/
    private static int searchEndIndex(String calc, int startIndex, char startChar, char endChar) {
        // chkNo counts nesting depth; the opening character at startIndex raises it to 1, and the
        // index where it returns to 0 is the match, e.g. 6 for "(1+(2))" from 0.
        int chkNo = 0;
        for(int i = startIndex; i < calc.length(); i++){
            char chkStr = calc.charAt(i);
            if(chkStr == startChar){
                chkNo++;
            }

            if(chkStr == endChar){
                chkNo--;
                if(chkNo == 0){
                    return i;
                }
            }
        }
        // -1 means the brackets never balanced.
        return -1;
    }

    private static int lastIndexOf(String calc, int startIndex, String regex){
        for(int i = startIndex-1; i >= 0; i--){
            if(String.valueOf(calc.charAt(i)).matches(regex)){
                // Returns the index just after the nearest match before startIndex, e.g. 2 for
                // "2*sin(" with startIndex 5, or 0 when nothing matches, so the caller's substring
                // is the function name.
                return i + 1;
            }
        }

        return 0;
    }

}
