package monterey.util.concurrent;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** methods for evaluating stacks of the current thread;
 * should hopefully support invocations here:
 * <ul>
 * <li> withouth extra method calls
 * <li> allowing indication of stack frames to skip
 * <li> allowing tailoring of presentation (stack elements to include), e.g.
 *      omit the package, the line number, etc.
 * </ul> 
 */
public class ThreadStack {

    /**
     * The captured frames start with getStackTrace itself, followed by the ThreadStack constructor
     * and then the callers.
     */
    protected final StackTraceElement[] trace;
    
    public ThreadStack() {
        trace = Thread.currentThread().getStackTrace();
    }
    
    public StackTraceElement[] getTrace() {
        return trace;
    }
    
    /**
     * A depth outside 0..length-1 gives a placeholder element instead of throwing.
     */
    public StackTraceElement getElementOrUnknownAtDepth(int depth) {
        if (depth>=0 && depth<trace.length) return trace[depth];
        // NB this element (#unknown) is different from StackTraceElement.UNKNOWN_SOURCE ("Unknown source")
        return new StackTraceElement("#Unknown", "#unknown", "#unknown", -1);
    }
    /** formats the element at the indicated depth,
     * an index into the trace captured when this instance was created
     */
    public String formatElementAtDepth(StackTraceElementFormatter formatter,  int depth) {
        return formatter.toString(getElementOrUnknownAtDepth(depth));
    }
    
    /**
     * Cached after the first lookup. This assumes every call path puts ThreadStack's first frame
     * at the same depth as the first call did.
     */
    private static int depthOfThis = -1;
    /**
     * Index of the first frame in this class, which lies below the JVM's getStackTrace frame(s).
     */
    private static int depthOfThis() {
        if (depthOfThis>=0) return depthOfThis;
        StackTraceElement trace[] = Thread.currentThread().getStackTrace();
        for (int i=0; i<trace.length; i++) {
            if (trace[i].getClassName().equals(ThreadStack.class.getName())) {
                depthOfThis = i;
                return i;
            }
        }
        // Some JVMs may return an empty trace; without assertions enabled this falls back to 0.
        assert false : "stack trace not available";
        return 0;
    }
    
    /** returns the immediate method caller */
    public static String thisMethodSimple() {
        // Adding 2 skips the ThreadStack frames above the first match (the constructor, then
        // thisMethodSimple) to reach the method that called this.
        return new ThreadStack().formatElementAtDepth(SIMPLE_ELEMENT_FORMATTER, depthOfThis()+2);
    }

    /** returns the caller of the immediate method caller */
    public static String thisCallerMethodSimple() {
        // One frame deeper than thisMethodSimple, which gives the caller of that caller.
        return new ThreadStack().formatElementAtDepth(SIMPLE_ELEMENT_FORMATTER, depthOfThis()+3);
    }

    public static class StackTraceElementFormatter {
        boolean includePackage, includeClass, includeMethod, includeLineNumber;
        public StackTraceElementFormatter(boolean includePackage, boolean includeClass, boolean includeMethod, boolean includeLineNumber) {
            this.includePackage = includePackage;
            this.includeClass = includeClass;
            this.includeMethod = includeMethod;
            this.includeLineNumber = includeLineNumber;
        }
        public String toString(StackTraceElement element) {
            StringBuffer sb = new StringBuffer();
            // FIXME add ability to indicate package name or class name in any order
            
            if (includePackage && includeClass) {
                // simple addition, use full name
                sb.append(element.getClassName());
            } else if (includePackage || includeClass) {
                // For "a.b.C", ci is 3, so the package is "a.b" and the class is "C". For a class
                // with no package, ci is -1 and the class is the whole name.
                String cn = element.getClassName();
                int ci = cn.lastIndexOf(".");
                if (includePackage) {
                    if (ci>=0)
                        sb.append(cn.substring(0, ci));
                    else {
                        // no package
                    }
                } else {
                    sb.append(cn.substring(ci+1));
                }
            }
            
            if (includeMethod) {
                if (sb.length()>0) {
                    // The separator is "." after a class name and ":" after a package alone.
                    if (includeClass) sb.append(".");
                    else sb.append(":");
                }
                sb.append(element.getMethodName());
            }
            if (includeLineNumber) {
                int ln = element.getLineNumber();
                if (ln >= 0) {
                    // The line number follows the preceding text after a ":".
                    if (sb.length()>0) sb.append(":");
                    sb.append(""+ln);
                }
            }
            return sb.toString();
        }
    }
    
    public static final StackTraceElementFormatter SIMPLE_ELEMENT_FORMATTER =
        new StackTraceElementFormatter(false, true, true, false);

    /**
     * Anonymous classes have an empty simple name, so those fall back to the full binary name.
     */
    public static String getSimpleClassName(Class<?> clazz) {
        String sn = clazz.getSimpleName();
        if (sn!=null && sn.length()>0) return sn;
        return clazz.getName();
    }

    /** prints a trace of all threads in {@link Level#INFO} level to the given logger */
    public static void dumpAll(Logger log) {
        dumpAll(log, Level.INFO);
    }

    /** prints a trace of all threads in the indicated level to the given logger */
    public static void dumpAll(Logger log, Level level) {
        // Takes a snapshot of every live thread, which can be costly with many threads.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        log.log(level, "currently active threads:");
        for (Map.Entry<Thread, StackTraceElement[]> stack : stacks.entrySet()) {
            log.log(level, "  trace for " + stack.getKey() + ":");
            for (StackTraceElement elt : stack.getValue()) {
                log.log(level, "    " + elt);
            }
        }
    }


}
