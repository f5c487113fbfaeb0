/*
 * Holds the changing state of one forum module, written in place by ForumManager and
 * AccountSession: the guest session id, the ForumInfo flags from /info and the User from /user.
 * The checks read that state without failing on null, so before forumInfo is loaded every feature
 * check is false, and isSignedIn means only that a user was loaded.
 */
package com.wellaren.model.forum;

/** A forum module: its server, its guest session, what the forum offers, and the signed-in user. */
public class Account {
    public final long moduleId;
    public String url;
    public String session;
    public ForumInfo forumInfo;
    public User user;

    /** The forum's flags, each "1" when on. */
    public static class ForumInfo {
        public String signUpFlag;
        public String peopleFlag;
        public String guestSearchFlag;
        public String messageFlag;
        public String conversationFlag;
    }

    public static class User {
        public String userId;
        public String userName;
        public String avatarUrl;
        /**
         * False when the server's user data leaves it out.
         */
        public boolean restricted;
    }

    public Account(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isRestricted() {
        return user != null && user.restricted;
    }

    public boolean allowsGuestSearch() {
        // Only the exact string "1" turns a flag on; "0", "true" or a missing flag, which is null,
        // all give false.
        return forumInfo != null && "1".equals(forumInfo.guestSearchFlag);
    }

    public boolean supportsMessages() {
        return forumInfo != null && "1".equals(forumInfo.messageFlag);
    }

    public boolean supportsConversations() {
        return forumInfo != null && "1".equals(forumInfo.conversationFlag);
    }
}
