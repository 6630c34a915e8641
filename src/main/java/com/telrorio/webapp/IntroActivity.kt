/*
 * Shows the intro layout as a splash screen, then after a 30-second delay opens MainActivity and
 * finishes itself, so Back from MainActivity does not return here.
 */
package com.telrorio.webapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class IntroActivity : AppCompatActivity() {
    private val SPLASH_TIME_OUT=30000L
    private val handler=Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        handler.postDelayed(Runnable {
            val intent=Intent(this,MainActivity::class.java)
            startActivity(intent)
            finish()
        },SPLASH_TIME_OUT)
    }

    override fun onDestroy() {
        // Clears the pending launch if this activity is destroyed before the delay ends.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
