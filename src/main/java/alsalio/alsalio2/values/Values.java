/*
 * Holds a serializable, initially empty list of Value objects that callers read and change through
 * its one getter.
 */
package alsalio.alsalio2.values;

import java.io.Serializable;
import java.util.ArrayList;

public class Values implements Serializable
{
    private ArrayList<Value> values;
    
    //===================================
    // Constructeur
    //===================================
    
    public Values()
    {
        values = new ArrayList<Value>();
    }
    
    //===================================
    // Getter & Setters
    //===================================

    /**
     * @return the values
     */
    public ArrayList<Value> getValues()
    {
        // Returns the internal list itself rather than a copy, so callers' additions and removals
        // change this object directly.
        return values;
    }
    
}
