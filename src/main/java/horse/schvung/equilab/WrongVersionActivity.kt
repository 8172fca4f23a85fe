package horse.schvung.equilab

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.WrongVersionBinding

/**
 * Shown at startup instead of the app when this version is older than the lowest approved one.
 * The only way on is the store listing, where the new version can be downloaded.
 */
class WrongVersionActivity : AppCompatActivity() {
    private lateinit var binding: WrongVersionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WrongVersionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.downloadNewVersion.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
