/*
 * Plain serializable bean with a text label and a rating; the rating is a boxed Double, so it
 * starts as null and may be set back to null.
 */
package lunchbox;

import java.io.Serializable;

/**
 * POJO with label and rating properties.
 */
public class
    Tag implements Serializable
{
    private static final long serialVersionUID = -860961581152010821L;
    String label;
    Double rating;
    
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public Double getRating() {
        return rating;
    }
    public void setRating(Double rating) {
        this.rating = rating;
    }
}
