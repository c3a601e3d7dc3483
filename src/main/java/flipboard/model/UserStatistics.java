/*
 * Holds two magazine contribution counts and defines value equality and hashing over them.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class UserStatistics extends JsonBean {
    public int magazine_contributor_count;
    public int contributed_magazine_count;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain UserStatistics.
        if (o == null || getClass() != o.getClass()) return false;

        UserStatistics statistics = (UserStatistics) o;

        return contributed_magazine_count == statistics.contributed_magazine_count &&
                magazine_contributor_count == statistics.magazine_contributor_count;

    }

    @Override
    public int hashCode() {
        // Example: contributed 2 and contributor 3 give 31*2+3 = 65; equal objects hash alike
        // because both methods use the same two fields.
        int result = contributed_magazine_count;
        result = 31 * result + magazine_contributor_count;
        return result;
    }
}
