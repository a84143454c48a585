/*
 * Holds one forum's settings fields, filled by Settings.load, and two parts fetched from its
 * server: config by AccountStore.loadConfig and user by loadUser. Both stay null until loaded.
 */
package com.wellaren.entity.forum;

/** A forum from the settings, with the config and user that AccountStore loads for it. */
public final class ForumModule {
    public long id;
    public String url;
    public boolean guestSearchEnabled;
    public boolean messageEnabled;
    public boolean conversationEnabled;
    public boolean peopleDisabled;

    public Config config;
    public User user;

    public boolean isGuestSearchEnabled() {
        return guestSearchEnabled;
    }

    /**
     * loadUser sets user to null after a failed load, so this turns false again then.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isMessageEnabled() {
        return messageEnabled;
    }

    public boolean isConversationEnabled() {
        return conversationEnabled;
    }

    public boolean isPeopleDisabled() {
        return peopleDisabled;
    }

    /** The server's switches, "1" or "0". */
    public static final class Config {
        /**
         * Null when the server's answer lacks the key.
         */
        public String registrationEnabled;
        public String memberListEnabled;
    }

    public static final class User {
        public long userId;
        public String userName;
        public String avatarUrl;
    }
}
