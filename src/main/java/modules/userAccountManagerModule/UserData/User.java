/*
 * Holds one account's id, credentials, contact and address details, login flag and deferral state.
 * Every setter is protected, so changes come from this package, such as UserBuilder and the
 * parsers, while other code only reads through the getters. The deferral pair deferredUntil and
 * accountDeferred is changed only together, through setDeferredUntil and resetDeferral.
 */
package modules.userAccountManagerModule.UserData;

import core.communication.ResponseBase;

public class User extends ResponseBase
{
    private long id;
    private String name;
    private String password;
    private String email;
    private String firstName;
    private String lastName;
    private String patronStateId;
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    /**
     * Stays 0 while the account is not deferred; it otherwise holds the value the login parser
     * gets from DateParser.parseDate.
     */
    private long deferredUntil;
    private boolean accountDeferred;
    private boolean loggedIn;

    private boolean previouslyRegistered = false;

    /**
     * Clears both deferral fields at once so isAccountDeferred and getDeferredUntil stay in step.
     */
    protected void resetDeferral() {
        this.deferredUntil = 0;
        this.accountDeferred = false;
    }

    protected void setId(long id)
    {
        this.id = id;
    }

    /**
     * Any value, including 0 or a past date, marks the account as deferred; no comparison with the
     * current time is made here.
     */
    protected void setDeferredUntil(long date) {
        this.deferredUntil = date;
        this.accountDeferred = true;
    }

    protected void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    protected void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    protected void setPreviouslyRegistered(boolean previouslyRegistered) {
        this.previouslyRegistered = previouslyRegistered;
    }

    protected void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Starts every new user in the not-deferred state, with deferredUntil at 0.
     */
    public User() {
        resetDeferral();
    }

    protected void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    protected void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    protected void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    protected void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getDeferredUntil() {
        return deferredUntil;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public long getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPatronStateId() {
        return patronStateId;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    public boolean isAccountDeferred() {
        return accountDeferred;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isPreviouslyRegistered() {
        return previouslyRegistered;
    }

    protected void setPatronStateId(String patronStateId) {
        this.patronStateId = patronStateId;
    }
}
