/*
 * Checks how Async chains compose on the main thread. It covers then() with plain filters, async
 * filters, consumers and bi-filters, how an error skips later steps or is recovered from, and how
 * all() gathers results. Every case goes through run, which attaches one done callback and reads
 * back the value and error the chain delivered before done() returned. A chain that answers later
 * makes run's assertion fail instead of leaving the test waiting.
 */
package jp.co.cyberagent.base.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.Callback;

/**
 * Chains run on the test's (main) thread, so each done() answers before it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    /**
     * Returns {value, error} from the chain's single done callback; index 0 holds the value and
     * index 1 the error, and exactly one of them is normally non-null.
     */
    private static <T> Object[] run(Async<T, AsyncException> async) {
        // An AtomicReference is used as a writable box, because the anonymous callback can only
        // capture effectively final locals.
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        async.done(new Callback<T, AsyncException>() {
            @Override
            public void onResult(T value, AsyncException e) {
                answer.set(new Object[] {value, e});
            }
        });
        // A null here means done() returned without calling back, so the chain did not complete
        // synchronously as this class expects.
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    @Test
    public void asyncFilterChainsTheNextAsyncAndPassesItsError() {
        // Trace: 2 goes into the async filter and becomes resolve(20), whose value the plain
        // filter turns into "got 20", with no error.
        Object[] answer = run(Async.<Integer, AsyncException>resolve(2)
                .then(new AsyncFilter<Integer, Integer, AsyncException>() {
                    @Override
                    public Async<Integer, AsyncException> filter(Integer value) {
                        return Async.resolve(value * 10);
                    }
                })
                .then(new Filter<Integer, String>() {
                    @Override
                    public String filter(Integer value) {
                        return "got " + value;
                    }
                }));
        assertEquals("got 20", answer[0]);
        assertNull(answer[1]);

        final AsyncException boom = new AsyncException("boom");
        // The async filter rejects with boom; the Consumer would throw if reached, so passing
        // proves the error skips it and arrives as the very same object (assertSame) with a null
        // value.
        answer = run(Async.<Integer, AsyncException>resolve(2)
                .then(new AsyncFilter<Integer, Integer, AsyncException>() {
                    @Override
                    public Async<Integer, AsyncException> filter(Integer value) {
                        return Async.reject(boom);
                    }
                })
                .then(new Consumer<Integer>() {
                    @Override
                    public void consume(Integer value) {
                        throw new AssertionError("ran after an error");
                    }
                }));
        assertNull(answer[0]);
        assertSame(boom, answer[1]);

        // then(AsyncFilter) chains through the declared filterAsync.
        answer = run(Async.<Integer, AsyncException>resolve(2)
                .then(new AsyncFilter<Integer, String, AsyncException>() {
                    @Override
                    public Async<String, AsyncException> filter(Integer value) {
                        return Async.resolve("filter");
                    }

                    // filterAsync returns a different string from filter, so the expected
                    // "filterAsync 2" shows which of the two methods then() called.
                    @Override
                    public Async<String, AsyncException> filterAsync(Integer value) {
                        return Async.resolve("filterAsync " + value);
                    }
                }));
        assertEquals("filterAsync 2", answer[0]);

        assertNotNull(Async.VOID);
        // resolveVoid is expected to deliver the shared VOID instance itself as its value, checked
        // by identity rather than equality.
        assertSame(Async.VOID, run(Async.<AsyncException>resolveVoid())[0]);
    }

    @Test
    public void biFilterGetsTheErrorAndCanRecover() {
        final AsyncException boom = new AsyncException("boom");
        // The BiFilter gets a null value with the error, and the Async it returns replaces the
        // failure: value "recovered from boom", error null.
        Object[] answer = run(Async.<Integer, AsyncException>reject(boom)
                .then(new BiFilter<Integer, AsyncException, Async<String, AsyncException>>() {
                    @Override
                    public Async<String, AsyncException> filter(Integer value, AsyncException e) {
                        assertNull(value);
                        return Async.resolve("recovered from " + e.getMessage());
                    }
                }));
        assertEquals("recovered from boom", answer[0]);
        assertNull(answer[1]);
    }

    @Test
    public void allCollectsInOrderAndStopsAtTheFirstError() {
        List<Async<Integer, AsyncException>> ok = Arrays.asList(
                Async.<Integer, AsyncException>resolve(1), Async.<Integer, AsyncException>resolve(2));
        // Results keep the input order: [1, 2].
        assertEquals(Arrays.asList(1, 2), run(Async.all(ok))[0]);

        final AsyncException boom = new AsyncException("boom");
        // A one-element array is used so the anonymous filter can record whether it ran.
        final boolean[] thirdRan = {false};
        List<Async<Integer, AsyncException>> failing = Arrays.asList(
                Async.<Integer, AsyncException>resolve(1),
                Async.<Integer, AsyncException>reject(boom),
                Async.<Integer, AsyncException>resolve(3).then(new Filter<Integer, Integer>() {
                    @Override
                    public Integer filter(Integer value) {
                        thirdRan[0] = true;
                        return value;
                    }
                }));
        // The second element rejects, so all() answers with boom and no list.
        Object[] answer = run(Async.all(failing));
        assertNull(answer[0]);
        assertSame(boom, answer[1]);
        // The test expects the third element's filter never to run, so nothing after the rejected
        // element may be started before the chain answers.
        assertEquals(false, thirdRan[0]);
    }
}
