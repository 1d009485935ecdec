/*
 * Runs only add and remove animations, given by subclasses as three hooks each: a start state, the
 * property animation and an end state. animateRemove and animateAdd end any animation already on
 * the holder, apply the start state and queue the holder. runPendingAnimations then starts every
 * queued removal before any addition, and run tracks each holder in _running until its animator
 * ends. When the last queued or running holder is done, the animator reports that all animations
 * are finished. Moves and changes are reported finished at once and never animated.
 */
package com.ralvavan.framework.utils.widgets.recycler;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An item animator whose subclasses give the add and remove animations: the start state, the animation of the
 * view's property animator, and the end state. Moves and changes are applied at once.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * Holders whose start state is applied and that wait for runPendingAnimations; each leaves its
     * list either there or in endAnimation, which then applies the end state itself.
     */
    private final List<RecyclerView.ViewHolder> _pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> _pendingAdditions = new ArrayList<>();
    /**
     * Holders whose animator has started and not yet ended; isRunning reads it so that only the
     * last animation to end dispatches animationsFinished.
     */
    private final List<RecyclerView.ViewHolder> _running = new ArrayList<>();

    protected abstract void startRemove(View view);

    /**
     * Receives the animator ViewCompat.animate gives for the view and returns it with the property
     * targets set; runPendingAnimations sets the duration afterwards, so any duration set here is
     * replaced.
     */
    protected abstract ViewPropertyAnimatorCompat animRemove(View view, ViewPropertyAnimatorCompat animator);

    /**
     * Runs when a removal animation ends, and also when endAnimation finishes a removal that never
     * started.
     */
    protected abstract void endRemove(View view);

    protected abstract void startAdd(View view);

    protected abstract ViewPropertyAnimatorCompat animAdd(View view, ViewPropertyAnimatorCompat animator);

    protected abstract void endAdd(View view);

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Cancels whatever animates this holder and finishes a pending add or remove for it, so
        // the holder is never queued twice.
        endAnimation(holder);
        startRemove(holder.itemView);
        _pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        startAdd(holder.itemView);
        _pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // The move is reported done without moving the view; returning false tells RecyclerView
        // there is nothing to run for it later.
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // The old holder is reported done; the new one only when it is another holder, since the
        // same holder would otherwise be dispatched twice.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        for (final RecyclerView.ViewHolder holder : _pendingRemovals) {
            // Removals start before additions; the duration comes from getRemoveDuration, whatever
            // the subclass set.
            run(holder, animRemove(holder.itemView, ViewCompat.animate(holder.itemView)).setDuration(getRemoveDuration()), true);
        }
        // The list is cleared after the loop, because clearing it while iterating would throw a
        // ConcurrentModificationException; run moves the holders into _running.
        _pendingRemovals.clear();
        for (final RecyclerView.ViewHolder holder : _pendingAdditions) {
            run(holder, animAdd(holder.itemView, ViewCompat.animate(holder.itemView)).setDuration(getAddDuration()), false);
        }
        _pendingAdditions.clear();
    }

    /**
     * removal picks which end hook and which finish call the end listener uses.
     */
    private void run(final RecyclerView.ViewHolder holder, final ViewPropertyAnimatorCompat animator, final boolean removal) {
        _running.add(holder);
        animator.setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                // Detaches the listener, so a later animation of the same view, for example once
                // the holder is reused, does not run this end code again.
                animator.setListener(null);
                _running.remove(holder);
                if (removal) {
                    endRemove(view);
                    dispatchRemoveFinished(holder);
                } else {
                    endAdd(view);
                    dispatchAddFinished(holder);
                }
                // For example, with two removals and one addition started, only the third
                // animation to end finds every list empty and dispatches animationsFinished once.
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }
        }).start();
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        // A pending holder has no started animator, so its end state and its finish are applied
        // here; a running holder is only cancelled.
        if (_pendingRemovals.remove(holder)) {
            endRemove(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (_pendingAdditions.remove(holder)) {
            endAdd(holder.itemView);
            dispatchAddFinished(holder);
        }
    }

    @Override
    public void endAnimations() {
        // Iterates over copies, because endAnimation removes holders from the pending lists.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(_pendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(_pendingAdditions)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(_running)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        // Dispatched even when nothing was pending or running.
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        // True while any holder is queued or still animating.
        return !_pendingRemovals.isEmpty() || !_pendingAdditions.isEmpty() || !_running.isEmpty();
    }
}
