/*
 * Shows one sponsored feed item through a single ad view, optionally wrapped in a native container
 * that stays hidden until the ad view's onSessionBegun callback fires. bindItem stores the item,
 * sends clicks to FLAdManager for handling and logging, and links a viewability verification
 * session to the visibility the ad view reports through onPageOffsetChanged. startVerification
 * creates each session. The session starts and records an impression when the card turns visible,
 * and is finished and replaced when the card turns hidden.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import flipboard.ads.OmidAdSession
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.activity

/**
 * Displays a sponsored item, optionally wrapped in a native ad container.
 */
class AdItemView2(private val context: Context, nativeMode: Boolean) : FeedItemView {
    private val spacing: Int = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val spacingOverflow: Int = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)


    private val adView: ConstructedNativeAdView = ConstructedNativeAdView.create(context, feedOveride = false, resumes = true)

    /**
     * Property initializers and init blocks run in declaration order, so spacing is ready here and
     * the native container below is built after the ad view's layout params are set. Only one of
     * the two views gets the padding.
     */
    init {
        adView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        if (!nativeMode)
            adView.setPadding(spacing, spacing, spacing, spacingOverflow)
    }

    private val nativeAdView = if (nativeMode)
        adView.createNativeAdContainer().apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)

            setPadding(spacing, spacing, spacing, spacingOverflow)
            visibility = View.GONE
        }
    else
        null

    val rootView: ViewGroup = nativeAdView ?: adView
    private lateinit var adItem: FeedItem
    private var verificationSession: OmidAdSession? = null
    private var visible = false


    override fun getView(): View = rootView
    override fun bindItem(section: Section?, item: FeedItem?) {
        // A null item is ignored. An item without refersTo is stored but gets no click, visibility
        // or verification wiring.
        item?.let {
            adItem = it
            val refersTo = adItem.refersTo ?: return@bindItem
            if (nativeAdView != null) {
                nativeAdView.setNativeAd(adItem.dfpUnifiedNativeAd)
            }
            adView.setItem(adItem)
            adView.setOnClickListener {
                FLAdManager.handleAdClick(adView.activity, section, refersTo.flintAd, refersTo.sourceURL)
                FLAdManager.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, false)
            }

            // Acts only on transitions. False to true starts the session and records an
            // impression, true to false finishes it, and true to true does nothing. With no
            // session, only visible is updated.
            adView.onPageOffsetChanged = { visibility: Boolean ->

                verificationSession?.also { session ->
                    if (!visible && visibility) {
                        session.startSession()
                        session.recordImpression()
                    } else if (visible && !visibility) {
                        session.finishSession()
                        // A fresh session is prepared for the next time the card is shown
                        startVerification()
                    }
                }
                visible = visibility
            }

            adView.onSessionBegun = {
                nativeAdView?.visibility = View.VISIBLE
            }
            // Facebook and native_adx ads get no session. A null flintAd passes this check, but
            // startVerification then creates nothing.
            if(adItem.flintAd?.sub_type!="facebook" && adItem.flintAd?.sub_type!="native_adx") {
                startVerification()
            }
        }
    }

    private fun startVerification() {
        adItem.flintAd?.vendor_verification_scripts?.let { scripts ->
            verificationSession = OmidAdSession.createAdSession(adView, context, scripts, watchVideo = false)
        }
    }

    override fun getItem() = adItem
    override fun setActionClickListener(id: Int, listener: View.OnClickListener?) = Unit
    override fun isCollapsible() = false
    override fun setTopOffset(offset: Int) = false
}
