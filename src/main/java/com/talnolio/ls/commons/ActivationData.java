package com.talnolio.ls.commons;

/**
 * The registration details of this License Server, as stored by {@link ActivationStore}.
 */
public class ActivationData {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String company;

    public ActivationData(String firstName, String lastName, String email, String company) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.company = company;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The administrator's e-mail given at activation; mails name it as the contact.
     */
    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }
}
