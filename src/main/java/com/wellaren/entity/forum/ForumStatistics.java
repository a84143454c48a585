/*
 * Six counts filled by AccountStore.getStatistics from the data object of the statistics answer.
 */
package com.wellaren.entity.forum;

/** A forum's figures; null where the server gives none. */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
