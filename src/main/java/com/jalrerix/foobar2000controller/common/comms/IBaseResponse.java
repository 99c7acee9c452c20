/*
 * Marker type for server replies; it declares no methods.
 */
package com.jalrerix.foobar2000controller.common.comms;

public interface IBaseResponse
{
}
