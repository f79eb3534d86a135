/*
 * Holds a list of parameters and looks them up by id, each lookup scanning in list order and
 * returning null when nothing matches.
 */
package alsalio.alsalio2.parameter;

import java.io.Serializable;
import java.util.ArrayList;

public class Parameters implements Serializable {

    private ArrayList<Parameter> parameters = new ArrayList<>();


    /**
     * Returns the live list, so callers add or remove parameters through it.
     */
    public ArrayList<Parameter> getParameters() {
        return parameters;
    }


    /**
     * Yields the type of the first matching parameter, not the parameter itself.
     */
    public ParameterType getParameterTypeByParameterId(int paramId) {
        for (Parameter parameter : parameters) {
            if (parameter.getId() == paramId) {
                return parameter.getParameterType();
            }
        }
        return null;
    }

    public Parameter getParameterById(int id) {
        for (Parameter parameter : parameters) {
            if (parameter.getId().equals(id)) {
                return parameter;
            }
        }
        return null;
    }
}
