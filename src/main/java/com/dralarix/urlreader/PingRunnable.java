/*
 * Pings one address on a background thread by running the system ping binary once, and when the
 * host replies, looks up its name and MAC through NetBIOS and adds it with Computer.add. The
 * owning task supplies the address and an interrupt flag through TaskRunnablePingMethods, and
 * receives the worker thread and the state changes. Once an address is present, run reports
 * PING_STARTED and then a final state from the finally block, before it clears the thread
 * reference.
 */
package com.dralarix.urlreader;

import java.io.IOException;

public class PingRunnable implements Runnable {

    private static final String TAG = "PingRunnable";
    /**
     * Owning task: it supplies the address and interrupt flag, and receives the thread reference
     * and each state.
     */
    final TaskRunnablePingMethods mPingTask;

    /**
     * run calls setPingThread with the current thread at the start and with null at the end;
     * handlePingState gets PING_STARTED and, once an address is present, one final result.
     */
    interface TaskRunnablePingMethods {

        void setPingThread(Thread thisThread);

        void handlePingState(PING_RESULT state);

        String getIp();

        boolean getInterrupt();
    }

    PingRunnable(TaskRunnablePingMethods pingTask) {
        mPingTask = pingTask;
    }

    /*
     * Defines this object's task, which is a set of instructions designed to be run on a Thread.
     */

    @Override
    public void run() {
        // Publishing the worker thread lets the owner reach it while the ping runs; the finally
        // block sets it back to null.
        mPingTask.setPingThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mPingTask.handlePingState(PING_RESULT.PING_STARTED);
        // Default outcome, kept if no later step assigns a result.
        PING_RESULT state = PING_RESULT.PING_FAILED;
        Runtime runtime = Runtime.getRuntime();
        String ip = mPingTask.getIp();
        if (ip == null) {
            return;
        }
        Process pingerProcess = null;
        try {

            // "-c 1" sends a single echo request and "-W 1" waits one second for a reply, so the
            // exit code carries the answer.
            pingerProcess = runtime.exec("/system/bin/ping -c 1 -W 1 " + ip);

            // Poll for the 'all clear' for up to 20 seconds
            final long finishAt = System.currentTimeMillis() + 20000;
            while (isAlive(pingerProcess) && System.currentTimeMillis() < finishAt) {
                // If this thread is interrupted, sleep throws InterruptedException, which ends the
                // wait and lands in the catch below.
                Thread.sleep(10);
            }

            // Still running after the wait: treat as a failed ping
            if (isAlive(pingerProcess)) {
                // Thrown so the InterruptedException handler below records PING_FAILED.
                throw new InterruptedException("Process timeout out after 2 seconds");
            } else {
                // Exit value 0 means the host replied; only then is a Computer built, resolved and
                // added.
                if (pingerProcess.exitValue() == 0) {
                    Computer computer = new Computer();
                    computer.mIp = ip;
                    NetBIOS.getHostName(computer);
                    NetBIOS.getMac(computer);
                    Computer.add(computer);
                    state = PING_RESULT.PING_ANSWERED;
                } else {
                    // Any nonzero exit code is recorded as no answer.
                    state = PING_RESULT.PING_NOANSWER;
                }
            }

        } catch (InterruptedException ie) {
            state = PING_RESULT.PING_FAILED;
        } catch (IOException io) {
            GlobalApp.log(TAG, 2, io.getMessage());
            state = PING_RESULT.PING_FAILED;
        } finally {
            if (pingerProcess != null) {
                // Destroying the process also stops it on the timeout and interrupt paths, where
                // it may still be running.
                pingerProcess.destroy();
            }
            // An interrupt, whether on the thread or on the task flag, overrides any result. For
            // example, a host that answered is still reported as PING_INTERRUPTED.
            if (Thread.currentThread().isInterrupted()) {
                state = PING_RESULT.PING_INTERRUPTED;
            }
            if (mPingTask.getInterrupt()) {
                state = PING_RESULT.PING_INTERRUPTED;
            }
            mPingTask.handlePingState(state);
            mPingTask.setPingThread(null);
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so a throw
     * means alive, and the check never blocks.
     */
    static boolean isAlive(Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
