package com.zenveria.conuco

private suspend fun seedOnboardingSample(repo: Repo) {
    // Any seeding failure is swallowed, so onboarding continues without the sample.
    runCatching { repo.seedSample() }
}
