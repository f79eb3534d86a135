/*
 * Records one period in which a sensor was switched off: when and why it was deactivated, who did
 * it, and when it was reactivated and by whom.
 */
package alsalio.alsalio2.sensor;

import java.io.Serializable;

import alsalio.alsalio2.user.User;

public class DisabledPeriodDetails implements Serializable {

    /**
     * Dates are kept as strings, so their format is whatever the caller stores.
     */
    private String deactivationDate = null;
    private String deactivationReason = null;
    /**
     * Both user fields start as empty User objects rather than null, so their getters return
     * non-null until a setter passes null.
     */
    private User userResponsibleForDeactivation = new User();
    private String activationDate = null;
    private User userResponsibleForActivation = new User();

    public String getDeactivationDate() {
        return deactivationDate;
    }

    public void setDeactivationDate(String deactivationDate) {
        this.deactivationDate = deactivationDate;
    }

    public String getDeactivationReason() {
        return deactivationReason;
    }

    public void setDeactivationReason(String deactivationReason) {
        this.deactivationReason = deactivationReason;
    }

    public User getUserResponsibleForDeactivation() {
        return userResponsibleForDeactivation;
    }

    public void setUserResponsibleForDeactivation(User userResponsibleForDeactivation) {
        this.userResponsibleForDeactivation = userResponsibleForDeactivation;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public User getUserResponsibleForActivation() {
        return userResponsibleForActivation;
    }

    public void setUserResponsibleForActivation(User userResponsibleForActivation) {
        this.userResponsibleForActivation = userResponsibleForActivation;
    }

}
