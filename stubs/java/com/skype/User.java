// Stand-in for the Skype client's Java API: a Skype user, equal to another by id.
package com.skype;

public class User {

    private final String id;
    private final String fullName;

    User(String id, String fullName) {
        this.id = id;
        this.fullName = fullName;
    }

    public String getId() {
        return id;
    }

    public String getFullName() throws SkypeException {
        return fullName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && id.equals(((User) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
