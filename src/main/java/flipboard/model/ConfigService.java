/*
 * Describes one service as a content drawer folder entry. It holds icon URLs, capability flags,
 * tablet login window sizes, metering settings and many text fields, most of them lookup keys
 * rather than display text. Most text accessors pass a key to the FlipboardManager singleton's
 * getDynamicString. Those taking shouldUseSubscription first choose between a field and its NoSub
 * twin. getIcon and getName build drawer display values by walking fallbacks, and copy returns a
 * clone of the whole object.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.Util;

import java.util.List;

/**
 * Implements Cloneable so that copy() can use clone. getItemType and isFolder fix its drawer role
 * as a folder with type code 5.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /**
     * Shared starting value for all four tablet login page width and height fields, so each is 500
     * until assigned.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public String id;
    /**
     * iconAttributionGrayURL and icon64OpaqueURL are not part of getIcon's fallback chain. Only
     * the seven plain sized URLs are tried there.
     */
    public String iconAttributionGrayURL;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon128URL;
    public String icon96URL;
    public String icon64OpaqueURL;

    /**
     * Capability flags start false except canRead, showSignIn, supportsLike and supportsUnlike,
     * which start true. An instance that never sets them therefore has those four enabled.
     */
    public boolean supportsUnreadCounts;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;
    public boolean canRead = true;
    public boolean canCompose;
    public boolean canShare;
    public boolean showSignIn = true;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;
    public String subsectionMethodName;

    /**
     * displayName takes precedence. displayNameKey is resolved through getDynamicString only when
     * displayName is null.
     */
    public String displayNameKey;
    public String displayName;

    public String authenticationMode;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public String shareActionType;
    public String likeActionType;
    public boolean defaultShareTextEnabled;

    public List<String> androidShareAppPackageName;

    public List<String> contentDomainURLs;
    public boolean newestCommentsFirst;
    public boolean isSubscriptionService;
    public boolean hideLikesInSocialCard;
    /** "disabled" makes the end of a section a pull-to-load-more page. */
    public String loadMoreStyle;
    /**
     * Metering starts with a time unit of "day", one unit per session, at most three articles per
     * session and a minimum read count of 0.
     */
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public Image meteringPartnerLogo;
    public String meteringRoadblockBackgroundUrl = "https://cdn.flipboard.com/assets/nyt/roadblock.jpg";
    public int minimumReadArticlesBeforeMeteringShown = 0;
    public boolean meteringShowRoadblockViewsEverywhere;
    /**
     * Evaluates to 60 × 60 × 24 × 30 = 2,592,000, which is thirty days when counted in seconds.
     */
    public long meteringReadArticleExpirationTime = 60L * 60L * 24L * 30L;
    /**
     * Fields ending in NoSub are the alternates returned by the boolean-taking accessors below
     * when shouldUseSubscription is false. Their partners without NoSub are used when it is true.
     */
    public String callToActionButtonTitleForNonAuthenticatedNoSub;
    public String callToActionButtonTitleForNonSubscriberNoSub;
    public String callToActionSubscribePrompt;
    public String callToActionButtonLinkForNonAuthenticatedNoSub;
    public String callToActionButtonLinkForNonSubscriberNoSub;
    public String stateNonAuthenticatedTabletNoSubHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;
    public String callToActionButtonTitleForNonAuthenticated;
    public String callToActionButtonTitleForNonSubscriber;
    public String callToActionButtonLinkForNonAuthenticated;
    public String callToActionButtonLinkForNonSubscriber;
    public String stateNonAuthenticatedHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;

    public String callToActionUpgradePromptForTabletNoSub;
    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String callToActionLeadPromptSignInNoSub;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;


    /**
     * Resolved through getDynamicString by pluralShareTargetDisplayName().
     */
    public String pluralShareTargetDisplayNameKey;

    public String callToActionSubscribePromptForTabletNonAuthenticated;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;

    public String callToActionSubscribePromptForTabletAuthenticated;
    public String callToActionSubscribePromptForSmartphoneAuthenticated;

    public String callToActionLeadPromptSignIn;
    public String callToActionLeadPromptSignInBoldSubstring;
    public String callToActionLeadPromptSubscribe;
    public String callToActionLeadPromptSubscribeBoldSubstring;
    public String callToActionLeadPromptUpgrade;
    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionUpgradePromptForTablet;
    public String callToActionUpgradePromptForSmartphone;

    public String subscribeWebLink;
    public String tocSignInTextKey;

    public String tocServiceTileColor;

    /**
     * These Key fields hold lookup keys. Each matching no-argument accessor below resolves its key
     * through getDynamicString, so changing a key changes the text shown.
     */
    public String pluralGenericItemStringKey;
    public String singularGenericItemStringKey;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String pastTenseLikeAlertTitleKey;
    public String shareItemPlaceholderStringKey;

    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String pastTenseShareAlertTitleKey;
    public String likeIconStyle;
    public String shareIconStyle;
    public String verifiedImageURL;

    /**
     * Transient, so Java serialization and Gson's default exclusion rules skip it. Nothing in this
     * class reads or writes it.
     */
    public transient boolean fromServer;

    /**
     * Returns the literal displayName when present, otherwise whatever getDynamicString yields for
     * displayNameKey. getName relies on this as its second fallback.
     */
    public String displayName() {
        return displayName != null ? displayName : FlipboardManager.getInstance().getDynamicString(displayNameKey);
    }

    /**
     * Like every key accessor below, this reads the manager singleton on each call and caches
     * nothing, so results follow the strings the manager currently holds.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.getInstance().getDynamicString(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.getInstance().getDynamicString(secondaryShareButtonTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getInstance().getDynamicString(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.getInstance().getDynamicString(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.getInstance().getDynamicString(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstance().getDynamicString(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstance().getDynamicString(shareItemPlaceholderStringKey);
    }

    public String tocSignInText() {
        return FlipboardManager.getInstance().getDynamicString(tocSignInTextKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstance().getDynamicString(pluralShareTargetDisplayNameKey);
    }

    public String singularGenericItemString() {
        return FlipboardManager.getInstance().getDynamicString(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.getInstance().getDynamicString(pluralGenericItemStringKey);
    }

    /**
     * Picks callToActionLeadPromptSignIn when shouldUseSubscription is true, else
     * callToActionLeadPromptSignInNoSub, then resolves the chosen value as a key. For example,
     * false with only the NoSub field set resolves that NoSub key. The Upgrade, Subscribe and
     * BoldSubstring variants follow the same pattern.
     */
    public String callToActionLeadPromptSignIn(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    /**
     * Callers that show this substring inside the sign-in lead prompt should pass the same flag to
     * both accessors, so that both texts come from the same variant.
     */
    public String callToActionLeadPromptSignInBoldSubstring(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Unlike the title accessors, both link accessors return the chosen field as it is, with no
     * getDynamicString lookup. These fields must therefore already hold the final link value.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean shouldUseSubscription) {
        return (shouldUseSubscription) ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean shouldUseSubscription) {
        return (shouldUseSubscription) ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    /**
     * Takes no flag because callToActionSubscribePrompt has no NoSub twin. The same key is
     * resolved in both modes.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.getInstance().getDynamicString(callToActionSubscribePrompt);
    }

    /**
     * Tablet versus smartphone and authenticated versus non-authenticated each get their own field
     * pair. The caller picks the pair by method, and the flag picks within it.
     */
    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionUpgradePromptForTablet(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The state HTML accessors also pass the chosen field to getDynamicString, so despite the HTML
     * suffix these fields are used as keys.
     */
    public String stateNonAuthenticatedTabletHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean shouldUseSubscription) {
        return FlipboardManager.getInstance().getDynamicString((shouldUseSubscription) ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    /**
     * Fixed drawer item type code. ConfigServices returns 6 and GuideSwitch 10.
     */
    @Override
    public int getItemType() {
        return 5;
    }

    /**
     * Always true, replacing the base rule that ties folder status to a non-null getChildren().
     */
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Prefers the inherited icon field, then the largest sized URL present, stepping down through
     * 128, 96, 64, 48, 32, 24 and 16. With only icon48URL and icon16URL set, icon48URL is
     * returned. With none set, the result is null.
     */
    @Override
    public String getIcon() {
        if (icon != null) {
            return icon;
        }
        if (icon128URL != null) {
            return icon128URL;
        } else if (icon96URL != null) {
            return icon96URL;
        } else if (icon64URL != null) {
            return icon64URL;
        } else if (icon48URL != null) {
            return icon48URL;
        } else if (icon32URL != null) {
            return icon32URL;
        } else if (icon24URL != null) {
            return icon24URL;
        } else if (icon16URL != null) {
            return icon16URL;
        }
        return null;
    }

    /**
     * Tries title, then displayName(), then Util.capitalize(id). The id is used only when title is
     * null and displayName() also yields null.
     */
    @Override
    public String getName() {
        if (title != null) {
            return title;
        }
        String name = displayName();
        return name != null ? name : Util.capitalize(id);
    }

    /**
     * With Object's clone this is a field-by-field copy, so lists and Image references stay shared
     * with the original. Null is returned only if CloneNotSupportedException is thrown, so callers
     * must handle null.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Falls back to a fixed default image URL only when verifiedImageURL is null. An empty string
     * is returned as it is.
     */
    public String getVerifiedImageURLOrDefault() {
        return (verifiedImageURL != null) ? verifiedImageURL : "https://cdn.flipboard.com/serviceIcons/twitter-verified-small.png";
    }

}
