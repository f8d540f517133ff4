/*
 * Six no-argument event hooks; AdCallback maps them onto page events.
 */
package lifecycle

/** What FranHelper and the ad classes report about an ad. */
interface Callback {
    fun onStart()
    fun onFinish()
    fun onShown()
    fun onHidden()
    fun onDisplayed()
    fun onRewardCompleted()
}
