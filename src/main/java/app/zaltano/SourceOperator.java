/*
 * Abstract base for a Flowable that wraps one upstream Flowable, held in source.
 */
package app.zaltano;

import io.reactivex.Flowable;
import io.reactivex.internal.functions.ObjectHelper;

public abstract class SourceOperator<T, R> extends Flowable<R> {

    public final Flowable<T> source;

    public SourceOperator(final Flowable<T> source) {
        // Rejects a null source at construction by throwing NullPointerException.
        this.source = ObjectHelper.requireNonNull(source, "source is null");
    }
}
