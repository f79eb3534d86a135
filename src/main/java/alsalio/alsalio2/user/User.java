package alsalio.alsalio2.user;

import java.io.Serializable;

import alsalio.alsalio2.organization.Organizations;

/**
 * Serializable account record of a user, with the settings and the organization tree of the
 * logged-in user.
 */
public class User implements Serializable {

    /**
     * Stays null until set, so it must be checked before any unboxing to int.
     */
    private Integer id = null;
    private String name = null;
    /**
     * For a standard-plan login AuthenticatorActivity sets it from the typed username, since the
     * reply has none.
     */
    private String username = null;
    private String email = null;
    private String phoneNumber = null;
    private String company = null;
    /**
     * storeAccount keeps the key and secret as account user data.
     */
    private String apiKey = null;
    private String apiSecret = null;
    /**
     * True until an enterprise reply clears it, so an account is a standard-plan account unless the
     * server says otherwise.
     */
    private boolean standardPlan = true;
    /**
     * True until the server says the user is not on a first usage.
     */
    private boolean firstUsage = true;
    /**
     * When true, DashboardActivity and AuditAuthentication ask for the password again before a
     * validation.
     */
    private boolean auditActive = false;
    private Integer parentOrgId = null;
    /**
     * Starts as default settings, not null, so a new User can be read without a null check.
     */
    private UserSettings userSettings = new UserSettings();
    /**
     * Starts as an empty container, not null.
     */
    private Organizations organizations = new Organizations();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public boolean isStandardPlan() {
        return standardPlan;
    }

    public void setStandardPlan(boolean standardPlan) {
        this.standardPlan = standardPlan;
    }

    public boolean isFirstUsage() {
        return firstUsage;
    }

    public void setFirstUsage(boolean firstUsage) {
        this.firstUsage = firstUsage;
    }

    public boolean isAuditActive() {
        return auditActive;
    }

    public void setAuditActive(boolean auditActive) {
        this.auditActive = auditActive;
    }

    public void setParentOrgId(Integer parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        // A null here would break the settings reads in DashboardActivity and storeSettings, which
        // assume a value.
        this.userSettings = userSettings;
    }

    public Organizations getOrganizations() {
        return organizations;
    }

    /**
     * Takes the tree that ServerConnection.getPrimaryInformation hands back.
     */
    public void setOrganizations(Organizations organizations) {
        this.organizations = organizations;
    }

}
