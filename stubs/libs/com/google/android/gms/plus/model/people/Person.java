// Stand-in for com.google.android.gms.plus.model.people.Person (Google+ sign-in, which is not
// rebuilt): the signed-in person, as Plus.PeopleApi.getCurrentPerson gives it. Gender: 0 male,
// 1 female, 2 other, -1 not given.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    Image getImage();

    String getBirthday();

    int getGender();

    interface Image {
        String getUrl();
    }
}
