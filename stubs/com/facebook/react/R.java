// Stand-in for React Native's generated R: the view tag key under which test ids are kept.
package com.facebook.react;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int react_test_id = 2131362409;
    }
}
