/*
 * Runnable that routes a Message by its what code. Codes 1 to 6 call handleSync, onRegister,
 * onRequest, onLeaderChange, onLeaderReset and notifyStop on the owner's handler, and any other
 * code goes to the owner's handleDefault.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatcher implements Runnable {
    final DispatchingHandler owner;
    final Message message;

    MessageDispatcher(DispatchingHandler dispatchingHandler, Message message) {
        this.owner = dispatchingHandler;
        this.message = message;
    }

    @Override
    public void run() {
        // When fallThrough is false each case returns after its call. When it is true, control
        // falls into every later case, so what 4 runs onLeaderChange, onLeaderReset, notifyStop
        // and then handleDefault.
        boolean said = ServiceProvider.fallThrough;
        switch (this.message.what) {
            case 1:
                this.owner.handler.handleSync(message);
                if (!said) {
                    return;
                }
            case 2:
                this.owner.handler.onRegister(message);
                if (!said) {
                    return;
                }
            case 3:
                this.owner.handler.onRequest(message);
                if (!said) {
                    return;
                }
            case 4:
                this.owner.handler.onLeaderChange(message);
                if (!said) {
                    return;
                }
            case 5:
                this.owner.handler.onLeaderReset(message);
                if (!said) {
                    return;
                }
            case 6:
                this.owner.handler.notifyStop();
                if (!said) {
                    return;
                }
            default:
                this.owner.handleDefault(this.message);
        }
    }

}
