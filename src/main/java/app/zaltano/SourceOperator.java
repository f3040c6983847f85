package app.zaltano;

import app.common.ObjectHelper;
import app.reactive.ReactiveSource;

/**
 * Base for operators that read from one upstream source and emit values of type R.
 */
public abstract class SourceOperator<T, R> extends ReactiveSource<R> {

    public final ReactiveSource<T> source;

    public SourceOperator(final ReactiveSource<T> source) {
        // Fails at construction time if no upstream source is given.
        this.source = ObjectHelper.requireNonNull(source, "source is null");
    }
}
