package com.pelverel.areddit.things;

import android.os.Parcel;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.util.ObservableUtils;

import org.apache.commons.lang3.BooleanUtils;

import rx.Observable;
import rx.functions.Action1;

/**
 * Represents an voteable-with-its-own-thing entity, such as a Post or Comment
 */
public abstract class Voteable extends Created {

    /**
     * score, ups and downs are unboxed when parcelled, so they must not be null at that point.
     */
    public Integer score = 0;

    @Deprecated
    public Integer ups = 0;
    @Deprecated
    public Integer downs = 0;

    public Boolean likes = null;

    public Boolean score_hidden = null;

    public Voteable() {
        super();
    }

    protected Voteable(Parcel in) {
        super(in);
        score = in.readInt();
        ups = in.readInt();
        downs = in.readInt();
        likes = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        score_hidden = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
    }

    /**
     * Represents an up-vote for this voteable.
     * <p></p>
     * If the voteable has already been up-voted (based on {@link #likes}), then
     * this call is treated as an un-vote. In this case, {@link #removeVote()}
     * is called.
     *
     * @return an observable that completes when the up-vote has successfully
     * been dispatched.
     */
    public Observable<Voteable> upVote() {
        // Up-voting an item that is already up-voted toggles the vote off.
        if (likes != null && likes) return removeVote();
        final Boolean originalLikes = likes;
        // The score changes before the request is sent. Example: a score of 5 with a down-vote
        // becomes 7; with no vote it becomes 6.
        score = originalLikes != null ? score + 2 : score + 1;
        likes = true;

        // The voteable is emitted only after the vote request completes.
        return ObservableUtils.justObjectAfterCall(this,
                Reddit.vote(name, 1), null)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the same delta is reversed and the previous vote state is
                        // restored.
                        score = originalLikes != null ? score - 2 : score - 1;
                        likes = originalLikes;
                    }
                });
    }

    /**
     * Represents an down-vote for this voteable.
     * <p></p>
     * If the voteable has already been down-voted (based on {@link #likes}),
     * then this call is treated as an un-vote. In this case, {@link #removeVote()}
     * is called.
     *
     * @return an observable that completes when the down-vote has successfully
     * been dispatched.
     */
    public Observable<Voteable> downVote() {
        // Down-voting an item that is already down-voted toggles the vote off.
        if (likes != null && !likes) return removeVote();
        final Boolean originalLikes = likes;
        // Example: a score of 5 with an up-vote becomes 3; with no vote it becomes 4.
        score = originalLikes != null ? score - 2 : score - 1;
        likes = false;

        return ObservableUtils.justObjectAfterCall(this,
                Reddit.vote(name, -1), null)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        score = originalLikes != null ? score + 2 : score + 1;
                        likes = originalLikes;
                    }
                });
    }

    /**
     * Represents an un-vote for this voteable. That is, any vote on this voteable
     * has been made neutral again.
     * <p></p>
     * If there is no vote made already, this call is a no-op and simply returns
     * an Observable that just emits the voteable.
     *
     * @return an observable that completes when the un-vote has successfully
     * been dispatched.
     */
    public Observable<Voteable> removeVote() {
        // With no vote in place, no request is sent.
        if (likes == null) return Observable.just(this);
        final Boolean originalLikes = likes;
        // Removing an up-vote lowers the score by 1 and removing a down-vote raises it by 1, e.g.
        // 7 up-voted becomes 6.
        score = originalLikes ? score - 1 : score + 1;
        likes = null;

        return ObservableUtils.justObjectAfterCall(this,
                Reddit.vote(name, 0), null)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        score = originalLikes ? score + 1 : score - 1;
                        likes = originalLikes;
                    }
                });
    }

    @Override
    public void copy(Thing thing) {
        if (!(thing instanceof Voteable)) throw new IllegalArgumentException(
                "Argument must be an instance of Voteable");

        super.copy(thing);
        Voteable voteable = (Voteable) thing;
        this.score = voteable.score;
        this.ups = voteable.ups;
        this.downs = voteable.downs;
        this.likes = voteable.likes;
        this.score_hidden = voteable.score_hidden;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(score);
        dest.writeInt(ups);
        dest.writeInt(downs);
        // likes has three states, so it is written as a nullable Integer rather than a boolean.
        dest.writeValue(BooleanUtils.toIntegerObject(likes));
        dest.writeValue(BooleanUtils.toIntegerObject(score_hidden));
    }
}
