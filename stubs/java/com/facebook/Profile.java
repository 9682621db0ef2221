/*
 * Stand-in for the Facebook SDK's Profile (Facebook login is a sign-in service that can't be had
 * here): the names of the account the stand-in LoginManager signed in.
 */
package com.facebook;

public final class Profile {

    private static Profile current;

    private final String firstName, lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
