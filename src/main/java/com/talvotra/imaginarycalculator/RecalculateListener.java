package com.talvotra.imaginarycalculator;

/**
 * finish takes a boxed Boolean cancel flag, so it may receive null.
 */
public abstract class RecalculateListener {
    abstract void finish(Boolean cancel);
    abstract void cancelled();
}
