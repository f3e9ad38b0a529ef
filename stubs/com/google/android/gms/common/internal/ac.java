// Stand-in for Play services' object helpers (under the name the callers use): null-safe equality and
// a builder for "SimpleClassName{name=value, ...}" strings.
package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.List;

public final class ac {

    private ac() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean a(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A toString builder named after obj's simple class name.
     */
    public static ToStringHelper a(Object obj) {
        return new ToStringHelper(obj);
    }

    public static final class ToStringHelper {

        private final Object instance;
        private final List<String> fields = new ArrayList<>();

        private ToStringHelper(Object instance) {
            this.instance = instance;
        }

        /**
         * Adds "name=value".
         */
        public ToStringHelper a(String name, Object value) {
            fields.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(instance.getClass().getSimpleName()).append('{');
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(fields.get(i));
            }
            return text.append('}').toString();
        }
    }
}
