package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Google vision's face.Face, which no registry serves: a detected face with the
 * members FaceGraphic reads. An eye-open probability of -1 means it was not computed.
 */
public class Face {

    private final PointF position;
    private final float width;
    private final float height;
    private final float isLeftEyeOpenProbability;
    private final float isRightEyeOpenProbability;

    public Face(PointF position, float width, float height,
                float isLeftEyeOpenProbability, float isRightEyeOpenProbability) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.isLeftEyeOpenProbability = isLeftEyeOpenProbability;
        this.isRightEyeOpenProbability = isRightEyeOpenProbability;
    }

    /**
     * Top-left corner of the face's box.
     */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsLeftEyeOpenProbability() {
        return isLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return isRightEyeOpenProbability;
    }
}
