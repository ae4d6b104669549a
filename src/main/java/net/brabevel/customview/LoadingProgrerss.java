/*
 * Draws a centred row of dots, choosing for each dot one of four bitmaps from a step table, so the
 * frame-3 image moves one dot right per step, trailed by frames 2 and 1. The animation runs on a
 * caller-supplied Handler: setHandler must be called before startAnimation, or start and stop do
 * nothing. Each tick of frameTask advances the step index, invalidates and reposts itself every
 * 150 ms until stopAnimation removes it. onMeasure stores the size that onDraw uses for centring.
 */
package net.brabevel.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.brabevel.callmanager.R;

public class LoadingProgrerss extends View {
    /**
     * Sizes the frames array, so every value in frameSequence must stay below it.
     */
    private final int frameCount = 4;
    private final int frameDelay = 150;
    private int dotSpacing = 0;
    /**
     * Overwritten in loadFrames with the length of the first sequence row, so every row needs at
     * least that many entries.
     */
    private int dotCount = 5;
    private int measuredWidth;
    private int measuredHeight;
    private int frameWidth;
    private int frameHeight;
    private Handler handler = null;
    private BitmapDrawable[] frames = new BitmapDrawable[frameCount];
    private int frameIndex = 0;
    // For each animation step, the index into frames drawn for every dot
    private int[][] frameSequence = new int[][]{new int[]{3, 0, 0, 0, 0}, new int[]{2, 3, 0, 0, 0}, new int[]{1, 2, 3, 0, 0}, new int[]{0, 1, 2, 3, 0}, new int[]{0, 0, 1, 2, 3}, new int[]{0, 0, 0, 1, 2}, new int[]{0, 0, 0, 0, 1}};

    public LoadingProgrerss(Context context) {
        super(context);
        loadFrames(context);
    }

    public LoadingProgrerss(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFrames(context);
    }

    public LoadingProgrerss(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFrames(context);
    }

    /**
     * Each resource must be a bitmap drawable for the casts to succeed. The first frame's size
     * stands for every dot when centring. If reading it fails, the size falls back to 5dp square.
     */
    private void loadFrames(Context context) {
        this.frames[0] = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.call_img_loading_20);
        this.frames[1] = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.call_img_loading_35);
        this.frames[2] = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.call_img_loading_50);
        this.frames[3] = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.call_img_loading_100);
        this.dotSpacing = getResources().getDimensionPixelSize(R.dimen.dimen_3dp);
        try {
            this.dotCount = this.frameSequence[0].length;
            Bitmap bitmap = this.frames[0].getBitmap();
            this.frameWidth = bitmap.getWidth();
            this.frameHeight = bitmap.getHeight();
        } catch (Exception e) {
            this.frameWidth = getResources().getDimensionPixelSize(R.dimen.dimen_5dp);
            this.frameHeight = getResources().getDimensionPixelSize(R.dimen.dimen_5dp);
        }
    }

    /**
     * With 7 rows the index runs 0 to 6 and then wraps to 0, so a full cycle takes 7 × 150 = 1050
     * ms.
     */
    private void nextFrame() {
        int length = this.frameSequence.length;
        if (++this.frameIndex > length - 1) {
            this.frameIndex = 0;
        }
    }

    public void startAnimation() {
        if (this.handler != null) {
            // Removing first means repeated starts never queue a second task that would double the
            // speed. The first step shows after 150 ms.
            this.handler.removeCallbacks(this.frameTask);
            this.handler.postDelayed(this.frameTask, this.frameDelay);
        }
    }

    public void stopAnimation() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.frameTask);
        }
    }

    /**
     * Reposts unconditionally, so only stopAnimation or removing the callbacks ends the loop.
     */
    private Runnable frameTask = new Runnable() {
        public void run() {
            LoadingProgrerss.this.nextFrame();
            LoadingProgrerss.this.invalidate();
            LoadingProgrerss.this.handler.postDelayed(LoadingProgrerss.this.frameTask, LoadingProgrerss.this.frameDelay);
        }
    };

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The row is centred using the first frame's width. For width 200, frame width 10 and
        // spacing 3: 5 × 10 + 4 × 3 = 62, so left = (200 − 62) / 2 = 69.
        float left = (this.measuredWidth - ((this.frameWidth * this.dotCount) + (this.dotSpacing * (this.dotCount - 1)))) / 2.0f;
        float top = (this.measuredHeight - this.frameHeight) / 2.0f;
        int i = 0;
        while (i < this.dotCount) {
            Bitmap frame = this.frames[this.frameSequence[this.frameIndex][i]].getBitmap();
            canvas.drawBitmap(frame, left, top, null);
            // Advances by each drawn bitmap's actual width, which can drift from the centring
            // estimate if the frames differ in size.
            left += frame.getWidth() + this.dotSpacing;
            i++;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes regardless of mode, so wrap_content fills the space the parent
        // offers.
        this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(this.measuredWidth, this.measuredHeight);
    }

    public void setHandler(Handler handler) {
        // Only the first handler is kept, and later calls are ignored.
        if (this.handler == null) {
            this.handler = handler;
        }
    }
}
