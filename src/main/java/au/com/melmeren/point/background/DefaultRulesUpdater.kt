package au.com.melmeren.point.background

import au.com.melmeren.application.model.point.RulesResponse
import au.com.melmeren.point.net.engine.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant

internal class DefaultRulesUpdater @JvmOverloads constructor(
    private val ruleSetUpdateListener: RuleSetListener,
    private val rulesPersistence: RulesProvider,
    private val rulesRequestScheduler: SessionIdGenerator,
    private val logger: Logger,
    private val dispatcherProvider: CoroutineDispatchers = CoroutineDispatchers(),
    private val prepareRulesResponse: (rulesJson: String) -> RulesResponse?
) : BackgroundController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. After stop() cancels it,
     * start() launches nothing.
     */
    private val scope = CoroutineScope(dispatcherProvider.ioDispatcher + SupervisorJob())

    override fun start() {
        scope.launch {
            // No stored rules means nothing to replay, so a fresh download is requested.
            val rules = rulesPersistence.getRulesWithExpiry()
            if (rules == null) {
                requestDownload(DownloadReason.START)
            } else {

                try {
                    // Process the stored rule set again without saving it.
                    applyRules(rules.rulesString, saveToDb = false, expirySeconds = rules.expirySeconds)
                } catch (e: Throwable) {
                    // Clear the stored set and request new rules.
                    logger.log("Error while processing persisted rules: ${e.message}")
                    // Stored rules that fail to process are dropped. The return skips the expiry
                    // check, since a download is already requested.
                    rulesPersistence.clearRules()
                    requestDownload(DownloadReason.START)
                    return@launch
                }

                // Expiry is stored in epoch seconds. Unexpired rules get their follow-up download
                // at the stored expiry from the replay.
                val expiryInstant = Instant.ofEpochSecond(rules.expirySeconds)
                if (Instant.now().isAfter(expiryInstant)) {
                    requestDownload(DownloadReason.RDI)
                }
            }
        }
    }

    override fun requestDownload(source: DownloadReason) {
        scheduleDownload(source)
    }

    override suspend fun onRulesDownloaded(rulesJson: String) {
        applyRules(rulesJson, true)
    }

    private suspend fun applyRules(rulesJson: String, saveToDb: Boolean, expirySeconds: Long? = null) {
        val rulesResponse = prepareRulesResponse(rulesJson)
            ?: throw IllegalArgumentException("Rules response could not be parsed")
        val ruleSet = rulesResponse.rulesSet

        // In start() this throw is caught and triggers a redownload. From onRulesDownloaded it reaches
        // the caller.
        if (ruleSet.rules.isEmpty()) {
            throw IllegalArgumentException("Rules response did not contain valid rules")
        }

        val delay = ruleSet.validDateRange.durationSeconds.toLong()

        withContext(dispatcherProvider.defaultDispatcher) {
            ruleSetUpdateListener.onRuleSetReceived(ruleSet)
        }

        if (saveToDb) {
            // Expiry is now plus the range duration: for example, now + 3600 s gives an hour of
            // validity.
            val expiryTimestamp = Instant.now().plusSeconds(delay).epochSecond
            rulesPersistence.storeRules(rulesJson, expiryTimestamp)
        }

        // A replay's follow-up is due at the stored expiry, not a whole range later. A zero or
        // negative delay schedules no follow-up download.
        val nextDelay = if (expirySeconds != null) expirySeconds - Instant.now().epochSecond else delay
        if (nextDelay > 0) {
            scheduleDownload(DownloadReason.RDI, delaySeconds = nextDelay)
        }
    }

    private fun scheduleDownload(source: DownloadReason, delaySeconds: Long = 0) {
        logger.log("Scheduling rule download for $source in $delaySeconds seconds")

        rulesRequestScheduler.scheduleDownload(
            source,
            delaySeconds
        )
    }

    override fun stop() {
        rulesRequestScheduler.reset()

        scope.cancel()
    }
}
