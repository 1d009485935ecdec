/*
 * A drawing screen: the activity reads the draw action from its intent and gives it to a single
 * view. That view records finger movement into one path and redraws it with the action's color and
 * stroke width.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;

/**
 * A screen to draw on with a finger, with the pen of the action in the "leDescription" extra.
 */
public class SimpleDrawActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to a default action instead of failing.
        AveActionSimpleDraw action = (AveActionSimpleDraw) getIntent().getSerializableExtra("leDescription");
        setContentView(new DrawView(this, action != null ? action : new AveActionSimpleDraw()));
    }

    /**
     * Draws the paths the finger makes.
     */
    static class DrawView extends View {
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One path holds every stroke, so all strokes stay on screen together.
         */
        private final Path _path = new Path();

        DrawView(Context context, AveActionSimpleDraw action) {
            super(context);
            setBackgroundColor(Color.WHITE);
            _paint.setColor(action.getColor());
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(action.getStrokeWidth());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A press starts a new subpath. Every other event, the lift included, extends it with
            // a straight segment to the touch point.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                _path.moveTo(event.getX(), event.getY());
            } else {
                _path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps getting the move and up events.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(_path, _paint);
        }
    }
}
