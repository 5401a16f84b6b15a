package fenvovan;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class StringReplacer {

    /**
     * Hashtable methods are synchronized individually. Iteration order is unspecified.
     */
    private Hashtable listVar = new Hashtable();

    public boolean put(String varName, String varValue)
    {
        boolean isNewValue=false;

        // A value differing from the stored one counts as new. An absent entry always counts as
        // new.
        if (!varValue.equals(listVar.get(varName)))
            isNewValue = true;

        // A null varValue throws NullPointerException before anything is stored.
        listVar.put(varName, varValue);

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

            // Each name is applied as a regex, and each value is put in literally. Because of the
            // unspecified order, a value containing another key's pattern may or may not be
            // replaced again.
            strReturn = strReturn.replaceAll(varName, Matcher.quoteReplacement((String) listVar.get(varName)));
        }

        return strReturn;
    }

}
