package com.wellaren.model.forum;

/** A forum's counts; a count the forum does not give is null. */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
