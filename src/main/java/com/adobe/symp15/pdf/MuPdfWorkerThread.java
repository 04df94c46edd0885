/*
 * Thread with its own Looper that runs posted Runnables one at a time in posting order. Once its
 * Handler exists, it notifies a shared object so the creator can stop waiting.
 */
package com.adobe.symp15.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private Object _readySignal = null;
    private Handler _handler = null;
    private boolean _ready = false;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    /**
     * Until run has created the handler, posts are logged and dropped. Each runnable travels as a
     * message with what set to 0, the only code handleMessage acts on.
     */
    public synchronized void post(Runnable r) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            Message m = _handler.obtainMessage();
            m.what = 0;
            m.obj = r;
            _handler.sendMessage(m);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");

        Looper.prepare();

        // Created after Looper.prepare, so the handler binds to this thread's looper and
        // handleMessage runs on this thread.
        _handler = new Handler() {
          @Override
          public void handleMessage(Message m) {
              switch (m.what) {
                  case 0:
                      Runnable r = (Runnable)m.obj;
                      r.run();
                      break;
              }
          }
        };

        // Set before the notify so that the waiter's isReady check sees true when it wakes.
        _ready = true;

        synchronized(_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
