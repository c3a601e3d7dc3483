/*
 * Wraps a list of Magazine objects returned together as one result.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public class MagazineListResult extends JsonBean {
    public List<Magazine> magazines;
}
