package fenvovan;

import java.util.Enumeration;
import java.util.Hashtable;

public class StringReplacer {

    /**
     * Hashtable methods are synchronized individually. Iteration order is unspecified.
     */
    private Hashtable listVar = new Hashtable();

    public boolean put(String varName, String varValue)
    {
        boolean isNewValue=false;

        // This compares the name with the previously stored value, not with the new value. An
        // absent entry always counts as new.
        if (!varName.equals(listVar.get(varName)))
            isNewValue = true;

        // A null varValue makes new String throw NullPointerException before anything is stored.
        listVar.put(varName, new String(varValue));

        return isNewValue;
    }

    public String get(String varName)
    {

        // Returns null for a name never put.
        return (String) listVar.get(varName);
    }

    public String getReplacedString(String str)
    {
        String strReturn = str;

        for (Enumeration enu = listVar.keys(); enu.hasMoreElements();) {

            String varName = (String) enu.nextElement();

            // Each name is applied as a regex, and each value is a replacement in which $ and \
            // are special. Because of the unspecified order, a value containing another key's
            // pattern may or may not be replaced again.
            strReturn = strReturn.replaceAll(varName, (String) listVar.get(varName));
        }

        return strReturn;
    }

}
