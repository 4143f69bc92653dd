/*
 * Runnable that, when run, sets the owner's held reference to null.
 */
package com.apptimize;

class ClearReferenceTask implements Runnable {

    final ReferenceHolder owner;

    ClearReferenceTask(ReferenceHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reference.set(null);
    }
}
