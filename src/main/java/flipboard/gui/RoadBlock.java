/*
 * A FrameLayout that shows the metering roadblock for one service. onFinishInflate looks up the
 * child views by id, and it has to run before setService or any listener setter, since those use
 * the looked-up views. setService reads the service's config to load the background and logo
 * images and to fill in the sign-in, read-count and explanation texts. test(true) marks the
 * roadblock as seen; after that, detaching the view from its window submits a display_page usage
 * event that records the exit path last set.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.listeners.Predicate;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringView;

/**
 * Layout used for the metering roadblock.
 */
public class RoadBlock extends FrameLayout implements Predicate, MeteringView {
    private FLMediaView backgroundImage;
    private FLStaticTextView readCountText;
    private FLStaticTextView explanationText;
    private FLTextView signInLink;
    private TextView subscribeLink;
    private String serviceName;
    /**
     * Reported as the usage event's method unless setExitPath supplies another value before
     * detach.
     */
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;
    private ImageView logoImage;

    public RoadBlock(Context context) {
        super(context);
    }


    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoadBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setService(String service) {
        serviceName = service;
        ConfigService s = FlipboardManager.getInstance().findService(service);
        // The config is dereferenced without a check, so the service name has to be one that
        // findService resolves.
        ImageLoader.with(getContext()).load(s.meteringRoadblockBackgroundUrl).into(backgroundImage);

        String signIn = getResources().getString(Resources2.StringRes.sign_in_link_format);
        signIn = Format.format(signIn, s.displayName());

        signInLink.setText(signIn);

        String read = MeteringHelper.getMeteringStatus(s);
        readCountText.setText(
                Format.format(read, s.meteringMaxArticleCountPerSession, s.meteringMaxArticleCountPerSession, s.displayName()));

        String why =  MeteringHelper.getMeteringExplanation(s);
        explanationText.setText(Format.format(why, s.meteringMaxArticleCountPerSession));

        ImageLoader.with(getContext()).load(s.meteringPartnerLogo).into(logoImage);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImage = (FLMediaView) findViewById(Resources2.Id.background_image);
        readCountText = (FLStaticTextView) findViewById(Resources2.Id.read_count);
        explanationText = (FLStaticTextView) findViewById(Resources2.Id.explanation);
        signInLink = (FLTextView) findViewById(Resources2.Id.sign_in_link);
        // The underline is OR-ed into the existing paint flags so that the other text flags are
        // kept.
        signInLink.setPaintFlags(signInLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subscribeLink = (TextView) findViewById(Resources2.Id.subscribe_link);
        subscribeLink.setPaintFlags(subscribeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        logoImage = (ImageView) findViewById(Resources2.Id.road_block_logo);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }

    @Override
    public MeteringHelper.MeteringViewUsageType getViewType() {
        return MeteringHelper.MeteringViewUsageType.roadblockPage;
    }

    public String getService() {
        return serviceName;
    }

    /**
     * Set by test(true) and never cleared, so every detach after that submits another event.
     */
    private boolean usageReported;

    public void setLogoClickListener(OnClickListener listener) {
        logoImage.setOnClickListener(listener);
    }

    public void setSubscribeClickListener(OnClickListener listener) {
        subscribeLink.setOnClickListener(listener);
    }

    public void setSignInClickListener(OnClickListener listener) {
        signInLink.setOnClickListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a roadblock that was reported as visited through test produces a usage event.
        if (usageReported) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
                    .set(UsageEvent.CommonEventData.target_id, serviceName)
                    .set(UsageEvent.CommonEventData.display_style, MeteringHelper.MeteringViewUsageType.roadblockPage)
                    .set(UsageEvent.CommonEventData.method, exitPath)
                    .submit();
        }
    }

    @Override
    public boolean test(boolean visiting) {
        if (visiting) {
            usageReported = true;
        }
        return visiting;
    }
}
