package alsalio.alsalio2.parameter;

import java.io.Serializable;

import alsalio.alsalio2.values.Values;

/**
 * One error event on a parameter. Dates are kept as plain strings and stay null until set; a null
 * finish date means the event is still open. The id links the event to its plot band on the chart.
 */
public class ErrorEventDetails implements Serializable {

    /**
     * A string, not a number.
     */
    private String id = null;
    private String message = null;
    private String parameterName = null;
    private String startDate = null;
    private String finishDate = null;
    /**
     * Serialized with the event, so Values must be Serializable.
     */
    private Values values = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public void setValues(Values values) {
        this.values = values;
    }

}
