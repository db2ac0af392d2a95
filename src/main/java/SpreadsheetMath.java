/**
 * Holds seven production inputs, each set through a setter, and derives from them availability,
 * performance, quality rate and their product oee as percentages, plus parts per hour and shift
 * hours. All six results are recomputed together, and only when a getter finds cacheValid cleared.
 * A percentage whose ratio comes back as the NAN sentinel is stored as text instead of a Value, so
 * the cached results are typed Object and callers test them with isFiniteNumber or render them
 * through toText, toDisplayText or formatFixed. All arithmetic runs through the nested
 * ScaledDecimal, a long mantissa with a power-of-ten scale. Its divide returns the NAN sentinel
 * for a zero divisor instead of throwing, and it also supplies trigonometric functions, sqrt, exp,
 * ln and pow built from series, Newton steps and range reduction. Value wraps one ScaledDecimal so
 * numbers can travel beside Strings and Booleans in the conversion helpers.
 */
public final class SpreadsheetMath {

    /**
     * Built from longs at scale 0, except ONE, which is stored as 10 at scale −1 and still
     * compares equal to 1 because every comparison aligns scales first.
     */
    private static final ScaledDecimal ZERO = new ScaledDecimal(0);
    private static final ScaledDecimal ONE = new ScaledDecimal(10, -1);
    private static final ScaledDecimal HUNDRED = new ScaledDecimal(100);
    /**
     * ONE_TWENTY_FIVE, TWO_THIRTY_TWO, TWENTY_NINE and FOUR_EIGHTY are the defaults that reset
     * gives actualSeconds, shiftOutput, partPerHour and shiftTime.
     */
    private static final ScaledDecimal ONE_TWENTY_FIVE = new ScaledDecimal(125);
    private static final ScaledDecimal TWO_THIRTY_TWO = new ScaledDecimal(232);
    private static final ScaledDecimal TWENTY_NINE = new ScaledDecimal(29);
    private static final ScaledDecimal FOUR_EIGHTY = new ScaledDecimal(480);
    /**
     * SIXTY turns shiftTime into shiftHours. Squared, it gives the 3600 that actualSeconds divides
     * for partsPerHour.
     */
    private static final ScaledDecimal SIXTY = new ScaledDecimal(60);

    // true once the cached results match the current inputs
    private boolean cacheValid;

    private static final int ZERO_INDEX = 0;

    /**
     * TRUE_TEXT and FALSE_TEXT are what booleanToText returns. Like the other blank finals here,
     * they are assigned in the static block, which finishes before any static method can be called
     * from another class.
     */
    public static final String TRUE_TEXT;
    private static final String FALSE_TEXT;
    /**
     * DECIMAL_POINT decides in toTrimmedString whether trailing zeros are fractional and may be
     * cut.
     */
    private static final char DECIMAL_POINT;
    private static final char COMMA;

    /**
     * actualSeconds divides 3600 for partsPerHour, so the default 125 gives 28.8.
     */
    private ScaledDecimal actualSeconds;
    private ScaledDecimal totalDowntime;
    /**
     * shiftTime appears in every percentage: availability divides by shiftTime − plannedStopTime,
     * and performance scales partPerHour by (shiftTime − plannedStopTime − totalDowntime)/60.
     */
    private ScaledDecimal shiftTime;
    private ScaledDecimal totalScrap;
    private ScaledDecimal partPerHour;
    /**
     * shiftOutput is the numerator of performance and the base of qualityRate, from which
     * totalScrap is taken.
     */
    private ScaledDecimal shiftOutput;
    private ScaledDecimal plannedStopTime;

    /**
     * Each of these four holds either a Value or a String fallback, so readers must test the type,
     * for instance with isFiniteNumber, before treating it as a number.
     */
    private Object cachedMachineAvailability;
    private Object cachedPerformance;
    private Object cachedQualityRate;
    private Object cachedOee;
    /**
     * Unlike the four Object fields, these always hold a ScaledDecimal. A failed division shows up
     * here as the NAN sentinel, which Value.isNaN detects.
     */
    private ScaledDecimal cachedPartsPerHour;
    private ScaledDecimal cachedShiftHours;

    /**
     * Each DEC_ constant is parsed from a decimal literal in the static block, so its scale is the
     * count of digits after the literal's point; "0.1" is 1 at scale −1.
     */
    private static final ScaledDecimal DEC_ZERO;
    private static final ScaledDecimal DEC_EPSILON;
    private static final ScaledDecimal DEC_ONE_TENTH;
    private static final ScaledDecimal DEC_NORM_P;
    private static final ScaledDecimal DEC_NORM_B1;
    private static final ScaledDecimal DEC_HALF;
    private static final ScaledDecimal DEC_ONE;
    private static final ScaledDecimal DEC_TEN;
    private static final ScaledDecimal DEC_HUNDRED;
    private static final ScaledDecimal DEC_THOUSAND;
    private static final ScaledDecimal DEC_TWELVE;
    private static final ScaledDecimal DEC_DAYS_PER_400Y;
    private static final ScaledDecimal DEC_DAYS_PER_4Y;
    private static final ScaledDecimal DEC_HALF_TURN;
    private static final ScaledDecimal DEC_EPOCH_1899;
    private static final ScaledDecimal DEC_EPOCH_1900;
    private static final ScaledDecimal DEC_NORM_B4;
    private static final ScaledDecimal DEC_NORM_B3;
    private static final ScaledDecimal DEC_TWO;
    private static final ScaledDecimal DEC_YEAR_2000;
    private static final ScaledDecimal DEC_TWENTY_EIGHT;
    private static final ScaledDecimal DEC_TWENTY_NINE;
    private static final ScaledDecimal DEC_THREE;
    private static final ScaledDecimal DEC_THIRTY;
    private static final ScaledDecimal DEC_THIRTY_ONE;
    private static final ScaledDecimal DEC_THIRTY_TWO;
    private static final ScaledDecimal DEC_DAYS_360;
    private static final ScaledDecimal DEC_SECONDS_PER_HOUR;
    private static final ScaledDecimal DEC_362;
    private static final ScaledDecimal DEC_DAYS_365;
    private static final ScaledDecimal DEC_DAYS_100Y;
    private static final ScaledDecimal DEC_367;
    private static final ScaledDecimal DEC_373;
    private static final ScaledDecimal DEC_3999;
    private static final ScaledDecimal DEC_FOUR;
    private static final ScaledDecimal DEC_FOUR_HUNDRED;
    private static final ScaledDecimal DEC_FIFTY_NINE;
    private static final ScaledDecimal DEC_SIX;
    private static final ScaledDecimal DEC_SIXTY;
    private static final ScaledDecimal DEC_SECONDS_PER_DAY;
    private static final ScaledDecimal DEC_9999;
    private static final ScaledDecimal DEC_NEG_ONE;
    private static final ScaledDecimal DEC_NEG_TWO;
    private static final ScaledDecimal DEC_NEG_NORM_A;
    private static final ScaledDecimal DEC_NEG_NORM_B;
    private static final ScaledDecimal DEC_EPOCH_JULIAN;
    private static final ScaledDecimal DEC_TOLERANCE;
    /**
     * formatFixed appends this run of zeros and cuts it to decimalPlaces characters. When the
     * rounded number has no fractional part, a decimalPlaces beyond the run's length makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private static final String ZERO_PADDING = "00000000000000";
    private static final Value NAN_VALUE;
    /**
     * The empty string that split stores for a trailing delimiter and that parseOrKeep returns
     * before trying to parse.
     */
    private static final String EMPTY_TEXT;
    private static final boolean ALWAYS_FALSE = false;

    /**
     * Loads the defaults through reset. cacheValid starts false, so the first cached getter runs
     * computeCache.
     */
    public SpreadsheetMath() {
        reset(ZERO_INDEX);
    }

