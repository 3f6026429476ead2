package net.fennora.sytaren.speech.view.mirrortitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The three dot figures of the car's speech title: waiting (loading), listening (dots rise with the
 * voice level) and speaking (broadcasting). Sizes come from the title (dot diameter, margin,
 * how far a dot moves).
 */
public class SpeechLoading {

    abstract static class DotsView extends View implements MirrorSpeechTitle.OnDispatchListener {
        protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected float diameter = 20;
        protected float margin = 30;
        protected float maxMove;
        protected float maxScale;

        DotsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(0xFF2196F3);
        }

        /**
         * Until the title dispatches, dots use the defaults 20 and 30, with maxMove and maxScale
         * at 0, so nothing moves or swells.
         */
        @Override
        public void onDispatchData(MirrorSpeechTitle title) {
            diameter = title.getDiameter();
            margin = title.getDotMargin();
            maxMove = title.getMaxMoveDistance();
            maxScale = title.getMaxScaleDistance();
            invalidate();
        }

        /**
         * Offset (up) and extra radius of dot i.
         */
        protected abstract float offset(int i);

        protected float grow(int i) {
            return 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Width of the row of three dots, e.g. diameter 20 and margin 30 give 120.
            float width = 3 * diameter + 2 * margin;
            // Centre of the first dot; the other two are (diameter + margin) further on, e.g. 50
            // and 100 further.
            float left = (getWidth() - width) / 2f + diameter / 2f;
            float cy = getHeight() / 2f;
            for (int i = 0; i < 3; i++) {
                canvas.drawCircle(left + i * (diameter + margin), cy - offset(i), diameter / 2f + grow(i), paint);
            }
        }
    }

    /**
     * Waiting for the answer: one dot at a time rises, in turn.
     */
    public static class VoiceLoadingView extends DotsView {
        private int step;

        public VoiceLoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected float offset(int i) {
            // step % 3 picks the one dot that is raised; the others sit on the centre line.
            return i == step % 3 ? maxMove : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each draw while visible schedules the next one 300 ms later, so the raised dot moves
            // on every 300 ms. A view that is not visible is not drawn, which ends the loop.
            if (getVisibility() == VISIBLE) {
                step++;
                postInvalidateDelayed(300);
            }
        }
    }

    /**
     * Listening: the dots rise with the voice level (0..100), the middle one most.
     */
    public static class VoiceListeningView extends DotsView {
        private int volume;

        public VoiceListeningView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setVolume(int volume) {
            this.volume = Math.max(0, Math.min(100, volume));
            invalidate();
        }

        public int getVolume() {
            return volume;
        }

        @Override
        protected float offset(int i) {
            // The sides rise 0.6 as far as the middle one, e.g. maxMove 40 at volume 50 gives 20
            // for the middle dot and 12 for each side.
            return maxMove * volume / 100f * (i == 1 ? 1f : 0.6f);
        }
    }

    /**
     * Speaking: the dots swell in turn.
     */
    public static class VoiceBroadcastingView extends DotsView {
        private int step;

        public VoiceBroadcastingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected float offset(int i) {
            return 0;
        }

        @Override
        protected float grow(int i) {
            // Only one dot is larger at a time, by maxScale, moving on with each 300 ms redraw
            // below.
            return i == step % 3 ? maxScale : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getVisibility() == VISIBLE) {
                step++;
                postInvalidateDelayed(300);
            }
        }
    }
}
