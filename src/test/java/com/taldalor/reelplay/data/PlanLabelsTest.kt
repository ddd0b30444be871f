/*
 * Checks the plan and time labels against deadlines set relative to the current clock. Each
 * deadline is an ISO string a fixed offset from now, built by inMs. Cases near a boundary add or
 * subtract half a minute or a minute, so rounding up gives one stable answer even though the test
 * itself takes time to run. The member helper lets each case vary the role, account state, plan
 * status and end date independently.
 */
package com.taldalor.reelplay.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plan and time labels: remainingDays, remainingHoursLabel, remainingLabel, MyPlan's labels, formatPlanDate, isoMillis. */
@RunWith(RobolectricTestRunner::class)
class PlanLabelsTest {
    /**
     * One hour in milliseconds; every offset below is a multiple of it plus a small margin.
     */
    private val H = 3_600_000L

    /** The server's ISO form of now + [ms] (the app reads it to the second). */
    private fun inMs(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(System.currentTimeMillis() + ms)

    /**
     * The seventh argument is non-null exactly when status is, so a null status builds a member
     * with no plan at all.
     */
    private fun member(status: String?, endsAt: String?, role: String = "MEMBER", account: String = "ACTIVE") =
        MemberAccount("u", "U", "u", role, account, status?.let { "m" }, status, endsAt)

    /**
     * Days round up. One hour left gives 1, a day plus a minute gives 2, and ten days minus a
     * minute still gives 10. A past, null or unparsable date gives 0.
     */
    @Test fun remainingDaysRoundsUpAndIsZeroWhenPastOrUnreadable() {
        assertEquals(0, remainingDays(null))
        assertEquals(0, remainingDays("sin fecha"))
        assertEquals(0, remainingDays(inMs(-H)))
        assertEquals(1, remainingDays(inMs(H)))
        assertEquals(2, remainingDays(inMs(24 * H + 60_000)))
        assertEquals(10, remainingDays(inMs(10 * 24 * H - 60_000)))
    }

    @Test fun remainingHoursLabelOnlyUnderADayWithMinutesRoundedUp() {
        assertEquals("", remainingHoursLabel(null))
        assertEquals("", remainingHoursLabel(inMs(-60_000)))
        assertEquals("", remainingHoursLabel(inMs(25 * H)))
        // 2 h 30 min 30 s rounds the partial minute up to 31. Exactly 3 h drops the minutes part.
        // 25 h is over a day, so the label is empty.
        assertEquals("2 h 31 min", remainingHoursLabel(inMs(2 * H + 30 * 60_000 + 30_000)))
        assertEquals("3 h", remainingHoursLabel(inMs(3 * H)))
        assertEquals("46 min", remainingHoursLabel(inMs(45 * 60_000 + 30_000)))
    }

    @Test fun remainingLabelOrdersAdminSuspensionPlanAndCancellation() {
        // The cases follow the priority order. An ADMIN role wins even over a SUSPENDED account. A
        // suspended account wins over a live plan. Under a day shows hours, otherwise days.
        assertEquals("Ilimitado", remainingLabel(member(null, null, role = "ADMIN", account = "SUSPENDED")))
        assertEquals("Suspendida", remainingLabel(member("ACTIVE", inMs(5 * 24 * H), account = "SUSPENDED")))
        assertEquals("Quedan 5 h 1 min", remainingLabel(member("ACTIVE", inMs(5 * H + 30_000))))
        assertEquals("3 días", remainingLabel(member("ACTIVE", inMs(3 * 24 * H - 60_000))))
        // An ACTIVE plan with no end date reads as expiring today, not as no plan.
        assertEquals("Vence hoy", remainingLabel(member("ACTIVE", null)))
        assertEquals("Sin plan", remainingLabel(member("ACTIVE", inMs(-H)))) // end date passed though still "ACTIVE"
        assertEquals("Cancelada", remainingLabel(member("SUSPENDED", inMs(-H))))
        assertEquals("Sin plan", remainingLabel(member(null, null)))
    }

    @Test fun myPlanHomeLabel() {
        // The first flag set wins outright. With it clear, a date under a day away shows minutes;
        // otherwise the day count alone picks the wording, singular for 1. The second flag clear
        // overrides even a date five hours away.
        assertEquals("Acceso de administrador", MyPlan(true, true, 0, null).homeLabel)
        assertEquals("Te quedan 46 min", MyPlan(false, true, 1, inMs(45 * 60_000 + 30_000)).homeLabel)
        assertEquals("Tu plan vence hoy", MyPlan(false, true, 0, null).homeLabel)
        assertEquals("Te queda 1 día", MyPlan(false, true, 1, null).homeLabel)
        assertEquals("Te quedan 20 días", MyPlan(false, true, 20, inMs(20 * 24 * H)).homeLabel)
        assertEquals("Sin suscripción activa", MyPlan(false, false, 0, inMs(5 * H)).homeLabel)
    }

    /**
     * A date more than a day away is shown through formatPlanDate's Spanish month abbreviation. No
     * date, or the second flag clear, asks for activation instead, even with a day count of 3.
     */
    @Test fun myPlanDetailLabel() {
        assertEquals("Sin fecha de corte", MyPlan(true, true, 0, null).detailLabel)
        assertEquals("Vence en 5 h 1 min", MyPlan(false, true, 1, inMs(5 * H + 30_000)).detailLabel)
        assertEquals("Vence el 5 mar 2037", MyPlan(false, true, 99, "2037-03-05T10:00:00.000Z").detailLabel)
        assertEquals("Pídele al administrador que active tu plan", MyPlan(false, true, 3, null).detailLabel)
        assertEquals("Pídele al administrador que active tu plan", MyPlan(false, false, 0, "2037-03-05T10:00:00.000Z").detailLabel)
    }

    /**
     * formatPlanDate cuts a date-time at the T and returns text it can't read as yyyy-MM-dd
     * unchanged. It returns empty for null or the literal text null.
     */
    @Test fun formatPlanDateAndIsoMillis() {
        assertEquals("", formatPlanDate(null))
        assertEquals("", formatPlanDate("null"))
        assertEquals("31 dic 2027", formatPlanDate("2027-12-31"))
        assertEquals("20270305", formatPlanDate("20270305"))
        assertEquals("2027-xx-05", formatPlanDate("2027-xx-05T10:00:00Z"))
        // isoMillis gives 0 for empty, null or unreadable text. It keeps only whole seconds, so
        // 10.5 s becomes 10 000 ms.
        assertEquals(0L, isoMillis(""))
        assertEquals(0L, isoMillis("null"))
        assertEquals(0L, isoMillis("mañana"))
        assertEquals(10_000L, isoMillis("1970-01-01T00:00:10.500Z"))
        assertEquals(1_704_067_200_000L, isoMillis("2024-01-01T00:00:00+05:00")) // zone suffix ignored: read as UTC
    }
}