    /**
     * Restores all seven inputs to their defaults and clears cacheValid. The cached fields keep
     * their old contents, but no getter returns them before computeCache replaces all six.
     */
    public void reset(int scopeIndex) {
        actualSeconds = ONE_TWENTY_FIVE;
        totalDowntime = ZERO;
        shiftTime = FOUR_EIGHTY;
        totalScrap = ZERO;
        partPerHour = TWENTY_NINE;
        shiftOutput = TWO_THIRTY_TWO;
        plannedStopTime = ZERO;
        cacheValid = false;
    }

    /**
     * Every setter stores the given reference and clears cacheValid, so the next cached getter
     * recomputes all six results, not only those that read this input. A null is accepted here and
     * fails only later, with a NullPointerException, when computeCache calls a ScaledDecimal
     * method on it.
     */
    public void setActualSeconds(ScaledDecimal value) {
        actualSeconds = value;
        cacheValid = false;
    }

    public ScaledDecimal getActualSeconds() {
        return actualSeconds;
    }

    public void setTotalDowntime(ScaledDecimal value) {
        totalDowntime = value;
        cacheValid = false;
    }

    public ScaledDecimal getTotalDowntime() {
        return totalDowntime;
    }

    public void setShiftTime(ScaledDecimal value) {
        shiftTime = value;
        cacheValid = false;
    }

    public ScaledDecimal getShiftTime() {
        return shiftTime;
    }

    public void setTotalScrap(ScaledDecimal value) {
        totalScrap = value;
        cacheValid = false;
    }

    public ScaledDecimal getTotalScrap() {
        return totalScrap;
    }

    public void setPartPerHour(ScaledDecimal value) {
        partPerHour = value;
        cacheValid = false;
    }

    public ScaledDecimal getPartPerHour() {
        return partPerHour;
    }

    public void setShiftOutput(ScaledDecimal value) {
        shiftOutput = value;
        cacheValid = false;
    }

    public ScaledDecimal getShiftOutput() {
        return shiftOutput;
    }

    public void setPlannedStopTime(ScaledDecimal value) {
        plannedStopTime = value;
        cacheValid = false;
    }

    public ScaledDecimal getPlannedStopTime() {
        return plannedStopTime;
    }

