package com.talvotra.imaginarycalculator;

/**
 * process may throw CancelException or LargeValueException; finish receives a cancel flag.
 */
public abstract class ProcessListener {
    abstract void process() throws CancelException, LargeValueException;
    abstract void finish(Boolean cancel);
    abstract void cancelled();
}
