/*
 * Folds the six lifecycle Callback events into four page events: shown and displayed become
 * beforeShowAd, hidden and start become afterShowAd, reward-completed and finish become
 * rewardComplete.
 */
package ads

import lifecycle.Callback

/** The page's view of the ad events: each lifecycle call is told as one of these. */
interface AdCallback : Callback {
    fun beforeShowAd()
    fun rewardComplete()
    fun rewardDismissed()
    fun afterShowAd()

    override fun onShown() = beforeShowAd()
    override fun onDisplayed() = beforeShowAd()
    override fun onHidden() = afterShowAd()
    override fun onStart() = afterShowAd()
    override fun onRewardCompleted() = rewardComplete()
    override fun onFinish() = rewardComplete()
}
