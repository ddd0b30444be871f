/*
 * Builds Spanish plan texts for the home and detail views. Each when checks its cases top down, so
 * unlimited wins and an active plan prefers any non-empty remainingHoursLabel result.
 */
package com.taldalor.reelplay.data

data class MyPlan(
    val unlimited: Boolean,
    val active: Boolean,
    val daysLeft: Int,
    val endsAt: String?,
    val legalOnly: Boolean = false,
) {
    val homeLabel: String
        get() = when {
            unlimited -> "Acceso de administrador"
            active && remainingHoursLabel(endsAt).isNotEmpty() -> "Te quedan ${remainingHoursLabel(endsAt)}"
            // Zero or negative days still read as due today.
            active && daysLeft <= 0 -> "Tu plan vence hoy"
            active && daysLeft == 1 -> "Te queda 1 día"
            active -> "Te quedan $daysLeft días"
            else -> "Sin suscripción activa"
        }

    val detailLabel: String
        get() = when {
            unlimited -> "Sin fecha de corte"
            active && remainingHoursLabel(endsAt).isNotEmpty() -> "Vence en ${remainingHoursLabel(endsAt)}"
            // An active plan with a blank endsAt falls through to the last message.
            active && !endsAt.isNullOrBlank() -> "Vence el ${formatPlanDate(endsAt)}"
            else -> "Pídele al administrador que active tu plan"
        }
}
