/*
 * Holds a user info result: services, read-later services, states, magazines, statistics, profile
 * flags and experiments. The result may nest another UserInfo in its userInfo field. get returns
 * that inner object when present, and empty checks the states list on whichever object get
 * returns.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;
import java.util.Map;

public class UserInfo extends FlapObjectResult {

    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<UserState.State> states;
    public List<Magazine> magazines;
    public UserStatistics userState; // User state have identical structure to User statistics
    public boolean privateProfile;
    public String userid;
    public UserInfo userInfo;
    public boolean hasToc = true;
    public String name;
    public Map<String,Object> experiments;
    public LoginDetails loginDetails;

    public UserInfo get() {
        // Unwraps one level only; an inner object's own userInfo is not followed.
        return (userInfo != null) ? userInfo : this;
    }

    public boolean empty() {
        UserInfo u = get();
        // A null states list and an empty one both count as empty.
        return u.states == null || u.states.size() == 0;
    }


    public static class LoginDetails extends JsonBean {
        public int error;
        public String msg;
    }

}
