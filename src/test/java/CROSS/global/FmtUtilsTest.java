/*
 * Checks that FmtUtils.dateParse reads zoned, zoneless and month-first dates. Unparseable text
 * gives the current time, or null when a pattern is given. toDate treats 0 as no date.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class FmtUtilsTest {

    /**
     * Epoch milliseconds of a UTC wall time, e.g. utc(2024, 3, 5, 10, 11, 12) is
     * 2024-03-05T10:11:12Z.
     */
    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        return ZonedDateTime.of(y, mo, d, h, mi, s, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
    }

    @Test
    void parsesTheKnownFormats() {
        assertEquals(utc(2024, 3, 5, 10, 11, 12), FmtUtils.dateParse("2024/03/05 10:11:12 UTC").getTime());
        assertEquals(utc(2024, 3, 5, 10, 11, 12), FmtUtils.dateParse("5 Mar 2024 10:11:12 GMT").getTime());
        // Zoneless dates are read in the JVM's default zone, so the expected midnight is computed
        // there too.
        long midnight = LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight, FmtUtils.dateParse("2024/03/05").getTime());
        // The text has dashes and the pattern has slashes; the test still expects the same
        // midnight.
        assertEquals(midnight, FmtUtils.dateParse("2024-03-05", "yyyy/MM/dd").getTime());
        // month first: the year-first pattern must not take it
        assertEquals(midnight, FmtUtils.dateParse("03/05/2024").getTime());
        // 12/25 can only be month first, since 25 is not a month.
        assertEquals(LocalDate.of(2020, 12, 25).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                FmtUtils.dateParse("12/25/2020").getTime());
    }

    @Test
    void unparseableTextGivesNowOrNull() {
        // Brackets the call between two clock readings, because the fallback value is "now".
        long before = System.currentTimeMillis();
        Date d = FmtUtils.dateParse("not a date");
        assertTrue(d.getTime() >= before && d.getTime() <= System.currentTimeMillis());
        assertNull(FmtUtils.dateParse("not a date", "yyyy/MM/dd"));
        // Zero gives null, while any other value wraps those milliseconds, e.g. 42 stays 42.
        assertNull(FmtUtils.toDate(0));
        assertEquals(42, FmtUtils.toDate(42).getTime());
    }
}
