// Stand-in for Google Play services analytics: builds an event hit as a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        /**
         * Real builders use "&"-prefixed keys and also add a hit type.
         */
        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
