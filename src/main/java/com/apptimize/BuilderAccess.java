package com.apptimize;

/** Tag argument that lets a record's builder() reach its builder's constructor. */
final class BuilderAccess {
    private BuilderAccess() {
    }
}
