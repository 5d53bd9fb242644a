/*
 * Turns a bare or partly typed fragment into a full BitTorrent magnet link; text already starting
 * with "magnet" in any case is returned unchanged.
 */
package com.meltelix.torrnado.core;

public abstract class MagnetLinks {

    // Completes a partial magnet link by prepending whatever part of the prefix is missing
    public static String toMagnetLink(String linkUrl) {
        // Lower-casing is used only for matching, so the result keeps the caller's case, e.g.
        // "BTIH:AB12" becomes "magnet:?xt=urn:BTIH:AB12".
        String input = linkUrl.toLowerCase();
        if (!input.startsWith("magnet")) {
            if (input.startsWith(":?xt=urn:btih:")) {
                linkUrl = "magnet" + linkUrl;
            } else if (input.startsWith("?xt=urn:btih:")) {
                linkUrl = "magnet:" + linkUrl;
            } else if (input.startsWith("xt=urn:btih:")) {
                linkUrl = "magnet:?" + linkUrl;
            } else if (input.startsWith("=urn:btih:")) {
                linkUrl = "magnet:?xt" + linkUrl;
            } else if (input.startsWith("urn:btih:")) {
                linkUrl = "magnet:?xt=" + linkUrl;
            } else if (input.startsWith(":btih:")) {
                linkUrl = "magnet:?xt=urn" + linkUrl;
            } else if (input.startsWith("btih:")) {
                linkUrl = "magnet:?xt=urn:" + linkUrl;
            } else if (input.startsWith(":")) {
                linkUrl = "magnet:?xt=urn:btih" + linkUrl;
            } else {
                linkUrl = "magnet:?xt=urn:btih:" + linkUrl;
            }
        }
        return linkUrl;
    }
}
