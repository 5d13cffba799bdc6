package com.milavio.logic;

import java.util.HashMap;

public class GroupsLogic {

    private static GroupsLogic instance = null;

    /**
     * The user's contact groups by group id.
     */
    private final HashMap<Long, String> groupsMap = new HashMap<>();

    public static GroupsLogic getInstance() {
        if (instance == null) {
            instance = new GroupsLogic();
        }
        return instance;
    }

    public synchronized void deleteAllGroupsFromMap() {
        groupsMap.clear();
    }
}
