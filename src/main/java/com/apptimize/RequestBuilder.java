package com.apptimize;

import java.util.Map;

/**
 * Extensible builder for RequestQuery objects.
 *
 * @see RequestQuery
 */
public abstract class RequestBuilder<T extends RequestBuilder<T>> extends QueryBuilderBase<T, RequestQuery> {
  private String name;
  private EventType payload;
  private Map<String, Object> headers;

  public T setName(String name) {
    this.name = name;
    return self();
  }

  public T setPayload(EventType payload) {
    this.payload = payload;
    return self();
  }

  public T setHeaders(Map<String, Object> headers) {
    this.headers = headers;
    return self();
  }

  @Override
  public RequestQuery build() {
    return new RequestQuery(this);
  }

  static String _access$000(RequestBuilder<?> x0) {
    return x0.name;
  }

  static EventType _access$100(RequestBuilder<?> x0) {
    return x0.payload;
  }

  static Map<String, Object> _access$200(RequestBuilder<?> x0) {
    return x0.headers;
  }
}
