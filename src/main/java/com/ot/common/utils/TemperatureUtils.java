/*
 * Temperature unit setting (1 Celsius, 2 Fahrenheit) and conversion of Celsius readings into the
 * current unit, rounded half-up to one decimal, with or without the unit sign.
 */
package com.ot.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TemperatureUtils {

    /**
     * 1 ℃, 2 ℉. Readings always arrive in ℃.
     */
    public static int tempUnit = 1;

    private static final BigDecimal NINE = BigDecimal.valueOf(9);
    private static final BigDecimal FIVE = BigDecimal.valueOf(5);
    private static final BigDecimal THIRTY_TWO = BigDecimal.valueOf(32);

    /**
     * Converts a Celsius value to the current unit (℉ = ℃ × 9/5 + 32), one decimal, half-up.
     */
    public static float getTemp(float celsius) {
        if (Float.isNaN(celsius) || Float.isInfinite(celsius)) {
            return celsius;
        }
        BigDecimal value = new BigDecimal(Float.toString(celsius));
        if (tempUnit == 2) {
            value = value.multiply(NINE).divide(FIVE).add(THIRTY_TWO);
        }
        return value.setScale(1, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Same as getTemp followed by the unit sign, for example "25.0℃" or "77.0℉".
     */
    public static String getTempStr(float celsius) {
        return getTemp(celsius) + (tempUnit == 2 ? "℉" : "℃");
    }
}
