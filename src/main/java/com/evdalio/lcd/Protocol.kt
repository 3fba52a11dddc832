/*
 * Turns one newline-delimited JSON line from the host into an Inbound result and builds the JSON
 * reply lines. parse trims the line and decodes the JSON, then reads seq and checks the protocol
 * version. It then dispatches on type, and for "show" it pulls each field through accessors that
 * accept several key spellings. Every failure becomes Inbound.Bad with a reason string instead of
 * an exception. ack and nack produce the matching reply, echoing the same seq.
 */
package com.evdalio.lcd

import org.json.JSONObject

/**
 * Wire protocol: one JSON object per line, host → device:
 *
 * ```
 * {"v":1,"seq":42,"type":"show","screen":"exit","plate":"ABC1234",
 *  "amountCents":1250,"currency":"RM","durationMinutes":93,
 *  "free":false,"message":"Insert card","holdMs":20000}
 * ```
 *
 * `seq` is echoed back in an ack. For "show" frames every key is optional
 * except `screen`; unknown keys are ignored.
 */
const val PROTOCOL_VERSION = 1

object Protocol {

    /** Decode one inbound line; never throws — malformed frames become [Inbound.Bad]. */
    fun parse(line: String): Inbound {
        val trimmed = line.trim()
        // There is no seq to echo before JSON is decoded, so early rejections use seq 0.
        if (trimmed.isEmpty()) return Inbound.Bad(0, "empty_line")

        val o = try {
            JSONObject(trimmed)
        } catch (e: Exception) {
            // Any decode failure, including a line that is valid JSON but not an object, lands
            // here.
            return Inbound.Bad(0, "bad_json")
        }

        // seq is read before the version check so that a version rejection can still carry it
        // back.
        val seq = o.long("seq") ?: 0L
        // "v" wins over "version", and a frame with neither is assumed current; {"version":2}
        // yields Bad with reason "unsupported_version_2".
        val version = o.int("v") ?: o.int("version") ?: PROTOCOL_VERSION
        if (version != PROTOCOL_VERSION) {
            return Inbound.Bad(seq, "unsupported_version_$version")
        }

        // Default to "show" so a minimal {"screen":"entry"} frame still works.
        val type = o.str("type")?.lowercase() ?: "show"
        // type is lowercased, so "PING" matches; "idle" ignores every other key and builds a
        // command with all optional fields empty.
        return when (type) {
            "ping" -> Inbound.Ping(seq)
            "idle" -> Inbound.Show(
                DisplayCommand(
                    seq = seq,
                    screen = Screen.IDLE,
                    plate = null,
                    amountCents = null,
                    currency = null,
                    durationMinutes = null,
                    free = false,
                    message = null,
                    holdMs = null,
                )
            )
            "show" -> {
                // A missing or unrecognised screen rejects the whole frame while keeping its seq.
                val screen = Screen.parse(o.str("screen"))
                    ?: return Inbound.Bad(seq, "unknown_screen")
                Inbound.Show(
                    DisplayCommand(
                        seq = seq,
                        screen = screen,
                        plate = o.str("plate", "plate_number", "plateNumber"),
                        amountCents = o.int("amountCents", "amount_cents", "feeCents", "fee_cents"),
                        currency = o.str("currency"),
                        durationMinutes = o.int("durationMinutes", "duration_minutes"),
                        free = o.bool("free", "is_free", "isFree") ?: false,
                        message = o.str("message"),
                        holdMs = o.long("holdMs", "hold_ms"),
                    )
                )
            }
            else -> Inbound.Bad(seq, "unknown_type_$type")
        }
    }

    /**
     * Echoes the screen's wire name, for example THANKYOU becomes "thankyou".
     */
    fun ack(seq: Long, screen: Screen, device: String): String =
        JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("type", "ack")
            .put("seq", seq)
            .put("ok", true)
            .put("screen", screen.wire)
            .put("device", device)
            .toString()

    /**
     * Uses the same "ack" type as a success, distinguished by ok=false, with an error field in
     * place of screen.
     */
    fun nack(seq: Long, reason: String, device: String): String =
        JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("type", "ack")
            .put("seq", seq)
            .put("ok", false)
            .put("error", reason)
            .put("device", device)
            .toString()

    // ── JSON accessors that accept several spellings per field ─────────────
    // The first present, non-null key wins, so camelCase and snake_case
    // senders are both accepted.

    private fun JSONObject.str(vararg keys: String): String? {
        for (k in keys) {
            if (has(k) && !isNull(k)) {
                // A blank value does not count, so the next spelling is tried: {"plate":"
                // ","plate_number":"ABC"} gives "ABC".
                val v = optString(k, "").trim()
                if (v.isNotEmpty()) return v
            }
        }
        return null
    }

    private fun JSONObject.int(vararg keys: String): Int? {
        // Unlike str, the first present key wins even if it holds a non-numeric string, which
        // optInt turns into 0.
        for (k in keys) if (has(k) && !isNull(k)) return optInt(k)
        return null
    }

    private fun JSONObject.long(vararg keys: String): Long? {
        for (k in keys) if (has(k) && !isNull(k)) return optLong(k)
        return null
    }

    /**
     * optBoolean returns false for values that are neither booleans nor "true"/"false" strings, so
     * {"free":"yes"} reads as false.
     */
    private fun JSONObject.bool(vararg keys: String): Boolean? {
        for (k in keys) if (has(k) && !isNull(k)) return optBoolean(k)
        return null
    }
}
