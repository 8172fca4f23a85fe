package horse.schvung.equilab

import q.b.k.d

object EnableDialogCancelableCallback : (d) -> Unit {
    /**
     * A stateless singleton; sets the flag on whichever dialog it receives.
     */
    override fun invoke(dialog: d) {
        dialog.a = true
    }
}
