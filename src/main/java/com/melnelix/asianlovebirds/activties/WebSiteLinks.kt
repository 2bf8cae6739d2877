/*
 * Screen of four buttons, each opening one fixed page of the app's website in whatever app handles
 * web URLs, through an ACTION_VIEW intent. Every handler builds its intent the same way, attaching
 * a new_window boolean in an extras Bundle; nothing here reads that flag back, so its effect rests
 * with the receiving app.
 */
package com.melnelix.asianlovebirds.activties

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.melnelix.asianlovebirds.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class WebSiteLinks : AppCompatActivity() {

    val adapter = GroupAdapter<ViewHolder>()
    val mContext = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_links)

        supportActionBar?.title = "Our Web Site"

        // startActivity throws ActivityNotFoundException if no installed app can view the URL;
        // none of the four handlers catches it.
        findViewById<Button>(R.id.web_home_page).setOnClickListener {

            val uri = Uri.parse("https://www.datingapp.example")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // putExtras merges this Bundle into the intent's extras, so the flag travels with the
            // view request.
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            startActivity(intent)
        }

        findViewById<Button>(R.id.web_privacy_policy).setOnClickListener {

            val uri = Uri.parse("https://www.datingapp.example/privacy-policy")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            startActivity(intent)
        }

        findViewById<Button>(R.id.web_eula).setOnClickListener {

            val uri = Uri.parse("https://www.datingapp.example/eula")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            startActivity(intent)
        }

        findViewById<Button>(R.id.web_chat_now_match).setOnClickListener {

            val uri = Uri.parse("https://www.datingapp.example/lets-chat")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            startActivity(intent)
        }
    }
}
