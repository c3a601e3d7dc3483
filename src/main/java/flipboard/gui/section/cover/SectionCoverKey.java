/*
 * Value key pairing a section id with an image; two keys are equal when both fields are equal, and
 * the hash is built from both, so the key works in hash-based collections.
 */
package flipboard.gui.section.cover;

import flipboard.model.Image;

import java.util.Arrays;

public class SectionCoverKey {
    public String sectionId;
    public Image image;

    public SectionCoverKey(String sectionId, Image image) {
        this.sectionId = sectionId;
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SectionCoverKey that = (SectionCoverKey) o;

        // A null sectionId or image throws NullPointerException here, even though hashCode accepts
        // nulls.
        if (!sectionId.equals(that.sectionId)) {
            return false;
        }
        return image.equals(that.image);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{sectionId, image});
    }
}
