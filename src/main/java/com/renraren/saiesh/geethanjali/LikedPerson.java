package com.renraren.saiesh.geethanjali;

/**
 * One person in a post's list of likes.
 */
public class LikedPerson {
    private String name, image;

    public LikedPerson(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
