/*
 * An immutable transport snapshot that the app serializes to JSON along with derived flags.
 */
package ru.zalrirex.simplechat;

import org.json.JSONException;
import org.json.JSONObject;

final class TransportState {
    final String mode;
    final boolean enabled;
    final String status;
    final String joinLink;
    final String error;

    TransportState(String mode, boolean enabled, String status, String joinLink, String error) {
        this.mode = mode;
        this.enabled = enabled;
        this.status = status;
        // A null link or error becomes an empty string, so toJson's isBlank check never sees null.
        this.joinLink = joinLink == null ? "" : joinLink;
        this.error = error == null ? "" : error;
    }

    /**
     * fallbackActive is true only for the mode "webrtc-telemost"; hasJoinLink is false for an
     * empty or whitespace-only link.
     */
    String toJson() {
        try {
            return new JSONObject()
                .put("platform", "android")
                .put("available", true)
                .put("mode", mode)
                .put("enabled", enabled)
                .put("status", status)
                .put("fallbackActive", "webrtc-telemost".equals(mode))
                .put("hasJoinLink", !joinLink.isBlank())
                .put("joinLink", joinLink)
                .put("error", error)
                .toString();
        } catch (JSONException ignored) {
            // If building the object fails, a minimal object with only the platform and
            // availability is returned.
            return "{\"platform\":\"android\",\"available\":true}";
        }
    }
}
