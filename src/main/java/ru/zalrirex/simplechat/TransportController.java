/*
 * Starts and stops a transport from a join link; a listener receives state changes and captcha
 * URLs.
 */
package ru.zalrirex.simplechat;

interface TransportController {
    interface Listener {
        void onState(TransportState state);
        void onCaptcha(String captchaUrl);
    }

    TransportState state();
    void start(String joinLink);
    void stop();
}
