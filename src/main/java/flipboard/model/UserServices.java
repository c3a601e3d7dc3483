/*
 * Holds the user's linked services, read-later services, name, numeric id, experiments and the
 * user-state revision string.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;
import java.util.Map;

public class UserServices extends JsonBean {
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public StateRevisions stateRevisions;
    public String name;
    public long userid;
    public Map<String,Object> experiments;

    public static class StateRevisions extends JsonBean {
        public String user;
    }
}
