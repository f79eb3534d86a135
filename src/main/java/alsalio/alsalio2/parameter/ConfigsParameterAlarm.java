/*
 * Serializable wrapper around a list of alarm configurations that starts empty and is changed only
 * through the list its getter returns.
 */
package alsalio.alsalio2.parameter;

import java.io.Serializable;
import java.util.ArrayList;

public class ConfigsParameterAlarm implements Serializable {
    private ArrayList<ConfigParameterAlarm> configs;

    public ConfigsParameterAlarm(){
        this.configs = new ArrayList<>();
    }

    public ArrayList<ConfigParameterAlarm> getConfigs() {
        return configs;
    }

}
