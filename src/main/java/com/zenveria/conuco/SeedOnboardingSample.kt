/*
 * Seeds sample data into the repository and ignores any failure.
 */
package com.zenveria.conuco

internal suspend fun seedOnboardingSample(repo: Repo) {
    runCatching { repo.seedSample() }
}
