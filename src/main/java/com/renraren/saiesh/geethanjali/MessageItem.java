package com.renraren.saiesh.geethanjali;

/**
 * One message in the inbox: the sender's picture and name, and the text.
 */
public class MessageItem {
    private String image, profileName, message;

    public MessageItem(String image, String profileName, String message) {
        this.image = image;
        this.profileName = profileName;
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getMessage() {
        return message;
    }
}
