/*
 * Two genders whose ordinals, MALE 0 and FEMALE 1, are the int values ClothCategory stores.
 */
package com.mideno.mideno.model;

public enum Gender {
    MALE,
    FEMALE
}
