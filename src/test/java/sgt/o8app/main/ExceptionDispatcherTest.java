/*
 * Checks how an ExceptionDispatcher built from a list of ExceptionRule entries routes uncaught
 * exceptions. A rule takes an exception whose class matches and whose message passes the rule's
 * filter. Anything else is expected to reach the default handler that was installed when the
 * dispatcher was built. Each test builds a fresh dispatcher through dispatcher(), which records
 * results in the two lists.
 */
package sgt.o8app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionDispatcherTest {
    /**
     * Captured when each test instance is created, so the restore step in restore() puts back
     * whatever handler was in place before dispatcher() replaced it.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> handled = new ArrayList<>();
    private final List<Throwable> passedOn = new ArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private ExceptionDispatcher dispatcher() {
        // Installed before the dispatcher is constructed, so it is the handler that unmatched
        // exceptions are expected to be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        ArrayList<ExceptionDispatcher.ExceptionRule> rules = new ArrayList<>();
        rules.add(new ExceptionDispatcher.ExceptionRule(IllegalStateException.class, "disk", handled::add));
        // A null message filter means this rule takes an ArithmeticException whatever its message,
        // even none.
        rules.add(new ExceptionDispatcher.ExceptionRule(ArithmeticException.class, null, handled::add));
        return new ExceptionDispatcher(rules);
    }

    @Test
    public void aRuleTakesItsExactClassWhenTheMessageMatches() {
        ExceptionDispatcher d = dispatcher();
        IllegalStateException disk = new IllegalStateException("disk full");
        ArithmeticException any = new ArithmeticException();
        d.uncaughtException(Thread.currentThread(), disk);
        d.uncaughtException(Thread.currentThread(), any);
        // Both exceptions are taken by rules, in the order they were raised, and nothing is passed
        // on.
        assertEquals(List.of(disk, any), handled);
        assertEquals(List.of(), passedOn);
    }

    @Test
    public void otherMessagesAndSubclassesGoToTheDefaultHandler() {
        ExceptionDispatcher d = dispatcher();
        IllegalStateException other = new IllegalStateException("network");
        // An anonymous subclass of IllegalStateException, so its class is not exactly the one the
        // rule names.
        RuntimeException sub = new IllegalStateException("no message filter match") { };
        d.uncaughtException(Thread.currentThread(), other);
        d.uncaughtException(Thread.currentThread(), sub);
        assertEquals(List.of(other, sub), passedOn);
        assertEquals(0, handled.size());
    }
}
