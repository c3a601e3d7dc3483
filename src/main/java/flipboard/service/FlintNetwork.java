package flipboard.service;

import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Interface for the Flint APIs
 */
public interface FlintNetwork {
    /**
     * Query the Flint server for ad definitions
     * @return the ad definition
     */
    @FormUrlEncoded
    @POST("/query")
    Observable<FlintObject> adQuery(
            @Field("feed_id") String feedId,
            @Field("partner_id") String partnerId,
            @Field("topic_feed_ids") List<String> topicFeedId,
            @Field("page_index") int pageIndex,
            @Field("ad_override") String adOverride,
            @Field("order_override") String orderOverride,
            @Field("impression_value") String impressionValue,
            @Field("impression_event") String impressionEvent,
            @Field("impression_timestamp") Long impressionTimestamp,
            @Field("pages_since_last_ad") Integer pagesSinceLastAd,
            @Field("subscription_status") String subscriptionStatus,
            @Field("connection_type") String connectionType,
            @Field("connection_subtype") Integer connectionSybtype,
            @Field("root_topic") String rootTopic,
            @Field("disable_frequency_capping") Boolean disableFrequencyCapping,
            @Field("refresh") Boolean refresh,
            @Field("autoplay_video") String autoplayVideo,
            @Field("ab_test") List<String> abTests,
            @Field("dfp_test_waterfall") Boolean dfpTestWaterfall,
            @Field("ngl") Boolean ngl
    );

    /**
     * Log ad clicks
     */
    @FormUrlEncoded
    @POST("/click")
    Observable<FlintObject> adClick (
            @Field("click_value") String clickValue,
            @Field("click_timestamp") long clickTimestamp,
            @Field("ab_test") List<String> abTests
    );

    /**
     * Log impressions for ads
     */
    @FormUrlEncoded
    @POST("/impression")
    Observable<FlintObject> adImpression (
            @Field("impression_value") String impressionValue,
            @Field("impression_event") String impressionEvent,
            @Field("impression_timestamp") long impressionTimestamp,
            @Field("ab_test") List<String> abTests
    );

    /**
     * Log flint ad metrics
     */
    @FormUrlEncoded
    @POST("/metric")
    Observable<FlintObject> adMetric (
            @Field("metric_value") String metricValue,
            @Field("metric_duration") long metricDuration,
            @Field("metric_timestamp") long metricTimestamp,
            @Field("num_uniques_displayed") Integer numUniquesDisplayed,
            @Field("num_engagements") Integer numEngagements,
            @Field("expand_mode") Integer expandMode,
            @Field("ab_test") List<String> abTests
    );
}
