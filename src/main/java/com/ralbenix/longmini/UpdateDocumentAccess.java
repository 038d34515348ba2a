/*
 * Allows a URI only while the flag is set and only as a file URI with no authority whose raw,
 * still-encoded path is exactly /android_asset/index.html; strings that cannot be parsed are
 * refused.
 */
package com.ralbenix.longmini;

import java.net.URI;

/** Permits only the bundled file:///android_asset/index.html document while active. */
final class UpdateDocumentAccess {
    private UpdateDocumentAccess() {
    }

    static boolean permits(boolean active, String candidate) {
        if (!active || candidate == null) return false;
        try {
            URI value = URI.create(candidate);
            return "file".equals(value.getScheme())
                    && value.getRawAuthority() == null
                    && "/android_asset/index.html".equals(value.getRawPath());
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }
}
