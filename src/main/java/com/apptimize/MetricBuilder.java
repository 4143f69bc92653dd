/*
 * Concrete builder whose self() returns this, which closes the self-type chain.
 */
package com.apptimize;

class MetricBuilder extends IdSetBuilderBase<MetricBuilder> {
	@Override
	public MetricBuilder self() {
		return this;
	}
}
