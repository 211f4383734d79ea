/*
 * Holds DisplayMode, whose constant names ForumStorage.getThreads sends as the mode.
 */
package com.wellaren.context;

public final class ForumDisplayModes {

    private ForumDisplayModes() {
    }

    /** Which of a member's threads a list shows. */
    public enum DisplayMode {
        StartedBy, RepliedBy
    }
}
