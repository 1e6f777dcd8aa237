/*
 * Receives the text typed into CdKeyInputDialog when its submit button is pressed.
 */
package com.gl.mul.billing;

public interface CdKeyCallback {
    public void submitCdKey(String cdKey);
}
