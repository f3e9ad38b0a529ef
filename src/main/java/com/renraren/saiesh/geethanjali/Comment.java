/*
 * Holds eight strings, each given once to the constructor and read back through its getter; with
 * no setters, a Comment does not change after it is built. Nothing is checked, so null or empty
 * values are kept as they are.
 */
package com.renraren.saiesh.geethanjali;

/**
 * One comment on a post, with the commenter's roll, name, picture and account type.
 */
public class Comment {
    private String postId, roll, profileImage, name, timeStamp, message, accountType, accountTypeImage;

    /**
     * All eight parameters are strings in field order, so swapping two of them, say name and roll,
     * still compiles and silently stores each in the other's field.
     */
    public Comment(String postId, String roll, String profileImage, String name, String timeStamp,
                   String message, String accountType, String accountTypeImage) {
        this.postId = postId;
        this.roll = roll;
        this.profileImage = profileImage;
        this.name = name;
        this.timeStamp = timeStamp;
        this.message = message;
        this.accountType = accountType;
        this.accountTypeImage = accountTypeImage;
    }

    public String getPostId() {
        return postId;
    }

    public String getRoll() {
        return roll;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getName() {
        return name;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getMessage() {
        return message;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountTypeImage() {
        return accountTypeImage;
    }
}
