package com.ralvavan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.ralvavan.easing.Easing;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Animates a value from a start to an end over a duration with an easing, and reports it to its listeners
 * (as values[0]). It can run reversed, loop, and come back to its start once at its end (auto-reverse).
 * Runs on the thread that starts it, which must have a looper.
 */
public class AnimationMultiple {

    private static final int DEFAULT_DURATION_MS = 300;

    /**
     * Events of the animation.
     */
    public interface AnimationMultipleListener {
        void onAnimationMultipleStarted(Object sender);

        /** @param values the animated values; values[0] is the current value */
        void onAnimationMultipleChanged(Object sender, float[] values);

        /** The animation reached its end. */
        void onAnimationMultipleEnded(Object sender);

        /** The animation was stopped before its end. */
        void onAnimationMultipleStopped(Object sender);
    }

    private final CopyOnWriteArrayList<AnimationMultipleListener> _listeners = new CopyOnWriteArrayList<>();
    private final float[] _values = new float[1];
    private final ValueAnimator _animator = ValueAnimator.ofFloat(0f, 1f);
    private float _from;
    private float _to;
    private Easing _easing = Easing.LINEAR;
    private boolean _reversed;
    private boolean _autoReversed;
    private boolean _loop;
    private boolean _stopping;

    public AnimationMultiple() {
        this(0f, 1f, DEFAULT_DURATION_MS);
    }

    public AnimationMultiple(float from, float to, int durationMs) {
        _from = from;
        _to = to;
        _animator.setDuration(durationMs);
        _animator.setInterpolator(new LinearInterpolator());
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                notifyValue((Float) animation.getAnimatedValue());
            }
        });
        _animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimationMultipleListener listener : _listeners) {
                    listener.onAnimationMultipleStarted(AnimationMultiple.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (_stopping) {
                    return;
                }
                for (AnimationMultipleListener listener : _listeners) {
                    listener.onAnimationMultipleEnded(AnimationMultiple.this);
                }
            }
        });
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        _listeners.addIfAbsent(listener);
    }

    public void setAnimationEasing(Easing easing) {
        _easing = easing;
    }

    /** Run from the end to the start. */
    public void setReversed(boolean reversed) {
        _reversed = reversed;
    }

    /** Come back to the start once the end is reached. */
    public void setAutoReversed(boolean autoReversed) {
        _autoReversed = autoReversed;
    }

    /** Start again endlessly. */
    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public void startAnimation(float from, float to, int durationMs) {
        _from = from;
        _to = to;
        _animator.setDuration(durationMs);
        startAnimation();
    }

    public void startAnimation() {
        if (_animator.isPaused()) {
            _animator.resume();
            return;
        }
        _animator.setRepeatMode(ValueAnimator.REVERSE);
        _animator.setRepeatCount(_loop ? ValueAnimator.INFINITE : _autoReversed ? 1 : 0);
        if (!_autoReversed) {
            _animator.setRepeatMode(ValueAnimator.RESTART);
        }
        _animator.start();
    }

    public void pauseAnimation() {
        _animator.pause();
    }

    /** Stop the animation where it is. */
    public void stopAnimation() {
        if (_animator.isStarted()) {
            _stopping = true;
            _animator.cancel();
            _stopping = false;
            for (AnimationMultipleListener listener : _listeners) {
                listener.onAnimationMultipleStopped(this);
            }
        }
    }

    public boolean isAnimationRunning() {
        return _animator.isRunning() && !_animator.isPaused();
    }

    /** @return the time played, in milliseconds */
    public long getSeek() {
        return _animator.getCurrentPlayTime();
    }

    /** Move to the given time (milliseconds) and report the value there. */
    public void seekTo(int timeMs) {
        _animator.setCurrentPlayTime(timeMs);
    }

    public void seekToStart() {
        seekTo(0);
    }

    private void notifyValue(float linearFraction) {
        float eased = _easing.ease(_reversed ? 1f - linearFraction : linearFraction);
        _values[0] = _from + (_to - _from) * eased;
        for (AnimationMultipleListener listener : _listeners) {
            listener.onAnimationMultipleChanged(this, _values);
        }
    }
}
