package dev.mai.android

/**
 * Turn a relay refusal into one sentence the user can act on.
 *
 * Each sentence is prefixed with the end that refused: `[relay]` or
 * `[origin]`.
 */
object RelayRefusal {

    /**
     * `unlicensed` and `expired` share one sentence; the reason itself is
     * still shown in parentheses.
     */
    fun sentence(reason: String): String = when (reason) {
        "unlicensed", "expired" ->
            "[relay] The relay would not open a room for that machine's licence. ($reason)"
        "room_full" ->
            "[relay] That room is full. Disconnect a device in mai and try again. ($reason)"
        "declined_by_host" ->
            "[origin] Your machine did not recognise this phone. If you disconnected it in mai, pair it again. ($reason)"
        "no_host_online" ->
            "[origin] Your machine is not connected to the relay right now. ($reason)"
        else ->
            // Any other reason is appended in parentheses, unless it is empty.
            "[relay] The relay refused this phone." +
                (if (reason.isEmpty()) "" else " ($reason)")
    }
}
