/*
 * Tests ThreadStack. StackTraceElementFormatter's four flags choose which of package, class simple
 * name, method and line are printed. thisMethodSimple must name its caller as simple class name
 * plus method. A depth outside the captured trace must give a placeholder element rather than
 * fail.
 */
package monterey.util.concurrent;

import static org.junit.Assert.*;

import monterey.util.concurrent.ThreadStack.StackTraceElementFormatter;

import org.junit.Test;

public class ThreadStackTest {

    private static String fmt(boolean pkg, boolean cls, boolean method, boolean line, StackTraceElement e) {
        return new StackTraceElementFormatter(pkg, cls, method, line).toString(e);
    }

    @Test
    public void formatterCombinations() {
        StackTraceElement e = new StackTraceElement("a.b.Foo", "bar", "Foo.java", 12);
        // Package plus class prints the full name "a.b.Foo"; class alone gives "Foo". Package and
        // method without class are joined by ":", class and method by ".", and the line follows
        // ":".
        assertEquals("a.b.Foo", fmt(true, true, false, false, e));
        assertEquals("Foo", fmt(false, true, false, false, e));
        assertEquals("a.b:bar", fmt(true, false, true, false, e));
        assertEquals("Foo.bar:12", fmt(false, true, true, true, e));
        assertEquals("12", fmt(false, false, false, true, e));
        // a negative line number is omitted
        assertEquals("Foo.bar", fmt(false, true, true, true, new StackTraceElement("a.b.Foo", "bar", null, -1)));

        StackTraceElement noPkg = new StackTraceElement("Foo", "bar", "Foo.java", 7);
        // For a class with no package the package part is empty, so package alone prints "" and
        // package with method prints just "bar".
        assertEquals("Foo", fmt(false, true, false, false, noPkg));
        assertEquals("", fmt(true, false, false, false, noPkg));
        assertEquals("bar", fmt(true, false, true, false, noPkg));
    }

    @Test
    public void thisMethodSimpleNamesTheCaller() {
        assertEquals("ThreadStackTest.thisMethodSimpleNamesTheCaller", ThreadStack.thisMethodSimple());
    }

    @Test
    public void outOfRangeDepthGivesUnknownPlaceholder() {
        ThreadStack s = new ThreadStack();
        // -1 and the trace length lie one step outside each end of the valid indices 0 to
        // length-1.
        for (int depth : new int[] {-1, s.getTrace().length}) {
            StackTraceElement e = s.getElementOrUnknownAtDepth(depth);
            assertEquals("#Unknown", e.getClassName());
            assertEquals("#unknown", e.getMethodName());
        }
    }
}
