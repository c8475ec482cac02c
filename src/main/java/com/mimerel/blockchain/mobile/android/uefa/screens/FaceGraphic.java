/*
 * Draws a circle over one detected face and runs a three-state blink detector from the two
 * eye-open probabilities. updateFace stores the latest face in a volatile field and asks for a
 * redraw; draw reads that field once, advances the state, and paints the circle red while an eye
 * is closed after both were open, green otherwise. The constructor picks a colour from a
 * class-wide rotating index, but draw overwrites the circle colour each frame.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.screens.camera.GraphicOverlay;

/**
 * Custom Face Graphic
 */
class FaceGraphic extends GraphicOverlay.Graphic {
    private static final float FACE_POSITION_RADIUS = 10.0f;
    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float ID_Y_OFFSET = 50.0f;
    private static final float ID_X_OFFSET = -50.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;
    /**
     * The index is static, so every instance advances it. It is incremented before use, so the
     * first instance gets CYAN, and after YELLOW (index 6) it wraps to BLUE.
     */
    private static final int COLOR_CHOICES[] = {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
            Color.MAGENTA,
            Color.RED,
            Color.WHITE,
            Color.YELLOW
    };
    private static int mCurrentColorIndex = 0;
    /**
     * The only threshold used by the detector; a probability of exactly 0.5 never changes the
     * state.
     */
    private final float OPEN_THRESHOLD = 0.5f;
    private final float CLOSE_THRESHOLD = 0.15f;
    private Paint mFacePositionPaint;
    private Paint mIdPaint;
    private Paint mBoxPaint;
    /**
     * Written by updateFace and copied once per draw, so a single draw always uses one consistent
     * face.
     */
    private volatile Face mFace;
    private int mFaceId;
    private float mFaceHappiness;
    /**
     * Context
     */
    private Context mContext;
    /**
     * Blink detector state
     * 0 -> idle
     * 1 -> both eyes open
     * 2 -> an eye closed
     */
    private int state = 0;

    FaceGraphic(GraphicOverlay overlay, Context context) {
        super(overlay);
        mContext = context;
        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];
        mFacePositionPaint = new Paint();
        mFacePositionPaint.setColor(selectedColor);
        mFacePositionPaint.setStyle(Paint.Style.STROKE);
        mFacePositionPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        mIdPaint = new Paint();
        mIdPaint.setColor(selectedColor);
        mIdPaint.setTextSize(ID_TEXT_SIZE);
        mBoxPaint = new Paint();
        mBoxPaint.setColor(selectedColor);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    void setId(int id) {
        mFaceId = id;
    }

    /**
     * Update the position/characteristics of the face within the overlay.
     */
    void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    /**
     * Draws the face annotations for position on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Until updateFace supplies a face, nothing is drawn.
        Face face = mFace;
        // Draws a circle on the detected face, red while an eye is closed
        if (face == null) {
            return;
        }
        float left = 0;
        float top = 0;

        float rightEyeOpen = face.getIsRightEyeOpenProbability();
        float leftEyeOpen = face.getIsLeftEyeOpenProbability();

        // If either eye probability was not computed, the state does not change and no circle is
        // drawn.
        if (rightEyeOpen != Face.UNCOMPUTED_PROBABILITY && leftEyeOpen != Face.UNCOMPUTED_PROBABILITY) {
            // Trace: probabilities (0.9, 0.9) move 0 to 1, then (0.2, 0.9) move 1 to 2, then (0.8,
            // 0.8) move 2 back to 0 and log a blink.
            switch (state) {
                case 0:
                    if (rightEyeOpen > OPEN_THRESHOLD && leftEyeOpen > OPEN_THRESHOLD) {
                        state = 1;
                    }
                    break;
                case 1:
                    if (rightEyeOpen < OPEN_THRESHOLD || leftEyeOpen < OPEN_THRESHOLD) {
                        state = 2;
                    }
                    break;
                case 2:
                    if (rightEyeOpen > OPEN_THRESHOLD && leftEyeOpen > OPEN_THRESHOLD) {
                        AppLogger.logVerbose(getClass(), "blink occurred!");
                        state = 0;
                    }
                    break;
            }

            // The circle centre is the position plus half the width and half the height. The radius
            // is half the height, scaled with scaleX.
            left = face.getPosition().x + face.getWidth()/2;
            top = face.getPosition().y + face.getHeight()/2;

            // For example, position (100, 200) with width 80 and height 120 gives the centre (140,
            // 260) and radius scaleX(60), mapped to view coordinates by translateX and translateY.
            float faceX = translateX(left);
            float faceY = translateY(top);
            // Red only in state 2; states 0 and 1 are green. Setting the paints here replaces the
            // constructor's colour for good.
            if (state == 2) {
                mFacePositionPaint.setColor(Color.RED);
                mIdPaint.setColor(Color.RED);
                canvas.drawCircle(faceX, faceY, scaleX(face.getHeight()/2), mFacePositionPaint);
            } else {
                mFacePositionPaint.setColor(Color.GREEN);
                mIdPaint.setColor(Color.GREEN);
                canvas.drawCircle(faceX, faceY, scaleX(face.getHeight()/2), mFacePositionPaint);
            }
        }
    }
}
