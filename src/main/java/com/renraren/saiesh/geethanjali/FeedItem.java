/*
 * Holds the thirteen strings of one post plus a loading flag. Of these, only liked, likesCount,
 * viewsCount and loading can change after construction, through their setters; the other fields
 * keep the constructor's values. The constructor checks nothing, so null or non-numeric counts are
 * stored as given.
 */
package com.renraren.saiesh.geethanjali;

/**
 * One post in the Updates or Placements feed. Counts arrive as strings and are parsed where shown.
 * A new item starts out loading, so its row shows the shimmer until the feed clears the flag.
 */
public class FeedItem {
    private String id, title, image, time, liked, likesCount, commentsCount, viewsCount;
    private String adminName, profileImage, adminType, adminSymbol, category;
    /**
     * Starts true for every new item; only setLoading changes it, so an item stays loading until a
     * caller clears it.
     */
    private boolean loading = true;

    public FeedItem(String id, String title, String image, String time, String liked, String likesCount,
                    String commentsCount, String viewsCount, String adminName, String profileImage,
                    String adminType, String adminSymbol, String category) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.time = time;
        this.liked = liked;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.viewsCount = viewsCount;
        this.adminName = adminName;
        this.profileImage = profileImage;
        this.adminType = adminType;
        this.adminSymbol = adminSymbol;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public String getLiked() {
        return liked;
    }

    /**
     * Stored as given and not tied to likesCount: a caller toggling the like must update the count
     * itself, or the two disagree.
     */
    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getLikesCount() {
        return likesCount;
    }

    /**
     * Kept as a string, so any arithmetic on it happens at the caller, which must also handle a
     * value that does not parse as a number.
     */
    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public String getViewsCount() {
        return viewsCount;
    }

    /**
     * The comments count has no setter, unlike likes and views, so it stays at its constructed
     * value.
     */
    public void setViewsCount(String viewsCount) {
        this.viewsCount = viewsCount;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getAdminType() {
        return adminType;
    }

    public String getAdminSymbol() {
        return adminSymbol;
    }

    public String getCategory() {
        return category;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
