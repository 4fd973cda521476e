/*
 * Pairs an identifier with an SFBitmap so that an analysis item can keep preview images keyed by
 * that identifier. Both fields go through Java serialization, with the bitmap using SFBitmap's own
 * format. Equality compares identifiers without regard to case and passes the image comparison to
 * SFBitmap.equals.
 */
package com.tibco.spotfireframework.models;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * Analysis image object used in the analysis item.
 */
public class SFAnalysisImage implements Serializable {

    private static final String TAG = SFAnalysisImage.class.getName();

    private String uid = null;
    private SFBitmap image = null;

    public SFAnalysisImage(String uid, SFBitmap image) {
        // A null or empty uid is replaced by a random UUID, so every instance ends up with a
        // non-empty identifier.
        this.uid = (uid != null) && (uid.length() != 0) ? uid : UUID.randomUUID().toString();
        this.image = image;
    }

    public String getUid() {
        return uid;
    }

    public SFBitmap getImage() {
        return image;
    }

    public void setImage(SFBitmap image) {
        this.image = image;
    }

    @Override
    public boolean equals(Object object) {
        // Check for null value passed.
        if (object == null) {
            return false;
        }
        // Check that both objects are of the same class.
        if (object.getClass() != getClass()) {
            return false;
        }

        SFAnalysisImage analysisImage = (SFAnalysisImage) object;
        // Identifiers are compared ignoring case; the images must also match by SFBitmap's
        // dimension-and-density rule.
        boolean imageEquals = getUid().equalsIgnoreCase(analysisImage.getUid());
        imageEquals &= getImage().equals(analysisImage.getImage());
        return imageEquals;
    }

    @Override
    public String toString() {
        // The image part shows SFBitmap's width x height x density form.
        return String.format(Locale.US, "{image: %s - %s}", getUid(), getImage().toString());
    }
}
