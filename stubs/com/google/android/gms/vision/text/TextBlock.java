// Stand-in for Google Play Services vision's TextBlock: one recognised block of text and its
// bounding box in the frame's pixels.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    public String getValue() {
        return value;
    }
}
