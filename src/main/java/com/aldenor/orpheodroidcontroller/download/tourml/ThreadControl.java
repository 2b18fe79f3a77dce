package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Lets another thread pause, resume or cancel a worker. The worker asks isCancelled at each of
 * its checks; while paused, that call holds it until resume or cancel.
 */
public class ThreadControl {

    private boolean paused = false;
    private boolean cancelled = false;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        while (paused && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return cancelled;
    }
}
