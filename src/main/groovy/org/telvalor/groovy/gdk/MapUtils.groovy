/*
 * Converts between a Map and one delimited string in both directions; stringToMap can read back
 * what mapToString writes, though every value comes back as a String.
 */
package org.telvalor.groovy.gdk

class MapUtils {

    public static String mapToString(Map map, String keyValDelimiter, String itemDelimiter) {
        if (map == null) {
            return null
        }
        String retval = ""
        Integer mapSize = map.size()
        Integer i = 1
        map.each {
            retval += it.key + keyValDelimiter + it.value
            // The counter leaves out the item delimiter after the last entry, so a=1 and b=2 with
            // '=' and ',' give 'a=1,b=2'.
            if (i < mapSize) retval += itemDelimiter
            i++
        }
        return retval
    }

    public static Map stringToMap(String str, String keyValDelimiter, String itemDelimiter) {
        Map map = [:]
        if (str) {
            str = str.trim()

            if (str[0] == '[') {
                str = str.substring(1)
            }

            if (str[str.length() - 1] == ']') {
                str = str.substring(0, str.length() - 1)
            }

            // empty values are filled in with the text "null"
            str = str.replaceAll(keyValDelimiter + itemDelimiter, keyValDelimiter + "null" + itemDelimiter)
            // split would drop the empty value after a trailing delimiter, so 'x=' is changed to
            // 'x=null'.
            if (str[str.length() - 1] == keyValDelimiter) {
                str += "null"
            }

            // Both delimiters are treated as regular expressions here and in replaceAll.
            str.split(itemDelimiter).each {
                // Split at the first delimiter only, so a value may hold it; an item without one
                // gets the text "null" like an empty value.
                def kv = it.split(keyValDelimiter, 2)
                map[kv[0]] = kv.size() > 1 ? kv[1] : "null"
            }
        }
        return map
    }
}
