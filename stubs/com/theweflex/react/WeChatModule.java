// Stand-in for the WeChat SDK's React Native module: it keeps the callback intent it is handed for
// the app's side to read.
package com.theweflex.react;

import android.content.Intent;

public class WeChatModule {
    private static Intent lastIntent;

    public static void handleIntent(Intent intent) {
        lastIntent = intent;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }
}
