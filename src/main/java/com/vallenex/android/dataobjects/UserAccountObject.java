/*
 * Holds one user account's login name, account ID, password and PIN, filled from an ItvObject's
 * string fields or left as empty strings by the no-argument constructor; only name and account ID
 * have setters.
 */
package com.vallenex.android.dataobjects;

public class UserAccountObject extends ItvCommonObject {

    private String name = "";
    private String accountId = "";
    private String password = "";
    private String pin = "";

    public UserAccountObject() {
    }

    public UserAccountObject(ItvObject data) {
        super(data);

        // The name field is read from the "login" key, not a "name" key.
        name = data.getString("login");
        accountId = data.getString("accountId");
        password = data.getString("password");
        pin = data.getString("pin");
    }

    @Override
    protected ItvCommonObject parse(ItvObject data) {
        return new UserAccountObject(data);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() { return password; }

    public String getPIN() { return pin; }
}
