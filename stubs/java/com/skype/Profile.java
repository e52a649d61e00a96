// Stand-in for the Skype client's Java API: the signed-in user's profile.
package com.skype;

public class Profile {

    private final User user;

    Profile(User user) {
        this.user = user;
    }

    public String getId() {
        return user.getId();
    }

    public String getFullName() throws SkypeException {
        return user.getFullName();
    }

    User getUser() {
        return user;
    }
}
