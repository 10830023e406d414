/*
 * Ties the prompt's negative button to the shared ReplyGuard, so a click and any callback from the
 * same prompt answer at most once between them.
 */
package unnamed;

import android.content.DialogInterface;

/** The prompt's Cancel button: answers false. */
public final class BiometricNegativeListener implements DialogInterface.OnClickListener {
    private final ReplyGuard guard;
    private final ChannelResult result;

    public BiometricNegativeListener(ReplyGuard guard, ChannelResult result) {
        this.guard = guard;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dialog and which are ignored; every click counts as a cancel.
        if (guard.claim()) result.success(false);
    }
}
