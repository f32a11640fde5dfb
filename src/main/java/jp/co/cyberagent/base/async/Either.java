/*
 * Holds exactly one of two non-null values, a right success or a left failure, and is the result
 * type passed between Async steps. The private constructor checks both arguments, so the invariant
 * holds for every instance, and the factories right, left and leftFavored are the only ways to
 * create one. isRight and isLeft read the invariant off null checks. map, mapLeft and mapRight
 * transform one side while carrying the other through.
 */
package jp.co.cyberagent.base.async;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 二者択一のクラス
 *
 * どちらか一方に必ず値がある場合に利用する。
 *
 * @param <TRight> RIGHT 正常値
 * @param <TLeft> LEFT 不正値
 */
public final class Either<TRight, TLeft> {
    private final TLeft mLeft;
    private final TRight mRight;

    private Either(TLeft left, TRight right) {
        checkArguments(left, right);
        mLeft = left;
        mRight = right;
    }

    private void checkArguments(TLeft left, TRight right) {
        checkNullity(left, right); // Prevent left: null and right: null
        checkNonNullity(left, right); // Prevent left: !null and right: !null
    }

    private static <TRight, TLeft> void checkNonNullity(TLeft left, TRight right) {
        if (left != null && right != null) {
            throw new IllegalArgumentException("Both left and right has value for Either constructor (left:" + left + ", right:" + right + ")");
        }
    }

    private static <TRight, TLeft> void checkNullity(TLeft left, TRight right) {
        if (left == null && right == null) {
            throw new IllegalArgumentException("Both left and right is null for Either constructor");
        }
    }

    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> right(@NonNull TRight r) {
        return new Either<TRight, TLeft>(null, r);
    }

    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> left(@NonNull TLeft l) {
        return new Either<TRight, TLeft>(l, null);
    }

    @Nullable
    public TRight right() {
        return mRight;
    }

    @Nullable
    public TLeft left() {
        return mLeft;
    }

    /**
     * Because exactly one field is non-null, isRight always equals !isLeft.
     */
    public boolean isRight() {
        return mRight != null;
    }

    public boolean isLeft() {
        return mLeft != null;
    }

    /**
     * Turns a callback pair into an Either, with the error winning: (err, 5) gives left(err),
     * (null, 5) gives right(5), and (null, null) throws IllegalArgumentException.
     */
    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> leftFavored(@Nullable TLeft left, @Nullable TRight right) {
        final Either<TRight, TLeft> either;
        if (left != null) {
            either = left(left);
        } else if (right != null) {
            either = right(right);
        } else {
            throw new IllegalArgumentException("Both left and right is null");
        }
        return either;
    }

    @NonNull
    public <TRightOut> Either<TRightOut, TLeft> mapRight(@NonNull Filter<TRight, TRightOut> f) {
        return map(Either.<TLeft>unit(), f);
    }

    /**
     * Unlike the Filter overload, f returns a whole Either, so a success can become a failure; a
     * left is rebuilt with the same value.
     */
    @NonNull
    public <TRightOut> Either<TRightOut, TLeft> mapRight(@NonNull EitherFilter<TRight, TRightOut, TLeft> f) {
        return isRight() ? f.filter(right()) : Either.<TRightOut, TLeft>left(left());
    }

    @NonNull
    public <TLeftOut> Either<TRight, TLeftOut> mapLeft(@NonNull Filter<TLeft, TLeftOut> f) {
        return map(f, Either.<TRight>unit());
    }

    @NonNull
    public <TRightOut, TLeftOut> Either<TRightOut, TLeftOut> map(@NonNull Filter<TLeft, TLeftOut> l,
            @NonNull Filter<TRight, TRightOut> r) {
        // Only the filter for the side that is present runs. Its output must be non-null, since
        // right and left reject null.
        return this.isRight() ? Either.<TRightOut, TLeftOut>right(r.filter(right())) : Either.<TRightOut, TLeftOut>left(l.filter(left()));
    }

    /**
     * Identity filter that mapRight and mapLeft use to carry the untouched side through map.
     */
    @NonNull
    public static <TBoth> Filter<TBoth, TBoth> unit() {
        return new Filter<TBoth, TBoth>() {
            @Override
            public TBoth filter(TBoth value) {
                return value;
            }
        };
    }

    @Override
    public String toString() {
        return isRight() ? "right(" + right() + ")" : "left(" + left() + ")";
    }
}
