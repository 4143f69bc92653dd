/*
 * Concrete options builder whose self() returns this, which closes the self-type chain.
 */
package com.apptimize;

class SpanBuilder
  extends OptionsBuilder<SpanBuilder> {
  @Override
  protected SpanBuilder self() {
    return this;
  }
}
