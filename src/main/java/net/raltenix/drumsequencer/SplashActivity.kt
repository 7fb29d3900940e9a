/*
 * Opens MainActivity at launch, then finishes itself so pressing Back from MainActivity does not
 * return here.
 */
package net.raltenix.drumsequencer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Leads straight to the MainActivity.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
