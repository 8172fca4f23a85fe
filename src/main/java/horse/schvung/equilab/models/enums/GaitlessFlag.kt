/*
 * Five training-type flags, each tied to a snake_case string id that getId returns and that
 * differs from the constant name.
 */
package horse.schvung.equilab.models.enums

enum class GaitlessFlag(private val id: String) {

    IsDrivingTraining("is_driving_training"),
    IsWatchTraining("is_watch_training"),
    IsGroundWorkTraining("is_ground_work_training"),
    IsLungeingTraining("is_lungeing_training"),
    isLongReiningTraining("is_long_reining_training");

    fun getId(): String {
        return id;
    }
}
