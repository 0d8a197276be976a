package ru.zalrirex.simplechat;

interface TransportController {
    /**
     * Receives transport state changes and captcha prompts from the controller.
     */
    interface Listener {
        void onState(TransportState state);
        void onCaptcha(String image);
    }

    TransportState state();
    void start(String sessionToken);
    void stop();
}
