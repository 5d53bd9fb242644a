/*
 * Turns byte counts, speeds, durations, ratios and plain numbers into short display strings,
 * taking unit labels from Android string resources through AppObj.context. The value formatters
 * and unit lookups share the same 1024-based thresholds, so callers pair formatScaledBytes with
 * speedUnit and formatSize with sizeUnit on the same byte value to get a matching number and
 * label. The two summary methods add up per-torrent speeds, format the total that way and add the
 * active limit on a second line. All methods are static and keep no state, but those reading
 * resources need AppObj.context set before they are called.
 */
package com.meltelix.torrnado.ui.helper;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.bo.Torrent;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class TransferFormatter {

    /**
     * Divides by 1048576 or 1024 and keeps one decimal, so 1536 bytes gives "1.5" using the
     * default locale's separator; below 1024 the plain integer is returned with no decimals.
     */
    public static String formatScaledBytes(long bytes){
        if (bytes >= 1048576L) {
            return String.format("%.1f", (double)bytes / 1048576L);
        } else if (bytes >= 1024L) {
            return String.format("%.1f", (double)bytes / 1024L);
        } else {
            return String.valueOf(bytes);
        }
    }

    /**
     * Uses the same thresholds as formatScaledBytes so number and label agree; 1048575 bytes still
     * reads as kilobytes per second.
     */
    public static String speedUnit(long bytes) {
        if (bytes >= 1048576L) {
            return AppObj.context.getString(R.string.speed_megabytes_per_sec);
        } else if (bytes >= 1024L) {
            return AppObj.context.getString(R.string.speed_kilobytes_per_sec);
        } else {
            return AppObj.context.getString(R.string.speed_bytes_per_sec);
        }
    }

    /**
     * In compact mode the decimals shrink as the value grows at GB and MB scale: 2 up to 10, 1
     * above 10, 0 above 100, so 15 MiB gives "15.0" and 150 MiB gives "150". TB keeps 2 decimals,
     * while KB and bytes get none.
     */
    public static String formatSize(long bytes, boolean compact) {
        double val;
        int fractionDigits = 0;
        if (bytes >= 1099511627776L) {
            val = (double)bytes / 1099511627776L;
            fractionDigits = 2;
        } else if (bytes >= 1073741824L) {
            val = (double)bytes / 1073741824L;
            fractionDigits = 2;
            if (val > 10d) {
                fractionDigits = 1;
            }
            if (val > 100d) {
                fractionDigits = 0;
            }
        } else if (bytes >= 1048576L) {
            val = (double)bytes / 1048576L;
            fractionDigits = 2;
            if (val > 10d) {
                fractionDigits = 1;
            }
            if (val > 100d) {
                fractionDigits = 0;
            }
        } else if (bytes >= 1024L) {
            val = (double) bytes / 1024L;
        } else {
            val = bytes;
        }

        // Non-compact overrides every choice above, so even 500 bytes becomes "500.00".
        if (!compact) {
            fractionDigits = 2;
        }

        DecimalFormat f = new DecimalFormat();
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        // Grouping is off so 1023 prints as "1023" rather than with a thousands separator.
        f.setGroupingUsed(false);
        return f.format(val);
    }

    /**
     * Thresholds mirror formatSize so the label matches the scaled number.
     */
    public static String sizeUnit(long bytes) {
        if (bytes >= 1099511627776L) {
            return AppObj.context.getString(R.string.size_unit_terabyte);
        } else if (bytes >= 1073741824L) {
            return AppObj.context.getString(R.string.size_unit_gigabyte);
        } else if (bytes >= 1048576L) {
            return AppObj.context.getString(R.string.size_unit_megabyte);
        } else if (bytes >= 1024L) {
            return AppObj.context.getString(R.string.size_unit_kilobyte);
        } else {
            return AppObj.context.getString(R.string.size_unit_byte);
        }
    }

    public static String formatEta(double etaInSec) {
        return formatDuration(etaInSec);
    }

    /**
     * Zero or negative gives the "not available" text and positive infinity the "infinite" text.
     * Otherwise the seconds are split into days, hours, minutes and seconds by repeated
     * subtraction, and only the two largest units from the first nonzero one are shown; e.g. 3725
     * s yields hours 1 and minutes 2, with the 5 seconds dropped. %2d pads single digits with a
     * leading space.
     */
    public static String formatDuration(double durationInSec) {
        String prettyEta;

        if (durationInSec <= 0) {
            prettyEta = AppObj.context.getString(R.string.eta_not_available);
        } else if (durationInSec == Double.POSITIVE_INFINITY) {
            prettyEta = AppObj.context.getString(R.string.eta_infinite);
        } else {
            StringBuilder sb = new StringBuilder();
            double eta;
            int days, hours, min, sec;

            eta = durationInSec;
            days = (int)(eta / 86400d);
            eta -= days * 86400;
            hours = (int)(eta / 3600d);
            eta -= hours * 3600;
            min = (int)(eta / 60d);
            eta -= min * 60;
            sec = (int) eta;
            sb.append(new DecimalFormat("00").format(sec)).append(" ")
                    .append(AppObj.context.getString(R.string.eta_unit_sec));

            if (days > 0) {
                prettyEta = String.format("%2d%s %2d%s", days, AppObj.context.getString(R.string.eta_unit_day),
                        hours, AppObj.context.getString(R.string.eta_unit_hour));
            } else if (hours > 0) {
                prettyEta = String.format("%2d%s %2d%s", hours, AppObj.context.getString(R.string.eta_unit_hour),
                        min, AppObj.context.getString(R.string.eta_unit_min));
            } else if (min > 0) {
                prettyEta = String.format("%2d%s %2d%s", min, AppObj.context.getString(R.string.eta_unit_min),
                        sec, AppObj.context.getString(R.string.eta_unit_sec));
            } else {
                prettyEta = String.format("%2d%s", sec, AppObj.context.getString(R.string.eta_unit_sec));
            }
        }

        return prettyEta;
    }

    /**
     * Speeds are summed into an int, so an empty list gives 0. The bracketed line prefers the
     * alternative limit over the normal upload limit, shows nothing when neither is active, and
     * shows "[?]" when limits are null. The limit is appended as its stored KB/s value, not
     * rescaled.
     */
    public static String uploadSummary(List<Torrent> torrents, SpeedLimits speedLimits) {
        int uploadSpeedBytesPerSec = 0;
        for (Torrent t : torrents) {
            uploadSpeedBytesPerSec += t.upSpeedInBytesPerSec;
        }

        StringBuilder uploadSpeedText = new StringBuilder(AppObj.context.getString(R.string.upload_symbol))
            .append(' ').append(formatScaledBytes(uploadSpeedBytesPerSec)).append(' ').append(speedUnit(uploadSpeedBytesPerSec));
        if (speedLimits != null) {
            if (speedLimits.isAlternativeLimitActive){
                uploadSpeedText.append("\n[").append(speedLimits.alternativeUploadLimitInKbPerSec).append(']');
            } else if (speedLimits.isUploadLimitActive) {
                uploadSpeedText.append("\n[").append(speedLimits.uploadLimitInKbPerSec).append(']');
            }
        } else {
            uploadSpeedText.append("\n[?]");
        }

        return uploadSpeedText.toString();
    }

    /**
     * Same shape as uploadSummary, using the download speed and download limit fields.
     */
    public static String downloadSummary(List<Torrent> torrents, SpeedLimits speedLimits) {
        int downloadSpeedBytesPerSec = 0;
        for (Torrent t : torrents) {
            downloadSpeedBytesPerSec += t.downSpeedInBytesPerSec;
        }

        StringBuilder downloadSpeedText = new StringBuilder(AppObj.context.getString(R.string.download_symbol))
            .append(' ').append(formatScaledBytes(downloadSpeedBytesPerSec)).append(' ').append(speedUnit(downloadSpeedBytesPerSec));
        if (speedLimits != null) {
            if (speedLimits.isAlternativeLimitActive){
                downloadSpeedText.append("\n[").append(speedLimits.alternativeDownloadLimitInKbPerSec).append(']');
            } else if (speedLimits.isDownloadLimitActive) {
                downloadSpeedText.append("\n[").append(speedLimits.downloadLimitInKbPerSec).append(']');
            }
        } else {
            downloadSpeedText.append("\n[?]");
        }

        return downloadSpeedText.toString();
    }

    public static String formatPercent(double ratio, int fractionDigits) {
        return formatPercentRange(ratio, fractionDigits, fractionDigits);
    }

    /**
     * Scales to percent and truncates toward zero instead of rounding, so 0.9999 with 1 digit
     * gives "99.9", not "100.0".
     */
    public static String formatPercentRange(double ratio, int minFractionDigits, int maxFractionDigits) {
        DecimalFormat f = new DecimalFormat();
        f.setMinimumFractionDigits(minFractionDigits);
        f.setMaximumFractionDigits(maxFractionDigits);
        f.setRoundingMode(RoundingMode.DOWN);
        return f.format(ratio * 100d);
    }

    /**
     * Uses inclusive thresholds, unlike formatSize, so exactly 10 gives "10.0" here while 10 MiB
     * in formatSize gives "10.00".
     */
    public static String formatNumber(double number, boolean compact) {
        DecimalFormat f = new DecimalFormat();
        int fractionDigits = 2;
        if (compact) {
            if (number >= 10d) {
                fractionDigits = 1;
            }
            if (number >= 100d) {
                fractionDigits = 0;
            }
        }
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        f.setGroupingUsed(false);
        return f.format(number);
    }

    // Fits the number into fixedWidth digits; too large values become all nines followed by '+'.
    public static String formatFixedWidth(double num, int fixedWidth) {
        String result;
        // The integer digit count comes from the truncated integer part, so 0.5 counts as one
        // digit. With width 5, 123.456 leaves 2 fraction digits and gives "123.46"; with width 2
        // it has 3 digits and gives "99+".
        int intDigits = String.valueOf((int)num).length();
        if (intDigits > fixedWidth) {
            int max = (int) Math.pow(10d, fixedWidth);
            result = String.valueOf(max-1) + "+";
        } else {
            int fractionDigits = fixedWidth - intDigits;
            // Capping at 2 decimals means a wide field does not add extra digits: 7.5 at width 5
            // gives "7.50".
            if (fractionDigits > 2) {
                fractionDigits = 2;
            }
            DecimalFormat f = new DecimalFormat();
            f.setMaximumIntegerDigits(intDigits);
            f.setMinimumFractionDigits(fractionDigits);
            f.setMaximumFractionDigits(fractionDigits);
            f.setGroupingUsed(false);
            result = f.format(num);
        }
        return result;
    }
}
