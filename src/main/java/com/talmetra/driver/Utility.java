package com.talmetra.driver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds an app-wide static list of car types, one map of strings per car.
 */
public class Utility {
    // Car types from the sign-in check: car_id, car_type and is_selected.
    public static ArrayList<HashMap<String, String>> arrayCarTypeList = new ArrayList<HashMap<String, String>>();
}
