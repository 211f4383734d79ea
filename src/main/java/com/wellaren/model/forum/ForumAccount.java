package com.wellaren.model.forum;

/** One forum module: the forum's flags, its signed-in member and what was last loaded from it. */
public class ForumAccount {
    public final long moduleId;
    public Config config;
    public User user;
    public String session;
    public ForumStatistics statisticsCache;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return config != null && "1".equals(config.guestSearchAllowed);
    }

    public boolean supportsMessages() {
        return config != null && "1".equals(config.messagesSupported);
    }

    public boolean supportsConversations() {
        return config != null && "1".equals(config.conversationsSupported);
    }

    public boolean isClosed() {
        return config != null && "1".equals(config.closed);
    }

    /** The forum's flags, as the strings "1" and "0" it reports them in. */
    public static class Config {
        public String signUpAllowed;
        public String guestPeopleAllowed;
        public String guestSearchAllowed;
        public String messagesSupported;
        public String conversationsSupported;
        public String closed;
    }

    public static class User {
        public String userName;
        public String userId;
        public String avatarUrl;
    }
}
