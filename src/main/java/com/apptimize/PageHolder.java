/*
 * Cache key with identity semantics: two holders are equal only when they wrap the very same page
 * object, and the hash is that object's identity hash, so the page's own equals and hashCode are
 * never called.
 */
package com.apptimize;

/** Wraps a page object (for example a pager page) as a cache key. */
class PageHolder {
    private final Object page;

    PageHolder(Object page) {
        this.page = page;
    }

    Object getPage() {
        return page;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PageHolder && ((PageHolder) o).page == page;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(page);
    }
}
