// Stand-in for GeckoView (org.mozilla.geckoview), a renderer that is not served: only the members the
// project calls, so that its code runs. It renders nothing; a session keeps its history, and the
// delegates are called as Gecko would call them. See the README.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that comes later: consumers run once it is completed, or at once if it is. Nothing here
 * fails, so the exception consumers never run.
 */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Consumer<T>> consumers = new ArrayList<>();
    private boolean done;
    private T value;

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

    public synchronized GeckoResult<Void> accept(Consumer<T> consumer) {
        return accept(consumer, null);
    }

    public synchronized GeckoResult<Void> accept(Consumer<T> consumer, Consumer<Throwable> onException) {
        if (consumer != null) {
            if (done) {
                consumer.accept(value);
            } else {
                consumers.add(consumer);
            }
        }
        return new GeckoResult<>();
    }
}
