/*
 * Plays short game sounds from a SoundPool owned by a background HandlerThread, shared by all
 * callers through one static instance. initSounds and cleanup are reference counted: the first
 * init starts the thread and queues loading, later inits only raise the count, and the last
 * cleanup queues shutdown. Each request is a message handled in order on that thread, so sounds
 * are loaded before any play queued after them, and errors go to the non-fatal error collector
 * instead of being thrown.
 */
package com.quameto.android.hearts;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.adwhirl.util.AdWhirlUtil;

class SoundManager {

    private static final SoundManager soundManager = new SoundManager();

    private static int clientsCount = 0;

    private SoundHandler soundHandler;

    class SoundHandler extends Handler {

        /**
         * At most four streams play at once.
         */
        private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        /**
         * Maps the index passed to playSound to the pool's sound ID; an index with no entry reads
         * as 0.
         */
        private final SparseIntArray soundPoolMap = new SparseIntArray(8);

        /**
         * Only the most recently started stream is tracked, so shutdown stops just that one.
         */
        private int streamID;

        public SoundHandler(Looper looper) {
            super(looper);
        }

        private void loadSounds() {
            try {
                Context context = CardGameApplication.getAppContext();

                soundPoolMap.put(0, soundPool.load(context, R.raw.put_card, 1));
                soundPoolMap.put(1, soundPool.load(context, R.raw.shuffle, 1));
                soundPoolMap.put(7, soundPool.load(context, R.raw.disappointment, 1));
                soundPoolMap.put(3, soundPool.load(context, R.raw.applause, 1));
                soundPoolMap.put(4, soundPool.load(context, R.raw.get_card, 1));
                soundPoolMap.put(5, soundPool.load(context, R.raw.tik, 1));
                soundPoolMap.put(6, soundPool.load(context, R.raw.tak, 1));
                soundPoolMap.put(2, soundPool.load(context, R.raw.undo, 1));
            } catch (Throwable th) {
                AdWhirlUtil.NonFatalError.collectReport(th);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadSounds();
                    break;
                case 1:
                    try {
                        int soundID = soundPoolMap.get(msg.arg1);
                        streamID = soundPool.play(soundID, 1, 1, 0, 0, 1);
                    } catch (Throwable th) {
                        AdWhirlUtil.NonFatalError.collectReport(th);
                    }
                    break;
                case 2:
                    // quit ends the loop once this message returns and drops anything still
                    // queued, so stop and release still run here.
                    Looper.myLooper().quit();
                    soundPool.stop(streamID);
                    soundPool.release();
            }
        }
    }

    public static void initSounds() {
        soundManager.initSoundsInternal();
    }

    public static void playSound(int index) {
        soundManager.playSoundInternal(index);
    }

    public static void cleanup() {
        soundManager.cleanupInternal();
    }

    private void initSoundsInternal() {
        if (clientsCount > 0) {
            clientsCount++;
            return;
        }
        try {
            HandlerThread soundHandlerThread = new HandlerThread("Hearts.SoundManager.SoundHandlerThread");
            soundHandlerThread.start();
            soundHandler = new SoundHandler(soundHandlerThread.getLooper());
            soundHandler.sendEmptyMessage(0);
            // Counted only after the thread and handler exist, so a failed start leaves the count
            // at zero and the next init tries again.
            clientsCount++;
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
        }
    }

    private void playSoundInternal(int index) {
        try {
            if (clientsCount < 1) {
                // Thrown and caught at once, so misuse is reported rather than crashing the
                // caller.
                throw new IllegalStateException("playSound before initSounds");
            }

            Message message = new Message();
            message.what = 1;
            message.arg1 = index;
            soundHandler.sendMessage(message);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
        }
    }

    private void cleanupInternal() {
        try {
            if (clientsCount < 1) {
                throw new IllegalStateException("cleanup before initSounds");
            }

            if (--clientsCount == 0) {
                // Nulling the field does not cancel the queued shutdown, which the handler still
                // runs on its own thread; a later init builds a fresh thread.
                soundHandler.sendEmptyMessage(2);
                soundHandler = null;
            }
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
        }
    }
}
