/*
 * Plain holder for registration form values, with a nullable Long id and every other field a
 * String. The class parses and converts nothing: each value is kept as the text it was given and
 * returned unchanged by its getter. The one-argument constructor sets only the id and leaves every
 * other field null.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

/**
 * Registration form values kept until the registration succeeds.
 */
public class RegisterInfo {
    /**
     * Nullable key; null until a caller assigns one through a constructor or setId.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Kept as a String, so its format is whatever the caller supplies; nothing here parses or
     * normalises it.
     */
    private String dateOfBirth;
    private String nationality;
    private String idCard;
    private String phoneNumber;
    /**
     * A String keeps leading zeros, e.g. "0123" stays "0123" where an integer would become 123.
     */
    private String pincode;
    private String password;

    public RegisterInfo() {
    }

    public RegisterInfo(Long id) {
        this.id = id;
    }

    /**
     * Assigns in declaration order; since every parameter after the id is a String, passing two of
     * them in swapped order compiles without error and stores them in the wrong fields.
     */
    public RegisterInfo(Long id, String firstName, String lastName, String email, String dateOfBirth, String nationality, String idCard, String phoneNumber, String pincode, String password) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.dateOfBirth = dateOfBirth;
        this.nationality = nationality;
        this.idCard = idCard;
        this.phoneNumber = phoneNumber;
        this.pincode = pincode;
        this.password = password;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
