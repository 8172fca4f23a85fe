/*
 * Adapts a Kotlin lambda to a Play services OnSuccessListener and passes the task result to it
 * unchanged.
 */
package horse.schvung.equilab.react

import com.google.android.gms.tasks.OnSuccessListener

internal class FunctionSuccessListener(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any> {
    override fun onSuccess(data: Any?) {
        function.invoke(data)
    }
}
