/*
 * Shows a help page in a web view with JavaScript turned on, under a toolbar titled "FAQ" whose up
 * arrow closes the activity.
 */
package horse.schvung.equilab.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.FaqWebBinding

class TrainingErrorActivity : AppCompatActivity() {
    lateinit var binding: FaqWebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FaqWebBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Set ActionBar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = "FAQ"
        }

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.loadUrl("https://help.example/support/home")
    }

    /**
     * Closes this activity instead of going to a parent screen, and returns true to mark the up
     * event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
