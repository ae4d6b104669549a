/*
 * Plain holder of one contact's name and phone number, which ContactIndex uses as the key.
 */
package net.brabevel.callmanager.contacts.model;

import java.io.Serializable;

public class ContactEntry implements Serializable {
    public String name;
    public String number;

    public ContactEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
