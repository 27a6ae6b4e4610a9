package com.talvotra.imaginarycalculator;

/**
 * process may throw CancelException or LargeValueException; finish receives whether process ran
 * to its end.
 */
public abstract class ProcessListener {
    abstract void process() throws CancelException, LargeValueException;
    abstract void finish(Boolean calcCompFlg);
    abstract void cancelled();
}
