// Stand-in for the Facebook SDK: routes activity results to the callbacks registered for their
// request codes.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** How a registered callback handles the result of its request code. */
    interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Kept by the SDK's managers, which register their result handlers here. */
    final class Impl implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        public synchronized void registerCallback(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler;
            synchronized (this) {
                handler = handlers.get(requestCode);
            }
            // An unregistered code gives false here; the Facebook SDK also tries its statically
            // registered callbacks.
            return handler != null && handler.onActivityResult(resultCode, data);
        }
    }
}
