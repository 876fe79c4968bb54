package net.braronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

public class JposAssert {
    public interface Action {
        void run() throws JposException;
    }

    /** Asserts that the action is refused with the error code, and returns the refusal. */
    public static JposException refused(int errorCode, Action action) {
        try {
            action.run();
        } catch (JposException e) {
            // A refusal with another code fails here instead of being returned.
            assertEquals(errorCode, e.getErrorCode());
            return e;
        }
        // fail throws, so this null is never returned.
        fail("accepted");
        return null;
    }

    /** Registers a copy of an entry of jpos.xml under another logical name, and returns it to change. */
    public static JposEntry copyEntry(String logicalName, String copyName) {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry copy = ((SimpleEntry) registry.getJposEntry(logicalName)).copy();
        copy.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, copyName);
        // The copy stays in the registry for the rest of the run, visible to later tests.
        registry.addJposEntry(copy);
        return copy;
    }
}
