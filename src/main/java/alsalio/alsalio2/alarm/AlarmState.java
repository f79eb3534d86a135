/*
 * Lists the states an alarm can be in, each tied to the string resource used to display it.
 */
package alsalio.alsalio2.alarm;

import alsalio.alsalio2.R;

public enum AlarmState {
    open(R.string.status_parameter_alarm_open),
    not_resolved(R.string.status_parameter_alarm_not_solved),
    not_ack(R.string.status_parameter_alarm_not_validated),
    under_analysis(R.string.status_parameter_alarm_under_analysis),
    closed(R.string.status_parameter_alarm_solved),
    recovered(R.string.status_parameter_alarm_recovered);

    private int resourceId;

    AlarmState(final int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Returns the string resource id to pass to getString, not an ordinal or a code.
     */
    public int getValue() {
        return resourceId;
    }
}
