/*
 * Checks SpreadsheetMath directly, with no emulator: the calculator's cached results after setters
 * and reset, NaN and blank-text fallbacks for zero divisors, rounding and trimming in the
 * formatters, parsing of text that is not a number, and ScaledDecimal arithmetic and
 * transcendental functions measured against java.lang.Math. decimal builds values from text,
 * assertNear compares through a value's string form, and results renders the six cached results
 * the way the tests read them.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of SpreadsheetMath that the EFFICIENCY form and its public calls rest on.
 */
public class SpreadsheetMathTest {

    private static SpreadsheetMath.ScaledDecimal decimal(String text) {
        return new SpreadsheetMath.ScaledDecimal(text);
    }

    private static void assertNear(double expected, SpreadsheetMath.ScaledDecimal actual) {
        // Goes through toString, so the 1e-4 tolerance covers the digits the series approximations
        // drop.
        assertEquals(expected, Double.parseDouble(actual.toString()), 1e-4);
    }

    private static String[] results(SpreadsheetMath calculator) {
        // The four ratios go through toText because they can be blank or space strings; parts per
        // hour and shift hours are formatted as decimals.
        return new String[] {SpreadsheetMath.toText(calculator.getCachedMachineAvailability()), SpreadsheetMath.toText(calculator.getCachedPerformance()),
            SpreadsheetMath.toText(calculator.getCachedQualityRate()), SpreadsheetMath.toText(calculator.getCachedOee()),
            SpreadsheetMath.formatDecimal(calculator.getCachedPartsPerHour()), SpreadsheetMath.formatDecimal(calculator.getCachedShiftHours())};
    }

    @Test
    public void theCalculatorRecomputesAfterEverySetterAndReset() {
        SpreadsheetMath calculator = new SpreadsheetMath();
        // Ratios show as 100 without the form's one decimal place, and parts per hour stays
        // unrounded at 28.8 where the form shows 29.
        assertEquals("[100, 100, 100, 100, 28.8, 8]", Arrays.toString(results(calculator)));

        calculator.setTotalDowntime(decimal("48"));
        calculator.setTotalScrap(decimal("10"));
        calculator.setShiftOutput(decimal("200"));
        String[] changed = results(calculator);
        assertEquals("90", changed[0]);
        // Performance and O-E-E are checked to one place because their full values run on, as in
        // 200 / (29 × 7.2) = 0.9578….
        assertEquals("95.8", SpreadsheetMath.formatFixed(calculator.getCachedPerformance(), 1));
        assertEquals("95", changed[2]);
        assertEquals("81.9", SpreadsheetMath.formatFixed(calculator.getCachedOee(), 1));

        // After reset the defaults return, so the earlier setters leave no trace.
        calculator.reset(0);
        assertEquals("[100, 100, 100, 100, 28.8, 8]", Arrays.toString(results(calculator)));
    }

