/*
 * Replacement for the timer helper that PrintUtils calls: hands on to RxJava 3's Observable.timer,
 * which emits 0 once after the delay on RxJava's computation thread.
 */
package e;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public class Scheduler {
    public static Observable<Long> timer(long delay, TimeUnit unit) {
        return Observable.timer(delay, unit);
    }
}
