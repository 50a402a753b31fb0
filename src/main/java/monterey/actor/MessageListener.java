/*
 * Declares the one callback that takes a message payload with its context, plus a shared listener
 * that ignores every message.
 */
package monterey.actor;

import com.google.common.annotations.Beta;

public interface MessageListener {

    public static final MessageListener NOOP = new MessageListener() {

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            // NOOP
        }

    };

    /**
     * Processes a message.
     */
    @Beta
    void onMessage(Object payload, MessageContext messageContext) throws Exception;

}
