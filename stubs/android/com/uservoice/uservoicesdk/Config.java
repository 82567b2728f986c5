// Stand-in for the UserVoice feedback SDK's configuration, which no registry serves: holds the site.
package com.uservoice.uservoicesdk;

public class Config {
    public final String site;

    public Config(String site) {
        this.site = site;
    }
}
