/*
 * Empty interface that declares no methods, so it can only tag the types that implement it.
 */
package com.gl.mul.billing;

public interface BillingMarker {
}
