package horse.schvung.equilab.models.enums

enum class TrainingManipulationOperation(val id: String) {
    Create("create"),
    Edit("edit"),
    Duplicate("duplicate");

    companion object {
        /**
         * Outside old training mode the result is always Create, whatever the duplicate flag;
         * inside it, the flag picks Duplicate or Edit.
         */
        fun getType(isOldTrainingMode: Boolean, isDuplicatedTraining: Boolean) =
            if (!isOldTrainingMode) Create
            else if (isDuplicatedTraining) Duplicate
            else Edit
    }
}
