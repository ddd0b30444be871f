package com.taldalor.reelplay.data

data class MemberAccount(
    val userId: String,
    val name: String,
    val email: String,
    val role: String,
    val accountStatus: String,
    val membershipId: String?,
    val membershipStatus: String?,
    val endsAt: String?,
) {
    /**
     * Role and status checks are exact, case-sensitive string matches.
     */
    val isAdmin: Boolean get() = role == "ADMIN"
    val accountSuspended: Boolean get() = accountStatus == "SUSPENDED"
    // Acceso real según la fecha, no solo el campo de estado: una suscripción
    // cuya fecha de corte ya pasó no está activa aunque su estado aún diga
    // "ACTIVE".
    val planActive: Boolean
        get() = !accountSuspended &&
            membershipStatus == "ACTIVE" &&
            (endsAt.isNullOrBlank() || isoMillis(endsAt) > System.currentTimeMillis())
    /**
     * Uses only endsAt, so it can be positive while planActive is false.
     */
    val daysLeft: Int get() = remainingDays(endsAt)
}
