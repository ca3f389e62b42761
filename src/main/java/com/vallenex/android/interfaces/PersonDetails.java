package com.vallenex.android.interfaces;

/**
 * The text details shown for a person: description, place and date of birth.
 */
public interface PersonDetails {
    String getDescription();
    String getPlaceOfBirth();
    String getDateOfBirth();
}