    @Test
    public void aZeroDivisorGivesNaNAndTheResultsFallBackToText() {
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.divide(decimal("1"), decimal("0"))));
        // 0 / 0 formats as 0, unlike 1 / 0, which is NaN.
        assertEquals("0", SpreadsheetMath.formatDecimal(SpreadsheetMath.divide(decimal("0"), decimal("0"))));
        assertEquals("NaN", SpreadsheetMath.toPlainText(SpreadsheetMath.divide(decimal("1"), decimal("0"))));
        assertEquals("NaN", SpreadsheetMath.formatFixed(SpreadsheetMath.divide(decimal("1"), decimal("0")), 1));

        // A zero shift time with downtime leaves availability a space, a zero part per hour
        // leaves performance blank
        SpreadsheetMath calculator = new SpreadsheetMath();
        calculator.setShiftTime(decimal("0"));
        calculator.setTotalDowntime(decimal("10"));
        // Availability becomes a single space, not the empty string, and O-E-E, built from it, is
        // empty.
        assertEquals(" ", calculator.getCachedMachineAvailability());
        assertEquals("", calculator.getCachedOee());
        // Reset restores the shift time so only the zero part per hour matters below.
        calculator.reset(0);
        calculator.setPartPerHour(decimal("0"));
        assertEquals("", calculator.getCachedPerformance());
        // The blank performance string is not a finite number.
        assertFalse(SpreadsheetMath.isFiniteNumber(calculator.getCachedPerformance()));
    }

    @Test
    public void formattingRoundsPadsAndTrims() {
        // Fixed formatting rounds halves away from zero, as 2.345 to 2.35 and -2.5 to -3, and pads
        // 3 to 3.00.
        assertEquals("2.35", SpreadsheetMath.formatFixed(decimal("2.345"), 2));
        assertEquals("3.00", SpreadsheetMath.formatFixed(decimal("3"), 2));
        assertEquals("-3", SpreadsheetMath.formatFixed(decimal("-2.5"), 0));
        assertEquals("29", SpreadsheetMath.formatFixed(decimal("28.8"), 0));
        // The Object cast selects the overload taking any value; empty text stays empty.
        assertEquals("", SpreadsheetMath.formatFixed((Object) "", 1));

        // Trailing zeros and a bare point are trimmed, so 3.000 becomes 3.
        assertEquals("12.5", SpreadsheetMath.formatDecimal(decimal("12.500")));
        assertEquals("3", SpreadsheetMath.formatDecimal(decimal("3.000")));
        assertEquals("100", SpreadsheetMath.formatDecimal(decimal("100")));

        // A value of 95.0 shows as 95, booleans in upper case, and null as nothing.
        assertEquals("95", SpreadsheetMath.toDisplayText(new SpreadsheetMath.Value(decimal("95.0"))));
        assertEquals("TRUE", SpreadsheetMath.toDisplayText(Boolean.TRUE));
        assertEquals("", SpreadsheetMath.toDisplayText(null));
    }

    @Test
    public void textThatDoesNotParse() {
        // parseOrZero turns empty or partly numeric text into 0, whereas parseDecimal and
        // toDecimal return NaN.
        assertEquals("0", SpreadsheetMath.formatDecimal(SpreadsheetMath.parseOrZero("")));
        assertEquals("0", SpreadsheetMath.formatDecimal(SpreadsheetMath.parseOrZero("12a")));
        assertEquals("1.5", SpreadsheetMath.formatDecimal(SpreadsheetMath.parseOrZero("1.5")));
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.parseDecimal("abc")));
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.toDecimal(" ")));

        // Non-numeric text comes back unchanged; numeric text comes back as a number that toText
        // prints as 12.5.
        assertEquals("abc", SpreadsheetMath.parseOrKeep("abc"));
        assertEquals("", SpreadsheetMath.parseOrKeep(""));
        assertEquals("12.5", SpreadsheetMath.toText(SpreadsheetMath.parseOrKeep("12.5")));
    }

    @Test
    public void moduloFloorCeilRoundAndComparisons() {
        // The remainder takes the divisor's sign: -7 - 3 × floor(-7 / 3) = -7 + 9 = 2, and 7 -
        // (-3) × floor(-7 / 3) = 7 - 9 = -2.
        assertEquals("2", SpreadsheetMath.formatDecimal(SpreadsheetMath.modulo(decimal("-7"), decimal("3"))));
        assertEquals("-2", SpreadsheetMath.formatDecimal(SpreadsheetMath.modulo(decimal("7"), decimal("-3"))));
        // -1.5 / 7 carries 19 fraction digits
        assertEquals("5.5", SpreadsheetMath.formatDecimal(SpreadsheetMath.modulo(decimal("-1.5"), decimal("7"))));
        assertEquals("-2", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.floor(decimal("-1.5"))));
        assertEquals("1", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.floor(decimal("1.5"))));
        assertEquals("2", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.ceil(decimal("1.2"))));
        assertEquals("-1", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.ceil(decimal("-1.2"))));
        // round sends halves upward, so -2.5 gives -2, unlike formatFixed's -3; toInt truncates
        // toward zero.
        assertEquals("3", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.round(decimal("2.5"))));
        assertEquals("-2", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.round(decimal("-2.5"))));
        assertEquals(-2, SpreadsheetMath.toInt(decimal("-2.9")));

        // Equality ignores scale, so 1.0 equals 1.
        assertTrue(SpreadsheetMath.ScaledDecimal.isEqual(decimal("1.0"), decimal("1")));
        assertTrue(SpreadsheetMath.ScaledDecimal.isLess(decimal("1.5"), decimal("2")));
        assertEquals("2", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.max(decimal("1.5"), decimal("2"))));
        assertEquals("1.5", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.abs(decimal("-1.5"))));
    }

    @Test
    public void mathFunctionsAndTheirNaNEdges() {
        assertNear(Math.sqrt(2), SpreadsheetMath.ScaledDecimal.sqrt(decimal("2")));
        assertNear(0.5, SpreadsheetMath.ScaledDecimal.sqrt(decimal("0.25")));
        assertNear(Math.E, SpreadsheetMath.ScaledDecimal.exp(decimal("1")));
        assertNear(Math.exp(-1), SpreadsheetMath.ScaledDecimal.exp(decimal("-1")));
        assertNear(Math.log(2), SpreadsheetMath.ScaledDecimal.ln(decimal("2")));
        assertNear(Math.log(100), SpreadsheetMath.ScaledDecimal.ln(decimal("100")));
        assertNear(Math.sqrt(2), SpreadsheetMath.ScaledDecimal.pow(decimal("2"), decimal("0.5")));
        assertNear(0.25, SpreadsheetMath.ScaledDecimal.pow(decimal("2"), decimal("-2")));
        assertNear(Math.sin(10), SpreadsheetMath.ScaledDecimal.sin(decimal("10")));
        assertNear(0.5, SpreadsheetMath.ScaledDecimal.cos(decimal("1.0471975511965976")));
        assertNear(-1, SpreadsheetMath.ScaledDecimal.cos(SpreadsheetMath.ScaledDecimal.PI));
        assertNear(0, SpreadsheetMath.ScaledDecimal.sin(SpreadsheetMath.ScaledDecimal.PI));
        assertNear(Math.tan(1), SpreadsheetMath.ScaledDecimal.tan(decimal("1")));
        assertNear(Math.asin(0.5), SpreadsheetMath.ScaledDecimal.asin(decimal("0.5")));
        assertNear(Math.acos(0.5), SpreadsheetMath.ScaledDecimal.acos(decimal("0.5")));
        assertNear(Math.atan(5), SpreadsheetMath.ScaledDecimal.atan(decimal("5")));
        // atan reduces 1/3 with the shared √3, which no call may trim
        assertNear(Math.atan(1.0 / 3), SpreadsheetMath.ScaledDecimal.atan(SpreadsheetMath.divide(decimal("1"), decimal("3"))));
        assertEquals("1.732050807568877294", SpreadsheetMath.ScaledDecimal.SQRT_3.toString());
        assertNear(Math.atan2(1, -1), SpreadsheetMath.ScaledDecimal.atan2(decimal("1"), decimal("-1")));
        assertNear(Math.atan2(-1, -1), SpreadsheetMath.ScaledDecimal.atan2(decimal("-1"), decimal("-1")));
        // The quadrant is chosen by the signs, so (0, -1) gives π.
        assertNear(Math.PI, SpreadsheetMath.ScaledDecimal.atan2(decimal("0"), decimal("-1")));

        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.ScaledDecimal.ln(decimal("0"))));
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.ScaledDecimal.asin(decimal("2"))));
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.ScaledDecimal.pow(decimal("-2"), decimal("0.5"))));
        // Unlike Math.atan2, a zero x with positive y gives NaN rather than π / 2.
        assertTrue(SpreadsheetMath.ScaledDecimal.isNaN(SpreadsheetMath.ScaledDecimal.atan2(decimal("1"), decimal("0"))));
        // A negative square root gives 0, not NaN.
        assertEquals("0", SpreadsheetMath.formatDecimal(SpreadsheetMath.ScaledDecimal.sqrt(decimal("-4"))));
    }
}
