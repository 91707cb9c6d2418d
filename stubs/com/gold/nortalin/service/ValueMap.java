// Stand-in for the platform framework's ValueMap: a map of values.
package com.gold.nortalin.service;

import java.util.HashMap;

public class ValueMap extends HashMap<String, Object> {
}
