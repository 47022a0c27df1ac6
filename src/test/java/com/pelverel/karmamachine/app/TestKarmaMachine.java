package com.pelverel.karmamachine.app;

import com.pelverel.stubs.ApiServer;

import java.io.IOException;

/**
 * The app as Robolectric runs it (it picks "Test" + the manifest's application class): the local
 * API server starts before the app, so every screen test and the Launcher find it running.
 */
public class TestKarmaMachine extends KarmaMachine {
    @Override
    public void onCreate() {
        try {
            ApiServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
