/*
 * Holds the server endpoints for each environment and the network timing constants, all as static
 * values. Each Env pairs an HTTP API base URL with a WebSocket URL. LOCAL builds both from the
 * veldator.port system property, falling back to 8080, and reads it once when the enum
 * initializes.
 */
package com.veldator.android;

import java.util.concurrent.TimeUnit;

public class Config {

    public enum Env {
        DEV(
                "https://api-dev.service.example/",
                "wss://fly-dev.service.example/"
        ),
        PROD(
                "https://api.service.example/",
                "wss://fly.service.example/"
        ),
        /**
         * This machine: the backend stand-in (stubs/) on the port named by -Dveldator.port.
         */
        LOCAL(
                "http://localhost:" + System.getProperty("veldator.port", "8080") + "/",
                "ws://localhost:" + System.getProperty("veldator.port", "8080") + "/fly"
        );

        public final String api;
        public final String fly;

        Env(String api, String fly) {
            this.api = api;
            this.fly = fly;
        }
    }

    /**
     * In milliseconds: 17000 for each read or write, 10000 to connect.
     */
    public static final long API_IO_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(17);
    public static final long API_CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * WebSocket timeouts are 60000 ms, with a ping every 30000 ms and reconnect attempts 10000 ms
     * apart.
     */
    public static final long WS_TIMEOUTS = TimeUnit.MINUTES.toMillis(1);
    public static final long WS_PING_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public static final long WS_RECONNECT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Fast and slow intervals of 3000 ms and 60000 ms.
     */
    public static final long AT_INTERVAL_FAST_MILLIS = TimeUnit.SECONDS.toMillis(3);
    public static final long AT_INTERVAL_SLOW_MILLIS = TimeUnit.SECONDS.toMillis(60);
}
