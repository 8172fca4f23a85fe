package horse.schvung.equilab.models.enums

enum class TrainingPrivacy(val id: String) {
    IsPrivate("locked"),
    IsShared("shared");

    fun isPrivate() = this == IsPrivate

    companion object {
        /**
         * Lets callers tell a known id from one that getPrivacyByID would quietly map to IsShared.
         */
        fun contains(id: String?) = if (id == null) false else values().any { it.id == id }

        /**
         * A null or unrecognised id falls back to IsShared, so only "locked" yields IsPrivate.
         */
        fun getPrivacyByID(id: String?) =
            if (id == null) IsShared
            else values().find { it.id == id } ?: IsShared

        fun setPrivate(isPrivate: Boolean) = if (isPrivate) IsPrivate else IsShared
    }
}
