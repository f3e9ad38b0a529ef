package com.renraren.saiesh.geethanjali;

/**
 * One bus in-charge contact. The image is kept but nothing shows it yet.
 */
public class InchargeItem {
    private String role, name, contact, image;

    public InchargeItem(String role, String name, String contact, String image) {
        this.role = role;
        this.name = name;
        this.contact = contact;
        this.image = image;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getContact() {
        return contact;
    }
}
