// Stand-in for the UserVoice feedback SDK, which no registry serves: keeps the config it is given.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {
    public static Config config;

    public static void init(Config config, Context cxt) {
        UserVoice.config = config;
    }
}
