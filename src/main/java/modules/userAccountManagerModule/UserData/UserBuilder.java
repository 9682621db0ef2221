/*
 * Edits an existing User, given through setUser, in place through chained calls, and build hands
 * back that same instance. setUser must come first, because every other method dereferences user.
 * The setters for names, state id and address lines ignore null or empty input, so they only
 * overwrite with real values. The address setters also ignore the literal text "null".
 */
package modules.userAccountManagerModule.UserData;

import exceptions.NoUserLoggedException;

public class UserBuilder {

	private User user;

	/**
	 * Throws if the email, name or password is null or the id is 0, and returns this otherwise.
	 * First name, last name, address and state id are not checked.
	 */
	public UserBuilder validate() throws NoUserLoggedException
    {
		if(this.user.getEmail()==null ||
		   this.user.getName()==null  ||
		   this.user.getId()==0       ||
		   this.user.getPassword()==null) throw new NoUserLoggedException();
			
		return this;
	}

	/**
	 * Returns the same object passed to setUser, so later calls on this builder still change it.
	 */
	public User build(){
		return this.user;
	}

    public UserBuilder resetDeferral() {
        this.user.resetDeferral();
        return this;
    }

	public UserBuilder setDeferredUntil(long date) {
		this.user.setDeferredUntil(date);
		return this;
	}

	public UserBuilder setId(long id)
	{
		this.user.setId(id);
		return this;
	}

    /**
     * For example, "" or "null" leaves the stored line unchanged, while "Flat 2" replaces it.
     */
    public UserBuilder setAddressLine3(String addressLine3) {
        if(addressLine3!=null &&
                addressLine3.length()!=0 &&
                !addressLine3.equals("null")) {
            this.user.setAddressLine3(addressLine3);
        }
        return this;
    }

    public UserBuilder setAddressLine1(String addressLine1) {
        if(addressLine1!=null &&
                addressLine1.length()!=0 &&
                !addressLine1.equals("null")) {
            this.user.setAddressLine1(addressLine1);
        }
        return this;
    }

    public UserBuilder setAddressLine2(String addressLine2) {
        if(addressLine2!=null &&
                addressLine2.length()!=0 &&
                !addressLine2.equals("null")) {
            this.user.setAddressLine2(addressLine2);
        }
        return this;
    }

    public UserBuilder setUser(User user) {
        this.user = user;
        return this;
    }

    public UserBuilder setPreviouslyRegistered(boolean previouslyRegistered) {
        this.user.setPreviouslyRegistered(previouslyRegistered);
        return this;
    }

    public UserBuilder setLoggedIn(boolean loggedIn) {
        this.user.setLoggedIn(loggedIn);
        return this;
    }

    public UserBuilder setAddressLine4(String addressLine4) {
        if(addressLine4!=null &&
                addressLine4.length()!=0 &&
                !addressLine4.equals("null")) {
            this.user.setAddressLine4(addressLine4);
        }
        return this;
    }

    /**
     * Email, name, password and id are stored even when null, unlike the filtered setters.
     */
    public UserBuilder setEmail(String email) {
        this.user.setEmail(email);
        return this;
    }

    /**
     * Skips null and empty input only; the text "null" is stored as given, unlike the address
     * lines.
     */
    public UserBuilder setFirstName(String firstName) {
        if(firstName!=null &&
                firstName.length()!=0) {
            this.user.setFirstName(firstName);
        }
        return this;
    }

    public UserBuilder setLastName(String lastName) {
        if(lastName!=null &&
                lastName.length()!=0) {
            this.user.setLastName(lastName);
        }
        return this;
    }

    public UserBuilder setName(String name) {
        this.user.setName(name);
        return this;
    }

    public UserBuilder setPassword(String password)
	{
		this.user.setPassword(password);
		return this;
	}

    public UserBuilder setPatronStateId(String stateId) {
        if(stateId!=null &&
                stateId.length()!=0) {
            this.user.setPatronStateId(stateId);
        }
        return this;
    }

}
