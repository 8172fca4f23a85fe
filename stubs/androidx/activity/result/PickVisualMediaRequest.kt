// Stand-in for androidx.activity's PickVisualMediaRequest (activity 1.7; see contract/PickVisualMedia.kt):
// the kind of media to pick.
package androidx.activity.result

import androidx.activity.result.contract.PickVisualMedia

class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType)
