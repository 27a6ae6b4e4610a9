package com.talvotra.imaginarycalculator;

/**
 * finish takes a boxed Boolean completion flag, so it may receive null.
 */
public abstract class RecalculateListener {
    abstract void finish(Boolean calcCompFlg);
    abstract void cancelled();
}
