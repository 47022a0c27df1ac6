/*
 * Animates RecyclerView item changes by queueing one Op per view and running the queue in three
 * delayed stages. Each animate call first ends any animation the holder still has, then sets the
 * view's start state, adds an Op to mPending and returns true. runPendingAnimations moves the
 * batch into mStaged. It starts removals at once, moves and changes after the remove duration, and
 * additions after both. startOp moves each Op into mRunning. finishOp, reached on animation end or
 * through endAnimation, takes the Op out of whichever list holds it and reports it to
 * RecyclerView.
 */
package com.pelverel.karmamachine.item_animator;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * An item animator whose add and remove animations are made of pluggable parts. It stages its
 * work as the default animator does: removals first, then moves and changes, then additions.
 * Every view is reset (alpha 1, no translation) when its animation ends or is cancelled.
 */
public class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * Every part in mAddAnims is called in turn on the same animator, so their start states and
     * end values combine.
     */
    public interface AddAnimImpl {
        /** Puts the view in its start state before the add animation. */
        void prepareAddImpl(ViewHolder holder);

        /** Sets the end values of the add animation. */
        void animateAddImpl(ViewPropertyAnimatorCompat animation, ViewHolder holder);

        /** Restores the view when an add animation is cancelled. */
        void onAddAnimationCancel(ViewHolder holder);
    }

    /**
     * Like the add parts, all remove parts share one animator for each view.
     */
    public interface RemoveAnimImpl {
        /** Puts the view in its start state before the remove animation. */
        void prepareRemoveImpl(ViewHolder holder);

        /** Sets the end values of the remove animation. */
        void animateRemoveImpl(ViewPropertyAnimatorCompat animation, ViewHolder holder);
    }

    /**
     * These values order the stages. startStage selects by range, so MOVE, CHANGE_OLD and
     * CHANGE_NEW must stay contiguous between REMOVE and ADD.
     */
    private static final int REMOVE = 0;
    private static final int MOVE = 1;
    private static final int CHANGE_OLD = 2;
    private static final int CHANGE_NEW = 3;
    private static final int ADD = 4;

    /** One view's animation: its kind, its holder and, for an old change view, its end offset. */
    private static class Op {
        final int type;
        final ViewHolder holder;
        /**
         * Only CHANGE_OLD ops get nonzero offsets, and the old view animates to them. A CHANGE_NEW
         * op holds 0 and so ends at translation 0.
         */
        final int deltaX;
        final int deltaY;

        Op(int type, ViewHolder holder, int deltaX, int deltaY) {
            this.type = type;
            this.holder = holder;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }
    }

    /**
     * These defaults are used until a setter replaces them. Every animate and start step runs each
     * part in the array.
     */
    private AddAnimImpl[] mAddAnims = {new FadeInOut()};
    private RemoveAnimImpl[] mRemoveAnims = {new FadeInOut()};
    /**
     * Null keeps the animator's own interpolator, and change animations use none of these three.
     */
    private Interpolator mAddInterpolator;
    private Interpolator mRemoveInterpolator;
    private Interpolator mMoveInterpolator;

    /** Asked for but not yet scheduled. */
    private final List<Op> mPending = new ArrayList<>();
    /** Scheduled to start after the earlier stages. */
    private final List<Op> mStaged = new ArrayList<>();
    /**
     * Holds started Ops that are not yet finished. An Op sits in at most one of the three lists at
     * a time, which isRunning and finishOp rely on.
     */
    private final List<Op> mRunning = new ArrayList<>();

    public void setAddAnimations(AddAnimImpl... anims) {
        // The array given replaces the current one. Called with no arguments, it leaves add views
        // with no start state or end values apart from the final reset.
        mAddAnims = anims;
    }

    public void setRemoveAnimations(RemoveAnimImpl... anims) {
        mRemoveAnims = anims;
    }

    public void setAddInterpolator(Interpolator interpolator) {
        mAddInterpolator = interpolator;
    }

    public void setRemoveInterpolator(Interpolator interpolator) {
        mRemoveInterpolator = interpolator;
    }

    public void setMoveInterpolator(Interpolator interpolator) {
        mMoveInterpolator = interpolator;
    }

    @Override
    public boolean animateRemove(ViewHolder holder) {
        // Any earlier animation of this holder ends first, so the reset in finishOp cannot undo
        // the start state prepared next.
        endAnimation(holder);
        for (RemoveAnimImpl anim : mRemoveAnims) {
            anim.prepareRemoveImpl(holder);
        }
        // Returning true tells RecyclerView to call runPendingAnimations.
        mPending.add(new Op(REMOVE, holder, 0, 0));
        return true;
    }

    @Override
    public boolean animateAdd(ViewHolder holder) {
        endAnimation(holder);
        for (AddAnimImpl anim : mAddAnims) {
            anim.prepareAddImpl(holder);
        }
        mPending.add(new Op(ADD, holder, 0, 0));
        return true;
    }

    @Override
    public boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        // The current translation is added so that a view caught mid-move starts from where it is
        // drawn. For example, fromX 100 with translationX -30 and toX 200 gives deltaX 130 and a
        // start translation of -130.
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        // This runs after the translation is read, because finishOp resets the translation to 0.
        endAnimation(holder);
        final int deltaX = toX - fromX;
        final int deltaY = toY - fromY;
        if (deltaX == 0 && deltaY == 0) {
            // With no distance to cover, the move is reported finished at once, and false tells
            // RecyclerView this holder needs no pending run.
            dispatchMoveFinished(holder);
            return false;
        }
        // The view is drawn back at its old place and animates to its new one.
        view.setTranslationX(-deltaX);
        view.setTranslationY(-deltaY);
        mPending.add(new Op(MOVE, holder, 0, 0));
        return true;
    }

    /**
     * The same holder is treated as a move. Otherwise the old view fades out toward the new place
     * while the new view fades in from the old one.
     */
    @Override
    public boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, int fromX, int fromY,
            int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        final View oldView = oldHolder.itemView;
        // These are saved before endAnimation resets them, then restored, so the old view carries
        // on from how it looks now.
        final float translationX = oldView.getTranslationX();
        final float translationY = oldView.getTranslationY();
        final float alpha = oldView.getAlpha();
        endAnimation(oldHolder);
        // The offset is toX - fromX less the old view's current translation, cut to an int. For
        // example, from 0 to 100 with a translation of 20 gives 80.
        final int deltaX = (int) (toX - fromX - translationX);
        final int deltaY = (int) (toY - fromY - translationY);
        oldView.setTranslationX(translationX);
        oldView.setTranslationY(translationY);
        oldView.setAlpha(alpha);
        mPending.add(new Op(CHANGE_OLD, oldHolder, deltaX, deltaY));
        // With a null new holder, only the old view fades and slides.
        if (newHolder != null) {
            endAnimation(newHolder);
            // The new view starts displaced by minus the old view's offset and fully transparent,
            // then animates to translation 0 and alpha 1.
            newHolder.itemView.setTranslationX(-deltaX);
            newHolder.itemView.setTranslationY(-deltaY);
            newHolder.itemView.setAlpha(0);
            mPending.add(new Op(CHANGE_NEW, newHolder, 0, 0));
        }
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // With nothing queued, no stage starts and nothing is dispatched.
        if (mPending.isEmpty()) {
            return;
        }
        boolean hasRemovals = false;
        boolean hasMovesOrChanges = false;
        long moveChangeDuration = 0;
        // Scans the batch for which stages are present and for the longest move or change
        // duration.
        for (Op op : mPending) {
            if (op.type == REMOVE) {
                hasRemovals = true;
            } else if (op.type != ADD) {
                hasMovesOrChanges = true;
                moveChangeDuration = Math.max(moveChangeDuration,
                        op.type == MOVE ? getMoveDuration() : getChangeDuration());
            }
        }
        // The batch is copied and cleared, so animate calls made while stages run go into a new
        // batch. mStaged lets a delayed stage skip ops that ended before it began.
        final List<Op> ops = new ArrayList<>(mPending);
        mPending.clear();
        mStaged.addAll(ops);

        final long removeDuration = hasRemovals ? getRemoveDuration() : 0;
        startStage(ops, REMOVE, REMOVE, 0);
        startStage(ops, MOVE, CHANGE_NEW, removeDuration);
        // For example, with a remove duration of 120, a move duration of 250 and both a removal
        // and a move queued, removals start at 0, moves at 120 and additions at 370. With no
        // removals, moves start at once.
        startStage(ops, ADD, ADD, removeDuration + (hasMovesOrChanges ? moveChangeDuration : 0));
    }

    /**
     * Starts the staged ops with a type from first to last after delay, or at once without one.
     */
    private void startStage(List<Op> ops, int first, int last, long delay) {
        // Takes this stage's ops from the snapshot, in the order they were queued.
        final List<Op> stage = new ArrayList<>();
        for (Op op : ops) {
            if (op.type >= first && op.type <= last) {
                stage.add(op);
            }
        }
        if (stage.isEmpty()) {
            return;
        }
        final Runnable starter = new Runnable() {
            @Override
            public void run() {
                for (Op op : stage) {
                    // remove returns false for an op that finishOp already took out, for example
                    // through endAnimation during the delay, so that op is not started.
                    if (mStaged.remove(op)) {
                        startOp(op);
                    }
                }
            }
        };
        if (delay > 0) {
            // The delayed start is posted on the first op's view as an animation-frame callback
            // after the delay.
            ViewCompat.postOnAnimationDelayed(stage.get(0).holder.itemView, starter, delay);
        } else {
            // With no delay, the ops start synchronously inside runPendingAnimations.
            starter.run();
        }
    }

    private void startOp(final Op op) {
        final ViewHolder holder = op.holder;
        // ViewCompat.animate returns the view's own animator, the same one endAnimation cancels.
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        // The op is listed as running before the animation starts, so finishOp can find it even if
        // the animation ends at once.
        mRunning.add(op);
        switch (op.type) {
            case REMOVE:
                setTiming(animation, getRemoveDuration(), mRemoveInterpolator);
                for (RemoveAnimImpl anim : mRemoveAnims) {
                    anim.animateRemoveImpl(animation, holder);
                }
                dispatchRemoveStarting(holder);
                break;
            case ADD:
                setTiming(animation, getAddDuration(), mAddInterpolator);
                for (AddAnimImpl anim : mAddAnims) {
                    anim.animateAddImpl(animation, holder);
                }
                dispatchAddStarting(holder);
                break;
            case MOVE:
                setTiming(animation, getMoveDuration(), mMoveInterpolator);
                animation.translationX(0).translationY(0);
                dispatchMoveStarting(holder);
                break;
            default:
                final boolean oldItem = op.type == CHANGE_OLD;
                // Change animations take only the change duration, with no configured
                // interpolator.
                animation.setDuration(getChangeDuration());
                animation.translationX(op.deltaX).translationY(op.deltaY).alpha(oldItem ? 0 : 1);
                dispatchChangeStarting(holder, oldItem);
                break;
        }
        animation.setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(View view) {
                // Only add parts get a cancel hook. Remove, move and change views rely on the
                // reset in finishOp.
                if (op.type == ADD) {
                    for (AddAnimImpl anim : mAddAnims) {
                        anim.onAddAnimationCancel(holder);
                    }
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                // The listener is cleared first because the view's animator is reused for its next
                // animation and must not call back for this op.
                animation.setListener(null);
                finishOp(op);
            }
        }).start();
    }

    private static void setTiming(ViewPropertyAnimatorCompat animation, long duration,
            Interpolator interpolator) {
        animation.setDuration(duration);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
    }

    /**
     * Resets the view and reports the op finished, once, whatever stage it was in.
     */
    private void finishOp(Op op) {
        // An op found in none of the lists has already finished, so a second call, whether from an
        // end or from endAnimation, does nothing.
        if (!mRunning.remove(op) && !mStaged.remove(op) && !mPending.remove(op)) {
            return;
        }
        final View view = op.holder.itemView;
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        switch (op.type) {
            case REMOVE:
                dispatchRemoveFinished(op.holder);
                break;
            case ADD:
                dispatchAddFinished(op.holder);
                break;
            case MOVE:
                dispatchMoveFinished(op.holder);
                break;
            default:
                dispatchChangeFinished(op.holder, op.type == CHANGE_OLD);
                break;
        }
        // The batch is reported finished only once all three lists are empty after this op's
        // removal.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(ViewHolder holder) {
        // Cancels the view's animator, then finishes every op of this holder, including staged and
        // pending ones that never started.
        ViewCompat.animate(holder.itemView).cancel();
        // Iterates a copy from allOps because finishOp removes ops from the live lists.
        for (Op op : allOps()) {
            if (op.holder == holder) {
                finishOp(op);
            }
        }
    }

    @Override
    public void endAnimations() {
        for (Op op : allOps()) {
            // Each view's animator is cancelled before its op is finished, so the reset values are
            // not overwritten by a running animation.
            ViewCompat.animate(op.holder.itemView).cancel();
            finishOp(op);
        }
    }

    private List<Op> allOps() {
        final List<Op> ops = new ArrayList<>(mPending);
        ops.addAll(mStaged);
        ops.addAll(mRunning);
        return ops;
    }

    @Override
    public boolean isRunning() {
        return !mPending.isEmpty() || !mStaged.isEmpty() || !mRunning.isEmpty();
    }
}
