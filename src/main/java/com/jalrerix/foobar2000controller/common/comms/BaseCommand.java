/*
 * Base for every command type, each of which must supply its own toString text.
 */
package com.jalrerix.foobar2000controller.common.comms;

abstract public class BaseCommand
{

	@Override
	abstract public String toString();

}
