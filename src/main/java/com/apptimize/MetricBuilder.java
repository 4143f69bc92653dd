package com.apptimize;

class MetricBuilder extends IdSetBuilderBase<MetricBuilder> {

	@Override
	protected MetricBuilder self() {
		return this;
	}

	private MetricBuilder() {}
}
