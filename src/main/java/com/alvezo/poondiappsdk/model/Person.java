/*
 * Values can't be changed from outside: the constructor fixes all four and none has a setter;
 * getNumber is the one accessor.
 */
package com.alvezo.poondiappsdk.model;

/**
 * An entry of the phone's address book: a name and a phone number, the id of the app user the
 * number belongs to (null while unknown), and whether it is known to be an app user.
 */
public class Person {

    private String id;
    private String name;
    private String number;
    private boolean known;

    public Person(String id, String name, String number, boolean known) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.known = known;
    }

    public String getNumber() {
        return number;
    }
}
