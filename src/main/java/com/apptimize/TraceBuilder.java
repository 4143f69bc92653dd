/*
 * Concrete timing builder whose self() returns this, created only within this package.
 */
package com.apptimize;

class TraceBuilder extends TimingBuilder<TraceBuilder> {

	@Override
	protected TraceBuilder self() { return this; }

	TraceBuilder() { }
}
