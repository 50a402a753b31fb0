/*
 * Marks throwables whose non-null message is meant for users.
 */
package monterey.util.exception;

import monterey.util.annotation.NonNull;

public interface UserFriendlyMessage {

    @NonNull
    String getMessage();

}
