package com.milavio.logic;

public abstract class BaseLogic {

    /**
     * Drops the singleton, so the next getInstance starts from a fresh state.
     */
    public abstract void killLogic();
}
