/*
 * Builder for a RequestQuery with a name, payload and headers, each set fluently through self().
 */
package com.apptimize;

import java.util.Map;

/**
 * Extensible builder for RequestQuery objects.
 *
 * @see RequestQuery
 */
public abstract class RequestBuilder<T extends RequestBuilder<T>> extends QueryBuilderBase<T, RequestQuery> {
  String name;
  EventType payload;
  Map<String, Object> headers;

  public T setName(String name) {
    this.name = name;
    return self();
  }

  public T setPayload(EventType payload) {
    this.payload = payload;
    return self();
  }

  /**
   * The map is stored as given, not copied, so later changes by the caller show through.
   */
  public T setHeaders(Map<String, Object> headers) {
    this.headers = headers;
    return self();
  }

  @Override
  public RequestQuery build() {
    return new RequestQuery(this);
  }
}
