package net.braronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposException;

public class JposAssert {
    public interface Action {
        void run() throws JposException;
    }

    /** Asserts that the action is refused with the error code, and returns the refusal. */
    public static JposException refused(int errorCode, Action action) {
        try {
            action.run();
        } catch (JposException e) {
            assertEquals(errorCode, e.getErrorCode());
            return e;
        }
        fail("accepted");
        return null;
    }
}