    /**
     * Every cached getter follows this pattern: compute once when cacheValid is false, then return
     * the stored field until a setter or reset clears the flag. One call to any getter fills all
     * six fields.
     */
    public Object getCachedMachineAvailability() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedMachineAvailability;
    }

    public Object getCachedPerformance() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedPerformance;
    }

    public Object getCachedQualityRate() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedQualityRate;
    }

    /**
     * oee is stored in the same pass as the three percentages it is built from, so the four
     * results always describe one set of inputs.
     */
    public Object getCachedOee() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedOee;
    }

    /**
     * 3600 / actualSeconds: with 125 the long division runs 28, 280, 288 and ends at (288, −1) =
     * 28.8.
     */
    public ScaledDecimal getCachedPartsPerHour() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedPartsPerHour;
    }

    /**
     * shiftTime / 60, so the default 480 gives 8.
     */
    public ScaledDecimal getCachedShiftHours() {
        if (!cacheValid) {
            computeCache();
        }
        return cachedShiftHours;
    }

    // Percentages derived from the inputs; non-finite results are replaced by text.
    private void computeCache() {
        // Each value is a ratio times 100, replaced by text when the ratio is NAN, which divide
        // returns for a zero divisor. shiftTime equal to plannedStopTime breaks availability.
        // shiftTime − plannedStopTime − totalDowntime = 0 or a zero partPerHour breaks performance.
        // A zero shiftOutput breaks qualityRate. With the reset defaults, availability is 480/480,
        // performance is 232/(29·480/60) = 232/232 and qualityRate is 232/232, so all three are 100.
        ScaledDecimal availabilityRatio =
            divide(subtract(subtract(shiftTime, plannedStopTime), totalDowntime), subtract(shiftTime, plannedStopTime));
        // The ratio is computed again inside the Value rather than reusing availabilityRatio, so
        // both expressions must be changed together; the same holds for performance and
        // qualityRate. availability falls back to a single space, the other two to an empty string.
        Object availability = (!isNaNOrInfinite(new Value(availabilityRatio)))
            ? new Value(multiply(divide(subtract(subtract(shiftTime, plannedStopTime), totalDowntime), subtract(shiftTime, plannedStopTime)), HUNDRED))
            : " ";

        // When the run time shiftTime − plannedStopTime − totalDowntime is zero, dividing it by
        // SIXTY gives ZERO, and so does its product with partPerHour. The outer divide then
        // returns NAN, unless shiftOutput is also zero, and performance becomes text. A zero
        // partPerHour has the same effect.
        ScaledDecimal performanceRatio =
            divide(shiftOutput, multiply(partPerHour, divide(subtract(subtract(shiftTime, plannedStopTime), totalDowntime), SIXTY)));
        Object performance = (!isNaNOrInfinite(new Value(performanceRatio)))
            ? new Value(multiply(divide(shiftOutput, multiply(partPerHour, divide(subtract(subtract(shiftTime, plannedStopTime), totalDowntime), SIXTY))), HUNDRED))
            : "";

        // divide tests a zero dividend before a zero divisor, so 0/0 gives 0, not NAN. With
        // shiftOutput and totalScrap both zero, qualityRate is the Value 0 rather than text.
        // Likewise, availability is 0 when shiftTime equals plannedStopTime and totalDowntime is
        // zero.
        ScaledDecimal qualityRateRatio =
            divide(subtract(shiftOutput, totalScrap), shiftOutput);
        Object qualityRate = (!isNaNOrInfinite(new Value(qualityRateRatio)))
            ? new Value(multiply(divide(subtract(shiftOutput, totalScrap), shiftOutput), HUNDRED))
            : "";

        // No fallback is applied here: a zero actualSeconds leaves the NAN sentinel in
        // cachedPartsPerHour.
        ScaledDecimal partsPerHour = divide(multiply(SIXTY, SIXTY), actualSeconds);
        ScaledDecimal shiftHours = divide(shiftTime, SIXTY);

        // oee is the product of the three fractions times 100, which is 100 with the defaults. A
        // text fallback in any of them leaves oee as text too. toDecimal would parse " " or
        // "" to NAN, which the products below scale into an ordinary number, so each is checked.
        Object oee = "";
        // Because && stops at the first false, toDecimal is only ever handed Value objects here,
        // never the text fallbacks.
        if (isFiniteNumber(availability) && isFiniteNumber(performance) && isFiniteNumber(qualityRate) && !isNaNOrInfinite(new Value(
            multiply(multiply(divide(toDecimal(availability), HUNDRED), divide(toDecimal(performance), HUNDRED)), divide(toDecimal(qualityRate), HUNDRED))))) {
            // As with the three percentages, the product is written out twice, once for the test
            // and once for the stored Value, so both copies must change together. Percentages of
            // 90, 95 and 98 give 0.9·0.95·0.98·100 = 83.79.
            oee = new Value(
                multiply(multiply(multiply(divide(toDecimal(availability), HUNDRED), divide(toDecimal(performance), HUNDRED)), divide(toDecimal(qualityRate), HUNDRED)), HUNDRED));
        }

        cachedMachineAvailability = availability;
        cachedPerformance = performance;
        cachedQualityRate = qualityRate;
        cachedOee = oee;
        cachedPartsPerHour = partsPerHour;
        cachedShiftHours = shiftHours;

        // Set last, once all six fields hold results from the current inputs.
        cacheValid = true;
    }

    /**
     * add, subtract, multiply and divide only delegate to the ScaledDecimal instance methods. A
     * zero divisor, or an add that overflows twice, gives the NAN sentinel rather than an
     * exception, and a NAN passed in is computed with as an ordinary number.
     */
    public static ScaledDecimal add(ScaledDecimal left, ScaledDecimal right) {
        return left.add(right);
    }

    public static ScaledDecimal subtract(ScaledDecimal left, ScaledDecimal right) {
        return left.subtract(right);
    }

    public static ScaledDecimal divide(ScaledDecimal left, ScaledDecimal right) {
        return left.divide(right);
    }

    public static ScaledDecimal multiply(ScaledDecimal left, ScaledDecimal right) {
        return left.multiply(right);
    }

    public static ScaledDecimal fromInt(int value) {
        return new ScaledDecimal(value);
    }

    /**
     * toLong drops fractional digits by integer division, truncating toward zero: −2.7, stored as
     * (−27, −1), gives −2. The cast to int then keeps the low 32 bits, so values outside the int
     * range wrap.
     */
    public static int toInt(ScaledDecimal value) {
        return (int) value.toLong();
    }

    /**
     * Computes left − right·floor(left/right), so a nonzero result takes right's sign: modulo(−7,
     * 3) floors −2.333… to −3 and gives −7 + 9 = 2. For a zero right, divide returns NAN, but
     * multiply returns ZERO as soon as one operand is zero, so the result equals left.
     */
    public static ScaledDecimal modulo(ScaledDecimal left, ScaledDecimal right) {
        return subtract(left, multiply(right, ScaledDecimal.floor(divide(left, right))));
    }

    /**
     * Relies on Java's isLowerCase and isUpperCase, so letters without case, such as most
     * ideographs, and titlecase letters return false.
     */
    public static boolean isLetter(char ch) {
        return (Character.isLowerCase(ch) || Character.isUpperCase(ch));
    }

    /**
     * Value.isInfinite returns false for every argument, so the only value rejected is one that
     * compares equal to the NAN sentinel.
     */
    private static final boolean isFinite(ScaledDecimal value) {
        return !Value.isInfinite(value) && !Value.isNaN(value);
    }

    /**
     * Trims fractional zeros only when a point is present, so integer text such as "1200" keeps
     * its zeros. The backward scan stops at the first character that is not '0', at the latest the
     * point itself. A point left at the end is then removed: "12.500" becomes "12.5" and "3.000"
     * becomes "3". The sentinel comes out as "NaN".
     */
    private static final String toTrimmedString(ScaledDecimal value) {
        String s = Value.decimalToText(value);

        if (s.indexOf(DECIMAL_POINT) != -1) {
            for (int i = s.length() - 1; i >= 0; i--) {
                if (s.charAt(i) != '0') {
                    s = s.substring(0, i + 1);
                    break;
                }
            }
        }

        if (s.endsWith(".")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static final String longToString(long value) {
        return Long.toString(value);
    }

    /**
     * Sizes the array from a first count of delimiters, so n delimiters always give n + 1 pieces
     * and empty pieces are kept. "1.50" on '.' gives ["1", "50"], "a..b" gives ["a", "", "b"], and
     * a string without the delimiter comes back as its only element.
     */
    private static final String[] split(String value, char delimiter) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == delimiter) {
                count++;
            }
        }
        String[] result = new String[count + 1];
        if (count == 0) {
            result[0] = value;
        } else {
            int index = 0;
            int start = -1;
            // start is the index of the previous delimiter. It begins at −1 so that the first
            // piece starts at index 0.
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == delimiter) {
                    result[index++] = value.substring(start + 1, i);
                    start = i;
                }
            }
            // A delimiter in the last position leaves an empty final piece, so "5." gives ["5",
            // ""].
            if (start == value.length() - 1) {
                result[index] = new String(EMPTY_TEXT);
            } else {
                result[index] = value.substring(start + 1, value.length());
            }
        }
        return result;
    }

    /**
     * Strings always count as not finite, and Values only when their decimal is the NAN sentinel.
     * Booleans, null and any other object return false.
     */
    private static final boolean isTextOrNonFinite(Object value) {
        if (value instanceof Value) {
            return !isFinite(((Value) value).getDecimal());
        }
        if (value instanceof String) {
            return true;
        }
        return false;
    }

    private static final boolean isNotFinite(ScaledDecimal value) {
        return !isFinite(value);
    }

    /**
     * Rounds half away from zero by working on |value|: for −2.345 to 2 places, 2.345 becomes
     * 234.5, round gives 235, the sign comes back, and the division by 100 yields −2.35.
     * decimalPlaces may be negative, in which case factor is a fraction, so 1234.5 to −1 places
     * gives 1230. Either argument equal to the sentinel gives NAN.
     */
    private static final ScaledDecimal roundToPlaces(ScaledDecimal value, ScaledDecimal decimalPlaces) {
        if (!isFinite(value) || !isFinite(decimalPlaces)) {
            return Value.NAN;
        }

        ScaledDecimal deltaSign = ScaledDecimal.isLess(value, DEC_ZERO) ? DEC_NEG_ONE : DEC_ONE;
        ScaledDecimal tempNumber = ScaledDecimal.abs(value);
        ScaledDecimal factor = ScaledDecimal.pow(DEC_TEN, decimalPlaces);

        tempNumber = multiply(tempNumber, factor);
        tempNumber = ScaledDecimal.round(tempNumber);
        tempNumber = divide(multiply(deltaSign, tempNumber), factor);

        return tempNumber;
    }

    static {
        DEC_ZERO = new ScaledDecimal("0.");
        DEC_EPSILON = new ScaledDecimal("0.00000001");
        DEC_ONE_TENTH = new ScaledDecimal("0.1");
        DEC_NORM_P = new ScaledDecimal("0.2316419");
        DEC_NORM_B1 = new ScaledDecimal("0.31938153");
        DEC_HALF = new ScaledDecimal("0.5");
        DEC_ONE = new ScaledDecimal("1.");
        DEC_TEN = new ScaledDecimal("10.");
        DEC_HUNDRED = new ScaledDecimal("100.");
        DEC_THOUSAND = new ScaledDecimal("1000.");
        DEC_TWELVE = new ScaledDecimal("12.");
        DEC_DAYS_PER_400Y = new ScaledDecimal("146097.");
        DEC_DAYS_PER_4Y = new ScaledDecimal("1461.");
        DEC_HALF_TURN = new ScaledDecimal("180.");
        DEC_EPOCH_1899 = new ScaledDecimal("1899");
        DEC_EPOCH_1900 = new ScaledDecimal("1900.");
        DEC_NORM_B4 = new ScaledDecimal("1.330274429");
        DEC_NORM_B3 = new ScaledDecimal("1.781477937");
        DEC_TWO = new ScaledDecimal("2.");
        DEC_YEAR_2000 = new ScaledDecimal("2000.");
        DEC_TWENTY_EIGHT = new ScaledDecimal("28.");
        DEC_TWENTY_NINE = new ScaledDecimal("29.");
        DEC_THREE = new ScaledDecimal("3.");
        DEC_THIRTY = new ScaledDecimal("30.");
        DEC_THIRTY_ONE = new ScaledDecimal("31.");
        DEC_THIRTY_TWO = new ScaledDecimal("32");
        DEC_DAYS_360 = new ScaledDecimal("360.");
        DEC_SECONDS_PER_HOUR = new ScaledDecimal("3600.");
        DEC_362 = new ScaledDecimal("362.");
        DEC_DAYS_365 = new ScaledDecimal("365.");
        DEC_DAYS_100Y = new ScaledDecimal("36524.");
        DEC_367 = new ScaledDecimal("367.");
        DEC_373 = new ScaledDecimal("373.");
        DEC_3999 = new ScaledDecimal("3999.");
        DEC_FOUR = new ScaledDecimal("4.");
        DEC_FOUR_HUNDRED = new ScaledDecimal("400.");
        DEC_FIFTY_NINE = new ScaledDecimal("59.");
        DEC_SIX = new ScaledDecimal("6.");
        DEC_SIXTY = new ScaledDecimal("60.");
        DEC_SECONDS_PER_DAY = new ScaledDecimal("86400.");
        DEC_9999 = new ScaledDecimal("9999.");
        DEC_NEG_ONE = new ScaledDecimal("-1.");
        DEC_NEG_TWO = new ScaledDecimal("-2.");
        DEC_NEG_NORM_A = new ScaledDecimal("-0.356563782");
        DEC_NEG_NORM_B = new ScaledDecimal("-1.821255978");
        DEC_EPOCH_JULIAN = new ScaledDecimal("1721425.5");
        DEC_TOLERANCE = new ScaledDecimal("0.0001");
        NAN_VALUE = new Value(Value.NAN);
        EMPTY_TEXT = "";
        TRUE_TEXT = "TRUE";
        FALSE_TEXT = "FALSE";
        DECIMAL_POINT = '.';
        COMMA = ',';
    }

    /**
     * Only a Value can be reported here; Strings and null give false, unlike isTextOrNonFinite,
     * which treats every String as not finite. computeCache always passes a fresh Value, so there
     * this tests the ratio against the NAN sentinel.
     */
    private static final boolean isNaNOrInfinite(Object value) {
        if (value instanceof Value) {
            ScaledDecimal decimal = ((Value) value).getDecimal();
            return Value.isNaN(decimal) || !isFinite(decimal);
        }
        return false;
    }

    /**
     * Long.parseLong inside the String constructor rejects an empty string, spaces, exponents, a
     * second point and more digits than a long holds. Any such NumberFormatException becomes NAN.
     * "12.50" gives (1250, −2), while " 5" and "1e3" give NAN.
     */
    public static final ScaledDecimal parseDecimal(String value) {
        String normalized = value.replace(DECIMAL_POINT, DECIMAL_POINT);
        try {
            return Value.fromString(normalized);
        } catch (NumberFormatException ex) {
            return Value.NAN;
        }
    }

    /**
     * Delegates to toTrimmedString, so the NAN sentinel prints as "NaN".
     */
    public static final String formatDecimal(ScaledDecimal value) {
        return toTrimmedString(value);
    }

    public static final String booleanToText(boolean value) {
        return value ? TRUE_TEXT : FALSE_TEXT;
    }

    /**
     * Values become trimmed decimal text, Booleans become TRUE or FALSE, Strings pass through
     * unchanged, and null or any other type gives the empty string.
     */
    public static final String toText(Object value) {
        if (value instanceof Value) {
            return formatDecimal(((Value) value).getDecimal());
        }
        if (value instanceof Boolean) {
            return booleanToText(((Boolean) value).booleanValue());
        }
        if (value instanceof String) {
            return (String) value;
        }
        return "";
    }

    /**
     * Booleans map to 1 and 0. Strings are parsed by parseDecimal, so unparsable text becomes NAN,
     * and null or any other type gives NAN as well.
     */
    public static final ScaledDecimal toDecimal(Object value) {
        if (value instanceof Value) {
            return ((Value) value).getDecimal();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? DEC_ONE : DEC_ZERO;
        }
        if (value instanceof String) {
            return parseDecimal((String) value);
        }
        return Value.NAN;
    }

    /**
     * Parses like parseDecimal but answers 0 when parsing fails, so "" and "abc" both give zero
     * and cannot be told apart from "0".
     */
    public static final ScaledDecimal parseOrZero(String value) {
        String normalized = value.replace(DECIMAL_POINT, DECIMAL_POINT);
        try {
            return Value.fromString(normalized);
        } catch (NumberFormatException ex) {
            return DEC_ZERO;
        }
    }

    /**
     * The sentinel is caught first and printed through its toString as "NaN". Every other value
     * goes through toTrimmedString.
     */
    public static final String toPlainText(ScaledDecimal value) {
        if (isNotFinite(value)) {
            return String.valueOf(Value.NAN);
        }

        String result = toTrimmedString(value);
        return result.replace(DECIMAL_POINT, DECIMAL_POINT);
    }

    /**
     * Same dispatch as toText, with the numeric case routed through toPlainText. Strings are
     * returned as they are, and null yields "".
     */
    public static final String toDisplayText(Object value) {
        if (value instanceof Value) {
            return toPlainText(((Value) value).getDecimal());
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return booleanToText(((Boolean) value).booleanValue());
        }
        return "";
    }

    /**
     * Rounds half away from zero with roundToPlaces, trims, then pads the fraction with zeros to
     * exactly decimalPlaces digits. 2.5 with 2 places gives "2.50", and 3 trims to "3", which has
     * no point and becomes "3.00". With 0 places, 2.5 gives "3" and −0.5 gives "-1". A negative
     * count leaves the rounded integer text, such as 1230 for 1234.5 at −1.
     */
    public static final String formatFixed(ScaledDecimal value, int decimalPlaces) {
        if (isNotFinite(value)) {
            return String.valueOf(Value.NAN);
        }

        value = roundToPlaces(value, new ScaledDecimal(decimalPlaces));
        String result = toTrimmedString(value);

        if (result.indexOf('e') != -1) {
            return result;
        }
        if (result.indexOf('E') != -1) {
            return result;
        }

        if (decimalPlaces > 0) {
            String[] parts = split(result, '.');

            if (parts.length < 2) {
                result = ZERO_PADDING.substring(0, decimalPlaces);
                result = parts[0] + '.' + result;
            } else {
                // Appending the zeros before cutting keeps the digits already present and fills
                // the remaining places.
                result = parts[1] + ZERO_PADDING;
                result = result.substring(0, decimalPlaces);
                result = parts[0] + '.' + result;
            }
        } else if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Returns a Value for text that Long.parseLong can read once the point is removed, and the
     * original String otherwise. The empty string is returned before parsing is tried.
     */
    public static final Object parseOrKeep(String value) {
        if (value.compareTo(EMPTY_TEXT) == 0) {
            return value;
        }

        String normalized = value.replace(DECIMAL_POINT, DECIMAL_POINT);
        try {
            return new Value(Value.fromString(normalized));
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * Numbers go through the decimal overload. Strings come back unpadded and unchanged, Booleans
     * as TRUE or FALSE, and null as "".
     */
    public static final String formatFixed(Object value, int decimalPlaces) {
        if (value instanceof Value) {
            return formatFixed(((Value) value).getDecimal(), decimalPlaces);
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return booleanToText(((Boolean) value).booleanValue());
        }
        return "";
    }

    /**
     * True only for a Value whose decimal is not the NAN sentinel. Strings, Booleans and null are
     * all false, which is what lets computeCache pass over the text fallbacks.
     */
    public static final boolean isFiniteNumber(Object value) {
        if (value instanceof Value) {
            return isFinite(((Value) value).getDecimal());
        }
        return false;
    }

    /**
     * Wraps one ScaledDecimal; the field starts at 0, but the only constructor replaces it. As a
     * nested class, Value may call ScaledDecimal's private compareTo, which is how compareTo below
     * orders two Values.
     */
    public static final class Value {

        private ScaledDecimal decimal = new ScaledDecimal(0L);

        public static final ScaledDecimal POS_INFINITY = ScaledDecimal.POS_INFINITY;

        public static final ScaledDecimal NEG_INFINITY = ScaledDecimal.NEG_INFINITY;

        public static final ScaledDecimal NAN = ScaledDecimal.NAN;

        public Value(ScaledDecimal decimal) {
            this.decimal = decimal;
        }

        public String toString() {
            return decimal.toString();
        }

        public static String decimalToText(ScaledDecimal value) {
            return value.toString();
        }

        public ScaledDecimal getDecimal() {
            return decimal;
        }

        /**
         * Equality is numeric after scales are aligned, so any value equal to the sentinel counts
         * as NaN, whatever scale it carries.
         */
        public static boolean isNaN(ScaledDecimal value) {
            return ScaledDecimal.isEqual(value, Value.NAN);
        }

        public static boolean isInfinite(ScaledDecimal value) {
            return false;
        }

        /**
         * Returns −1, 0 or 1 from ScaledDecimal's scale-aligned comparison, so 1.50 and 1.5
         * compare equal.
         */
        public int compareTo(Value other) {
            return decimal.compareTo(other.decimal);
        }

        /**
         * Any NumberFormatException from the String constructor propagates to the caller;
         * parseDecimal, parseOrZero and parseOrKeep each catch it.
         */
        public static ScaledDecimal fromString(String s) {
            return new ScaledDecimal(s);
        }

    } // class Value

    /**
     * Arithmetic here returns new instances and leaves its operands unchanged. Only divide strips
     * trailing zeros from its result, so equal values can carry different scales, and every
     * comparison aligns the scales first.
     */
    public static class ScaledDecimal {

        /**
         * The infinities are ±1 at scale 1000. Aligning scales against them shrinks the other
         * mantissa toward zero, so they compare above or below values of ordinary scale.
         */
        public static final ScaledDecimal NEG_INFINITY = new ScaledDecimal(-1L, 1000L);

        public static final ScaledDecimal POS_INFINITY = new ScaledDecimal(1L, 1000L);

        /**
         * HALF is 5 at scale −1. round adds it before flooring, and sqrt multiplies by it in each
         * Newton step.
         */
        static final ScaledDecimal HALF = new ScaledDecimal(5L, -1L);

        static final ScaledDecimal ONE = new ScaledDecimal(1);

        // sentinel mantissa that stands for "not a number"
        static final ScaledDecimal NAN = new ScaledDecimal(-93242L);

        static final int NEWTON_STEPS = 5;

        /**
         * SQRT_3 and PI each carry 18 fractional digits in a single long mantissa.
         */
        static final ScaledDecimal SQRT_3 = new ScaledDecimal(1732050807568877294L, -18L);

        public static final ScaledDecimal PI = new ScaledDecimal(3141592653589793238L, -18L);

        private static final ScaledDecimal ZERO = new ScaledDecimal();

        private static final ScaledDecimal UNIT = new ScaledDecimal(1);

        /**
         * Computed by exp while the class initializes, so every static field that exp, divide, add
         * and multiply read (ZERO, UNIT, NAN) must be declared above this line; a field declared
         * below would still be null at that point.
         */
        static final ScaledDecimal E = new ScaledDecimal(exp(UNIT));

        /**
         * HALF_PI, QUARTER_PI, PI_OVER_SIX and PI_OVER_TWELVE are cut from PI by long division,
         * which truncates its last digit rather than rounding it.
         */
        private static final ScaledDecimal HALF_PI = PI.divideByLong(2);

        private static final ScaledDecimal QUARTER_PI = HALF_PI.divideByLong(2);

        private static final ScaledDecimal PI_OVER_SIX = HALF_PI.divideByLong(3);

        private static final ScaledDecimal PI_OVER_TWELVE = PI_OVER_SIX.divideByLong(2);

        private static final ScaledDecimal TWO_PI = PI.multiplyByLong(2);

        private static final ScaledDecimal FOUR_PI = PI.multiplyByLong(4);

        /**
         * Counts the digits directly after the point as the negative scale, removes the point and
         * parses the rest as a long. A non-digit after the point stops the count, and the leftover
         * text then makes parseLong throw. A leading sign is accepted, so "-.5" gives (−5, −1).
         */
        public ScaledDecimal(String decimalString) {

            int dotposition = decimalString.indexOf(".");
            int scale = 0;

            if (dotposition != -1) {
                for (int i = dotposition + 1; ((i < decimalString.length()) && java.lang.Character.isDigit(decimalString.charAt(i))); i++) {
                    scale++;
                }
                decimalString = decimalString.substring(0, dotposition) + decimalString.substring(dotposition + 1);
            }

            mantissa = Long.parseLong(decimalString);
            this.scale = -scale;

        }

        public static final boolean isNaN(ScaledDecimal value) {
            return isEqual(value, NAN);
        }

        public static final ScaledDecimal abs(ScaledDecimal value) {
            return (value.mantissa < 0L) ? value.negate() : value;
        }

        /**
         * ceil(x) = −floor(−x): 1.2 gives −floor(−1.2) = −(−2) = 2, and the scale of x is kept.
         */
        public static ScaledDecimal ceil(ScaledDecimal value) {
            return floor(value.negate()).negate();
        }

        /**
         * Cuts the mantissa to a multiple of 10^-scale and steps down one unit when that moved a
         * negative value up. -1.5, stored as (-15,-1), gives (-20,-1) = -2.0, and 1.5 gives 1.0.
         * The scale is kept. A scale of zero or more is already whole and is returned as is. Below
         * -18 the divisor would pass the long range, but the value then lies inside (-1, 1), so it
         * gives 0, or -1 when negative.
         */
        public static ScaledDecimal floor(ScaledDecimal value) {
            if (value.scale < -18L) {
                return new ScaledDecimal((value.mantissa < 0L) ? -1L : 0L);
            }
            long mantissa = value.mantissa;
            if (value.scale < 0L) {
                long divisor = 1L;
                for (long i = 0L; i < -value.scale; i++) {
                    divisor *= 10L;
                }
                mantissa = mantissa / divisor * divisor;
                if ((value.mantissa - mantissa) < 0L) {
                    mantissa -= divisor;
                }
            }
            return new ScaledDecimal(mantissa, value.scale);
        }

        /**
         * Aligns scales before comparing. The mantissa with the higher scale is multiplied by 10
         * while the bound keeps that within the long range; otherwise the other mantissa is
         * divided by 10, dropping its last digit. (1, 2) against (5, 0) becomes 100 against 5.
         * isGreaterThan, isLessThan and isEqualTo repeat this loop, so a change here belongs in
         * all four.
         */
        private int compareTo(ScaledDecimal sd) {
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (s1 != s2) {
                if (s1 > s2) {
                    if (java.lang.Math.abs(m1) < 92233720368547758L) {
                        m1 *= 10;
                        s1--;
                    } else {
                        m2 /= 10;
                        s2++;
                    }
                } else {
                    if (s1 < s2) {
                        if (java.lang.Math.abs(m2) < 92233720368547758L) {
                            m2 *= 10;
                            s2--;
                        } else {
                            m1 /= 10;
                            s1++;
                        }
                    }
                }
            }
            return m1 > m2 ? 1 : m1 == m2 ? 0 : -1;
        }

        /**
         * On a tie, max and min both return right.
         */
        public static ScaledDecimal max(ScaledDecimal left, ScaledDecimal right) {
            return isGreater(left, right) ? left : right;
        }

        public static ScaledDecimal min(ScaledDecimal left, ScaledDecimal right) {
            return isLess(left, right) ? left : right;
        }

        /**
         * floor(x + 0.5) rounds halves upward: 2.5 gives 3, and −2.5 gives (−20, −1) = −2.
         */
        public static ScaledDecimal round(ScaledDecimal value) {
            return floor(value.add(HALF));
        }

        public static final boolean isEqual(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) == 0;
        }

        public static final boolean isNotEqual(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) != 0;
        }

        public static final boolean isGreater(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) > 0;
        }

        public static final boolean isGreaterOrEqual(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) >= 0;
        }

        public static final boolean isLess(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) < 0;
        }

        public static final boolean isLessOrEqual(ScaledDecimal a, ScaledDecimal b) {
            return a.compareTo(b) <= 0;
        }

        /**
         * value = mantissa × 10^scale. A negative scale counts fractional digits, so 12.5 is (125,
         * −1) and 1200 may be (12, 2).
         */
        private long mantissa;

        private long scale;

        public ScaledDecimal() {
            scale = 0;
            mantissa = 0;
        }

        public ScaledDecimal(long mantissa) {
            this.mantissa = mantissa;
            this.scale = 0;
        }

        /**
         * A zero mantissa forces scale 0, so zero from these constructors prints as "0" rather
         * than "0.000". The String constructor does not do this, and "0.00" keeps scale −2.
         */
        public ScaledDecimal(long mantissa, long scale) {
            this.mantissa = mantissa;
            if (this.mantissa == 0) {
                this.scale = 0;
            } else {
                this.scale = scale;
            }
        }

        public ScaledDecimal(ScaledDecimal sd) {
            this.mantissa = sd.mantissa;
            if (this.mantissa == 0) {
                this.scale = 0;
            } else {
                this.scale = sd.scale;
            }
        }

        /**
         * Moves the scale to 0 one digit at a time, dividing (truncating toward zero) for a
         * negative scale and multiplying for a positive one: 28.8 gives 28, −2.7 gives −2, and (3,
         * 2) gives 300.
         */
        public long toLong() {
            long s = scale;
            long m = mantissa;
            while (s != 0) {
                if (s < 0) {
                    m /= 10;
                    s++;
                } else {
                    m *= 10;
                    s--;
                }
            }
            return m;
        }

        /**
         * Inserts the point |scale| digits from the right, padding with leading zeros when the
         * mantissa is shorter, and appends zeros for a positive scale. (−5, −2) gives "-0.05",
         * (1250, −2) gives "12.50" and (12, 2) gives "1200". Trailing fractional zeros stay;
         * toTrimmedString removes them. The sentinel is tested first so that it prints as "NaN".
         */
        public String toString() {
            if (this.isEqualTo(NAN)) {
                return "NaN";
            }
            String m = Long.toString(mantissa);
            int strLength = m.length();
            boolean negativeNumber = false;

            if (mantissa < 0) {
                negativeNumber = true;
                m = m.substring(1, strLength);
                strLength--;
            }

            if (scale < 0) {
                int position = (int) java.lang.Math.abs(scale);

                if (position < strLength) {
                    m = m.substring(0, strLength - position) + "." + m.substring(strLength - position);
                } else {
                    for (int i = 0; i < (position - strLength); i++) {
                        m = "0" + m;
                    }
                    m = "0." + m;
                }

                if (negativeNumber) {
                    m = "-" + m;
                }
            } else {
                for (int i = 0; i < scale; i++) {
                    m = m + "0";
                }
                if (negativeNumber) {
                    m = "-" + m;
                }
            }

            return m;
        }

        /**
         * Adding zero returns a copy at once. Otherwise the scales are aligned as in compareTo, so
         * 1.5 + 0.25 becomes (150, −2) + (25, −2) = (175, −2). If the sum would overflow, both
         * mantissas lose one digit and the check runs again; a second overflow gives a copy of
         * NAN.
         */
        public ScaledDecimal add(ScaledDecimal sd) {
            if (sd.isEqualTo(ZERO)) {
                return new ScaledDecimal(this);
            }
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (s1 != s2) {
                if (s1 > s2) {
                    if (java.lang.Math.abs(m1) < 92233720368547758L) {
                        m1 *= 10;
                        s1--;
                    } else {
                        m2 /= 10;
                        s2++;
                    }
                } else {
                    if (s1 < s2) {
                        if (java.lang.Math.abs(m2) < 92233720368547758L) {
                            m2 *= 10;
                            s2--;
                        } else {
                            m1 /= 10;
                            s1++;
                        }
                    }
                }
            }
            if ((((m1 > 0) && (m2 > (Long.MAX_VALUE - m1)))) || (((m1 < 0) && (m2 < (Long.MIN_VALUE - m1))))) {
                m1 /= 10;
                s1++;
                m2 /= 10;
                s2++;
            }
            if ((((m1 > 0) && (m2 > (Long.MAX_VALUE - m1)))) || (((m1 < 0) && (m2 < (Long.MIN_VALUE - m1))))) {
                return new ScaledDecimal(NAN);
            }

            return new ScaledDecimal(m1 + m2, s1);
        }

        /**
         * Subtracting zero returns a copy; otherwise the right operand's mantissa is negated and
         * added.
         */
        public ScaledDecimal subtract(ScaledDecimal sd) {
            if (sd.isEqualTo(ZERO)) {
                return new ScaledDecimal(mantissa, scale);
            }
            return add(new ScaledDecimal(-sd.mantissa, sd.scale));
        }

        public ScaledDecimal multiplyByLong(long n) {
            return multiply(new ScaledDecimal(n, 0L));
        }

        /**
         * Before multiplying, the operand with the larger mantissa (this one on a tie) loses its
         * last digit, raising its scale by one, until the product fits in a long. The trimming
         * works on copies of the digits, so neither operand is changed by the call.
         * 1.5 × 0.25 is (15,-1)×(25,-2) = (375,-3) = 0.375.
         */
        public ScaledDecimal multiply(ScaledDecimal sd) {
            if (sd.isEqualTo(UNIT)) {
                return new ScaledDecimal(this);
            }
            // Zero operands return before the loop, so the divisions by |m1| and |m2| inside it
            // never divide by zero. The test Long.MAX_VALUE / |m1| < |m2| detects overflow without
            // multiplying.
            if (sd.isEqualTo(ZERO) || isEqualTo(ZERO)) {
                return new ScaledDecimal(ZERO);
            }
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (true) {
                if (java.lang.Math.abs(m2) > java.lang.Math.abs(m1)) {
                    if ((Long.MAX_VALUE / java.lang.Math.abs(m1)) < java.lang.Math.abs(m2)) {
                        m2 /= 10;
                        s2++;
                    } else {
                        break;
                    }
                } else {
                    if ((Long.MAX_VALUE / java.lang.Math.abs(m2)) < java.lang.Math.abs(m1)) {
                        m1 /= 10;
                        s1++;
                    } else {
                        break;
                    }
                }
            }

            return new ScaledDecimal(m1 * m2, s1 + s2);
        }

        private ScaledDecimal divideByLong(long n) {
            return divide(new ScaledDecimal(n, 0L));
        }

        /**
         * Long division one digit at a time: each pass adds m1/m2 to result and keeps the
         * remainder, then multiplies both by 10 and lowers s1. For 1/8, result runs 0, 1, 12, 125
         * with s1 ending at −3, giving 0.125. It stops on a zero remainder or once result passes
         * the guard, so the last kept digit is truncated, not rounded. The zero dividend is tested
         * before the zero divisor, so 0/0 gives 0, while any other x/0 gives NAN.
         */
        public ScaledDecimal divide(ScaledDecimal sd) {
            if (sd.isEqualTo(UNIT)) {
                return new ScaledDecimal(this);
            }

            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            if (m1 == 0) {
                return new ScaledDecimal(ZERO);
            }
            long m2 = sd.mantissa;
            if (m2 == 0) {
                return new ScaledDecimal(NAN);
            }
            long result = 0;
            long remainder;

            while (true) {
                remainder = m1 / m2;
                result = result + remainder;
                m1 = m1 % m2;
                if (m1 == 0) {
                    break;
                }
                // The guard keeps result × 10 within the long range.
                if (java.lang.Math.abs(result) > 922337203685477580L) {
                    break;
                }
                // A remainder too large to multiply by 10 shortens the divisor instead, dropping
                // its last digit.
                if (java.lang.Math.abs(m1) > 922337203685477580L) {
                    m2 /= 10;
                    s2++;
                } else {
                    m1 *= 10;
                    s1--;
                }
                result *= 10;
            }

            ScaledDecimal sd1 = new ScaledDecimal(result, s1 - s2);
            sd1.normalize();
            return sd1;
        }

        /**
         * Strips trailing zeros from the mantissa and raises the scale once for each, so (1200,
         * −3) becomes (12, −1). A zero mantissa returns first, because 0 % 10 is always 0 and the
         * loop would not end.
         */
        private void normalize() {
            if (mantissa == 0) {
                return;
            }
            while ((mantissa % 10) == 0) {
                mantissa /= 10;
                scale++;
            }
        }

        private boolean isGreaterThan(ScaledDecimal sd) {
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (s1 != s2) {
                if (s1 > s2) {
                    if (java.lang.Math.abs(m1) < 92233720368547758L) {
                        m1 *= 10;
                        s1--;
                    } else {
                        m2 /= 10;
                        s2++;
                    }
                } else {
                    if (s1 < s2) {
                        if (java.lang.Math.abs(m2) < 92233720368547758L) {
                            m2 *= 10;
                            s2--;
                        } else {
                            m1 /= 10;
                            s1++;
                        }
                    }
                }
            }
            return m1 > m2;
        }

        private boolean isLessThanLong(long n) {
            return isLessThan(new ScaledDecimal(n, 0L));
        }

        private boolean isLessThan(ScaledDecimal sd) {
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (s1 != s2) {
                if (s1 > s2) {
                    if (java.lang.Math.abs(m1) < 92233720368547758L) {
                        m1 *= 10;
                        s1--;
                    } else {
                        m2 /= 10;
                        s2++;
                    }
                } else {
                    if (s1 < s2) {
                        if (java.lang.Math.abs(m2) < 92233720368547758L) {
                            m2 *= 10;
                            s2--;
                        } else {
                            m1 /= 10;
                            s1++;
                        }
                    }
                }
            }
            return m1 < m2;
        }

        private boolean isEqualTo(ScaledDecimal sd) {
            long s1 = scale;
            long s2 = sd.scale;
            long m1 = mantissa;
            long m2 = sd.mantissa;
            while (s1 != s2) {
                if (s1 > s2) {
                    if (java.lang.Math.abs(m1) < 92233720368547758L) {
                        m1 *= 10;
                        s1--;
                    } else {
                        m2 /= 10;
                        s2++;
                    }
                } else {
                    if (s1 < s2) {
                        if (java.lang.Math.abs(m2) < 92233720368547758L) {
                            m2 *= 10;
                            s2--;
                        } else {
                            m1 /= 10;
                            s1++;
                        }
                    }
                }
            }
            return m1 == m2;
        }

        private ScaledDecimal negate() {
            return new ScaledDecimal(-mantissa, scale);
        }

        /**
         * Reduces x into [-π, π] by whole turns, and beyond ±π/2 into [-π/2, π/2] through
         * sin x = sin(±π − x), where the Taylor series to x^11 is close enough. The result is
         * clamped to [-1, 1] because the cut-off series can land just outside it.
         */
        public static ScaledDecimal sin(ScaledDecimal x) {
            while (x.isGreaterThan(PI)) {
                x = x.subtract(TWO_PI);
            }
            while (x.isLessThan(PI.negate())) {
                x = x.add(TWO_PI);
            }
            // After this reflection |x| ≤ π/2, so the recursive call never reflects again.
            if (abs(x).isGreaterThan(HALF_PI)) {
                return sin((x.isGreaterThan(ZERO) ? PI : PI.negate()).subtract(x));
            }

            // Each odd power is built from the previous one times x² and divided by its factorial:
            // 6 = 3!, 120 = 5!, 5040 = 7!, 362880 = 9! and 39916800 = 11!.
            ScaledDecimal xcube = x.multiply(x.multiply(x));
            ScaledDecimal term3 = xcube.divideByLong(6);
            ScaledDecimal x5th = x.multiply(x.multiply(xcube));
            ScaledDecimal term5 = x5th.divideByLong(120);
            ScaledDecimal x7th = x.multiply(x.multiply(x5th));
            ScaledDecimal term7 = x7th.divideByLong(5040);
            ScaledDecimal x9th = x.multiply(x.multiply(x7th));
            ScaledDecimal term9 = x9th.divideByLong(362880);
            ScaledDecimal term11 = x.multiply(x.multiply(x9th)).divideByLong(39916800);
            ScaledDecimal ans = x.subtract(term3).add(term5).subtract(term7).add(term9).subtract(term11);
            if (ans.isLessThan(UNIT.negate())) {
                return new ScaledDecimal(-1);
            } else if (ans.isGreaterThan(UNIT)) {
                return new ScaledDecimal(1);
            } else {
                return ans;
            }

        } // sin

        /**
         * Uses the same reduction as sin, with cos x = −cos(π − |x|) beyond ±π/2. The series
         * stops at x^8/8!, and the result is clamped to [-1, 1].
         */
        public static ScaledDecimal cos(ScaledDecimal x) {
            while (x.isGreaterThan(PI)) {
                x = x.subtract(TWO_PI);
            }
            while (x.isLessThan(PI.negate())) {
                x = x.add(TWO_PI);
            }
            if (abs(x).isGreaterThan(HALF_PI)) {
                // Because cos is even, −cos(π − |x|) also covers x < −π/2. The argument lands in
                // [0, π/2), so one level of recursion suffices.
                return cos(PI.subtract(abs(x))).negate();
            }

            // The divisors 2, 24, 720 and 40320 are 2!, 4!, 6! and 8!.
            ScaledDecimal xsquare = x.multiply(x);
            ScaledDecimal ans = UNIT.subtract(xsquare.divideByLong(2));
            ScaledDecimal x4th = xsquare.multiply(xsquare);
            ans = ans.add(x4th.divideByLong(24));
            ScaledDecimal x6th = xsquare.multiply(x4th);
            ans = ans.subtract(x6th.divideByLong(720));
            ScaledDecimal x8th = x4th.multiply(x4th);
            ans = ans.add(x8th.divideByLong(40320));

            if (ans.isLessThanLong(-1)) {
                return new ScaledDecimal(-1);
            } else if (ans.isGreaterThan(UNIT)) {
                return new ScaledDecimal(1);
            } else {
                return ans;
            }
        } // cos

        /**
         * Non-positive input gives 0, and 1 gives 1. Inputs below 1 are inverted, and the root is
         * inverted back at the end. Each division by 16 is undone by one multiplication by 4,
         * since √16 = 4, so Newton's method only sees x in (1, 16]. For sqrt(100): 100/16 = 6.25,
         * five steps from 2 approach 2.5, and 2.5 × 4 = 10.
         */
        public static ScaledDecimal sqrt(ScaledDecimal x) {
            if (x.isLessThan(ZERO) || x.isEqualTo(ZERO)) {
                return new ScaledDecimal(ZERO);
            }
            if (x.isEqualTo(UNIT)) {
                return new ScaledDecimal(UNIT);
            }
            int scale = 0;
            boolean divide = false;

            if (x.isLessThan(UNIT)) {
                divide = true;
                x = UNIT.divide(x);
            }

            while (x.isGreaterThan(new ScaledDecimal(16))) {
                scale++;
                x = x.divideByLong(16L);
            }

            ScaledDecimal xi = new ScaledDecimal(2);
            // The Newton steps start from 2.
            for (int i = NEWTON_STEPS; i > 0; i--) {
                xi = xi.add(x.divide(xi));
                // Each step is xi = (xi + x/xi)/2.
                xi = xi.multiply(HALF);
            }

            while (scale > 0) {
                scale--;
                xi = xi.multiplyByLong(4L);
            }
            if (divide) {
                xi = UNIT.divide(xi);
            }
            return xi;
        }

        /**
         * sin/cos, giving NAN only when cos comes out exactly zero.
         */
        public static ScaledDecimal tan(ScaledDecimal x) {
            ScaledDecimal result = cos(x);
            if (result.isEqualTo(ZERO)) {
                return new ScaledDecimal(NAN);
            } else {
                return sin(x).divide(result);
            }
        }

        public static ScaledDecimal acos(ScaledDecimal x) {
            return HALF_PI.subtract(asin(x));
        }

        /**
         * asin x = atan(x / √(1 − x²)), and inputs outside [−1, 1] give NAN. ±1 are answered
         * first, because √0 is 0 and the division would give NAN. For 0.5: √0.75 ≈ 0.866,
         * 0.5/0.866 ≈ 0.577, and atan gives about 0.5236 = π/6.
         */
        public static ScaledDecimal asin(ScaledDecimal x) {
            if (x.isLessThan(UNIT.negate()) || x.isGreaterThan(UNIT)) {
                return new ScaledDecimal(NAN);
            }
            if (x.isEqualTo(UNIT.negate())) {
                return HALF_PI.negate();
            }
            if (x.isEqualTo(UNIT)) {
                return HALF_PI;
            }

            ScaledDecimal t = x.multiply(x);
            t = UNIT.subtract(t);
            t = sqrt(t);
            t = x.divide(t);
            t = atan(t);

            return t;

        } // asin

        /**
         * Negative x is mirrored, and x above 1 is replaced by 1/x using atan x = π/2 − atan(1/x),
         * so the reduction loop starts with x in [0, 1]. For x = 1 the loop runs twice, 1 → 0.2679
         * → −0.2679. The approximation then gives about −0.2618, and adding 2·π/6 yields 0.7854 =
         * π/4.
         */
        public static ScaledDecimal atan(ScaledDecimal x) {
            boolean minus = false;
            boolean big = false;
            int iter = 0;

            if (x.isLessThan(ZERO)) {
                minus = true;
                x = x.negate();
            }
            if (x.isGreaterThan(UNIT)) {
                big = true;
                x = UNIT.divide(x);
            }

            // While x is above π/12, x becomes (√3·x − 1)/(x + √3), which is tan(a − π/6) for
            // x = tan(a). Each step adds π/6 back further down.
            while (x.isGreaterThan(PI_OVER_TWELVE)) {
                iter++;
                ScaledDecimal y = x.add(SQRT_3);
                y = UNIT.divide(y);
                x = x.multiply(SQRT_3).subtract(UNIT).multiply(y);
            }

            // The reduced x may be slightly negative, as in the x = 1 case. The approximation is x
            // times a function of x², so the sign carries through.
            ScaledDecimal ysquare = x.multiply(x);

            ScaledDecimal p1 = ysquare.add(new ScaledDecimal(14087812L, -7L));
            ScaledDecimal ans = new ScaledDecimal(55913709L, -8L).divide(p1).add(new ScaledDecimal(60310579L, -8L))
                    .subtract(ysquare.multiply(new ScaledDecimal(5160454L, -8L))).multiply(x);

            while (iter > 0) {
                ans = ans.add(PI_OVER_SIX);
                iter--;
            }
            if (big) {
                ans = HALF_PI.subtract(ans);
            }
            if (minus) {
                ans = ans.negate();
            }
            return ans;
        } // atan

        /**
         * An x of zero gives NAN for every y. A negative x shifts the atan result by π toward y's
         * side: +π when y ≥ 0 and −π when y < 0.
         */
        public static ScaledDecimal atan2(ScaledDecimal y, ScaledDecimal x) {
            if (x.isEqualTo(ZERO)) {
                return new ScaledDecimal(NAN);
            }
            // atan2(1, −1): atan(−1) = −π/4, and y ≥ 0 with x < 0 adds π, giving 3π/4.
            ScaledDecimal t = atan(y.divide(x));
            if ((y.mantissa >= 0) && (x.mantissa < 0)) {
                t = t.add(PI);
            }
            if ((y.mantissa < 0) && (x.mantissa < 0)) {
                t = t.subtract(PI);
            }
            return t;
        }

        /**
         * Sums the Taylor series 1 + x + x²/2! + … through x^48/48!, making each term from the
         * previous one by multiplying by x and dividing by the loop index. A negative x is summed
         * as |x| and the total inverted, so every term stays positive.
         */
        public static ScaledDecimal exp(ScaledDecimal x) {

            if (x.isEqualTo(ZERO)) {
                return new ScaledDecimal(UNIT);
            }
            ScaledDecimal total = new ScaledDecimal(UNIT);
            long counter = 1;
            ScaledDecimal nextTerm = null;
            boolean inverted = x.isLessThan(ZERO);
            if (inverted) {
                x = x.negate();
            }
            nextTerm = new ScaledDecimal(x);
            nextTerm = nextTerm.divideByLong(counter);
            for (int i = 2; i < 50; i++) {
                total = total.add(nextTerm);
                nextTerm = nextTerm.multiply(x);
                nextTerm = nextTerm.divideByLong(i);
            }
            if (inverted) {
                total = UNIT.divide(total);
            }
            return total;
        }

        /**
         * Uses ln x = 2·Σ t^k/k over odd k up to 49, with t = (x − 1)/(x + 1); each step
         * multiplies the term by t². Convergence slows as x moves away from 1, because |t|
         * approaches 1, so whole powers of e (E) are taken out first and added back at
         * the end: the series only sees x within [1/e, e], where |t| stays below 0.47. x ≤ 0 gives
         * NAN and ln(1) gives 0.
         */
        public static ScaledDecimal ln(ScaledDecimal x) {
            if (! x.isGreaterThan(ZERO)) {
                return new ScaledDecimal(NAN);
            }
            long powers = 0;
            // inverse = 1/e is the lower bound of the range the series works on.
            ScaledDecimal inverse = UNIT.divide(E);
            while (x.isGreaterThan(E)) {
                x = x.divide(E);
                powers++;
            }
            // Dividing by inverse multiplies by e, so this loop lifts x into range while powers
            // counts down.
            while (x.isLessThan(inverse)) {
                x = x.divide(inverse);
                powers--;
            }
            ScaledDecimal total = new ScaledDecimal(ZERO);
            ScaledDecimal nextTerm = null;
            ScaledDecimal t = x.subtract(UNIT).divide(x.add(UNIT));
            nextTerm = new ScaledDecimal(t);
            ScaledDecimal tSquare = nextTerm.multiply(t);
            for (int i = 1; i < 50; i += 2) {
                total = total.add(nextTerm.divideByLong(i));
                nextTerm = nextTerm.multiply(tSquare);
            }
            // Doubling the series and adding back the whole powers of e gives the result: ln 10
            // divides by e twice to 1.3534, the series gives 0.3026, and 0.3026 + 2 = 2.3026.
            return total.multiplyByLong(2).add(new ScaledDecimal(powers));
        }

        /**
         * 0 to any power, 0 included, gives 0 because the base test comes first; 1 to any power
         * gives 1, and any other base to the power 0 gives 1. Integer powers multiply n by itself
         * |power| − 1 times and invert for a negative power, so pow(2, −3) is 1/8 = 0.125. Other
         * powers use exp(power·ln n), with NAN for a negative base.
         */
        public static ScaledDecimal pow(ScaledDecimal n, ScaledDecimal power) {

            if (n.isEqualTo(ZERO)) {
                return new ScaledDecimal(ZERO);
            }

            if (n.isEqualTo(UNIT)) {
                return new ScaledDecimal(UNIT);
            }

            if (power.isEqualTo(ZERO)) {
                return new ScaledDecimal(UNIT);
            }

            // toLong truncates, so the equality holds only when power has no fractional part. 2.5
            // truncates to 2, fails the test and takes the exp/ln path.
            long lon = power.toLong();
            if (power.isEqualTo(new ScaledDecimal(lon))) {
                boolean inverted = false;
                if (power.isLessThanLong(0)) {
                    inverted = true;
                }
                ScaledDecimal start = new ScaledDecimal(n);
                for (long i = 1; i < (inverted ? -lon : lon); i++) {
                    start = start.multiply(n);
                }
                if (inverted) {
                    return UNIT.divide(start);
                } else {
                    return start;
                }
            } else {
                if (n.isGreaterThan(ZERO)) {
                    return exp(power.multiply(ln(n)));
                } else {
                    return new ScaledDecimal(NAN);
                }
            }

        }

    } // ScaledDecimal class

} // SpreadsheetMath class
