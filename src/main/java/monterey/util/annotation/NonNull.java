package monterey.util.annotation;

import java.lang.annotation.Documented;

/** the annotated element is never null */
@Documented
public @interface NonNull {
}
