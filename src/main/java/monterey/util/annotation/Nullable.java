package monterey.util.annotation;

import java.lang.annotation.Documented;

/** the annotated element may be null; the value says when */
@Documented
public @interface Nullable {
    /**
     * The default is empty, for when no condition is stated.
     */
    String value() default "";
}
