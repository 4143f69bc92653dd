package com.apptimize;

import android.os.Message;

class MessageTask2 implements Runnable {
    final ServiceBridge outer;
    final Message msg;

    MessageTask2(ServiceBridge outer, Message msg) {
        this.outer = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        outer.sendWithRetry(msg);
    }
}
