/*
 * Parses comma-separated text like " 3, 4,5" into an Integer list; blank input yields an empty
 * list, and a non-integer part throws NumberFormatException.
 */
package gdi.util;

import java.util.ArrayList;

public class Arrays {
    public static ArrayList<Integer> newArrayListOfIntegers(String list){
        list = list.trim();
        ArrayList<Integer> ret = new ArrayList<>();
        if(!list.equals("")){
            String[] parts = list.split(",");
            for(String s : parts){
                ret.add(Integer.parseInt(s.trim()));
            }
        }
        return ret;
    }
}
