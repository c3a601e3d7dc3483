/*
 * Holds the user's saved state: a State whose Data lists hidden URLs, table-of-contents sections,
 * muted authors, share services and notification settings. Most mutators change that Data in place
 * and set the transient modified flag when something actually changed, so callers can detect
 * unsaved changes. The State copy constructor, reached through UserState(long, UserState), builds
 * fresh lists so the new state does not share its hidden-URL or muted-author lists with the
 * source. Muted authors are matched by service name plus either id or username through the equals
 * overrides.
 */
package flipboard.model;

import android.support.v4.util.ArrayMap;

import flipboard.json.JsonBean;
import flipboard.json.UnknownElementsHolder;
import flipboard.toolbox.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserState extends FlapObjectResult {

    /**
     * State.getRevision reports this value when no revision string is set.
     */
    public static final int INITIAL_REVISION = -1;

    static final String USER = String.valueOf("user");
    /**
     * Set to true, and never back to false, within this class.
     */
    public transient boolean modified;
    public String type = USER;
    public long userid;
    public String revision;
    public State state;
    public UserStatistics statistics;

    public UserState() {
    }

    public UserState(long userid, UserState userState) {
        this.userid = userid;
        // A null source, or one whose state is null, still yields a State with empty hidden-URL,
        // muted-author and section lists.
        this.state = new State(userState == null ? null : userState.state);
    }

    public UserState(UserInfo userInfo) {
        // Takes the first State of the unwrapped UserInfo; states must be non-null and non-empty,
        // which UserInfo.empty can check first.
        this.state = userInfo.get().states.get(0);
    }

    public boolean empty() {
        return this.state == null;
    }

    public boolean addHiddenURL(String itemId) {
        // Returns false without any change when the list is null; modified is set only when add
        // reports a change. state and state.data must be non-null.
        if (state.data.hiddenURLStrings != null) {
            if (state.data.hiddenURLStrings.add(itemId)) {
                modified = true;
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenURL(String itemId) {
        // Each link in the chain is null-checked, so an unloaded state just reports false.
        return state != null && state.data != null && state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.contains(itemId);
    }

    public void addSection(TocSection mt) {
        // Unlike the other mutators, this leaves modified alone; state, data and tocSections must
        // be non-null.
        state.data.tocSections.add(mt);
    }

    public boolean muteAuthors(List<MutedAuthor> authors) {
        int count = 0;
        for (MutedAuthor mutedAuthor : authors) {
            // An author is added only with a service name and at least one of id or username, and
            // only if no equal entry exists under MutedAuthor.equals. Example: the same author
            // passed twice is added once and counted once.
            if ((mutedAuthor.authorID != null || mutedAuthor.authorUsername != null) &&
                    mutedAuthor.serviceName != null) {
                if (!state.data.getMutedAuthors().contains(mutedAuthor)) {
                    state.data.getMutedAuthors().add(mutedAuthor);
                    count++;
                }
            }
        }
        // Nothing added leaves an earlier unsaved change marked.
        modified = modified || (count > 0);
        return (count > 0);
    }

    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        int count = 0;
        // A null mutedAuthors list means there is nothing to remove, so the call returns false.
        // Each remove drops the first entry equal under MutedAuthor.equals.
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor mutedAuthor : authors) {
                if (state.data.mutedAuthors.remove(mutedAuthor)) {
                    count++;
                }
            }
        }

        // As in muteAuthors, a call that removes nothing leaves the modified flag as it was.
        modified = modified || (count > 0);
        return (count > 0);
    }

    public boolean isAuthorMuted(MutedAuthor mutedAuthor) {
        // Matches by MutedAuthor.equals, so the same service with the same id or username counts
        // as muted.
        return state != null && state.data != null &&
                (state.data.mutedAuthors != null && state.data.mutedAuthors.contains(mutedAuthor));

    }

    public int getRevision() {
        // state must be non-null; parsing of the revision string happens in State.getRevision.
        return state.getRevision();
    }

    public List<String> getSelectedShareServices() {
        // May return null when no services were stored; state and data must be non-null.
        return state.data.getSelectedShareServices();
    }

    public void setSelectedShareServices(List<String> ids) {
        // Stores the caller's list itself, not a copy.
        state.data.selectedShareServices = ids;
        modified = true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Returns null when data is missing, otherwise a fresh ArrayMap, so edits to the result do
        // not reach the stored settings; state itself must be non-null.
        return state.data != null ? state.data.getPushNotificationSettings() : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> pushSettings) {
        // Does nothing, and leaves modified as it was, when state or data is null.
        if (state != null && state.data != null) {
            state.data.pushNotificationSettings = pushSettings;
            modified = true;
        }
    }

    /**
     * Keeps elements without a declared field in _more, exposed through the UnknownElementsHolder
     * getter and setter.
     */
    public static class Data extends JsonBean implements UnknownElementsHolder {

        public List<String> hiddenURLStrings;
        public List<String> emailAddressesForBugReporting;
        public String prominenceOverrideType;
        public String rateMeReply;
        public List<TocSection> tocSections;
        public List<MutedAuthor> mutedAuthors;
        /**
         * Starts non-null, and the State copy constructor copies it without a null check.
         */
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> selectedShareServices;
        public Map<String, Boolean> pushNotificationSettings;

        public List<MutedAuthor> getMutedAuthors() {
            // Creates and stores an empty list on first use, so callers can add to the result
            // directly.
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<MutedAuthor>();
            }
            return mutedAuthors;
        }

        List<String> getSelectedShareServices() {
            return selectedShareServices;
        }

        Map<String, Boolean> getPushNotificationSettings() {
            // Always returns a new map: empty when nothing is stored, otherwise a copy of the
            // stored entries.
            if (pushNotificationSettings == null) {
                return new ArrayMap<>();
            } else {
                ArrayMap<String, Boolean> map = new ArrayMap<>();
                map.putAll(pushNotificationSettings);
                return map;
            }
        }

        public Map<String, Object> _more;

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> map) {
            _more = map;
        }
    }

    public static class TargetAuthor extends JsonBean {
        public String serviceName;
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;

        @Override
        public boolean equals(Object object) {
            boolean retVal = false;
            if (object instanceof TargetAuthor) {
                TargetAuthor targetAuthor = (TargetAuthor) object;
                if (targetAuthor.serviceName != null && serviceName != null &&
                        Util.equalsIgnoringSpaces(targetAuthor.serviceName, serviceName)) {
                    if (targetAuthor.authorID != null && authorID != null  &&
                            targetAuthor.authorID.equals(authorID)) {
                        retVal = true;
                    } else if (targetAuthor.authorUsername != null && authorUsername != null &&
                            Util.equalsIgnoringSpaces(targetAuthor.authorUsername, authorUsername)) {
                        retVal = true;
                    }
                }
            }
            return retVal;
        }
    }

    public static class MutedAuthor extends TargetAuthor implements UnknownElementsHolder {
        /**
         * Holds elements without a declared field, exposed through UnknownElementsHolder.
         */
        public Map<String, Object> _more;

        @Override
        public boolean equals(Object object) {
            boolean retVal = false;
            if (object instanceof MutedAuthor) {
                MutedAuthor mutedAuthor = (MutedAuthor) object;
                if (mutedAuthor.serviceName != null && serviceName != null &&
                        Util.equalsIgnoringSpaces(mutedAuthor.serviceName, serviceName)) {
                    if (mutedAuthor.authorID != null && authorID != null  &&
                            mutedAuthor.authorID.equals(authorID)) {
                        retVal = true;
                    } else if (mutedAuthor.authorUsername != null && authorUsername != null &&
                            Util.equalsIgnoringSpaces(mutedAuthor.authorUsername, authorUsername)) {
                        retVal = true;
                    }
                }
            }
            return retVal;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> map) {
            _more = map;
        }
    }

    public static class State extends JsonBean {

        public long dateModified;
        public String revision;
        public String type;
        public Data data;
        public boolean unmodified;

        public State() {
        }

        /**
         * hiddenURLStrings, mutedAuthors and mutedSourceDomains are copied into new ArrayLists and
         * _more into a new ArrayMap. pushNotificationSettings and emailAddressesForBugReporting
         * are assigned directly and so stay shared with the source.
         */
        public State(State otherState) {
            Data newData = new Data();
            data = newData;
            if (otherState != null) {
                type = otherState.type;
                dateModified = otherState.dateModified;
                revision = otherState.revision;
                if (otherState.data != null) {
                    if (otherState.data.hiddenURLStrings != null) {
                        newData.hiddenURLStrings = new ArrayList<String>(otherState.data.hiddenURLStrings);
                    }
                    if (otherState.data.mutedAuthors != null) {
                        newData.mutedAuthors = new ArrayList<>(otherState.data.mutedAuthors);
                    }
                    // The source's mutedSourceDomains must be non-null here.
                    newData.mutedSourceDomains = new ArrayList<>(otherState.data.mutedSourceDomains);
                    newData.pushNotificationSettings = otherState.data.pushNotificationSettings;
                    newData.emailAddressesForBugReporting = otherState.data.emailAddressesForBugReporting;
                    newData.prominenceOverrideType = otherState.data.prominenceOverrideType;
                    if (otherState.data._more != null) {
                        newData._more = new ArrayMap<>();
                        newData._more.putAll(otherState.data._more);
                    }
                    newData.rateMeReply = otherState.data.rateMeReply;
                }
            }
            // Whatever the source, the copy ends up with non-null hidden-URL and muted-author
            // lists, which addHiddenURL and unmuteAuthors need in order to act.
            if (newData.hiddenURLStrings == null) {
                newData.hiddenURLStrings = new ArrayList<String>();
            }
            if (newData.mutedAuthors == null) {
                newData.mutedAuthors = new ArrayList<>();
            }
            // Sections and selectedShareServices are not taken from the source; sections always
            // start empty.
            this.data.tocSections = new ArrayList<TocSection>();
        }

        public int getRevision() {
            // Example: "12" gives 12 and null gives -1; a non-numeric string makes
            // Integer.parseInt throw NumberFormatException.
            return this.revision == null ? INITIAL_REVISION : Integer.parseInt(this.revision);
        }
    }
}
