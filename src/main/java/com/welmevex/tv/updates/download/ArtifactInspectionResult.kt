package com.welmevex.tv.updates.download

/** Result of artifact verification and package certificate inspection. */
sealed interface ArtifactInspectionResult {
    /**
     * Holds a single reason, so several failed checks cannot all be reported.
     */
    data class Rejected(val reason: ArtifactRejection) : ArtifactInspectionResult
    data class ArtifactVerified(val artifact: VerifiedApk) : ArtifactInspectionResult
}
