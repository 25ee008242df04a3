package com.Welrerio.LEDBluetoothV2.COMM;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A paced queue of frames: send() queues a frame, keeping only the newest `count` waiting ones,
 * and every `period` ms the oldest waiting frame is handed to onReceive on a background thread.
 * A control dragged across the screen thus sends its latest value at a steady pace.
 */
public abstract class CommCallback {
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    private int count = 1;
    private Timer timer;

    public abstract void onReceive(byte[] data);

    public synchronized void start(long period, int count) {
        // Stopping first cancels any earlier timer and drops its queued frames, so a restart never
        // leaves two timers running.
        stop();
        this.count = count;
        // A daemon timer does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] next;
                synchronized (queue) {
                    // Only the poll holds the lock; onReceive runs outside it, so a slow write
                    // never blocks send.
                    next = queue.poll();
                }
                if (next != null) onReceive(next);
            }
        }, period, period);
    }

    public void send(byte[] data) {
        synchronized (queue) {
            queue.add(data);
            while (queue.size() > count) queue.removeFirst();
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        synchronized (queue) {
            queue.clear();
        }
    }
}
