package flipboard.json;

/**
 * Simple 'toString' serialization of most JsonBean subclasses is via Json.toJson.
 */
public class JsonBean {

    @Override
    public String toString() {
        // Returns null if serialization fails, since Json.toJson swallows errors.
        return Json.toJson(this);
    }
}
