package com.milavio.utils;

public class DebugUtils {

    /**
     * The current thread's name, id and priority, as "name:(id=1):(priority=5)".
     */
    public static String getThreadSignature() {
        Thread thread = Thread.currentThread();
        return thread.getName() + ":(id=" + thread.getId() + "):(priority=" + thread.getPriority() + ")";
    }
}
