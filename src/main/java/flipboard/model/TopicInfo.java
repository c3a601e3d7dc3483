/*
 * Describes a topic or section a user can pick, with its service, title, feed type, remote id,
 * follower count and optional nested subsections and children. Each of the three argument
 * constructors sets the same four identifying fields, from a FeedSectionLink, a TocSection or
 * plain arguments. isTopic accepts only the topic feed type and excludes the special search remote
 * id that isQuasiTopic detects.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public class TopicInfo extends JsonBean {
    public static final String CUSTOMIZATION_TYPE_NONE = "none";

    public String service;

    public String title;

    public String feedType;

    public String remoteid;

    public boolean preselect;

    /**
     * Starts at -1 rather than 0, so an unset count can be told apart from a real count of zero.
     */
    public long followers = -1L;

    public List<TopicInfo> subsections;

    public String customizationType;

    public List<TopicInfo> children;

    /**
     * Transient, so it is left out of Java serialization.
     */
    public transient boolean isSelected;

    public TopicInfo(FeedSectionLink sectionLink) {
        this.service = sectionLink.service;
        this.title = sectionLink.title;
        this.remoteid = sectionLink.remoteid;
        this.feedType = sectionLink.feedType;
    }

    public TopicInfo(TocSection section) {
        this.service = section.getService();
        this.title = section.getSectionTitle();
        this.remoteid = section.getRemoteid();
        this.feedType = section.getFeedType();
    }

    public TopicInfo(String remoteId, String title, String service, String feedType) {
        this.remoteid = remoteId;
        this.title = title;
        this.feedType = feedType;
        this.service = service;
    }

    public TopicInfo() {
    }

    public boolean isTopic() {
        // Example: feedType "topic" with remoteid "flipboard/search" gives false; with any other
        // remoteid it gives true.
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }
}
