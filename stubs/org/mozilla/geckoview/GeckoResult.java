// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/** A value that comes later: consumers run once it is completed, or at once if it is. */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Consumer<T>> consumers = new ArrayList<>();
    private final List<Consumer<Throwable>> errorConsumers = new ArrayList<>();
    private boolean done;
    private T value;
    private Throwable error;

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(T value) {
        if (done) {
            return;
        }
        done = true;
        this.value = value;
        for (Consumer<T> consumer : consumers) {
            consumer.accept(value);
        }
    }

    public synchronized void completeExceptionally(Throwable error) {
        if (done) {
            return;
        }
        done = true;
        this.error = error;
        for (Consumer<Throwable> consumer : errorConsumers) {
            consumer.accept(error);
        }
    }

    public synchronized GeckoResult<Void> accept(Consumer<T> consumer) {
        return accept(consumer, null);
    }

    public synchronized GeckoResult<Void> accept(Consumer<T> consumer, Consumer<Throwable> onException) {
        if (!done) {
            if (consumer != null) consumers.add(consumer);
            if (onException != null) errorConsumers.add(onException);
        } else if (error == null) {
            if (consumer != null) consumer.accept(value);
        } else if (onException != null) {
            onException.accept(error);
        }
        return new GeckoResult<>();
    }
}
